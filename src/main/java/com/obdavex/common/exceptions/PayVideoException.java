/*
 * Extends ProtectVideoException and passes its message to the parent unchanged.
 */
package com.obdavex.common.exceptions;

/**
 * 付费视频
 */
public class PayVideoException extends ProtectVideoException {
    public PayVideoException(String message) {
        super(message);
    }
}
