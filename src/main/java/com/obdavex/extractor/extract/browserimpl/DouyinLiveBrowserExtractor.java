package com.obdavex.extractor.extract.browserimpl;

import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.enums.VideoStatusEnum;
import com.obdavex.common.model.NetworkFilterRequest;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.extractor.extract.BrowserFilterExtractor;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in: the Douyin live browser extractor is not rebuilt (the site can't be reached here).
 * It claims Douyin live-room links and takes the stream links (flv, m3u8) out of the room page the
 * browser rendered, one item each, marking the room online when there is one.
 */
public class DouyinLiveBrowserExtractor implements BrowserFilterExtractor {

    private static final Pattern urlPattern = Pattern.compile("https?://live\\.douyin\\.com/");

    private static final Pattern streamPattern = Pattern.compile("https?://[^\"'\\s<>\\\\]+?\\.(flv|m3u8)[^\"'\\s<>\\\\]*");

    @Override
    public boolean match(String url) {
        return urlPattern.matcher(url).find();
    }

    @Override
    public NetworkFilterRequest getNetworkFilterRequest(String url) {
        return new NetworkFilterRequest().setUrlFilterPattern("(\\.flv)|(\\.m3u8)");
    }

    @Override
    public void extract(VideoInfo videoInfo, String data) {
        Set<String> links = new LinkedHashSet<>();
        Matcher matcher = streamPattern.matcher(data.replace("\\u002F", "/").replace("&amp;", "&"));
        while (matcher.find()) {
            links.add(matcher.group());
        }
        if (links.isEmpty()) {
            return;
        }
        if (videoInfo.getVideoInfoItemList() == null) {
            videoInfo.setVideoInfoItemList(new ArrayList<>());
        }
        for (String link : links) {
            boolean hls = link.contains(".m3u8");
            videoInfo.getVideoInfoItemList().add(new VideoInfoItem().setBaseUrl(link).setLive(true).setHlsType(hls)
                    .setFileExt(hls ? "mp4" : "flv").setFileTypeEnum(FileTypeEnum.video)
                    .setVideoQualityEnum(VideoQualityEnum.ORIGIN));
        }
        videoInfo.setStatus(VideoStatusEnum.online);
    }
}
