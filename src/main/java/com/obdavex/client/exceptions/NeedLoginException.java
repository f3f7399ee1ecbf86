/*
 * Checked exception that records which VideoHostEnum host needs a login, readable through
 * getVideoHostEnum; it sets no message.
 */
package com.obdavex.client.exceptions;

import com.obdavex.common.enums.VideoHostEnum;

public class NeedLoginException extends Exception {
    private VideoHostEnum videoHostEnum;

    public NeedLoginException(VideoHostEnum videoHostEnum) {
        this.videoHostEnum = videoHostEnum;
    }

    public VideoHostEnum getVideoHostEnum() {
        return videoHostEnum;
    }
}
