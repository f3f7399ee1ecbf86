/*
 * Holds all client settings as one process-wide object. getInstance reads it once and callers then
 * change it through the chained Lombok setters. save writes the whole object back as
 * pretty-printed JSON. Field initializers act as defaults: keys missing from the file keep them,
 * and the shared mapper skips unknown keys. Login state is derived from loginToken and not stored
 * as its own property.
 */
package com.obdavex.client.util;

import cn.hutool.core.util.StrUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.obdavex.common.browser.BrowserEngineType;
import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

import java.io.File;
import java.io.IOException;

/**
 * 设置，以 JSON 保存在 CONFIG_HOME/config.json；文件缺失或损坏时用默认值。
 * xxxSelect 类设置为对应枚举的下标。
 */
@Slf4j
@Data
@Accessors(chain = true)
public class ConfigUtil {
    private static final String CONFIG_FILE = "config.json";
    /**
     * Guarded by the class lock in getInstance; once set it is never reloaded.
     */
    private static ConfigUtil INSTANCE;

    // 通用
    /** LocaleEnum 下标 */
    private int languageSelected = 0;
    private boolean audioOpen = true;
    /** VisitBackendUrlEnum 下标 */
    private int visitBackendUrlSelect = 0;
    /**
     * Default backend address on the local machine.
     */
    private String backendUrl = "http://127.0.0.1:18080";
    /**
     * Null until set; isLogin is true only when it is non-blank.
     */
    private String loginToken;

    // 下载
    private String saveFilePath = System.getProperty("user.home") + File.separator + "Downloads" + File.separator + "obdavex";
    /**
     * Kept under CONFIG_HOME, next to config.json.
     */
    private String tempFileDir = SystemUtil.CONFIG_HOME + File.separator + "temp";
    /** DownloadConcurrentMapEnum 下标 */
    private int downloadConcurrent = 1;
    /** DownloadSpeedLimitEnum 下标 */
    private int downloadSpeedLimitSelected = 0;
    /** MaxQualityEnum 下标 */
    private int downloadQuality = 0;
    /** 0 本地优先再云解析，1 仅本地，2 仅云解析 */
    private int extractTypeSelect = 0;
    /** 0 不偏好，否则 VideoCodecEnum 下标+1 */
    private int preferCodec = 0;
    /** 同时下载任务数为 2 的该值次方 */
    private int downloadMaxLimitTask = 2;
    private boolean tencentLocalExtract = false;
    private boolean xiaohongshuUseNewParser = false;
    private boolean useNewFileNameSanitize = true;
    private boolean tsMergeFailAutoFileMerge = true;
    private boolean m3u8UseNM3u8DL = false;
    private boolean aiyoutenPreferUseNm3u8Dl = false;
    private boolean youtubePreferUseYtDlp = false;
    private boolean defaultDownloadVideo = true;
    private boolean defaultDownloadImg = true;
    private boolean defaultDownloadText = true;
    private boolean defaultDownloadAudio = true;
    private boolean defaultDownloadCover = false;
    private boolean audioFirstDownload = false;
    private boolean autoRetryExtract = true;
    private boolean openFilePathFormat = false;
    /** 见 FileUtil.replaceFileNameFormat 的占位符 */
    private String filePathFormat = "{host}/{author}";
    private boolean openFileNameFormat = false;
    private String fileNameFormat = "{title}_{quality}";

    // 代理
    private boolean httpUseProxy = false;
    /** 0 HTTP，1 SOCKS */
    private int proxyType = 0;
    /**
     * Proxy host and port are both strings; the port is not parsed here.
     */
    private String httpProxyHost = "127.0.0.1";
    private String httpProxyPort = "7890";
    private String httpProxyUserName = "";
    private String httpProxyPassword = "";

    // 上传与清理
    /** UploadDestinationEnum 下标，0 不上传 */
    private int uploadDestSelect = 0;
    /** UploadFileTimeEnum 下标 */
    private int uploadScanTimeSelect = 0;
    /** ClearFileTimeEnum 下标，0 不清理 */
    private int clearFileSelect = 0;
    private int uploadTaskCount = 2;
    private boolean uploadSuccessDeleteFile = false;
    private String backupSaveFilePath = "";
    private String s3Url = "";
    private String aliyunpanToolPath = "";
    private String baiduyunpanToolPath = "";
    private String fileCopyDestPath = "";
    /**
     * Lombok accessors are turned off for both tokens; the hand-written get115/set115 methods
     * below stand in for them.
     */
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private String accessToken115 = "";
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private String refreshToken115 = "";

    // 通知
    private int notifyLimitSizeMB = 0;
    private boolean videoNotify = true;
    private boolean audioNotify = true;
    private boolean imageNotify = false;
    private String serverJiangKey = "";
    private String xizhiKey = "";
    private String qiweiKey = "";
    private String barkKey = "";
    private String webHookUrl = "";
    private String dingdingWebhook = "";
    private String dingdingSecret = "";
    private String feishuWebhook = "";
    private String feishuSecret = "";
    private String telegramToken = "";
    private String telegramChatId = "";

    // 直播弹幕
    private boolean genTxtFile = true;
    private boolean genXmlFile = true;
    private boolean genStatFile = true;
    private boolean autoGenAss = false;
    private boolean customDanmakuOutput = false;
    /** 朗读队列满时的处理，0 丢弃最早的 */
    private int waitPlayAudioMsgHandleSelect = 0;
    /** 逗号分隔的正则，命中的弹幕不记录 */
    private String danmakuWordFilter = "";
    /**
     * Templates with ${...} placeholders; ${date:...} carries its own date pattern.
     */
    private String danmakuFormat = "${date:yyyy-MM-dd HH:mm:ss} ${userName}：${content}";
    private String danmakuGiftFormat = "${date:yyyy-MM-dd HH:mm:ss} ${userName} 送出 ${giftName} x${giftCount}";
    private String danmakuLikeFormat = "${date:yyyy-MM-dd HH:mm:ss} ${userName} 点赞 x${clickCount}";
    private String danmakuEnterRoomFormat = "${date:yyyy-MM-dd HH:mm:ss} ${userName} 进入直播间";
    private String danmakuStateFormat = "${date:yyyy-MM-dd HH:mm:ss} ${content}";
    private String danmakuAudioPlayFormat = "${userName}说：${content}";
    private String danmakuGiftAudioPlayFormat = "感谢${userName}送出的${giftName}";
    private String danmakuLikeAudioPlayFormat = "感谢${userName}的点赞";
    private String danmakuEnterRoomAudioPlayFormat = "欢迎${userName}进入直播间";
    private String liveRecordHistoryPath = SystemUtil.CONFIG_HOME + File.separator + "liveRecordHistory";
    private String liveBackupFilePath = SystemUtil.CONFIG_HOME + File.separator + "liveBackup";

    // 浏览器
    private int browserPoolSize = 2;
    /**
     * Default engine when the file does not set one.
     */
    private BrowserEngineType browserEngineType = BrowserEngineType.CHROMIUM;
    /** chromium 的可执行文件 */
    private String browserExecutablePath = "/usr/bin/chromium";
    /** 远程浏览器地址，空为本机：http(s) 走 CDP，ws(s) 连 Playwright 服务 */
    private String remoteBrowserUrl = "";

    /**
     * Synchronized so that concurrent first calls perform just one load and all get the same
     * instance.
     */
    public static synchronized ConfigUtil getInstance() {
        if (INSTANCE == null) {
            INSTANCE = load();
        }
        return INSTANCE;
    }

    /**
     * A missing file, a path that is not a regular file, or one that fails to parse yields a fresh
     * default object. Nothing is written back here.
     */
    private static ConfigUtil load() {
        File file = new File(SystemUtil.CONFIG_HOME, CONFIG_FILE);
        if (file.isFile()) {
            try {
                return JacksonUtil.getObjectMapper().readValue(file, ConfigUtil.class);
            } catch (Exception e) {
                log.warn("read config {} fail, use defaults: {}", file, e.getMessage());
            }
        }
        return new ConfigUtil();
    }

    /**
     * Overwrites the whole file with the current state; an IO failure is only logged, so callers
     * are not told.
     */
    public synchronized void save() {
        File file = new File(SystemUtil.CONFIG_HOME, CONFIG_FILE);
        try {
            // Creates CONFIG_HOME on the first save; the result is ignored, and a failure shows up
            // as an IOException from writeValue.
            file.getParentFile().mkdirs();
            JacksonUtil.getObjectMapper().writerWithDefaultPrettyPrinter().writeValue(file, this);
        } catch (IOException e) {
            log.error("save config {} fail", file, e);
        }
    }

    /**
     * Keeps this derived flag out of the JSON.
     */
    @JsonIgnore
    public boolean isLogin() {
        // Null, empty or whitespace-only tokens count as not logged in.
        return StrUtil.isNotBlank(loginToken);
    }

    public String get115AccessToken() {
        return accessToken115;
    }

    /**
     * Returns this, so it chains like the Lombok setters.
     */
    public ConfigUtil set115AccessToken(String accessToken) {
        this.accessToken115 = accessToken;
        return this;
    }

    public String get115RefreshToken() {
        return refreshToken115;
    }

    public ConfigUtil set115RefreshToken(String refreshToken) {
        this.refreshToken115 = refreshToken;
        return this;
    }
}
