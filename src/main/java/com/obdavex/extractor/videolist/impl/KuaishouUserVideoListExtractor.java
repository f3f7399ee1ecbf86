package com.obdavex.extractor.videolist.impl;

import cn.hutool.core.util.ReUtil;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoList;
import com.obdavex.extractor.videolist.VideoListExtractor;

import java.util.regex.Pattern;

/**
 * Stand-in: the Kuaishou user-page list extractor is not rebuilt (the site can't be reached
 * here). It claims Kuaishou user links and short links, reads the user id from the link and asks
 * for a saved cookie, so the list path runs as written up to the extraction, which reports that
 * the site is not supported.
 */
public class KuaishouUserVideoListExtractor implements VideoListExtractor {

    public static final Pattern shortUrlPattern = Pattern.compile("https?://v\\.kuaishou\\.com/\\w+");

    private static final Pattern userUrlPattern = Pattern.compile("https?://(?:www\\.|live\\.)?kuaishou\\.com/(?:profile|u)/([\\w-]+)");

    @Override
    public VideoHostEnum getVideoHostEnum() {
        return VideoHostEnum.kuaishou;
    }

    @Override
    public boolean match(String url) {
        return ReUtil.contains(userUrlPattern, url) || ReUtil.contains(shortUrlPattern, url);
    }

    @Override
    public String extractId(String url) {
        String id = ReUtil.getGroup1(userUrlPattern, url);
        return id == null ? url.substring(url.lastIndexOf('/') + 1) : id;
    }

    @Override
    public boolean needCookie(String url) {
        return true;
    }

    @Override
    public void extractList(VideoList videoList) {
        throw new UnsupportedOperationException("网站不支持：" + VideoHostEnum.kuaishou.name());
    }
}
