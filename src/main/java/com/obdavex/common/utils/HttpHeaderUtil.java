/*
 * Builds a small browser-like header map (User-Agent, Accept and, when the link parses, a Referer)
 * for plain HTTP requests.
 */
package com.obdavex.common.utils;

import java.net.URI;
import java.util.LinkedHashMap;
import java.util.Map;

public class HttpHeaderUtil {

    public static final String DEFAULT_USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 "
            + "(KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36";

    /**
     * 浏览器样式的最小请求头：User-Agent、Accept，以及链接所在站点作为 Referer
     */
    public static Map<String, String> getDefaultSimpleHeaderMap(String url) {
        Map<String, String> headers = new LinkedHashMap<>();
        headers.put("User-Agent", DEFAULT_USER_AGENT);
        headers.put("Accept", "*/*");
        try {
            URI uri = URI.create(url.trim());
            if (uri.getScheme() != null && uri.getHost() != null) {
                headers.put("Referer", uri.getScheme() + "://" + uri.getRawAuthority() + "/");
            }
        } catch (Exception e) {
            // 链接无法解析时不带 Referer
        }
        return headers;
    }
}
