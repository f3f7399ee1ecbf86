/*
 * Response wrapper: isSuccess treats a null success as false, and ok sets code 200, success true
 * and the data, leaving message null.
 */
package com.obdavex.common.component;

import lombok.Data;

/**
 * 后台接口统一返回：{code, success, message, data}
 */
@Data
public class Result<T> {
    private Integer code;
    private Boolean success;
    private String message;
    private T data;

    public boolean isSuccess() {
        return Boolean.TRUE.equals(success);
    }

    public static <T> Result<T> ok(T data) {
        Result<T> result = new Result<>();
        result.setCode(200);
        result.setSuccess(true);
        result.setData(data);
        return result;
    }
}
