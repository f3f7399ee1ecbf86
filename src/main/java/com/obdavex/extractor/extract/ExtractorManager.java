/*
 * Holds fixed, immutable lists of single-video and browser extractors and searches each in list
 * order, returning the first whose match accepts the URL. A null URL or an unclaimed one gives
 * null. getMatchHost reuses getExtractor and reports the claiming extractor's site.
 */
package com.obdavex.extractor.extract;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.extractor.extract.browserimpl.DouyinLiveBrowserExtractor;
import com.obdavex.extractor.extract.browserimpl.TaobaoBrowserExtractor;
import com.obdavex.extractor.extract.impl.XiaoxinxinLiveExtractor;

import java.util.List;

/**
 * 解析器注册表: 按注册顺序找第一个认领链接的解析器。没有解析器认领的链接返回 null。
 */
public class ExtractorManager {

    private static final List<DownloadExtractor> extractors = List.of(new XiaoxinxinLiveExtractor());

    /**
     * Order matters: a URL accepted by both browser extractors goes to the first one listed.
     */
    private static final List<BrowserFilterExtractor> browserExtractors = List.of(new TaobaoBrowserExtractor(),
            new DouyinLiveBrowserExtractor());

    private ExtractorManager() {
    }

    public static DownloadExtractor getExtractor(String url) {
        if (url == null) {
            return null;
        }
        for (DownloadExtractor extractor : extractors) {
            if (extractor.match(url)) {
                return extractor;
            }
        }
        return null;
    }

    public static VideoHostEnum getMatchHost(String url) {
        DownloadExtractor extractor = getExtractor(url);
        // Null both when no extractor claims the URL and when the URL is null.
        return extractor == null ? null : extractor.getVideoHostEnum();
    }

    /**
     * Searched separately from the single-video list, so one URL can be claimed in both lists.
     */
    public static BrowserFilterExtractor getBrowserExtractor(String url) {
        if (url == null) {
            return null;
        }
        for (BrowserFilterExtractor extractor : browserExtractors) {
            if (extractor.match(url)) {
                return extractor;
            }
        }
        return null;
    }
}
