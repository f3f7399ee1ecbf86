/*
 * The registry calls match first; extractSubtitle then gets the same URL and may throw on failure.
 */
package com.obdavex.extractor.subtitle;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.SubtitleInfo;

/**
 * 字幕解析器: 认领属于自己网站的链接并提取字幕。
 */
public interface SubtitleExtractor {

    VideoHostEnum getVideoHostEnum();

    boolean match(String url);

    SubtitleInfo extractSubtitle(String url) throws Exception;
}
