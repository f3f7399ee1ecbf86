/*
 * Either content holds the subtitle text or srcUrl points to it; lang can be resolved with
 * LanguageEnum.getMatchLange.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.SubtitleTypeEnum;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 一种语言的字幕：内容或地址
 */
@Data
@Accessors(chain = true)
public class SubtitleInfoItem {
    private String lang;
    private String langDesc;
    private SubtitleTypeEnum subtitleType;
    private String content;
    private String srcUrl;
}
