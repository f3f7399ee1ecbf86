/*
 * Holds S3 connection settings, set through the chained setters or parsed from one URL by the
 * constructor. The constructor throws MalformedURLException for a blank URL, a malformed one or
 * one without a bucket; securityToken is never filled by it.
 */
package com.obdavex.client.model.cache;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * S3 endpoint, keys and bucket. One URL carries them all:
 * http(s)://accessKey:secretKey@host:port/bucket
 */
@Data
@Accessors(chain = true)
@NoArgsConstructor
public class CacheEndpoint {
    private String endpoint;
    private String accessKey;
    private String secretKey;
    private String securityToken;
    private String bucket;

    public CacheEndpoint(String url) throws MalformedURLException {
        if (StrUtil.isBlank(url)) {
            throw new MalformedURLException("empty s3 url");
        }
        URL u = new URL(url.trim());
        String userInfo = u.getUserInfo();
        // Without user info both keys stay null; without a colon the whole part becomes the access
        // key and secretKey is null.
        if (userInfo != null) {
            int index = userInfo.indexOf(':');
            // Keys are percent-decoded, so a "/" in a key can be given as "%2F".
            accessKey = URLUtil.decode(index < 0 ? userInfo : userInfo.substring(0, index), StandardCharsets.UTF_8);
            secretKey = index < 0 ? null : URLUtil.decode(userInfo.substring(index + 1), StandardCharsets.UTF_8);
        }
        // Keeps only the scheme, host and an explicit port; getPort returns -1 when there is none,
        // so no colon is added.
        endpoint = u.getProtocol() + "://" + u.getHost() + (u.getPort() > 0 ? ":" + u.getPort() : "");
        // The bucket is the first path segment: "/media/a/b" gives "media", while an empty path
        // gives "" and is rejected below.
        bucket = StrUtil.subBefore(StrUtil.removePrefix(u.getPath(), "/"), "/", false);
        if (StrUtil.isBlank(bucket)) {
            throw new MalformedURLException("no bucket in s3 url: " + url);
        }
    }
}
