/*
 * A data holder: Lombok generates getters, setters that return this, equals, hashCode and toString
 * over all five fields.
 */
package com.obdavex.common.browser;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 浏览器里抓到的一个响应：地址、状态、头和正文（读不到时为 null）
 */
@Data
@Accessors(chain = true)
public class CapturedNetworkResponse {
    private String url;
    private int status;
    private Map<String, String> headers;
    private String body;
    private long capturedAt;
}
