/*
 * Returns the first registered list extractor whose match accepts the URL; with one extractor
 * registered, any URL it rejects, and a null URL, give null.
 */
package com.obdavex.extractor.videolist;

import com.obdavex.extractor.videolist.impl.KuaishouUserVideoListExtractor;

import java.util.List;

/**
 * 列表解析器注册表: 按注册顺序找第一个认领链接的解析器, 没有则返回 null。
 */
public class VideoListExtractorManager {

    /**
     * List.of makes the list immutable, so extractors can be registered only here.
     */
    private static final List<VideoListExtractor> extractors = List.of(new KuaishouUserVideoListExtractor());

    private VideoListExtractorManager() {
    }

    public static VideoListExtractor getExtractor(String url) {
        if (url == null) {
            return null;
        }
        for (VideoListExtractor extractor : extractors) {
            if (extractor.match(url)) {
                return extractor;
            }
        }
        return null;
    }
}
