/*
 * Carries the partial VideoInfo so a catcher can continue the extraction in a browser; the message
 * is fixed and getVideoInfo returns the payload.
 */
package com.obdavex.common.exceptions;

import com.obdavex.common.model.VideoInfo;

/**
 * 需要改用浏览器提取，携带已知的视频信息（至少含链接和网站）
 */
public class NeedUseBrowserExtractException extends Exception {
    private final VideoInfo videoInfo;

    public NeedUseBrowserExtractException(VideoInfo videoInfo) {
        super("need use browser extract");
        this.videoInfo = videoInfo;
    }

    public VideoInfo getVideoInfo() {
        return videoInfo;
    }
}
