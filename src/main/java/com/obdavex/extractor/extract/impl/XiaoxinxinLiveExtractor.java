package com.obdavex.extractor.extract.impl;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.extractor.extract.DownloadExtractor;

import java.util.regex.Pattern;

/**
 * Stand-in: the xiaoxinxin live-room extractor is not rebuilt (the site can't be reached here).
 * It claims the site's links so the registry routes them, and holds the pattern the recorder
 * reads; extract() reports that the site is not supported.
 */
public class XiaoxinxinLiveExtractor implements DownloadExtractor {

    private static final Pattern urlPattern = Pattern.compile("https?://[^/]*xiaoxinxin[^/]*/");

    /**
     * 直播间页面的第二种链接形式(页面带主播信息块)。
     */
    public static final Pattern urlPattern2 = Pattern.compile("https?://[^/]*xiaoxinxin[^/]*/.*live");

    @Override
    public VideoHostEnum getVideoHostEnum() {
        return VideoHostEnum.xiaoxinxin;
    }

    @Override
    public boolean match(String url) {
        return urlPattern.matcher(url).find();
    }

    @Override
    public void extract(VideoInfo videoInfo) {
        throw new UnsupportedOperationException("网站不支持：" + VideoHostEnum.xiaoxinxin.name());
    }
}
