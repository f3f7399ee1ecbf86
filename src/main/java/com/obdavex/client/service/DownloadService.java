/*
 * Turns a user-supplied URL into media metadata and then into a download context. Single-video
 * requests first try direct-file probing or a per-site local extractor, using stored or supplied
 * cookies and a quota check. They then fall back to the remote extract service with the URL
 * AES-encrypted, and finish in postHandleVideoInfo, which filters qualities for non-VIP users,
 * orders items, picks a default and cleans names. Batch lists go through site list extractors,
 * with results cached and re-saved through VideoListService. Shared state includes the global
 * cookie manager, the proxy settings and a one-time iqiyi hint flag.
 */
package com.obdavex.client.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.lang.Assert;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.symmetric.AES;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.obdavex.client.client.NewDownloadServiceClient;
import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.component.ProxyConfig;
import com.obdavex.client.container.ExtractInfoContainer;
import com.obdavex.client.enums.DownloadConcurrentMapEnum;
import com.obdavex.client.enums.DownloadSpeedLimitEnum;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.enums.MaxQualityEnum;
import com.obdavex.client.exceptions.HostNotSupportException;
import com.obdavex.client.exceptions.NeedLoginException;
import com.obdavex.client.exceptions.UserException;
import com.obdavex.client.model.DownloadFailReportParam;
import com.obdavex.client.model.MarkUseExtractServiceParam;
import com.obdavex.client.model.PostExtractParam;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.client.util.ExtractResultUtil;
import com.obdavex.common.component.Result;
import com.obdavex.common.enums.ClientSourceEnum;
import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.LanguageEnum;
import com.obdavex.common.enums.SubtitleTypeEnum;
import com.obdavex.common.enums.VideoCodecEnum;
import com.obdavex.common.enums.VideoExtractTypeEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.exceptions.ChargeVideoException;
import com.obdavex.common.exceptions.HaokanNeedSelectException;
import com.obdavex.common.exceptions.KuaishouLiveNeedSelectException;
import com.obdavex.common.exceptions.NeedCookieException;
import com.obdavex.common.exceptions.NeedUseBrowserExtractException;
import com.obdavex.common.exceptions.OnlyVipException;
import com.obdavex.common.exceptions.PayVideoException;
import com.obdavex.common.exceptions.PrivateVideoException;
import com.obdavex.common.exceptions.ProtectVideoException;
import com.obdavex.common.model.DownloadConfig;
import com.obdavex.common.model.SubtitleInfo;
import com.obdavex.common.model.SubtitleInfoItem;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.model.VideoDownloadParam;
import com.obdavex.common.model.VideoDownloadResultVo;
import com.obdavex.common.model.VideoDownloadStatusVo;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.HttpHeaderUtil;
import com.obdavex.common.utils.KeyUtil;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.downloader.progress.ProgressListener;
import com.obdavex.extractor.cookie.CookieManagerHelper;
import com.obdavex.extractor.extract.DownloadExtractor;
import com.obdavex.extractor.extract.ExtractorManager;
import com.obdavex.extractor.subtitle.SubtitleExtractor;
import com.obdavex.extractor.subtitle.SubtitleExtractorManager;
import com.obdavex.extractor.videolist.VideoListExtractor;
import com.obdavex.extractor.videolist.VideoListExtractorManager;
import com.obdavex.extractor.videolist.impl.KuaishouUserVideoListExtractor;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instance state is shared by all callers: the AES cipher, the iqiyi hint flag and the title
 * cleanup pattern. Only the two extractVideoList overloads and extractMoreVideoList are
 * synchronized, so extractVideo calls can run at the same time.
 */
public class DownloadService {
    private final static Logger log = LoggerFactory.getLogger(DownloadService.class);
    /**
     * Created during class initialisation, before res and localExtractHostSet below are assigned.
     * The constructor and instance field initialisers never read those statics, so this order does
     * not affect them.
     */
    private final static DownloadService downloadService = new DownloadService();
    private final NewDownloadServiceClient downloadServiceClient = NewDownloadServiceClient.INSTANCE;

    private final VideoListService videoListService = VideoListService.INSTANCE;

    /**
     * Its UTF-8 bytes form the AES key, so it must stay a valid AES key length of 16, 24 or 32
     * bytes. It is also sent with each remote extract request as the encryptKey.
     */
    private static final String ENCRYPT_KEY = "CHANGE_ME_KEY_16";
    /**
     * Arrays.copyOf below pads these bytes with zero bytes, or truncates them, to exactly 16
     * bytes, because CBC needs a 16-byte IV.
     */
    private static final String IV = "CHANGE_ME_IV";

    /**
     * One cipher instance is reused for every encryptUrl call, using CBC with PKCS5 padding.
     */
    private final AES aes = new AES(Mode.CBC,
        Padding.PKCS5Padding,
        ENCRYPT_KEY.getBytes(StandardCharsets.UTF_8),
        Arrays.copyOf(IV.getBytes(StandardCharsets.UTF_8), 16));

    /**
     * The locale comes from indexing LocaleEnum with the saved language index. An index outside
     * the enum's range makes class initialisation fail.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());

    /**
     * Populated by the static initializer that follows.
     */
    private static final Set<VideoHostEnum> localExtractHostSet = new HashSet<>();

    private DownloadService() {
    }

    /**
     * Returns the one instance created at class load.
     */
    public static DownloadService getInstance() {
        return downloadService;
    }

    static {
        localExtractHostSet.add(VideoHostEnum.youtube);
        localExtractHostSet.add(VideoHostEnum.tiktok);
        localExtractHostSet.add(VideoHostEnum.bilibili);
        localExtractHostSet.add(VideoHostEnum.okru);
        localExtractHostSet.add(VideoHostEnum.douyin);
        localExtractHostSet.add(VideoHostEnum.vimeo);
        localExtractHostSet.add(VideoHostEnum.tver);
        localExtractHostSet.add(VideoHostEnum.missav);
        localExtractHostSet.add(VideoHostEnum.nicovideo);
        localExtractHostSet.add(VideoHostEnum.videosection);
        localExtractHostSet.add(VideoHostEnum.madouclub);
        localExtractHostSet.add(VideoHostEnum.taiav);
        localExtractHostSet.add(VideoHostEnum.xigua);
        localExtractHostSet.add(VideoHostEnum.cctv);
        localExtractHostSet.add(VideoHostEnum.twitter);
        localExtractHostSet.add(VideoHostEnum.instagram);
        localExtractHostSet.add(VideoHostEnum.kuaishou);
        localExtractHostSet.add(VideoHostEnum.tingshen);
        localExtractHostSet.add(VideoHostEnum.xiaohongshu);
        localExtractHostSet.add(VideoHostEnum.youku);
        localExtractHostSet.add(VideoHostEnum.weibo);
        localExtractHostSet.add(VideoHostEnum.ccdi);
        localExtractHostSet.add(VideoHostEnum.tencent);
        localExtractHostSet.add(VideoHostEnum.iqiyi);
        localExtractHostSet.add(VideoHostEnum.tangdou);
        localExtractHostSet.add(VideoHostEnum.dewu);
        localExtractHostSet.add(VideoHostEnum.open163);
        localExtractHostSet.add(VideoHostEnum.miguvideo);
        localExtractHostSet.add(VideoHostEnum.weixinpub);
        localExtractHostSet.add(VideoHostEnum.soop_live);
        localExtractHostSet.add(VideoHostEnum.souhu);
        localExtractHostSet.add(VideoHostEnum.weverse);
        localExtractHostSet.add(VideoHostEnum.tieba);
        localExtractHostSet.add(VideoHostEnum.taobao);
        localExtractHostSet.add(VideoHostEnum.jingdong);
        localExtractHostSet.add(VideoHostEnum.amazon);
        localExtractHostSet.add(VideoHostEnum.taobao1688);
        localExtractHostSet.add(VideoHostEnum.taobao1688Out);
        localExtractHostSet.add(VideoHostEnum.leshi);
        localExtractHostSet.add(VideoHostEnum._1905);
        localExtractHostSet.add(VideoHostEnum.bbcnews);
        localExtractHostSet.add(VideoHostEnum.haokan);
        localExtractHostSet.add(VideoHostEnum.xinpianchang);
        localExtractHostSet.add(VideoHostEnum.hongguo);
        localExtractHostSet.add(VideoHostEnum.hongguo_manju);
        localExtractHostSet.add(VideoHostEnum.jimeng);
        localExtractHostSet.add(VideoHostEnum.kling);
        localExtractHostSet.add(VideoHostEnum.hailuo);
        localExtractHostSet.add(VideoHostEnum.qianwen);
        localExtractHostSet.add(VideoHostEnum.quark_ai);
        localExtractHostSet.add(VideoHostEnum.xiaoyunque);
        localExtractHostSet.add(VideoHostEnum.doubao);
        localExtractHostSet.add(VideoHostEnum.yuanbao);
        localExtractHostSet.add(VideoHostEnum.butterflyai);
        localExtractHostSet.add(VideoHostEnum.abcnews);
        localExtractHostSet.add(VideoHostEnum.adobe);
        localExtractHostSet.add(VideoHostEnum.adultswim);
        localExtractHostSet.add(VideoHostEnum.agalega);
        localExtractHostSet.add(VideoHostEnum.allstar);
        localExtractHostSet.add(VideoHostEnum.altcensored);
        localExtractHostSet.add(VideoHostEnum.aliexpress);
        localExtractHostSet.add(VideoHostEnum.amadeus);
        localExtractHostSet.add(VideoHostEnum.amc);
        localExtractHostSet.add(VideoHostEnum.americastestkitchen);
        localExtractHostSet.add(VideoHostEnum.apa);
        localExtractHostSet.add(VideoHostEnum.archive);
        localExtractHostSet.add(VideoHostEnum.arnes);
        localExtractHostSet.add(VideoHostEnum.asobichannel);
        localExtractHostSet.add(VideoHostEnum.audioboom);
        localExtractHostSet.add(VideoHostEnum.audiodraft);
        localExtractHostSet.add(VideoHostEnum.xhamster);
        localExtractHostSet.add(VideoHostEnum.facebook);
        localExtractHostSet.add(VideoHostEnum.douyu_live);
        localExtractHostSet.add(VideoHostEnum.dailymotion);
        localExtractHostSet.add(VideoHostEnum.iawra);
        localExtractHostSet.add(VideoHostEnum.reddit);
    }

    /**
     * Delegates with no extractor, so the overload below looks one up from the URL.
     */
    public synchronized VideoList extractVideoList(UrlParseParam urlParseParam) throws Exception {
        return this.extractVideoList(urlParseParam, null);
    }

    /**
     * Normalises the URL, picks a list extractor and applies host-specific id and URL tweaks. It
     * reuses a stored list when its URL path matches, otherwise extracts a fresh list, and saves
     * the result either way. An unparsable URL makes the URI constructors below throw
     * URISyntaxException.
     */
    public synchronized VideoList extractVideoList(UrlParseParam urlParseParam, VideoListExtractor videoListExtractor) throws Exception {
        VideoList videoList = null;
        String url = urlParseParam.getUrl();
        // For iqiyi the query string is dropped, so a link like .../v_x.html?vfrm=1 reaches the
        // extractor and the cache lookup as .../v_x.html.
        if (url.contains("iqiyi")) {
            if (url.contains("?")) {
                url = url.substring(0, url.indexOf("?"));
            }
        }
        // An extractor passed in by the caller wins; otherwise one is chosen from the normalised
        // URL, and no match ends in UnsupportedOperationException.
        if (videoListExtractor == null) {
            videoListExtractor = VideoListExtractorManager.getExtractor(url);
        }
        if (videoListExtractor == null) {
            throw new UnsupportedOperationException();
        }
        String id = videoListExtractor.extractId(url);
        VideoHostEnum videoHostEnum = videoListExtractor.getVideoHostEnum();
        // Hosts that need a cookie fail early with NeedLoginException when none is stored.
        // Otherwise the stored cookie is handed to the shared cookie manager before extraction.
        if (videoListExtractor.needCookie(url)) {
            String cookie = HostCookieService.INSTANCE.getCookie(videoHostEnum.name());
            if (cookie == null) {
                throw new NeedLoginException(videoHostEnum);
            }
            CookieManagerHelper.setCookie(videoHostEnum, cookie);
        }
        try {
            if (videoHostEnum.equals(VideoHostEnum.kuaishou)) {
                // Kuaishou requires the caller to choose a type first; a null type raises
                // KuaishouLiveNeedSelectException instead of extracting.
                if (urlParseParam.getType() == null) {
                    throw new KuaishouLiveNeedSelectException();
                }
                // Short links are resolved by following redirects, and url, id and the caller's
                // param are all replaced with the final address. A failed redirect becomes an
                // IllegalArgumentException asking for the final link.
                if (ReUtil.contains(KuaishouUserVideoListExtractor.shortUrlPattern, urlParseParam.getUrl())) {
                    try {
                        String destUrl = NetService.getDestUrl(urlParseParam.getUrl());
                        url = destUrl;
                        id = videoListExtractor.extractId(url);
                        urlParseParam.setUrl(destUrl);
                    } catch (Exception exception) {
                        throw new IllegalArgumentException("链接重定向失败，请将链接放入浏览器拿到最终的链接");
                    }
                }
                // Playback lists get a distinct id and URL, e.g. id 123 becomes 123_pb and the URL
                // gains ?playback, so they are cached separately from the plain list.
                if ("playback".equals(urlParseParam.getType())) {
                    id = id + "_pb";
                    url += "?playback";
                }
            } else if (videoHostEnum.equals(VideoHostEnum.haokan)) {
                if (urlParseParam.getType() == null) {
                    throw new HaokanNeedSelectException();
                }
                // Same redirect handling as the kuaishou branch, reusing the kuaishou short-link
                // pattern.
                if (ReUtil.contains(KuaishouUserVideoListExtractor.shortUrlPattern, urlParseParam.getUrl())) {
                    try {
                        String destUrl = NetService.getDestUrl(urlParseParam.getUrl());
                        url = destUrl;
                        id = videoListExtractor.extractId(url);
                        urlParseParam.setUrl(destUrl);
                    } catch (Exception exception) {
                        throw new IllegalArgumentException("链接重定向失败，请将链接放入浏览器拿到最终的链接");
                    }
                }
                // The shortvideo type suffixes the id with _sv and appends the same fragment to
                // the URL, e.g. id 42 becomes 42_sv.
                if ("&append=shortvideo".equals(urlParseParam.getType())) {
                    id = id + "_sv";
                    url += "&append=shortvideo";
                }
            } else if (videoHostEnum.equals(VideoHostEnum.xiaohongshu)) {
                // rednote.com links are rewritten to the xiaohongshu.com domain before the cache
                // check and extraction.
                if (url.contains("rednote.com")) {
                    url = url.replace("rednote.com", "xiaohongshu.com");
                }
            }
            try {
                // Looks up the stored list keyed by host name and id; null means nothing is
                // stored.
                videoList = videoListService.getVideoList(videoHostEnum.name(), id);
            } catch (JsonProcessingException e) {
                // An unreadable stored list is extracted again below, then overwritten.
                log.warn("get videoList db data fail", e);
            }
            // A stored list whose URL path differs from the current path is discarded, e.g. stored
            // /a with requested /b forces a fresh extraction. If either path is null, the stored
            // list is kept.
            if (videoList != null && videoList.getUrl() != null) {
                URI uri = new URI(videoList.getUrl());
                URI uri2 = new URI(url);
                if (uri.getPath() != null && uri2.getPath() != null && !uri.getPath().equals(uri2.getPath())) {
                    videoList = null;
                }
            }
            // A fresh extraction fills the new list in place. A stored list only has its url and
            // maxCount refreshed; its items are not re-extracted.
            if (videoList == null) {
                videoList = new VideoList();
                videoList.setUrl(url).setMaxCount(urlParseParam.getMaxCount());
                videoListExtractor.extractList(videoList);
            } else {
                videoList.setUrl(url).setMaxCount(urlParseParam.getMaxCount());
            }
        } catch (JsonProcessingException e) {
            log.warn("get videoList db data fail", e);
        }
        // The list is written back either way, so the stored url and maxCount follow the latest
        // request.
        if (videoList != null) {
            videoListService.insertOrUpdate(videoList);
        }
        return videoList;
    }

    /**
     * Fetches the next page into the same list object and saves it. A list without more pages, or
     * one whose URL has no extractor, is left unchanged.
     */
    public synchronized void extractMoreVideoList(VideoList videoList, VideoListExtractor videoListExtractor) throws Exception {
        if (!videoList.getHasMore()) {
            return;
        }
        if (videoListExtractor == null) {
            videoListExtractor = VideoListExtractorManager.getExtractor(videoList.getUrl());
        }
        if (videoListExtractor == null) {
            return;
        }
        videoListExtractor.extractList(videoList);
        videoListService.insertOrUpdate(videoList);
    }

    /**
     * Only the url is set, so type and headers stay null and the single-video path is taken.
     */
    public Object extractVideo(String url) throws Exception {
        UrlParseParam urlParseParam = new UrlParseParam();
        urlParseParam.setUrl(url);
        return extractVideo(urlParseParam);
    }

    /**
     * Set once the iqiyi cookie hint has been queued, so that hint is attached to at most one
     * extraction for the life of this instance.
     */
    boolean iqiyiNotify = false;

    /**
     * Records the attempt in parse history around doExtractVideo. A success stores the result and
     * a failure stores the exception. A cancellation, whether thrown during extraction or detected
     * afterwards, is rethrown without either finish call.
     */
    public Object extractVideo(UrlParseParam urlParseParam) throws Exception {
        Integer historyId = ParseHistoryService.getINSTANCE().beginParse(urlParseParam == null ? null : urlParseParam.getUrl(), urlParseParam == null ? null : urlParseParam.getParseHistoryId());
        try {
            Object result = doExtractVideo(urlParseParam);
            // A result that arrives after the entry was cancelled is dropped by turning it into a
            // CancellationException.
            if (ParseHistoryService.getINSTANCE().isCancelled(historyId)) {
                throw new CancellationException(ParseHistoryService.RESULT_CANCELLED);
            }

            ParseHistoryService.getINSTANCE().finishSuccess(historyId, result);

            return result;
        } catch (CancellationException e) {
            // Rethrown before the generic handler, so a cancellation is not recorded as a failure.
            throw e;
        } catch (Exception e) {
            ParseHistoryService.getINSTANCE().finishFail(historyId, e);
            throw e;
        }
    }

    /**
     * Resolves a URL to a VideoInfo or VideoList in stages: host match or direct-file probe, then
     * local single-video or local subtitle extraction depending on type, then remote extraction as
     * a fallback, then post-processing. Errors raised along the way carry user-facing messages.
     */
    private Object doExtractVideo(UrlParseParam urlParseParam) throws Exception {
        // Collects step-by-step notes that end up in the VideoInfo's extract log.
        StringBuilder extractLogBuilder = new StringBuilder();
        String url = urlParseParam.getUrl();
        Map<String, String> headers = urlParseParam.getHeaders();
        String type = urlParseParam.getType();
        // Applies the configured proxy before any network probing.
        ProxyConfig.setProxy();
        RequestParam requestParam = RequestParam.newInstance(url);
        if (headers != null) {
            //拷贝一份，便于后续修改
            requestParam.setHeaders(new HashMap<>(headers));
        }
        Object videoInfoResult = null;
        // Values below 2 allow local extraction and values 0 or 2 allow remote extraction, so 0
        // means both, 1 means local only and 2 means remote only.
        int extractSelect = ConfigUtil.getInstance().getExtractTypeSelect();
        boolean hasBatchMatch = false;
        String message = null;
        VideoHostEnum videoHostEnum = null;
        // Null and single (any case) take the single-video path; any other type, such as subtitle,
        // goes to the else branch.
        if (type == null || "single".equalsIgnoreCase(type)) {
            videoHostEnum = ExtractorManager.getMatchHost(url);
            // When no single-video extractor matches and this is not a batch call, a batch
            // extractor match is only remembered to give a clearer error at the end.
            if (!urlParseParam.isBatch() && videoHostEnum == null) {
                //没对应解析，看有无批量能解析出来
                VideoListExtractor videoListExtractor = VideoListExtractorManager.getExtractor(url);
                if (videoListExtractor != null) {
                    hasBatchMatch = true;
                }
            }
            UrlInfo urlInfo = null;
            // With no host match the URL is probed directly; a non-text result means it points at
            // a downloadable file.
            if (videoHostEnum == null) {
                urlInfo = DownloadHelper.parseUrlInfo(url, headers);
                if (urlInfo == null || FileTypeEnum.text.equals(urlInfo.getFileTypeEnum())) {
                    // Retries with default headers only when the caller passed an empty, not null,
                    // header map. The new headers are kept only if the retry finds a non-text
                    // file.
                    if (headers != null && headers.isEmpty()) {
                        //如果没有协议头，使用一个默认的协议头试一试
                        headers = HttpHeaderUtil.getDefaultSimpleHeaderMap(url);
                        urlInfo = DownloadHelper.parseUrlInfo(url, headers);
                        if (urlInfo != null && !FileTypeEnum.text.equals(urlInfo.getFileTypeEnum())) {
                            requestParam.setHeaders(headers);
                        }
                    }
                }
                // For video, audio and generic files, the redirect target replaces the URL in the
                // param, the local variable and the request, so later steps and the download use
                // the final address.
                if (urlInfo != null) {
                    //文件类链接改用跳转后的实际url
                    if (Arrays.asList(FileTypeEnum.video, FileTypeEnum.audio, FileTypeEnum.file).contains(urlInfo.getFileTypeEnum())) {
                        if (urlInfo.getDestUrl() != null) {
                            urlParseParam.setUrl(urlInfo.getDestUrl());
                            url = urlInfo.getDestUrl();
                            requestParam.setUrl(url);
                        }

                    }
                }
            } else {
                extractLogBuilder.append("识别到属于网站：" + videoHostEnum.getDesc()).append("\n");
            }
            boolean passLocalExtract = false;
            // Haokan batch requests skip local extraction entirely.
            if (VideoHostEnum.haokan.equals(videoHostEnum)) {
                if (urlParseParam.isBatch()) {
                    //好看视频批量时不走本地适配
                    passLocalExtract = true;
                }
            }
            // Direct files are wrapped without any extractor or quota check.
            if (urlInfo != null && !FileTypeEnum.text.equals(urlInfo.getFileTypeEnum())) {
                //不是文本，直接作为文件下载
                videoInfoResult = buildLocalVideoInfo(requestParam, urlInfo);
                extractLogBuilder.append("识别到内容属于文件，将直接下载").append("\n");
            } else if (extractSelect < 2 && !passLocalExtract) {
                // Local extraction first asks the user service for quota. Null data is treated as
                // an expired login and false as used-up points, and both abort with UserException.
                Result<Boolean> jiRsp = UserServiceClient.INSTANCE.checkIfCanExtract();
                Boolean result = jiRsp.getData();
                if (result == null) {
                    throw new UserException("请检查登录状态是否已失效！");
                }
                if (!result) {
                    throw new UserException("(非会员)您的积分已耗尽！");
                }
                //本地适配解析支持，优先走本地适配
                //腾讯默认走远程解析，除非配置了本地解析
                if ((!VideoHostEnum.tencent.equals(videoHostEnum) || configUtil.isTencentLocalExtract()) && videoHostEnum != null) {
                    //设置cookie：优先用传入的，否则用保存的
                    cookieHelp(urlParseParam, extractLogBuilder, videoHostEnum);
                    // Reached only for a matched host other than tencent, or for tencent when
                    // tencent local extraction is enabled in config. The cookie is already set by
                    // cookieHelp at this point.
                    try {
                        extractLogBuilder.append("本地开启解析").append("\n");
                        // The VideoInfo carries per-request options into extract: YouTube VR and
                        // client, the bilibili link choice, the xiaohongshu parser choice and
                        // yt-dlp parameters. extract then fills the VideoInfo in place.
                        DownloadExtractor downloadExtractor = ExtractorManager.getExtractor(url);
                        VideoInfo localVideoInfo = new VideoInfo();
                        localVideoInfo.setUrl(url);
                        localVideoInfo.setVr(urlParseParam.isDownloadYoutubeVR());
                        localVideoInfo.setYoutubeClient(urlParseParam.getYoutubeClient());
                        localVideoInfo.setBilibiliUseNotEncrytLink(urlParseParam.isBilibiliUseNotEncrytLink());
                        localVideoInfo.setUseNewXiaohongshuParser(configUtil.isXiaohongshuUseNewParser());
                        if (StrUtil.isNotBlank(urlParseParam.getYtdlpParam())) {
                            localVideoInfo.setYtdlpParam(urlParseParam.getYtdlpParam());
                        }
                        downloadExtractor.extract(localVideoInfo);
                        // On success the host is marked as locally extractable. For non-VIP users,
                        // one non-batch use is reported asynchronously, so the result does not
                        // wait on that call.
                        if (localVideoInfo.hasItem()) {
                            extractLogBuilder.append("本地解析内容成功").append("\n");
                            ExtractInfoContainer.setUseLocalExtract(videoHostEnum, true);
                            videoInfoResult = localVideoInfo;
                            MarkUseExtractServiceParam markUseExtractServiceParam = new MarkUseExtractServiceParam();
                            markUseExtractServiceParam.setHost(localVideoInfo.getVideoHostEnum())
                                .setVid(localVideoInfo.getVid())
                                .setUrl(url)
                                .setBatch(false)
                                .setCount(1);
                            if (!UserServiceClient.INSTANCE.isVip()) {
                                CompletableFuture.runAsync(() -> {
                                    UserServiceClient.INSTANCE.markUseExtractService(markUseExtractServiceParam);
                                });
                            }
                            // A caller-supplied cookie that produced a result is stored for this
                            // host, unless the caller opted out of cookies.
                            if (StrUtil.isNotBlank(urlParseParam.getCookie()) && !urlParseParam.isNotUseCookie()) {
                                HostCookieService.INSTANCE.save(videoHostEnum.name(), urlParseParam.getCookie());
                            }
                        } else {
                            extractLogBuilder.append("本地解析不内容").append("\n");
                            // An empty result is thrown as a generic exception, which the last
                            // catch turns into the remote fallback.
                            throw new IllegalArgumentException("not get any valid video");
                        }
                    } catch (PrivateVideoException e) {
                        // Private, VIP-only, paid, protected and charge-gated videos all become
                        // ProtectVideoException with a reason-specific message, and none of them
                        // fall back to remote extraction.
                        throw new ProtectVideoException("私人视频暂无法解析");
                    } catch (OnlyVipException onlyVipException) {
                        throw new ProtectVideoException("VIP视频无法解析");
                    } catch (PayVideoException payVideoException) {
                        throw new ProtectVideoException("付费视频无法解析");
                    } catch (ProtectVideoException protectVideoException) {
                        throw new ProtectVideoException("保护视频无法解析");
                    } catch (ChargeVideoException e) {
                        throw new ProtectVideoException("充电视频请传入已充电的账号Cookie");
                    } catch (NeedCookieException e) {
                        // For iqiyi a missing cookie is not an error: the one-time hint is queued
                        // and control continues to the remote step. Other hosts rethrow the
                        // extractor's message, or a generic request for a cookie when that message
                        // is blank.
                        if (videoHostEnum.equals(VideoHostEnum.iqiyi)) {
                            if (!iqiyiNotify) {
                                message = "如果你有爱奇艺的vip账号可以尝试传入一个登录后的cookie，这样利用本地解析会更快";
                                iqiyiNotify = true;
                            }
                        } else {
                            if (StrUtil.isNotBlank(e.getMessage())) {
                                throw e;
                            }
                            throw new IllegalArgumentException("%s请提供cookie".formatted(videoHostEnum.getDesc()));
                        }
                    } catch (NeedUseBrowserExtractException e) {
                        // Browser-extraction requests go straight to the caller without a remote
                        // attempt.
                        throw e;
                    } catch (Exception e) {
                        //失败了
                        ExtractInfoContainer.setUseLocalExtract(videoHostEnum, false);
                        //走远程接口
                        if (videoHostEnum.equals(VideoHostEnum.tingshen)) {
                            // The host has already been marked as not locally extractable.
                            // tingshen failures are rethrown, while any other failure is logged
                            // and leaves the result null for the remote step.
                            throw e;
                        } else {
                            log.warn("local extract fail ", e);
                        }
                    }
                }
            }
        } else {
            //非单视频类型，如字幕提取
            if (VideoExtractTypeEnum.subtitle.name().equals(type)) {
                // Subtitle extraction uses the same quota check as the single-video path. A failed
                // extraction, or one with no matching-language item, is logged or ignored and
                // leaves the result null.
                if (extractSelect < 2) {
                    Result<Boolean> jiRsp = UserServiceClient.INSTANCE.checkIfCanExtract();
                    Boolean result = jiRsp.getData();
                    if (result == null) {
                        throw new UserException("请检查登录状态是否已失效！");
                    }
                    if (!result) {
                        throw new UserException("(非会员)您的积分已耗尽！");
                    }
                    //字幕提取，仅支持本地
                    SubtitleExtractor subtitleExtractor = SubtitleExtractorManager.getExtractor(url);
                    if (subtitleExtractor != null) {
                        // The host comes from the subtitle extractor, since no single-video host
                        // match is made for this type.
                        videoHostEnum = subtitleExtractor.getVideoHostEnum();
                        //设置cookie：优先用传入的，否则用保存的
                        cookieHelp(urlParseParam, extractLogBuilder, videoHostEnum);
                        try {
                            SubtitleInfo subtitleInfo = subtitleExtractor.extractSubtitle(url);
                            // Only a conversion with at least one item is accepted, and the
                            // caller's cookie is then stored as in the single-video path.
                            VideoInfo videoInfo = transSubtitleToVideoInfo(subtitleInfo, urlParseParam);
                            if (videoInfo.hasItem()) {
                                videoInfoResult = videoInfo;
                                if (StrUtil.isNotBlank(urlParseParam.getCookie()) && !urlParseParam.isNotUseCookie()) {
                                    HostCookieService.INSTANCE.save(videoHostEnum.name(), urlParseParam.getCookie());
                                }
                            }
                        } catch (Exception e) {
                            log.warn("local extract subtitle fail ", e);
                        }
                    }
                }
            }
        }
        // Remote extraction runs only when extractSelect is 0 or 2. nicovideo, tver and dewu are
        // refused here with advice instead of being sent.
        if (videoInfoResult == null) {//本地未解析出结果
            if (extractSelect == 0 || extractSelect == 2) {
                if (videoHostEnum != null) {
                    if (Arrays.asList(VideoHostEnum.nicovideo, VideoHostEnum.tver).contains(videoHostEnum)) {
                        //提示使用日本的节点
                        throw new IllegalArgumentException("日本网站请尝试切换到日本节点解析，并且vpn开启应用模式|tun模式|专家模式");
                    }
                    if (videoHostEnum.equals(VideoHostEnum.dewu)) {
                        throw new IllegalArgumentException("得物仅支持本地解析，考虑刷新网页然后更换cookie");
                    }
                }
                extractLogBuilder.append("开启云解析").append("\n");
                // Passes both the original URL and the possibly redirected one, so the remote call
                // can retry with the original.
                videoInfoResult = getVideoInfoFromRemoteServer(url, requestParam.getUrl(), type, urlParseParam);
                extractLogBuilder.append("云解析成功").append("\n");
            }
        }
        // With no result at all, the error is chosen in order: vimeo asks for browser extraction,
        // a batch-only match points to the batch button, then a message per extractSelect mode.
        if (videoInfoResult == null) {
            if (Arrays.asList(VideoHostEnum.vimeo).contains(videoHostEnum)) {
                //vimeo
                VideoInfo videoInfo = new VideoInfo();
                videoInfo.setUrl(urlParseParam.getUrl()).setVideoHostEnum(videoHostEnum.name());
                throw new NeedUseBrowserExtractException(videoInfo);
            }
            if (hasBatchMatch) {
                throw new IllegalArgumentException("如果您的目的是批量提取视频，请点击加号旁边的批量提取按钮");
            }
            if (extractSelect == 1) {
                if (videoHostEnum != null && videoHostEnum.equals(VideoHostEnum.youtube)) {
                    throw new IllegalArgumentException("仅本地解析失败，油管可以考虑切换下节点，如果需要登录才能看的视频则填入登录后的cookie");
                }
                throw new IllegalArgumentException("仅本地解析失败，自行判断是否需要cookie或者需要挂代理");
            } else if (extractSelect == 2) {
                throw new IllegalArgumentException("仅云解析失败，考虑是否需要本地解析，有可能需要提供cookie配合解析");
            } else {
                throw new IllegalArgumentException("解析失败");
            }
        }
        // A VideoInfo gets audio repackaging, an emptiness check, the optional iqiyi hint and
        // post-processing. A VideoList is returned untouched, and anything else is rejected.
        if (videoInfoResult instanceof VideoInfo videoInfo) {
            // When the user picks the quality themselves, the language and codec ordering is
            // skipped in post-processing.
            boolean pickDownloadItem = urlParseParam != null && urlParseParam.isSelectQuality();
            ExtractResultUtil.repackageAudioExtractResult(videoInfo, pickDownloadItem);
            if (!videoInfo.hasItem()) {
                throw new IllegalArgumentException("视频没有下载项");
            }
            // The hint is stored as infoMessage only when no other message was already set.
            if (message != null) {
                if (videoInfo.getMessage() == null) {
                    videoInfo.setInfoMessage(message);
                }
            }
            postHandleVideoInfo(videoInfo, pickDownloadItem);
            // The quality summary is built after post-processing, so it lists only the items that
            // non-VIP filtering left. Any failure here only loses the log.
            try {
                List<String> qualityList = videoInfo.getVideoInfoItemList().stream()
                    .map(VideoInfoItem::getVideoQualityEnum)
                    .filter(Objects::nonNull)
                    .map(VideoQualityEnum::getDescription)
                    .toList();
                extractLogBuilder.append("清晰度列表：").append(CollUtil.join(qualityList, ",")).append("\n");
                videoInfo.setExtractLog(extractLogBuilder.toString());
            } catch (Exception e) {
                //ignore
            }
            return videoInfo;
        } else if (videoInfoResult instanceof VideoList videoList) {
            return videoList;
        }
        throw new IllegalArgumentException("返回数据不合法，可能接口有改动，请联系管理员");
    }

    /**
     * Cookie precedence: a non-blank cookie in the request first, else the stored one for the
     * host, and nothing when the caller disabled cookies. The chosen cookie goes to the shared
     * cookie manager.
     */
    private void cookieHelp(UrlParseParam urlParseParam, StringBuilder extractLogBuilder, VideoHostEnum videoHostEnum) {
        if (!urlParseParam.isNotUseCookie()) {
            if (StrUtil.isNotBlank(urlParseParam.getCookie())) {
                CookieManagerHelper.setCookie(videoHostEnum, urlParseParam.getCookie());
            } else {
                String cookie = HostCookieService.INSTANCE.getCookie(videoHostEnum.name());
                if (cookie != null) {
                    CookieManagerHelper.setCookie(videoHostEnum, cookie);
                    extractLogBuilder.append("保存有cookie，将使用内置cookie协助下载").append("\n");
                }
            }
        }
    }

    /**
     * Package-level entry that always applies the codec ordering.
     */
    void postHandleVideoInfo(VideoInfo videoInfo) {
        postHandleVideoInfo(videoInfo, false);
    }

    /**
     * Matches ASCII and full-width punctuation, the pipe, both slashes, asterisks, angle and title
     * brackets, spaces, tabs and newlines. Every match is deleted from vid and, in the older mode,
     * from the title.
     */
    Pattern delSpecialCharPattern = Pattern.compile("[?？,，.。\\|:：、\\\\\\/*《》<> \n\t]");

    /**
     * Mutates videoInfo in place: VIP filtering, optional sort, default item choice, name cleanup,
     * then the same steps for each attached sub-video.
     */
    private void postHandleVideoInfo(VideoInfo videoInfo, boolean ignoreLanguageAndCodec) {
        if (!videoInfo.hasItem()) {
            return;
        }
        //非会员：提示并移除高清晰度项
        try {
            // Lower quality ordinals count as higher quality here. If the first item is above
            // 1080P60, a message names that quality, then every item above 1080P60 is removed. Any
            // exception, such as a null quality, skips the rest of this step.
            if (!UserServiceClient.INSTANCE.isVip()) {
                VideoQualityEnum firstVideoQuality = videoInfo.getVideoInfoItemList().get(0).getVideoQualityEnum();
                if (firstVideoQuality.ordinal() < VideoQualityEnum.Q1080P60.ordinal()) {
                    String message = "%s视频:(%s)有\"%s\"清晰度\n可以开通vip获取，如已经是会员，请登录会员账号"
                        .formatted(videoInfo.getVideoHostEnum(), videoInfo.getDisplayTitle(), firstVideoQuality.getDescription());
                    videoInfo.setMessage(message);
                }
                videoInfo.getVideoInfoItemList().removeIf(videoInfoItem -> videoInfoItem.getVideoQualityEnum().ordinal() < VideoQualityEnum.Q1080P60.ordinal());
            }
        } catch (Exception e) {
            //ignore
        }
        if (!ignoreLanguageAndCodec && configUtil.getPreferCodec() > 0) {
            // preferCodec 0 means no preference; a value n selects VideoCodecEnum entry n-1, e.g.
            // 1 picks the first codec. The stable sort then orders items by quality, preferred
            // codec and a douyin-only tie-break.
            VideoCodecEnum codec = VideoCodecEnum.values()[configUtil.getPreferCodec() - 1];

            // 排序：先按质量，再按编码偏好
            videoInfo.getVideoInfoItemList().sort((o1, o2) -> {
                // 首先比较质量
                VideoQualityEnum q1 = o1.getVideoQualityEnum();
                VideoQualityEnum q2 = o2.getVideoQualityEnum();

                // 处理null值
                if (q1 == null && q2 == null) return 0;
                // Items without a quality sort after all others, e.g. [null, 720P] becomes [720P,
                // null].
                if (q1 == null) return 1;
                if (q2 == null) return -1;

                // 质量优先级比较
                int qualityOrder = Integer.compare(q1.forSort().ordinal(), q2.forSort().ordinal());
                // Qualities compare through their forSort mapping, so the sort key can differ from
                // the raw enum order.
                if (qualityOrder != 0) {
                    return qualityOrder;
                }

                // 质量相同时，比较是否使用偏好的编码
                boolean prefer1 = codec.equals(VideoCodecEnum.match(o1.getCodec()));
                // VideoCodecEnum.match maps each item's raw codec string, and among equal
                // qualities the item matching the preferred codec goes first.
                boolean prefer2 = codec.equals(VideoCodecEnum.match(o2.getCodec()));

                // 偏好的编码优先
                if (prefer1 != prefer2) {
                    return prefer1 ? -1 : 1;
                }

                // 如果编码也相同，且是抖音平台，则比较是否为普通清晰度
                if (VideoHostEnum.douyin.name().equals(videoInfo.getVideoHostEnum()) &&
                    o1.getQuality() != null && o2.getQuality() != null) {
                    // Only douyin items with non-null quality strings reach this tie-break, where
                    // a quality string containing normal sorts first.
                    boolean normal1 = o1.getQuality().contains("normal");
                    boolean normal2 = o2.getQuality().contains("normal");
                    if (normal1 != normal2) {
                        return normal1 ? -1 : 1;
                    }
                }

                // Remaining ties return 0 and keep their earlier order, because List.sort is
                // stable.
                return 0;
            });
        }
        // Selects the first item at or below the configured cap, meaning an ordinal at least the
        // cap's. E.g. with a 1080P cap and items [4K, 1080P, 720P], 1080P is chosen. If no item
        // qualifies, the existing selection is kept.
        MaxQualityEnum maxQualityEnum = MaxQualityEnum.values()[ConfigUtil.getInstance().getDownloadQuality()];
        for (VideoInfoItem videoInfoItem : videoInfo.getVideoInfoItemList()) {
            if (videoInfoItem.getVideoQualityEnum() != null && videoInfoItem.getVideoQualityEnum().ordinal() >= maxQualityEnum.getMaxVideoQualityEnum().ordinal()) {
                videoInfo.setSelectedVideoInfoItem(videoInfoItem);
                break;
            }
        }
        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();

        if (videoInfoItem != null && Objects.equals(videoInfoItem.getSize(), 0L) && !videoInfoItem.isPassTest()) {
            String baseUrl = videoInfoItem.getBaseUrl();
            if (baseUrl != null && !ReUtil.contains("(m3u)|(mpd)", baseUrl) && !videoInfoItem.isHlsType() && !videoInfoItem.isDashType()) {
                //可能来自文件
                RequestParam.newInstance(baseUrl)
                    .setHeaders(videoInfo.getDownloadConfig().getHeaders());
            }
        }
        // The unmodified vid is kept as srcVid before special characters are stripped, e.g. a/b?c
        // becomes abc.
        String vid = videoInfo.getVid();
        videoInfo.setSrcVid(vid);
        vid = ReUtil.delAll(delSpecialCharPattern, vid);
        videoInfo.setVid(vid);
        // The raw display title is kept as srcTitle. The file-safe title comes from
        // FileUtil.sanitizeName, or in the older mode from stripping the same characters and
        // cutting to 100 characters.
        videoInfo.setSrcTitle(videoInfo.getDisplayTitle());
        if (ConfigUtil.getInstance().isUseNewFileNameSanitize()) {
            videoInfo.setTitle(FileUtil.sanitizeName(videoInfo.getDisplayTitle(),false));
        } else {
            String displayTitle = ReUtil.delAll(delSpecialCharPattern, videoInfo.getDisplayTitle());
            if (displayTitle.length() > 100) {
                displayTitle = displayTitle.substring(0, 100);
            }
            videoInfo.setTitle(displayTitle);
        }
        //递归处理附加视频
        if (videoInfo.getSubVideoInfoList() != null) {
            // Sub-videos take the parent's cleaned vid and titles numbered from 0, e.g.
            // Title_附加(0) then Title_附加(1), and are processed recursively with the same flag.
            int i = 0;
            for (VideoInfo subVideoInfo : videoInfo.getSubVideoInfoList()) {
                subVideoInfo.setVid(videoInfo.getVid()).setTitle(videoInfo.getDisplayTitle() + "_附加(%s)".formatted(i++));
                postHandleVideoInfo(subVideoInfo, ignoreLanguageAndCodec);
            }
        }
    }

    /**
     * Config instance read by the extraction and post-processing methods; createDownloadContext
     * fetches its own local reference.
     */
    ConfigUtil configUtil = ConfigUtil.getInstance();

    /**
     * Builds an srt VideoInfo whose items carry subtitle text inline. Only items whose language
     * matches the requested language's pattern are kept, with cn used when no language is given.
     * An unknown language name makes valueOf throw, which the caller logs.
     */
    private VideoInfo transSubtitleToVideoInfo(SubtitleInfo subtitleInfo, UrlParseParam urlParseParam) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setVideoHostEnum(subtitleInfo.getVideoHostEnum().name())
            .setTitle(subtitleInfo.getTitle())
            .setFileExt("srt")
            .setVid(subtitleInfo.getVid())
            .setCoverUrl(subtitleInfo.getCover());
        videoInfo.setDownloadConfig(subtitleInfo.getDownloadConfig());
        if (CollUtil.isNotEmpty(subtitleInfo.getSubtitleInfoItemList())) {
            String selectLang = urlParseParam.getLanguage();
            if (selectLang == null) {
                selectLang = LanguageEnum.cn.name();
            }
            LanguageEnum languageEnum = LanguageEnum.valueOf(selectLang);
            for (SubtitleInfoItem subtitleInfoItem : subtitleInfo.getSubtitleInfoItemList()) {
                if (!ReUtil.contains(languageEnum.getPattern(), subtitleInfoItem.getLang())) {
                    continue;
                }
                // A recognised language code is replaced by its description in both lang and
                // langDesc.
                if (subtitleInfoItem.getLang() != null) {
                    LanguageEnum lang = LanguageEnum.getMatchLange(subtitleInfoItem.getLang());
                    if (lang != null) {
                        subtitleInfoItem.setLang(lang.getDesc());
                        subtitleInfoItem.setLangDesc(lang.getDesc());
                    }
                }
                VideoInfoItem videoInfoItem = new VideoInfoItem();
                videoInfoItem.setLanguage(subtitleInfoItem.getLang())
                    .setVideoQualityEnum(VideoQualityEnum.SUBTITLE);
                if (subtitleInfoItem.getSubtitleType() != null) {
                    videoInfoItem.setFileExt(subtitleInfoItem.getSubtitleType().name());
                } else {
                    videoInfoItem.setFileExt(SubtitleTypeEnum.srt.name());
                }
                // The subtitle text is stored on the item itself, and the source URL stays
                // available as baseUrl.
                videoInfoItem.setTextContent(subtitleInfoItem.getContent());
                videoInfoItem.setVideoQualityEnum(VideoQualityEnum.MARKDOWN);
                videoInfoItem.setBaseUrl(subtitleInfoItem.getSrcUrl());
                videoInfo.addVideoItem(videoInfoItem);
            }
        }
        return videoInfo;
    }

    /**
     * Wraps a direct file URL and copies the request's headers into the download config when
     * non-empty. The vid and download name are the file name plus the current epoch millis, e.g.
     * clip_<millis>, so repeated downloads of one file get distinct names.
     */
    private VideoInfo buildLocalVideoInfo(RequestParam requestParam, UrlInfo urlInfo) throws Exception {
        String url = requestParam.getUrl();
        String name = urlInfo.getFileName();
        String ext = urlInfo.getFileExt();
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(url, name);
        if (CollUtil.isNotEmpty(requestParam.getHeaders())) {
            videoInfo.getDownloadConfig().setHeaders(requestParam.getHeaders());
        }
        videoInfo.setVid(name + "_" + System.currentTimeMillis());
        videoInfo.getDownloadConfig().setDownloadName(videoInfo.getVid());
        // The item selected by createVideoInfoByUrl receives the probed extension, file type and
        // HLS/DASH flags.
        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();
        videoInfoItem.setFileExt(ext);
        videoInfoItem.setFileTypeEnum(urlInfo.getFileTypeEnum());
        videoInfoItem.setHlsType(urlInfo.isHlsType());
        videoInfoItem.setDashType(urlInfo.isDashType());
        return videoInfo;
    }

    /**
     * Login, passport or captcha targets are swapped for the original URL, and the URL is sent
     * AES-encrypted with source, type and language. If the host is reported unsupported for a
     * redirected URL, the call retries once with the original; the retry cannot recurse again
     * because both URLs are then equal.
     */
    private Object getVideoInfoFromRemoteServer(String srcUrl, String url, String type, UrlParseParam urlParseParam) throws Exception {
        PostExtractParam param = new PostExtractParam();
        if (url.contains("passport") || url.contains("login") || url.contains("captcha")) {
            //登录地址直接源url
            url = srcUrl;
        }
        param.setSource(ClientSourceEnum.downloader.name())
            .setUrl(encryptUrl(url))
            .setType(type)
            .setLanguage(urlParseParam.getLanguage())
            .setEncryptKey(ENCRYPT_KEY)
            .setEncryptMethod("AES-128");
        Object videoInfoResult = null;
        try {
            videoInfoResult = downloadServiceClient.extract(param);
        } catch (HostNotSupportException e) {
            //用原始url再试一次
            if (!srcUrl.equals(url)) {
                return getVideoInfoFromRemoteServer(srcUrl, srcUrl, type, urlParseParam);
            }
            throw e;
        }
        return videoInfoResult;
    }

    /**
     * Requests a list by setting the list flag and casts the response to VideoList, so any other
     * response type throws ClassCastException.
     */
    private VideoList getVideoListFromRemoteServer(String url) throws Exception {
        PostExtractParam param = new PostExtractParam();
        param.setSource(ClientSourceEnum.downloader.name()).setUrl(encryptUrl(url)).setList(true)
            .setEncryptKey(ENCRYPT_KEY)
            .setEncryptMethod("AES-128");
        return (VideoList) downloadServiceClient.extract(param);
    }

    /**
     * Returns the Base64 text of the AES-CBC ciphertext of the URL's UTF-8 bytes, using the shared
     * cipher.
     */
    private String encryptUrl(String url) {
        return aes.encryptBase64(url);
    }

    /**
     * Rejects an empty item list with a localized message and fills an unset concurrency from
     * config. It always overrides the destination dir and rate limit, applies the proxy, then sets
     * the temp dir and the m3u8 and yt-dlp tool choices.
     */
    public DownloadContext createDownloadContext(VideoInfo videoInfo, ProgressListener progressListener) throws Exception {
        Assert.isFalse(videoInfo.getVideoInfoItemList().isEmpty(), res.getString("canNotExtractVideoLink"));
        videoInfo.checkDownloadConfig();
        DownloadConfig downloadConfig = videoInfo.getDownloadConfig();

        ConfigUtil configUtil = ConfigUtil.getInstance();

        int concurrent = configUtil.getDownloadConcurrent();
        // Config indexes map onto enum values, e.g. index 2 picks the third
        // DownloadConcurrentMapEnum, and an out-of-range index throws. A concurrency already set
        // on the VideoInfo's config wins.
        DownloadConcurrentMapEnum downloadConcurrentMapEnum = DownloadConcurrentMapEnum.values()[concurrent];
        if (downloadConfig.getDownloadConcurrent() == null) {
            downloadConfig.setDownloadConcurrent(downloadConcurrentMapEnum.getConcurrent());
        }
        downloadConfig.setDestDir(configUtil.getSaveFilePath());
        DownloadSpeedLimitEnum downloadSpeedLimitEnum = DownloadSpeedLimitEnum.values()[configUtil.getDownloadSpeedLimitSelected()];
        downloadConfig.setRateLimit(downloadSpeedLimitEnum.getMaxDownloadSpeed());

        ProxyConfig.setProxy();

        // The context already exists here, so the tool flags below are written to both the config
        // and the context.
        DownloadContext downloadContext = DownloadHelper.createDownloadContext(videoInfo, progressListener);

        FileUtil.sureDirCreated(configUtil.getTempFileDir());
        // The temp dir is keyed by download name and selected quality, so different qualities of
        // one video get separate temp dirs.
        downloadConfig.setTempDir(FileUtil.getAbsolutePath(configUtil.getTempFileDir(),
            KeyUtil.constructKey("_", videoInfo.getDownloadName(), videoInfo.getSelectedVideoInfoItem().getVideoQualityEnum())));
        downloadContext.setTsMergeFailAutoFileMerge(configUtil.isTsMergeFailAutoFileMerge());
        downloadConfig.setM3u8UseNM3u8DL(configUtil.isM3u8UseNM3u8DL());
        downloadContext.setM3u8UseNM3u8DL(configUtil.isM3u8UseNM3u8DL());
        // iqiyi, tencent and youku use NM3u8DL when that preference is on, regardless of the
        // general m3u8 setting.
        if (configUtil.isAiyoutenPreferUseNm3u8Dl()
            && Arrays.asList(VideoHostEnum.iqiyi.name(), VideoHostEnum.tencent.name(), VideoHostEnum.youku.name()).contains(videoInfo.getVideoHostEnum())) {
            downloadConfig.setM3u8UseNM3u8DL(true);
            downloadContext.setM3u8UseNM3u8DL(true);
        }
        // YouTube uses yt-dlp only when configured; otherwise YouTube downloads are forced onto
        // NM3u8DL.
        boolean youtubePreferYtDlp = configUtil.isYoutubePreferUseYtDlp()
            && VideoHostEnum.youtube.name().equals(videoInfo.getVideoHostEnum());
        downloadConfig.setYoutubePreferUseYtDlp(youtubePreferYtDlp);
        downloadContext.setYoutubePreferUseYtDlp(youtubePreferYtDlp);
        if (VideoHostEnum.youtube.name().equals(videoInfo.getVideoHostEnum()) && !youtubePreferYtDlp) {
            downloadConfig.setM3u8UseNM3u8DL(true);
            downloadContext.setM3u8UseNM3u8DL(true);
        }
        // Null when no cookie is available, and then no cookie file is given to the download.
        downloadConfig.setYtDlpCookiePath(prepareYtDlpCookiePath(videoInfo));

        return downloadContext;
    }

    /**
     * Writes the cookie manager's cookie for this host to a file named by host and vid in the
     * project temp dir, and returns its path. A blank host or cookie, or any failure while
     * writing, yields null.
     */
    private String prepareYtDlpCookiePath(VideoInfo videoInfo) {
        try {
            if (StrUtil.isBlank(videoInfo.getVideoHostEnum())) {
                return null;
            }
            String netScapeCookie = CookieManagerHelper.getCookie(videoInfo.getVideoHostEnum());
            if (StrUtil.isBlank(netScapeCookie)) {
                return null;
            }
            String cookiePath = FileUtil.getProjectTempDir() + File.separator
                + KeyUtil.constructKey("_", videoInfo.getVideoHostEnum(), videoInfo.getVid(), "ytdlp") + ".cookie";
            File cookieFile = new File(cookiePath);
            File parent = cookieFile.getParentFile();
            if (parent != null && !parent.exists()) {
                parent.mkdirs();
            }
            cn.hutool.core.io.FileUtil.writeUtf8String(netScapeCookie, cookieFile);
            return cookiePath;
        } catch (Exception e) {
            log.warn("prepare yt-dlp cookie fail: {}", e.getMessage());
            return null;
        }
    }

    /**
     * Best effort: a failed report is only logged and never reaches the caller.
     */
    public void downloadFailReport(DownloadFailReportParam downloadFailReportParam) {
        try {
            downloadServiceClient.downloadFailReport(downloadFailReportParam);
        } catch (Exception e) {
            log.warn("report download fail fail：{}", e.getMessage());
        }
    }

    /**
     * An unsuccessful response becomes an IOException carrying the server message. Status 5 raises
     * UnsupportedOperationException about missing permission or site support.
     */
    public VideoDownloadStatusVo requestServerDownload(VideoDownloadParam downloadParam) throws Exception {
        Result<VideoDownloadStatusVo> rsp = downloadServiceClient.requestServerDownload(downloadParam);
        if (!rsp.isSuccess()) {
            throw new IOException("请求后台服务器下载失败，原因：" + rsp.getMessage());
        }
        VideoDownloadStatusVo videoDownloadStatusVo = rsp.getData();
        if (videoDownloadStatusVo.getStatus().equals(5)) {
            throw new UnsupportedOperationException("您没有服务器下载权限或者该网站不支持服务器下载");
        }
        return videoDownloadStatusVo;
    }

    /**
     * Returns the response data as is, without checking the success flag.
     */
    public VideoDownloadResultVo getDownloadInfo(VideoDownloadParam videoDownloadParam) throws Exception {
        Result<VideoDownloadResultVo> rsp = downloadServiceClient.getDownloadInfo(videoDownloadParam);
        return rsp.getData();
    }
}
