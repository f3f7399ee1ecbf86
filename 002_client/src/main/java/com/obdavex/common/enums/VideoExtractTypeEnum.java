package com.obdavex.common.enums;

/**
 * 提取类型：单视频或字幕
 */
public enum VideoExtractTypeEnum {
    single, subtitle
}
