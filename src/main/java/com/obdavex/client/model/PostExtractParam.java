/*
 * Cloud parse request: source, link, type, language, encryption key and method, and a list flag.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 云解析请求体。
 */
@Data
@Accessors(chain = true)
public class PostExtractParam {

    private String source;

    private String url;

    private String type;

    private String language;

    private String encryptKey;

    private String encryptMethod;

    private boolean list;
}
