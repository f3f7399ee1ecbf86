/*
 * Searches an empty list, so getExtractor returns null for every URL. Adding an extractor to the
 * list would make the first match, in list order, the one returned.
 */
package com.obdavex.extractor.subtitle;

import java.util.List;

/**
 * 字幕解析器注册表。网站字幕解析器没有收录, 因此任何链接都返回 null, 由调用方走云解析。
 */
public class SubtitleExtractorManager {

    private static final List<SubtitleExtractor> extractors = List.of();

    private SubtitleExtractorManager() {
    }

    public static SubtitleExtractor getExtractor(String url) {
        if (url == null) {
            return null;
        }
        for (SubtitleExtractor extractor : extractors) {
            if (extractor.match(url)) {
                return extractor;
            }
        }
        return null;
    }
}
