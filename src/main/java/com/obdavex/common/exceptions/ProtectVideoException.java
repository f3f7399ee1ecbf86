/*
 * Checked base of the VIP-only, paid and private video exceptions; the message passes through.
 */
package com.obdavex.common.exceptions;

/**
 * 受保护、无法解析的视频
 */
public class ProtectVideoException extends Exception {
    public ProtectVideoException(String message) {
        super(message);
    }
}
