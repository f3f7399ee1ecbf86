package com.obdavex.extractor.extract.browserimpl;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.NetworkFilterRequest;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.extractor.extract.BrowserFilterExtractor;

import java.util.regex.Pattern;

/**
 * Stand-in: the Taobao live browser extractor is not rebuilt (the site can't be reached here).
 * It claims Taobao live links so the registry routes them, and holds the pattern the live
 * monitor reads; its work methods report that the site is not supported.
 */
public class TaobaoBrowserExtractor implements BrowserFilterExtractor {

    private static final Pattern urlPattern = Pattern.compile("https?://[^/]*(taobao\\.com|tb\\.cn)/");

    /**
     * 中转页: 页面里再链接到直播间。
     */
    public static final Pattern urlPattern3 = Pattern.compile("https?://[^/]*taobao\\.com/.*(shop|store)");

    @Override
    public boolean match(String url) {
        return urlPattern.matcher(url).find();
    }

    @Override
    public NetworkFilterRequest getNetworkFilterRequest(String url) {
        throw new UnsupportedOperationException("网站不支持：" + VideoHostEnum.taobao_live.name());
    }

    @Override
    public void extract(VideoInfo videoInfo, String data) {
        throw new UnsupportedOperationException("网站不支持：" + VideoHostEnum.taobao_live.name());
    }
}
