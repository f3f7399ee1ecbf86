/*
 * Subtype of ProtectVideoException, so a handler catching the parent also catches this.
 */
package com.obdavex.common.exceptions;

/**
 * 仅VIP可看的视频
 */
public class OnlyVipException extends ProtectVideoException {
    public OnlyVipException(String message) {
        super(message);
    }
}
