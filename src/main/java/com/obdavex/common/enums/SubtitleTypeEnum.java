package com.obdavex.common.enums;

/**
 * 字幕格式，name 即扩展名
 */
public enum SubtitleTypeEnum {
    srt
}
