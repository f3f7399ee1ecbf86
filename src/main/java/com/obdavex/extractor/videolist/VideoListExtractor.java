/*
 * extractList appends the next page into the given VideoList, so repeated calls page through;
 * extractId and needCookie take a URL that match accepted.
 */
package com.obdavex.extractor.videolist;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoList;

/**
 * 列表解析器: 认领用户/频道页链接, 把下一页条目追加到传入的 VideoList。
 */
public interface VideoListExtractor {

    VideoHostEnum getVideoHostEnum();

    boolean match(String url);

    String extractId(String url);

    boolean needCookie(String url);

    void extractList(VideoList videoList) throws Exception;
}
