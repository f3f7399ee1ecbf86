/*
 * Mirrors download tasks from two sources into the main window's download table. The first source
 * is progress events that the sph download engine pushes through EventBus. The second is lines
 * appended to a wx_channel log file, which a single scheduled thread tails and feeds to
 * WxChannelLogParser. Both paths form a key from VID_PREFIX plus the task id, look for the row
 * first in the items cache and then in the table model, and otherwise create a DownloaderItem
 * whose extract log starts with MARKER. Row changes run on the Swing event thread, and finished
 * rows get a background ffmpeg probe. suppressedKeys stops events for cancelled or forgotten rows
 * until the engine runs the task again.
 */
package com.obdavex.client.channels;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.MediaMeta;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.model.VideoStreamInfo;
import com.obdavex.common.utils.DownloadUtil;
import com.obdavex.common.utils.DurationUtil;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.MediaHelper;
import com.obdavex.sph.AppContext;
import com.obdavex.sph.util.EventBus;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Shared through INSTANCE; state lives in instance fields that are touched from the scheduler
 * thread, the EventBus callback thread and the event dispatch thread.
 */
public final class WxChannelDownloadSync {

    private static final Logger log = LoggerFactory.getLogger(WxChannelDownloadSync.class);

    /** 主动取消或移除后抑制同 key 的进度事件 */
    private final Set<String> suppressedKeys = ConcurrentHashMap.newKeySet();

    private static final WxChannelDownloadSync INSTANCE = new WxChannelDownloadSync();

    public static WxChannelDownloadSync getInstance() {
        return INSTANCE;
    }

    /**
     * Disabling cancels log polling and makes onSphProgress ignore events; enabling again only
     * sets the flag, so polling resumes only after a later start call.
     */
    public void setEnabled(boolean enabled) {
        this.enabled.set(enabled);
        if (!enabled) {
            stop();
        }
    }

    public boolean isEnabled() {
        return enabled.get();
    }

    /** 订阅 obdavex-sph 下载进度（只订阅一次） */
    public void attachSph() {
        // compareAndSet lets exactly one caller register the listener even under concurrent calls;
        // there is no matching detach, so the subscription lasts for the object's lifetime.
        if (!sphAttached.compareAndSet(false, true)) {
            return;
        }
        EventBus.INSTANCE.onProgress(this::onSphProgress);
        log.info("obdavex-sph download progress sync attached");
    }

    /**
     * Rows created by both createRow and createSphRow carry MARKER in their extract log, so this
     * is true for log-mirrored and engine-mirrored rows alike.
     */
    public static boolean isSphItem(DownloaderItem item) {
        return item != null && item.getVideoInfo() != null
            && StrUtil.contains(item.getVideoInfo().getExtractLog(), MARKER);
    }

    /**
     * Only vids that start with VID_PREFIX count: a row with vid "wxch_abc" yields "wxch_abc",
     * while any other vid yields null.
     */
    public static String sphKeyOf(DownloaderItem item) {
        if (item == null || item.getVideoInfo() == null) {
            return null;
        }
        String vid = item.getVideoInfo().getVid();
        if (StrUtil.isNotBlank(vid) && vid.startsWith(VID_PREFIX)) {
            return vid;
        }
        return null;
    }

    /**
     * Strips the prefix so the id matches the engine's own: "wxch_abc" becomes "abc".
     */
    public static String sphRawIdOf(DownloaderItem item) {
        String key = sphKeyOf(item);
        if (key == null) {
            return null;
        }
        return key.substring(VID_PREFIX.length());
    }

    public void cancelSphDownload(DownloaderItem item) {
        if (!isSphItem(item)) {
            return;
        }
        // The key is suppressed before the engine is told to cancel, so the cancel progress event
        // that follows is dropped instead of overwriting the row.
        String key = sphKeyOf(item);
        String rawId = sphRawIdOf(item);
        if (StrUtil.isNotBlank(key)) {
            suppressedKeys.add(key);
        }
        if (StrUtil.isNotBlank(rawId) && AppContext.isInitialized()) {
            AppContext.get().downloadEngine().cancel(rawId);
        }
        // The row is marked cancelled on the event thread whether or not the engine was
        // initialised, and the item stays in the items cache so a restarted task reuses it.
        SwingUtilities.invokeLater(() -> {
            item.setDownloadStatusEnum(DownloadStatusEnum.CANCEL);
            item.setDownloadProcess("已取消");
        });
    }

    /** 忘记视频号行：抑制后续进度、清理缓存并取消任务 */
    public void forgetSph(DownloaderItem item) {
        if (!isSphItem(item)) {
            return;
        }
        // Unlike cancel, this also drops the cached row and the probe marker, so a later event for
        // the same key falls back to a table scan and, if the row is gone, builds a new one.
        String key = sphKeyOf(item);
        String rawId = sphRawIdOf(item);
        if (StrUtil.isNotBlank(key)) {
            suppressedKeys.add(key);
            items.remove(key);
            metaFilledKeys.remove(key);
        }
        if (StrUtil.isNotBlank(rawId) && AppContext.isInitialized()) {
            AppContext.get().downloadEngine().cancel(rawId);
        }
    }

    /**
     * Prepended to every mirrored task id to form the row vid, and stripped again to address the
     * engine.
     */
    public static final String VID_PREFIX = "wxch_";
    /**
     * Written as the first line of every created row's extract log; isSphItem looks for it.
     */
    public static final String MARKER = "wx_channel_mirror=1";

    /**
     * One daemon thread means log ticks never overlap and polling never keeps the JVM alive.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "wx-channel-log-sync");
        t.setDaemon(true);
        return t;
    });

    /**
     * Cache of rows by key, filled as soon as a row object is built, before it is added to the
     * table on the event thread.
     */
    private final Map<String, DownloaderItem> items = new ConcurrentHashMap<>();
    /** 已触发过一次后台 ffmpeg 信息补全的行（避免重复扫描） */
    private final Set<String> metaFilledKeys = ConcurrentHashMap.newKeySet();

    /**
     * Keeps task state across lines, so it is reset on start and whenever the log shrinks.
     */
    private final WxChannelLogParser parser = new WxChannelLogParser();
    private final AtomicBoolean enabled = new AtomicBoolean(true);
    private final AtomicBoolean sphAttached = new AtomicBoolean(false);

    /**
     * Handle of the scheduled poll; start and stop are synchronized so at most one is active.
     */
    private volatile ScheduledFuture<?> future;
    private volatile File wxBaseDir;
    private volatile File downloadDir;
    private volatile File logFile;
    /**
     * Byte position of the first log line not yet consumed; only the scheduler thread moves it
     * after start.
     */
    private volatile long logOffset;

    private void onSphProgress(EventBus.DownloadProgress progress) {
        // Events without a video id cannot be keyed and are dropped.
        if (!enabled.get() || progress == null || StrUtil.isBlank(progress.videoId())) {
            return;
        }
        String key = VID_PREFIX + progress.videoId();
        // A suppressed key is revived only when the engine reports the task running and the event
        // status is "downloading" in any case; every other event for it is dropped.
        if (suppressedKeys.contains(key)) {
            // 已抑制的任务：只有引擎重新开始下载时才解除抑制
            if (!AppContext.isInitialized() || !AppContext.get().downloadEngine().isRunning(progress.videoId())
                    || !"downloading".equalsIgnoreCase(progress.status())) {
                return;
            }
            suppressedKeys.remove(key);
        }
        DownloadStatusEnum status = mapStatus(progress.status());
        String process = buildSphProcess(progress, status);
        // Falls back to the downloaded count when the total is unknown, e.g. total 0 and 5 MB
        // downloaded gives a 5 MB size.
        long sizeBytes = progress.total() > 0 ? progress.total() : progress.downloaded();
        File file = StrUtil.isNotBlank(progress.filePath()) ? new File(progress.filePath()) : null;
        DownloaderItem item = items.get(key);
        if (item == null) {
            item = findExistingRow(key);
        }
        // A freshly built row already carries this event's state, so nothing more is applied.
        if (item == null) {
            item = createSphRow(key, progress, status, process, sizeBytes, file);
            items.put(key, item);
            return;
        }
        final DownloaderItem finalItem = item;
        // runOnEdt runs inline when already on the event thread, keeping the update ordered with
        // the caller.
        runOnEdt(() -> applySphProgress(finalItem, progress, status, process, sizeBytes, file));
    }

    /** 用 ffmpeg 补全视频行码率/分辨率并持久化 */
    private void fillVideoMeta(DownloaderItem item) {
        if (item == null || item.getVideoInfo() == null) {
            return;
        }
        String key = item.getVideoInfo().getVid();
        File file = item.getFile();
        // A probe needs a vid and a file that exists on disk.
        if (StrUtil.isBlank(key) || file == null || !file.isFile()) {
            return;
        }
        // add returns false when the key is already marked, so each key starts at most one probe
        // until an exception clears the mark.
        if (!metaFilledKeys.add(key)) {
            return;
        }
        // ffmpeg runs on the batch executor so the event thread is not blocked while the file is
        // read.
        GlobalExecutor.getBatchExecutor().submit(() -> {
            try {
                MediaMeta meta = FfmpegUtil.extractMediaMeta(file.getAbsolutePath());
                VideoStreamInfo videoStream = meta.getFirstVideoStream();
                // With no video stream the mark stays set, so this file is not probed again.
                if (videoStream == null) {
                    return;
                }
                String durationStr = DurationUtil.getShortDuration(meta.getDuration());
                String process = "编码:%s,分辨率:%s,fps:%s,比特率:%skbps,时长:%s,音频:%s".formatted(
                    videoStream.getPackageFormat(),
                    videoStream.getResolutionRatio(),
                    videoStream.getVideoFps(),
                    videoStream.getBitrate(),
                    durationStr,
                    MediaHelper.formatAudioDesc(meta));
                // The summary replaces the progress text, the resolution becomes the quality when
                // present, and the row is saved.
                runOnEdt(() -> {
                    item.setDownloadProcess(process);
                    if (StrUtil.isNotBlank(videoStream.getResolutionRatio())) {
                        item.setQuality(videoStream.getResolutionRatio());
                    }
                    persist(item);
                });
            } catch (Exception e) {
                log.debug("extract sph video meta fail: {}", file.getAbsolutePath(), e);
                // Clearing the mark after a failure lets a later finish event try the probe again.
                metaFilledKeys.remove(key);
            }
        });
    }

    private void applySphProgress(DownloaderItem item, EventBus.DownloadProgress progress, DownloadStatusEnum status,
                                  String process, long sizeBytes, File file) {
        boolean isTerminal = status == DownloadStatusEnum.FINISH
                          || status == DownloadStatusEnum.FAIL
                          || status == DownloadStatusEnum.CANCEL;
        // 进行中事件：行已是终态且任务已不在运行 → 陈旧事件，丢弃
        if (!isTerminal && isTerminalStatus(item.getDownloadStatusEnum()) && !sphTaskRunning(progress.videoId())) {
            return;
        }
        // An existing file wins for the title: its name is used on every terminal event and
        // whenever it differs from the current title.
        if (file != null && file.isFile()) {
            item.setFile(file);
            if (isTerminal || !file.getName().equals(item.getTitle())) {
                item.setTitle(file.getName());
            }
        } else if (isTerminal && StrUtil.isNotBlank(progress.title())
                   && !progress.title().equals(item.getTitle())) {
            item.setTitle(progress.title());
        }
        // Size text is rewritten only when a positive size gives a different formatted string.
        if (sizeBytes > 0) {
            String sizeText = DownloadUtil.beautifyDownloadSize(sizeBytes);
            if (!sizeText.equals(item.getSize())) {
                item.setSize(sizeText);
            }
        }
        if (item.getDownloadStatusEnum() != status) {
            item.setDownloadStatusEnum(status);
        }
        if (StrUtil.isNotBlank(progress.quality())) {
            item.setQuality(progress.quality());
        }
        // Covers and picture sets get fixed quality labels and finish text; other finished rows
        // keep their current text until the ffmpeg probe writes its summary.
        if (status == DownloadStatusEnum.FINISH) {
            if (isCoverProgress(progress)) {
                item.setQuality("封面");
                item.setDownloadProcess(DownloadStatusEnum.FINISH.getDesc());
                item.unmarkDownloading();
            } else if (isPictureProgress(progress)) {
                item.setQuality("图文");
                item.setDownloadProcess(DownloadStatusEnum.FINISH.getDesc());
                item.unmarkDownloading();
            } else {
                fillVideoMeta(item);
            }
        } else {
            item.setDownloadProcess(process);
            // 终态无 FINISH（FAIL/CANCEL）：清除下载中标记
            if (isTerminal) item.unmarkDownloading();
        }
        // Only terminal states are saved; in-progress updates live in memory only.
        if (isTerminal) {
            persist(item);
        }
    }

    private static boolean isTerminalStatus(DownloadStatusEnum s) {
        return s == DownloadStatusEnum.FINISH
            || s == DownloadStatusEnum.FAIL
            || s == DownloadStatusEnum.CANCEL;
    }

    /**
     * Any exception from the engine check counts as not running, so the stale-event guard then
     * drops in-progress events for finished rows.
     */
    private static boolean sphTaskRunning(String rawId) {
        try {
            return StrUtil.isNotBlank(rawId)
                && AppContext.isInitialized()
                && AppContext.get().downloadEngine().isRunning(rawId);
        } catch (Exception ignored) {
            return false;
        }
    }

    private static void runOnEdt(Runnable r) {
        if (SwingUtilities.isEventDispatchThread()) {
            r.run();
        } else {
            SwingUtilities.invokeLater(r);
        }
    }

    private DownloaderItem createSphRow(String key, EventBus.DownloadProgress progress, DownloadStatusEnum status,
                                        String process, long sizeBytes, File file) {
        // Builds the row's video info with the weixin host, the key as vid, a default title and
        // the configured save path as destination.
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setVideoHostEnum(VideoHostEnum.weixin.name());
        videoInfo.setVid(key);
        videoInfo.setTitle(StrUtil.blankToDefault(progress.title(), "视频号"));
        videoInfo.setAuthor(progress.author());
        videoInfo.setExtractLog(MARKER + "\nsph_task=" + key);
        videoInfo.checkDownloadConfig();
        videoInfo.getDownloadConfig().setDestDir(ConfigUtil.getInstance().getSaveFilePath());

        // Picture sets are never covers, because isCoverProgress checks isPictureProgress first,
        // but both use the image layout.
        boolean isCover = isCoverProgress(progress);
        boolean isPic = isPictureProgress(progress);
        boolean isImgTab = isCover || isPic;
        // Covers always get the cover label; other rows use the event quality, defaulting to "原画",
        // so picture sets keep labels such as "图文".
        String quality = isCover ? "封面" : StrUtil.blankToDefault(progress.quality(), "原画");
        VideoInfoItem vi = new VideoInfoItem();
        // Image rows use the cover URL scheme and the file's image extension; video rows use mp4.
        vi.setBaseUrl(isImgTab ? "wx_channel://sph-cover" : "wx_channel://sph");
        vi.setFileExt(isImgTab ? imageExt(progress.filePath()) : "mp4");
        vi.setQuality(quality);
        vi.setVideoQualityEnum(isImgTab ? VideoQualityEnum.IMG : mapQualityEnum(quality));
        if (sizeBytes > 0) {
            vi.setSize(sizeBytes);
        }
        videoInfo.addVideoItem(vi);
        videoInfo.setSelectedVideoInfoItem(vi);

        MainWindowTable table = MainWindowTable.getINSTANCE();
        DownloaderItem newItem = new DownloaderItem(table.getDownloadTable());
        newItem.setTitle(file != null && file.isFile() ? file.getName() : StrUtil.blankToDefault(progress.title(), "视频号"))
            .setSize(sizeBytes > 0 ? DownloadUtil.beautifyDownloadSize(sizeBytes) : "-")
            .setVideoInfo(videoInfo)
            .setCreateTime(new Date())
            .setDownloadStatusEnum(status)
            .setDownloadProcess(process);
        if (file != null && file.isFile()) {
            newItem.setFile(file);
        }
        // The table is changed on the event thread, and the vid is checked again there so a row
        // already in the table is not added twice.
        SwingUtilities.invokeLater(() -> {
            if (findExistingRow(key) != null) {
                return;
            }
            table.addRow(newItem);
            // Quality is set only after the row is in the table.
            newItem.setQuality(quality);
            persist(newItem);
            // Any finished row that is not a cover, picture sets included, goes to the ffmpeg
            // probe; finished covers just show the finish text.
            if (status == DownloadStatusEnum.FINISH && !isCover) {
                fillVideoMeta(newItem);
            } else if (status == DownloadStatusEnum.FINISH) {
                newItem.setDownloadProcess(DownloadStatusEnum.FINISH.getDesc());
                newItem.unmarkDownloading();
            }
        });
        return newItem;
    }

    private static boolean isCoverProgress(EventBus.DownloadProgress progress) {
        if (progress == null) {
            return false;
        }
        // Picture detection takes precedence: an id such as "x_pic_1" with a ".jpg" path is a
        // picture, not a cover.
        if (isPictureProgress(progress)) {
            return false;
        }
        String id = progress.videoId();
        if (id != null && id.contains("_cover")) {
            return true;
        }
        if ("封面".equals(progress.quality())) {
            return true;
        }
        String title = progress.title();
        if (title != null && title.contains("(封面)")) {
            return true;
        }
        // As a last resort any image file path marks the event as a cover.
        return isImagePath(progress.filePath());
    }

    private static boolean isPictureProgress(EventBus.DownloadProgress progress) {
        if (progress == null) {
            return false;
        }
        // Either picture quality label or a "_pic_" marker in the id marks a picture set.
        if ("图文".equals(progress.quality()) || "所有图文".equals(progress.quality())) {
            return true;
        }
        String id = progress.videoId();
        return id != null && id.contains("_pic_");
    }

    private static boolean isImagePath(String path) {
        if (StrUtil.isBlank(path)) {
            return false;
        }
        // Case-insensitive suffix check, so "A.JPG" counts as an image.
        String lower = path.toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg") || lower.endsWith(".png")
            || lower.endsWith(".webp") || lower.endsWith(".gif") || lower.endsWith(".bmp");
    }

    /**
     * Returns the lower-cased extension of an image path, e.g. "dir/Photo.PNG" gives "png"; blank
     * or non-image paths give "jpg".
     */
    private static String imageExt(String path) {
        if (isImagePath(path)) {
            String lower = path.toLowerCase();
            int dot = lower.lastIndexOf('.');
            if (dot >= 0 && dot < lower.length() - 1) {
                return lower.substring(dot + 1);
            }
        }
        return "jpg";
    }

    private static String buildSphProcess(EventBus.DownloadProgress progress, DownloadStatusEnum status) {
        if (status == DownloadStatusEnum.CANCEL) {
            return "已取消";
        }
        if (status == DownloadStatusEnum.FAIL) {
            return "失败";
        }
        // A "skipped" status also shows the finish text, matching mapStatus, which maps it to
        // FINISH.
        if (status == DownloadStatusEnum.FINISH || "skipped".equals(progress.status())) {
            return DownloadStatusEnum.FINISH.getDesc();
        }
        // With a known total, 42.5 percent of 10 MB is shown as the percentage followed by the
        // formatted downloaded and total sizes.
        if (progress.total() > 0) {
            return String.format("%.1f%%  %s/%s", progress.percentage(),
                DownloadUtil.beautifyDownloadSize(progress.downloaded()),
                DownloadUtil.beautifyDownloadSize(progress.total()));
        }
        if (progress.percentage() > 0) {
            return String.format("%.1f%%", progress.percentage());
        }
        return "下载中";
    }

    public synchronized void start(File wxChannelBaseDir, File obdavexDownloadDir) {
        // Stopping first keeps a single scheduled poll; the directories and the parser are
        // refreshed even when disabled or when no log is found.
        stop();
        this.wxBaseDir = wxChannelBaseDir;
        this.downloadDir = obdavexDownloadDir != null ? obdavexDownloadDir
            : ChannelsProxyService.getInstance().resolveDownloadDir();
        this.logFile = resolveLogFile(wxChannelBaseDir);
        parser.reset();
        parser.setDownloadDir(this.downloadDir);
        if (!enabled.get()) {
            return;
        }
        if (logFile == null || !logFile.isFile()) {
            log.warn("wx_channel log file not found under {}", wxChannelBaseDir);
            return;
        }
        // Starting at the current end of the file skips existing history, so only lines written
        // after start are mirrored.
        this.logOffset = logFile.length();
        // After a 500 ms delay, each tick starts 800 ms after the previous one ends.
        future = scheduler.scheduleWithFixedDelay(this::safeTick, 500, 800, TimeUnit.MILLISECONDS);
        log.info("wx_channel log sync started, file={}, downloadDir={}", logFile.getAbsolutePath(), downloadDir);
    }

    public synchronized void start(File wxChannelBaseDir) {
        // Passing the resolved directory here means the null fallback in the main overload is not
        // needed on this path.
        start(wxChannelBaseDir, ChannelsProxyService.getInstance().resolveDownloadDir());
    }

    public synchronized void startFromConfiguredExe() {
        // Does nothing when no log directory resolves, leaving any running poll untouched.
        File baseDir = ChannelsProxyService.getInstance().resolveLogBaseDir();
        if (baseDir != null) {
            start(baseDir, ChannelsProxyService.getInstance().resolveDownloadDir());
        }
    }

    public synchronized void stop() {
        if (future != null) {
            // cancel(false) lets a tick already running finish; cached rows and parser state are
            // kept.
            future.cancel(false);
            future = null;
        }
    }

    private void safeTick() {
        // Catching everything matters because a scheduled task that throws is never run again.
        try {
            tick();
        } catch (Exception e) {
            log.debug("wx_channel log sync tick fail", e);
        }
    }

    private void tick() throws IOException {
        if (!enabled.get() || logFile == null || wxBaseDir == null) {
            return;
        }
        // If the log file vanished, it is looked up again and read from its start; the parser
        // state is kept.
        if (!logFile.exists()) {
            logFile = resolveLogFile(wxBaseDir);
            if (logFile == null) {
                return;
            }
            logOffset = 0;
        }
        long length = logFile.length();
        // A shorter file means it was truncated or replaced, so reading restarts at zero with a
        // fresh parser.
        if (length < logOffset) {
            logOffset = 0;
            parser.reset();
        }
        if (length <= logOffset) {
            return;
        }
        // RandomAccessFile.readLine turns each byte into one char, so re-encoding as ISO-8859-1
        // recovers the raw bytes, which are then decoded as UTF-8.
        try (RandomAccessFile raf = new RandomAccessFile(logFile, "r")) {
            raf.seek(logOffset);
            long lineStart = logOffset;
            String line;
            while ((line = raf.readLine()) != null) {
                // A line read up to the end of the file with no line break is still being written:
                // it is left for the next tick, which reads it again from its start.
                if (raf.getFilePointer() - lineStart == line.length()) {
                    break;
                }
                // Only lines that end in a line break move lineStart past them.
                lineStart = raf.getFilePointer();
                String decoded = new String(line.getBytes(StandardCharsets.ISO_8859_1),
                    StandardCharsets.UTF_8);
                // Relative file paths in the log are resolved against the download directory,
                // falling back to the log base directory.
                parser.parseLine(decoded, downloadDir != null ? downloadDir : wxBaseDir);
            }
            // The offset stops at the start of any partial line, so it is read whole on a later
            // tick.
            logOffset = lineStart;
        }
        // Every task the parser knows is upserted on each tick that finds new bytes, not only
        // tasks named by the new lines.
        for (WxChannelLogParser.TaskState task : parser.snapshot().values()) {
            upsertTask(task);
        }
    }

    private File resolveLogFile(File baseDir) {
        if (baseDir == null) {
            return null;
        }
        // The logs subdirectory is tried before the base directory itself.
        File[] candidates = {
            new File(baseDir, "logs/wx_channel.log"),
            new File(baseDir, "wx_channel.log")
        };
        for (File f : candidates) {
            if (f.isFile()) {
                return f;
            }
        }
        return null;
    }

    private void upsertTask(WxChannelLogParser.TaskState task) {
        // Tasks without a title are not shown until a later line supplies one.
        if (task == null || StrUtil.isBlank(task.getTitle())) {
            return;
        }
        String key = VID_PREFIX + task.getId();
        DownloadStatusEnum status = mapStatus(task.getStatus());
        String process = buildProcess(task, status);
        // Sizes come from the parsed total, e.g. 12.5 MB gives 12.5 times DownloadUtil.MB
        // truncated to a long, else from the file's length, else 0.
        long sizeBytes = task.getTotalMb() > 0 ? (long) (task.getTotalMb() * DownloadUtil.MB)
            : (task.getFile() != null && task.getFile().isFile() ? task.getFile().length() : 0);

        DownloaderItem item = items.get(key);
        if (item == null) {
            item = findExistingRow(key);
        }
        if (item == null) {
            item = createRow(key, task, status, process, sizeBytes);
            items.put(key, item);
            return;
        }
        final DownloaderItem finalItem = item;
        File finalFile = task.getFile();
        // The title is always reset to the author-prefixed form, and finished rows keep their text
        // for the probe, which metaFilledKeys limits per key across repeated ticks.
        SwingUtilities.invokeLater(() -> {
            finalItem.setTitle(displayTitle(task.getTitle(), task.getAuthor()));
            if (StrUtil.isNotBlank(task.getQuality())) {
                finalItem.setQuality(task.getQuality());
            }
            if (sizeBytes > 0) {
                finalItem.setSize(DownloadUtil.beautifyDownloadSize(sizeBytes));
            }
            finalItem.setDownloadStatusEnum(status);
            if (status != DownloadStatusEnum.FINISH) {
                finalItem.setDownloadProcess(process);
            }
            if (finalFile != null && finalFile.isFile()) {
                finalItem.setFile(finalFile);
            }
            if (status == DownloadStatusEnum.FINISH) {
                fillVideoMeta(finalItem);
            }
        });
    }

    private DownloaderItem createRow(String key, WxChannelLogParser.TaskState task, DownloadStatusEnum status,
                                     String process, long sizeBytes) {
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setVideoHostEnum(VideoHostEnum.weixin.name());
        videoInfo.setVid(key);
        videoInfo.setTitle(displayTitle(task.getTitle(), task.getAuthor()));
        videoInfo.setAuthor(task.getAuthor());
        // Unlike engine rows, these rows get a wx_channel_task line and no destination directory.
        videoInfo.setExtractLog(MARKER + "\nwx_channel_task=" + key);
        videoInfo.checkDownloadConfig();

        VideoInfoItem vi = new VideoInfoItem();
        vi.setBaseUrl("wx_channel://log");
        vi.setFileExt("mp4");
        vi.setQuality(StrUtil.blankToDefault(task.getQuality(), "原画"));
        vi.setVideoQualityEnum(mapQualityEnum(task.getQuality()));
        if (sizeBytes > 0) {
            vi.setSize(sizeBytes);
        }
        videoInfo.addVideoItem(vi);
        videoInfo.setSelectedVideoInfoItem(vi);

        MainWindowTable table = MainWindowTable.getINSTANCE();
        DownloaderItem newItem = new DownloaderItem(table.getDownloadTable());
        newItem.setTitle(displayTitle(task.getTitle(), task.getAuthor()))
            .setSize(sizeBytes > 0 ? DownloadUtil.beautifyDownloadSize(sizeBytes) : "-")
            .setVideoInfo(videoInfo)
            .setCreateTime(new Date())
            .setDownloadStatusEnum(status)
            .setDownloadProcess(process);
        if (task.getFile() != null && task.getFile().isFile()) {
            newItem.setFile(task.getFile());
        }
        SwingUtilities.invokeLater(() -> {
            // 二次校验：在 EDT 上再次判重，避免重复添加行
            if (findExistingRow(key) != null) {
                return;
            }
            table.addRow(newItem);
            // The row is saved before the task quality is applied to it.
            persist(newItem);
            if (StrUtil.isNotBlank(task.getQuality())) {
                newItem.setQuality(task.getQuality());
            }
            if (status == DownloadStatusEnum.FINISH) {
                fillVideoMeta(newItem);
            }
        });
        return newItem;
    }

    private static String buildProcess(WxChannelLogParser.TaskState task, DownloadStatusEnum status) {
        if (status == DownloadStatusEnum.FAIL) {
            // A failure shows the parser's error text when present.
            return StrUtil.blankToDefault(task.getError(), "失败");
        }
        if (status == DownloadStatusEnum.FINISH) {
            return DownloadStatusEnum.FINISH.getDesc();
        }
        if ("decrypting".equals(task.getStatus())) {
            return "解密中…";
        }
        if (task.getTotalMb() > 0) {
            // E.g. progress 40, 4 of 10 MB is shown as "40.0%  4.00/10.00 MB".
            return String.format("%.1f%%  %.2f/%.2f MB", task.getProgress(), task.getDownloadedMb(), task.getTotalMb());
        }
        if (task.getProgress() > 0) {
            return String.format("%.1f%%", task.getProgress());
        }
        return "下载中";
    }

    private DownloaderItem findExistingRow(String key) {
        // Linear scan over the table model comparing the vid of the item stored in the SELF_INDEX
        // column; a missing model means no match.
        DefaultTableModel model = MainWindowTable.getINSTANCE().getTableModel();
        if (model == null) {
            return null;
        }
        for (int i = 0; i < model.getRowCount(); i++) {
            Object cell = model.getValueAt(i, DownloaderItem.SELF_INDEX);
            if (cell instanceof DownloaderItem) {
                DownloaderItem candidate = (DownloaderItem) cell;
                if (candidate.getVideoInfo() != null && key.equals(candidate.getVideoInfo().getVid())) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private static void persist(DownloaderItem item) {
        if (item == null) {
            return;
        }
        try {
            // Save failures are logged and swallowed so the UI update still completes.
            DownloaderItemService.getINSTANCE().update(item);
        } catch (Exception e) {
            log.warn("persist sph download item fail: {}", item.getTitle(), e);
        }
    }

    private static String displayTitle(String title, String author) {
        // E.g. author "A" and title "Clip" give "A - Clip"; a title already containing the author
        // is kept, and a blank title gives "视频号".
        if (StrUtil.isNotBlank(author) && StrUtil.isNotBlank(title)
            && !title.contains(author)) {
            return author + " - " + title;
        }
        return StrUtil.blankToDefault(title, "视频号");
    }

    private static VideoQualityEnum mapQualityEnum(String quality) {
        // A blank quality or any label containing "原画" maps to ORIGIN; labels the matcher does not
        // recognise map to QNOTREGONIZE.
        if (StrUtil.isBlank(quality) || quality.contains("原画")) {
            return VideoQualityEnum.ORIGIN;
        }
        VideoQualityEnum matched = VideoQualityEnum.getMatchQualityEnumV3(quality);
        return matched != null ? matched : VideoQualityEnum.QNOTREGONIZE;
    }

    private static DownloadStatusEnum mapStatus(String status) {
        if (status == null) {
            return DownloadStatusEnum.NONE;
        }
        // Case-insensitive, so "Decrypting" counts as downloading; null and unknown statuses map
        // to NONE.
        return switch (status.toLowerCase()) {
            case "downloading", "decrypting" -> DownloadStatusEnum.DOWNLOADING;
            case "completed", "done", "skipped" -> DownloadStatusEnum.FINISH;
            case "failed" -> DownloadStatusEnum.FAIL;
            case "cancelled", "canceled" -> DownloadStatusEnum.CANCEL;
            default -> DownloadStatusEnum.NONE;
        };
    }
}
