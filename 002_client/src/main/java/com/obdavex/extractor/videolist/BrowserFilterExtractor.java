package com.obdavex.extractor.videolist;

import com.obdavex.common.model.NetworkFilterRequest;

/**
 * 借助浏览器抓取列表的解析器: 给出要监听的请求, 监听到的内容经 extractList 追加到列表。
 */
public interface BrowserFilterExtractor extends VideoListExtractor {

    NetworkFilterRequest getNetworkFilterRequest(String url);
}
