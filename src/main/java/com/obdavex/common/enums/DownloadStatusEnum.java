/*
 * Thirteen statuses, each with fixed display text from getDesc. name() and valueOf use the
 * constant names, not that text.
 */
package com.obdavex.common.enums;

/**
 * 下载状态，desc 为显示文字
 */
public enum DownloadStatusEnum {
    NONE("等待下载"), DOWNLOADING("下载中"), FINISH("下载完成"), FAIL("下载失败"), CANCEL("已取消"),
    TEMPSTOP("已暂停"), RETRY("重试中"), SERVER_PREPARE("服务器准备中"), SERVER_FINISH("服务器下载完成"),
    SERVER_FAIL("服务器下载失败"), VIDEO_MERGE("视频合并中"), AUDIO_MERGE("音频合并中"), AV_MERGE("音视频合并中");

    private final String desc;

    DownloadStatusEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
