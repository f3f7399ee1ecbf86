/*
 * Lists what can be extracted from a video; subtitle is its one value.
 */
package com.obdavex.common.enums;

/**
 * 提取类型：字幕
 */
public enum VideoExtractTypeEnum {
    subtitle
}
