/*
 * Keeps a per-room JSON log of finished recording sessions in the configured history directory,
 * with live-stream and danmaku recordings in separate files told apart by a type suffix.
 * tryAppendSession turns a DownloaderItem's start time into an entry, and appendEntry reads the
 * whole list, adds the entry and rewrites the file. Reads go through loadEntriesForRead, which
 * falls back to an older unsuffixed file for live recordings. That file is deleted once a suffixed
 * file has been written, and clearHistory removes both. The read and format helpers turn the list,
 * newest first, into the text summary shown for an item.
 */
package com.obdavex.client.service;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.io.FileUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.LiveDanmakuConnection;
import com.obdavex.client.model.LiveRecordHistoryEntry;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.client.util.VideoInfoHelper;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.utils.FilenameFormatter;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LiveRecordHistoryService {

    private static final Logger log = LoggerFactory.getLogger(LiveRecordHistoryService.class);

    private static final String LIVE_RECORD_SUFFIX = "_直播录制";
    private static final String DANMAKU_RECORD_SUFFIX = "_弹幕录制";
    private static final String JSON_EXT = ".json";
    private static final DateTimeFormatter DISPLAY_TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    /**
     * Lazily created by getINSTANCE under the class lock; the synchronized methods of the one
     * instance share its monitor.
     */
    private static LiveRecordHistoryService INSTANCE;

    private LiveRecordHistoryService() {
    }

    public static synchronized LiveRecordHistoryService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new LiveRecordHistoryService();
        }
        return INSTANCE;
    }

    /**
     * Creates the directory if needed on every call, so each resolved history file has an existing
     * parent before it is written.
     */
    public File getHistoryDir() {
        File dir = new File(ConfigUtil.getInstance().getLiveRecordHistoryPath());
        FileUtil.mkdir(dir);
        return dir;
    }

    public boolean isDanmakuRecord(DownloaderItem downloaderItem) {
        return downloaderItem != null && downloaderItem.isDanmaku();
    }

    public static String getRecordTypeLabel(boolean danmaku) {
        return danmaku ? "弹幕录制" : "直播录制";
    }

    /**
     * 按类型生成带后缀的历史文件名，直播录制与弹幕录制分开存放。
     */
    public String buildHistoryFileName(VideoInfo videoInfo, boolean danmaku) {
        String liveName = VideoInfoHelper.createLiveName(videoInfo);
        if (liveName == null) {
            // A missing room name still yields a file, and every such room shares the name
            // unknown.
            liveName = "unknown";
        }
        String suffix = danmaku ? DANMAKU_RECORD_SUFFIX : LIVE_RECORD_SUFFIX;
        // Both suffixes are five characters, as is the extension, so the base limit is 100 - 5 - 5
        // = 90, leaving room for the ten characters appended on the next line; the floor of 20
        // would only matter for a longer suffix.
        int maxBaseLength = Math.max(20, 100 - suffix.length() - JSON_EXT.length());
        String baseName = FilenameFormatter.formatFilename(liveName, OSinfo.isWindows(), maxBaseLength);
        return baseName + suffix + JSON_EXT;
    }

    /**
     * Same name without the type suffix and with the full 100-character limit on the base; only
     * live-recording history is ever looked up under it.
     */
    private String buildLegacyHistoryFileName(VideoInfo videoInfo) {
        String liveName = VideoInfoHelper.createLiveName(videoInfo);
        if (liveName == null) {
            liveName = "unknown";
        }
        return FilenameFormatter.formatFilename(liveName, OSinfo.isWindows(), 100) + JSON_EXT;
    }

    public File resolveHistoryFile(VideoInfo videoInfo, boolean danmaku) {
        return new File(getHistoryDir(), buildHistoryFileName(videoInfo, danmaku));
    }

    /**
     * 旧版不带类型后缀的历史文件，用于读取兼容、迁移与清理。
     */
    private File resolveLegacyHistoryFile(VideoInfo videoInfo) {
        return new File(getHistoryDir(), buildLegacyHistoryFileName(videoInfo));
    }

    public File resolveHistoryFile(DownloaderItem downloaderItem) {
        return resolveHistoryFile(downloaderItem.getVideoInfo(), isDanmakuRecord(downloaderItem));
    }

    /**
     * Turns the item's recording start time into a history entry ending now; items with no video
     * info or no start time are ignored, and a negative duration drops the session.
     */
    public synchronized void tryAppendSession(DownloaderItem downloaderItem) {
        if (downloaderItem == null || downloaderItem.getVideoInfo() == null) {
            return;
        }
        LocalDateTime startTime = downloaderItem.getStartRecordTime();
        if (startTime == null) {
            return;
        }
        LocalDateTime stopTime = LocalDateTime.now();
        long durationSeconds = ChronoUnit.SECONDS.between(startTime, stopTime);
        if (durationSeconds < 0) {
            return;
        }
        LiveRecordHistoryEntry entry = new LiveRecordHistoryEntry()
                .setStartTime(startTime)
                .setStopTime(stopTime)
                .setDurationSeconds(durationSeconds)
                .setTitle(downloaderItem.getTitle())
                .setSaveDir(resolveSaveDir(downloaderItem));
        appendEntry(downloaderItem.getVideoInfo(), isDanmakuRecord(downloaderItem), entry);
        // Clearing the start time marks the session as written, so a second call for the same stop
        // appends nothing.
        downloaderItem.setStartRecordTime(null);
    }

    public synchronized void clearHistory(DownloaderItem downloaderItem) {
        if (downloaderItem == null || downloaderItem.getVideoInfo() == null) {
            return;
        }
        clearHistory(downloaderItem.getVideoInfo(), isDanmakuRecord(downloaderItem));
    }

    public synchronized void clearHistory(VideoInfo videoInfo, boolean danmaku) {
        if (videoInfo == null) {
            return;
        }
        File historyFile = resolveHistoryFile(videoInfo, danmaku);
        if (historyFile.exists()) {
            FileUtil.del(historyFile);
            log.info("live record history cleared: {} -> {}", VideoInfoHelper.createLiveName(videoInfo), historyFile.getName());
        }
        // Live history may still sit in the legacy file, and loadEntriesForRead would fall back to
        // it, so it is deleted too; danmaku history is never read from it.
        if (!danmaku) {
            File legacyFile = resolveLegacyHistoryFile(videoInfo);
            if (legacyFile.exists()) {
                FileUtil.del(legacyFile);
                log.info("legacy live record history cleared: {} -> {}", VideoInfoHelper.createLiveName(videoInfo), legacyFile.getName());
            }
        }
    }

    /**
     * Picks the folder for an entry: the path stored in the entry, else the item's current save
     * directory, else the configured default save path.
     */
    public File resolveEntrySaveDir(LiveRecordHistoryEntry entry, DownloaderItem downloaderItem) {
        if (entry != null && StrUtil.isNotBlank(entry.getSaveDir())) {
            return new File(entry.getSaveDir());
        }
        if (downloaderItem != null) {
            String saveDir = resolveSaveDir(downloaderItem);
            if (StrUtil.isNotBlank(saveDir)) {
                return new File(saveDir);
            }
        }
        return new File(ConfigUtil.getInstance().getSaveFilePath());
    }

    /**
     * Tries sources in order until one yields a non-blank path: the item's VideoInfo destination,
     * the download context's VideoInfo destination, the parent folder of the danmaku connection's
     * save file, a folder generated from the URL parse parameters, and finally the configured save
     * path. A failure in the generation step is logged and falls through to the default.
     */
    private String resolveSaveDir(DownloaderItem downloaderItem) {
        VideoInfo videoInfo = downloaderItem.getVideoInfo();
        if (videoInfo != null && StrUtil.isNotBlank(videoInfo.getDestDir())) {
            return videoInfo.getDestDir();
        }
        DownloadContext downloadContext = downloaderItem.getDownloadContext();
        if (downloadContext != null && downloadContext.getVideoInfo() != null
                && StrUtil.isNotBlank(downloadContext.getVideoInfo().getDestDir())) {
            return downloadContext.getVideoInfo().getDestDir();
        }
        LiveDanmakuConnection liveDanmakuConnection = downloaderItem.getLiveDanmakuConnection();
        if (liveDanmakuConnection != null && liveDanmakuConnection.getSaveFile() != null) {
            File parentFile = liveDanmakuConnection.getSaveFile().getParentFile();
            if (parentFile != null) {
                return parentFile.getAbsolutePath();
            }
        }
        UrlParseParam urlParseParam = downloaderItem.getUrlParseParam();
        if (urlParseParam != null && videoInfo != null) {
            try {
                return DownloadWindowsService.getINSTANCE().generateDestDir(urlParseParam, videoInfo);
            } catch (Exception e) {
                log.warn("resolve save dir fail", e);
            }
        }
        return ConfigUtil.getInstance().getSaveFilePath();
    }

    /**
     * Read-modify-write of the whole file under the instance lock, so appends through this service
     * do not interleave and lose entries. For live history the read may come from the legacy file,
     * so the first append copies those entries into the suffixed file before
     * migrateLegacyHistoryIfNeeded deletes the legacy one; the write must come before the
     * migration.
     */
    public synchronized void appendEntry(VideoInfo videoInfo, boolean danmaku, LiveRecordHistoryEntry entry) {
        File historyFile = resolveHistoryFile(videoInfo, danmaku);
        List<LiveRecordHistoryEntry> entries = loadEntriesForRead(videoInfo, danmaku);
        entries.add(entry);
        FileUtil.writeString(JSONUtil.toJsonPrettyStr(entries), historyFile, StandardCharsets.UTF_8);
        log.info("{} history saved: {} -> {}", getRecordTypeLabel(danmaku), VideoInfoHelper.createLiveName(videoInfo), historyFile.getName());
        migrateLegacyHistoryIfNeeded(videoInfo, danmaku, historyFile);
    }

    public List<LiveRecordHistoryEntry> loadHistory(DownloaderItem downloaderItem) {
        return loadHistory(downloaderItem.getVideoInfo(), isDanmakuRecord(downloaderItem));
    }

    /**
     * Sorted newest start time first; the list is always a fresh mutable copy, so callers may
     * change it.
     */
    public List<LiveRecordHistoryEntry> loadHistory(VideoInfo videoInfo, boolean danmaku) {
        List<LiveRecordHistoryEntry> entries = loadEntriesForRead(videoInfo, danmaku);
        entries.sort(Comparator.comparing(LiveRecordHistoryEntry::getStartTime).reversed());
        return entries;
    }

    /**
     * The suffixed file wins whenever it exists, even if it holds no entries; otherwise live
     * history falls back as noted below, and a room with no file gets an empty list.
     */
    private List<LiveRecordHistoryEntry> loadEntriesForRead(VideoInfo videoInfo, boolean danmaku) {
        File historyFile = resolveHistoryFile(videoInfo, danmaku);
        if (historyFile.exists()) {
            return loadEntries(historyFile);
        }
        // 直播历史在新文件不存在时回退读取旧版文件
        if (!danmaku) {
            File legacyFile = resolveLegacyHistoryFile(videoInfo);
            if (legacyFile.exists()) {
                return loadEntries(legacyFile);
            }
        }
        return new ArrayList<>();
    }

    /**
     * Runs only once a suffixed live file is on disk, so deleting the legacy file loses nothing
     * the append did not already copy over; the equality check keeps it from deleting the file
     * just written if both names resolve to the same path.
     */
    private void migrateLegacyHistoryIfNeeded(VideoInfo videoInfo, boolean danmaku, File typedHistoryFile) {
        if (danmaku || !typedHistoryFile.exists()) {
            return;
        }
        File legacyFile = resolveLegacyHistoryFile(videoInfo);
        if (legacyFile.exists() && !legacyFile.equals(typedHistoryFile)) {
            FileUtil.del(legacyFile);
            log.info("legacy live record history migrated: {} -> {}", legacyFile.getName(), typedHistoryFile.getName());
        }
    }

    /**
     * Any read or parse error is logged and reads as an empty list instead of propagating, so the
     * summary and appends keep working; the result is wrapped in a new ArrayList so callers can
     * add to it.
     */
    private List<LiveRecordHistoryEntry> loadEntries(File historyFile) {
        if (!historyFile.exists()) {
            return new ArrayList<>();
        }
        try {
            String content = FileUtil.readString(historyFile, StandardCharsets.UTF_8);
            if (content == null || content.isBlank()) {
                return new ArrayList<>();
            }
            List<LiveRecordHistoryEntry> entries = JSONUtil.toList(content, LiveRecordHistoryEntry.class);
            return entries == null ? new ArrayList<>() : new ArrayList<>(entries);
        } catch (Exception e) {
            log.warn("load live record history fail: {}", historyFile.getAbsolutePath(), e);
            return new ArrayList<>();
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds and drops only leading zero units: 3725 gives
     * 1 hour 2 minutes 5 seconds, 65 gives 1 minute 5 seconds, and 3600 still prints the zero
     * minute and second parts.
     */
    public static String formatDuration(long durationSeconds) {
        long hours = durationSeconds / 3600;
        long minutes = (durationSeconds % 3600) / 60;
        long seconds = durationSeconds % 60;
        if (hours > 0) {
            return "%d小时%d分%d秒".formatted(hours, minutes, seconds);
        }
        if (minutes > 0) {
            return "%d分%d秒".formatted(minutes, seconds);
        }
        return "%d秒".formatted(seconds);
    }

    /**
     * Null times print as an empty string, so a summary line keeps its separators around a missing
     * time.
     */
    public static String formatTime(LocalDateTime time) {
        return time == null ? "" : time.format(DISPLAY_TIME_FORMAT);
    }

    /**
     * Builds one header line with the type label and the history file's absolute path, then one
     * line per entry, newest first, with start, stop, duration and any non-blank title; a missing
     * item and an empty history both return the same placeholder text.
     */
    public String buildDisplaySummary(DownloaderItem downloaderItem) {
        if (downloaderItem == null || downloaderItem.getVideoInfo() == null) {
            return "暂无录制历史";
        }
        boolean danmaku = isDanmakuRecord(downloaderItem);
        List<LiveRecordHistoryEntry> entries = loadHistory(downloaderItem.getVideoInfo(), danmaku);
        if (CollUtil.isEmpty(entries)) {
            return "暂无录制历史";
        }
        StringBuilder builder = new StringBuilder();
        builder.append(getRecordTypeLabel(danmaku)).append("  文件：").append(resolveHistoryFile(downloaderItem.getVideoInfo(), danmaku).getAbsolutePath()).append("\n\n");
        for (LiveRecordHistoryEntry entry : entries) {
            builder.append(formatTime(entry.getStartTime()))
                    .append(" ~ ")
                    .append(formatTime(entry.getStopTime()))
                    .append("  |  ")
                    .append(formatDuration(entry.getDurationSeconds()));
            if (entry.getTitle() != null && !entry.getTitle().isBlank()) {
                builder.append("  |  ").append(entry.getTitle());
            }
            builder.append("\n");
        }
        return builder.toString();
    }
}
