/*
 * An IOException that carries the HTTP status, so retry logic can tell permanent client errors
 * from retryable ones.
 */
package com.obdavex.downloader.donwloader;

import java.io.IOException;

/**
 * 服务器以错误状态码应答
 */
public class HttpStatusException extends IOException {

    private final int code;

    public HttpStatusException(int code, String message) {
        super(message);
        this.code = code;
    }

    /**
     * 4xx（请求超时和请求过多除外）重试也不会成功
     */
    public boolean isClientError() {
        // 408 and 429 are left out because they can succeed on a later try.
        return code >= 400 && code < 500 && code != 408 && code != 429;
    }
}
