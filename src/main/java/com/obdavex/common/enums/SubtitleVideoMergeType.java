package com.obdavex.common.enums;

/**
 * 字幕合并方式：soft 软字幕（复制字幕流），soft2 软字幕（mp4 的 mov_text），hard 硬字幕（烧录）
 */
public enum SubtitleVideoMergeType {
    soft, soft2, hard
}
