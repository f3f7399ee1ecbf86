/*
 * A ProtectVideoException subtype, caught by any handler for its parent.
 */
package com.obdavex.common.exceptions;

/**
 * 私人视频
 */
public class PrivateVideoException extends ProtectVideoException {
    public PrivateVideoException(String message) {
        super(message);
    }
}
