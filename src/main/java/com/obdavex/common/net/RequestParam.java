/*
 * Mutable, chainable request description used by NetService. Headers start as an empty ordered
 * map, and the timeouts default to 15000 ms for connect and 30000 ms for read. getEffectiveMethod
 * derives the method from requestMethod and body.
 */
package com.obdavex.common.net;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 一次 HTTP 请求的参数；设置了 body 而没指定方法时按 POST 发送
 */
@Data
@Accessors(chain = true)
public class RequestParam {

    public static final String GET_METHOD = "GET";

    public static final String POST_METHOD = "POST";

    public static final String JSON_CONTENT_TYPE = "application/json;charset=UTF-8";

    public static final String URLENCODED_CONTENT_TYPE = "application/x-www-form-urlencoded;charset=UTF-8";

    private String url;

    /**
     * 为 null 时：有 body 用 POST，否则 GET
     */
    private String requestMethod;

    private Map<String, String> headers = new LinkedHashMap<>();

    private String body;

    /**
     * 有 body 时的 Content-Type，为 null 时用 JSON（请求头里已有 Content-Type 时以请求头为准）
     */
    private String contentType;

    private int connectTimeout = 15000;

    private int readTimeout = 30000;

    public static RequestParam newInstance(String url) {
        return new RequestParam().setUrl(url);
    }

    /**
     * 复制一份，之后添加请求头不影响传入的 Map
     */
    public RequestParam setHeaders(Map<String, String> headers) {
        // Copying means later addHeader calls never write into the caller's map, and a null
        // argument resets to an empty map so addHeader cannot hit null.
        this.headers = headers == null ? new LinkedHashMap<>() : new LinkedHashMap<>(headers);
        return this;
    }

    /**
     * 添加（或替换）一个请求头；值为 null 时不添加
     */
    public RequestParam addHeader(String name, String value) {
        if (value != null) {
            // Names are matched exactly here, so "content-type" and "Content-Type" are kept as two
            // entries.
            headers.put(name, value);
        }
        return this;
    }

    public String getEffectiveMethod() {
        if (requestMethod != null) {
            return requestMethod;
        }
        // Any non-null body counts, so an empty string "" still selects POST.
        return body != null ? POST_METHOD : GET_METHOD;
    }
}
