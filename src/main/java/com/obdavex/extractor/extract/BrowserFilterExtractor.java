/*
 * Two-step contract: getNetworkFilterRequest says which browser requests to capture for a claimed
 * URL, then extract fills VideoInfo from the captured text.
 */
package com.obdavex.extractor.extract;

import com.obdavex.common.model.NetworkFilterRequest;
import com.obdavex.common.model.VideoInfo;

/**
 * 浏览器解析器: 给出要在浏览器里监听的请求, 再从监听到的内容中解析视频。
 */
public interface BrowserFilterExtractor {

    boolean match(String url);

    NetworkFilterRequest getNetworkFilterRequest(String url);

    void extract(VideoInfo videoInfo, String data) throws Exception;
}
