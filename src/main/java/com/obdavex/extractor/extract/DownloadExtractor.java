/*
 * The registry calls match to choose an extractor, and getVideoHostEnum reports the site for a
 * claimed link.
 */
package com.obdavex.extractor.extract;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoInfo;

/**
 * 单视频解析器: 认领属于自己网站的链接, 把解析结果填入传入的 VideoInfo。
 */
public interface DownloadExtractor {

    VideoHostEnum getVideoHostEnum();

    boolean match(String url);

    void extract(VideoInfo videoInfo) throws Exception;
}
