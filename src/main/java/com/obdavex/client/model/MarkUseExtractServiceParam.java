/*
 * Usage report sent after a local parse: site host, video id, link, batch flag and count.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 本地解析成功后上报使用次数的请求体。
 */
@Data
@Accessors(chain = true)
public class MarkUseExtractServiceParam {

    private String host;

    private String vid;

    private String url;

    private boolean batch;

    private int count;
}
