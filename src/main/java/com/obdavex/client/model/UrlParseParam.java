/*
 * Carries one link to parse, plus its parse, download, cookie, quality and live-recording options,
 * built with chained setters. The danmaku record config starts as its own new object, so it is
 * non-null unless a caller sets it to null. The type, newTitle and segmentSecond rules are given
 * on those fields.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Map;

/**
 * 链接解析参数: 一条待解析的链接以及它的解析和下载选项。
 */
@Data
@Accessors(chain = true)
public class UrlParseParam {

    private String url;

    /**
     * null 或 "single" 为单视频, "subtitle" 为字幕提取; 列表提取时为用户选择的类型。
     */
    private String type;

    /**
     * 用户填写的新标题, 为空时使用解析出的标题。
     */
    private String newTitle;

    private Integer maxCount;

    private Integer parseHistoryId;

    /**
     * Extra request headers, by header name.
     */
    private Map<String, String> headers;

    private boolean batch;

    private boolean downloadYoutubeVR;

    private String youtubeClient;

    private boolean bilibiliUseNotEncrytLink;

    private String ytdlpParam;

    private String cookie;

    private boolean notUseCookie;

    /**
     * LanguageEnum 的名称。
     */
    private String language;

    private boolean selectQuality;

    private String author;

    private boolean mustFileMerge;

    private String destDir;

    private boolean useFFmpeg;

    /**
     * 直播弹幕录制选项。
     */
    private LiveDanmakuRecordConfig liveDanmakuRecordConfig = new LiveDanmakuRecordConfig();

    /**
     * 弹幕 xml 分段秒数, null 为不分段。
     */
    private Integer segmentSecond;
}
