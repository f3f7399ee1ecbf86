/*
 * One sniffed exchange: its address, request body and headers, and response body.
 */
package com.obdavex.client.model;

import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 嗅探到的一个请求或响应
 */
@Data
@Accessors(chain = true)
public class SnifferItemModel {

    private String url;

    private String requestBody;

    private Map<String, String> requestHeaders;

    private String responseBody;
}
