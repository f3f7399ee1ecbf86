/*
 * Splits a parsed video into one download task per selected resource, runs each task on the
 * download executor, and reports progress, status and notices back on the DownloaderItem that the
 * main table shows. A task either asks the server to prepare the file and polls until a link is
 * ready, or builds a DownloadContext, takes a slot from the concurrency limit, downloads with
 * retries, and then moves the result into the chosen folder and reads its media meta on the batch
 * executor. A watchdog scheduled beside each local download cancels it after five minutes without
 * progress. It shares an AtomicBoolean with the task so that the catch blocks report a cancel
 * rather than a failure. Retry, cancel and pause act through the item's DownloadContext, and live
 * rooms can record chat instead of the stream, with export and cleanup of backups of the room
 * list.
 */
package com.obdavex.client.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.exceptions.ExceptionUtil;
import cn.hutool.core.io.IoUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.channels.WxChannelDownloadSync;
import com.obdavex.client.component.DownloadTaskConcurrentLimit;
import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.container.DownloadingContainer;
import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.enums.MessageTypeEnum;
import com.obdavex.client.message.MessageManageHelper;
import com.obdavex.client.message.MessageQueen;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.LiveDanmakuConnection;
import com.obdavex.client.model.LiveDanmakuRecordConfig;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.TiktokDanmakuConnection;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.util.AudioUtil;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.client.util.VideoInfoHelper;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.FileExtEnum;
import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.exceptions.VideoMergeException;
import com.obdavex.common.model.AudioStreamInfo;
import com.obdavex.common.model.MediaMeta;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.model.VideoDownloadParam;
import com.obdavex.common.model.VideoDownloadResultVo;
import com.obdavex.common.model.VideoDownloadStatusVo;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.model.VideoStreamInfo;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.stream.StreamExchange;
import com.obdavex.common.utils.DownloadUtil;
import com.obdavex.common.utils.DurationUtil;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.FilenameFormatter;
import com.obdavex.common.utils.KeyUtil;
import com.obdavex.common.utils.MediaHelper;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.donwloader.BaseDownloader;
import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.downloader.donwloader.DownloadHelperV2;
import com.obdavex.downloader.progress.ProgressBar;
import com.obdavex.downloader.progress.ProgressListener;

import java.awt.Component;
import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.ordinaryroad.live.chat.client.commons.client.IBaseLiveChatClient;

public class DownloadWindowsService {
    private static final Logger log = LoggerFactory.getLogger(DownloadWindowsService.class);


    private final DownloaderItemService downloaderItemService;
    private final DownloadService downloadService;
    private final DownloadTaskConcurrentLimit downloadTaskConcurrentLimit;
    private final ConfigUtil configUtil;
    /**
     * Guards only the creation of group folders in startDownload, so tasks that finish at the same
     * moment do not both create the same folder at once.
     */
    private final Object lock = new Object();
    /**
     * Loaded once at class initialization with the locale picked by the configured language index,
     * so a language change later in the run does not reload it.
     */
    private static final ResourceBundle res = ResourceBundle
            .getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());
    private MainWindowTable mainWindowTable = MainWindowTable.getINSTANCE();

    /**
     * Five minutes in milliseconds (300,000); watchNoProgress compares the time since the last
     * observed change against this value.
     */
    private static final long NO_PROGRESS_CANCEL_MILLIS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Period of the watchdog: it first runs 15 s after the download starts and then 15 s after
     * each check ends, so a stall is caught after 300 s plus up to about one more period.
     */
    private static final long NO_PROGRESS_CHECK_SECONDS = 15;
    /**
     * The text names the five-minute limit, so it must change together with
     * NO_PROGRESS_CANCEL_MILLIS.
     */
    private static final String NO_PROGRESS_CANCEL_MESSAGE = "超过5分钟没有下载进度，已取消";
    /**
     * Shared by the export and the cleanup; the cleanup deletes only files whose names start with
     * this prefix.
     */
    private static final String LIVE_BACKUP_PREFIX = "live_room_backup_";


    private static DownloadWindowsService INSTANCE;

    /**
     * Lazy singleton; synchronized so that two threads asking first cannot build two services,
     * each with its own concurrency limit.
     */
    public static synchronized DownloadWindowsService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new DownloadWindowsService(ConfigUtil.getInstance());
        }
        return INSTANCE;
    }

    /**
     * Built only through getINSTANCE; takes the limit from the given config and the other services
     * from their own singletons.
     */
    private DownloadWindowsService(ConfigUtil configUtil) {
        this.configUtil = configUtil;
        // The configured value is an exponent: a setting of 3 allows 1 << 3 = 8 tasks at once, and
        // 0 allows one.
        this.downloadTaskConcurrentLimit = new DownloadTaskConcurrentLimit(1 << configUtil.getDownloadMaxLimitTask());
        this.downloaderItemService = DownloaderItemService.getINSTANCE();
        downloadService = DownloadService.getInstance();
    }

    public DownloadTaskConcurrentLimit getDownloadTaskConcurrentLimit() {
        return downloadTaskConcurrentLimit;
    }

    /**
     * Flattens the video and its sub videos into a task list, with each video placed before the
     * extra tasks derived from it.
     */
    public List<VideoInfo> spiltVideoInfo(VideoInfo videoInfo) {
        List<VideoInfo> videoInfoList = new ArrayList<>();
        _spiltVideoInfo(videoInfoList, videoInfo);
        return videoInfoList;
    }

    /**
     * A video with no items adds nothing, not even its sub videos; a video with items must have a
     * selected item, or preHandleVideoInfo throws IllegalArgumentException.
     */
    public void _spiltVideoInfo(List<VideoInfo> videoInfoList, VideoInfo videoInfo) {
        if (!videoInfo.hasItem()) return;
        preHandleVideoInfo(videoInfo);
        // The video itself becomes a task only when its selected quality is a video quality
        // (ordinal up to QDEFAULT) and default video download is switched on.
        if (videoInfo.getSelectedVideoInfoItem().getVideoQualityEnum().ordinal() <= VideoQualityEnum.QDEFAULT.ordinal()
                && configUtil.isDefaultDownloadVideo()) {
            videoInfoList.add(videoInfo);
        }
        // Each non-video item (image, text, markdown, audio and so on) becomes its own task unless
        // its type is switched off in the settings; video qualities are skipped because the parent
        // task covers them.
        for (VideoInfoItem videoInfoItem : videoInfo.getVideoInfoItemList()) {
            if (videoInfoItem.getVideoQualityEnum() == null ||
                    videoInfoItem.getVideoQualityEnum().ordinal() <= VideoQualityEnum.QDEFAULT.ordinal()) {
            } else if ((VideoQualityEnum.IMG.equals(videoInfoItem.getVideoQualityEnum()) && !configUtil.isDefaultDownloadImg()) ||
                    ((VideoQualityEnum.TEXT.equals(videoInfoItem.getVideoQualityEnum())
                            || (VideoQualityEnum.MARKDOWN.equals(videoInfoItem.getVideoQualityEnum()))) &&
                            !configUtil.isDefaultDownloadText()) ||
                    (VideoQualityEnum.MP3.equals(videoInfoItem.getVideoQualityEnum())
                            && !configUtil.isDefaultDownloadAudio())) {
            } else {
                // Deep copy through serialization, so changing the copy's selection, title and vid
                // leaves the parent and its other clones alone. Example: display title Song with
                // quality label mp3 gives title Song_mp3 and vid suffix _mp3.
                VideoInfo newVideoInfo = ObjectUtil.cloneByStream(videoInfo);
                newVideoInfo.setSelectedVideoInfoItem(videoInfoItem);
                newVideoInfo.setTitle(videoInfo.getDisplayTitle() + "_" + videoInfoItem.getQuality());
                newVideoInfo.setVid(newVideoInfo.getVid() + "_" + videoInfoItem.getQuality());
                newVideoInfo.setParentTitle(videoInfo.getDisplayTitle());
                preHandleVideoInfo(newVideoInfo);
                videoInfoList.add(newVideoInfo);
            }
        }
        // The cover becomes an extra image task that points at the cover URL; its size is set to 0
        // because it is not known.
        if (configUtil.isDefaultDownloadCover() && videoInfo.getCoverUrl() != null) {
            VideoInfo newVideoInfo = ObjectUtil.cloneByStream(videoInfo);
            VideoInfoItem videoInfoItem = new VideoInfoItem();
            videoInfoItem.setBaseUrl(videoInfo.getCoverUrl()).setQuality("封面").setVideoQualityEnum(VideoQualityEnum.IMG);
            videoInfoItem.setSize(0L);
            // Clearing the cloned list drops the parent's qualities, so the cover task downloads
            // nothing but the cover.
            newVideoInfo.getVideoInfoItemList().clear();
            newVideoInfo.getVideoInfoItemList().add(videoInfoItem);
            newVideoInfo.setSelectedVideoInfoItem(videoInfoItem);
            newVideoInfo.setVid(newVideoInfo.getVid() + "_cover");
            newVideoInfo.setTitle(videoInfo.getDisplayTitle() + "(封面)");
            newVideoInfo.setParentTitle(videoInfo.getDisplayTitle());
            preHandleVideoInfo(newVideoInfo);
            videoInfoList.add(newVideoInfo);
        }
        // Sub videos recurse under the same rules; a blank display title is first filled on the
        // original sub video as the parent's title plus the _额外 suffix.
        if (videoInfo.getSubVideoInfoList() != null) {
            for (VideoInfo subVideoInfo : videoInfo.getSubVideoInfoList()) {
                if (StrUtil.isBlank(subVideoInfo.getDisplayTitle())) {
                    subVideoInfo.setDisplayTitle(videoInfo.getDisplayTitle() + "_额外");
                }
                _spiltVideoInfo(videoInfoList, subVideoInfo);
            }
        }
    }

    /**
     * 根据url推断选中清晰度的文件扩展名（文件扩展名为空时才写入）
     *
     * @param videoInfo
     */
    private void preHandleVideoInfo(VideoInfo videoInfo) {
        // Changes the selected item in place; for a clone this is the clone's own copy of the
        // item.
        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem();
        if (videoInfoItem == null) {
            throw new IllegalArgumentException("找不到资源");
        }
        String url = videoInfoItem.getBaseUrl();
        // Items with no quality, text, markdown and subtitle items, and items marked passTest keep
        // whatever extension they already have.
        if (videoInfoItem.getVideoQualityEnum() == null) return;
        VideoQualityEnum videoQualityEnum = videoInfoItem.getVideoQualityEnum();
        if (Arrays.asList(VideoQualityEnum.TEXT,VideoQualityEnum.MARKDOWN,VideoQualityEnum.SUBTITLE)
                .contains(videoQualityEnum) ) {
            return;
        }
        if (videoInfoItem.isPassTest()) {
            return;
        }
        // Only non-video qualities with a URL are inferred here; video qualities (ordinal up to
        // QDEFAULT) are left alone.
        if (url != null && videoQualityEnum.ordinal() > VideoQualityEnum.QDEFAULT.ordinal()) {
            UrlInfo urlInfo = null;
            if (urlInfo != null) {
                videoInfoItem.setDashType(urlInfo.isDashType());
                videoInfoItem.setHlsType(urlInfo.isHlsType());
                videoInfoItem.setFileExt(urlInfo.getFileExt());
                videoInfoItem.setFileTypeEnum(urlInfo.getFileTypeEnum());
            } else {
                // The extension comes from the URL, with jpg as the fallback for images and mp4
                // for anything else.
                boolean isImg = VideoQualityEnum.IMG.equals(videoQualityEnum);
                String ext = MyUrlUtil.extractExtOrDefault(url,isImg?"jpg":"mp4");
                if (isImg) {
                    FileExtEnum matched = FileExtEnum.getMatchExt(ext);
                    // An image keeps its extension only when FileExtEnum knows it as an image
                    // type; an unknown or non-image extension becomes jpg.
                    if (matched == null ||
                            matched.getFileTypeEnum() != FileTypeEnum.image) {
                        ext = "jpg";
                    }
                    videoInfoItem.setFileTypeEnum(FileTypeEnum.image);
                } else {
                    // Extensions longer than three characters are replaced with the quality's
                    // default. Example: an audio URL ending in .flac gives mp3, and a video-type
                    // URL ending in .m3u8 gives mp4, while .aac is kept.
                    if (ext.length() > 3) {
                        if (videoInfoItem.getVideoQualityEnum().equals(VideoQualityEnum.MP3)) {
                            ext = "mp3";
                        } else {
                            if (videoInfoItem.getVideoQualityEnum().equals(VideoQualityEnum.TEXT)) {
                                ext = "txt";
                            } else {
                                ext = "mp4";
                            }
                        }
                    }
                }
                // An extension that is already set, for example by the extractor, wins over the
                // guess.
                if (StrUtil.isBlank(videoInfoItem.getFileExt())) {
                    videoInfoItem.setFileExt(ext);
                }
            }
        }
    }

    /**
     * Entry point for one task; an item that is already DOWNLOADING is ignored, so repeated clicks
     * do not start a second worker.
     */
    public void startDownload(final DownloaderItem downloaderItem) throws Exception {
        if (downloaderItem.getDownloadStatusEnum().equals(DownloadStatusEnum.DOWNLOADING)) {
            log.warn("downloading，not reply");
            return;
        }
        if (downloaderItem.getVideoInfo() != null
                && StrUtil.isNotBlank(downloaderItem.getVideoInfo().getExtractLog())
                && downloaderItem.getVideoInfo().getExtractLog().contains("wx_channel_mirror=1")) {
            // 微信视频号镜像任务不在本地创建下载任务
            log.info("skip obdavex download for wx_channel mirror task: {}", downloaderItem.getVideoInfo().getVid());
            return;
        }
        // Turns progress callbacks into the item's progress text, made of the speed, the bar's
        // text and its status description. The first callback only records a baseline, so the
        // speed appears from the second callback on.
        ProgressListener progressListener = new ProgressListener() {
            Long lastCalSpeedStamp;
            Long lastDownloadSize = 0L;
            @Override
            public void onNotify(ProgressBar progressBar) {
                DownloadStatusEnum itemStatus = downloaderItem.getDownloadStatusEnum();
                // Once the item is CANCEL or FAIL, late callbacks from the downloader must not
                // overwrite the cancel or failure text set elsewhere.
                if(itemStatus!=DownloadStatusEnum.CANCEL && itemStatus!=DownloadStatusEnum.FAIL) {
                    StringBuilder progressBuilder = new StringBuilder();
                    if (lastCalSpeedStamp == null) {
                        lastCalSpeedStamp = System.currentTimeMillis();
                        lastDownloadSize = progressBar.getDownloadedSize();
                    } else {
                        long now = System.currentTimeMillis();
                        long duration = now - lastCalSpeedStamp;
                        lastCalSpeedStamp = now;
                        long durationDownloadSize = progressBar.getDownloadedSize() - lastDownloadSize;
                        lastDownloadSize = progressBar.getDownloadedSize();
                        // A speed reported by the bar wins; otherwise it is derived from the size
                        // change. Example: 2,000,000 more bytes after 500 ms gives 2,000,000 *
                        // 1000 / 500 = 4,000,000 bytes per second, shown through
                        // beautifyDownloadSize.
                        String speed = progressBar.getSpeed();
                        if (StrUtil.isNotBlank(speed)) {
                            progressBuilder.append(speed).append(" ");
                        } else {
                            // Two callbacks within the same millisecond would divide by zero, so
                            // that update shows no speed.
                            if (duration != 0) {
                                long downloadSpeed = (durationDownloadSize * 1000L) / duration;
                                progressBuilder.append(DownloadUtil.beautifyDownloadSize(downloadSpeed)).append("/s ");
                            }
                        }
                    }
                    progressBuilder.append(progressBar.getDisplayText());
                    progressBuilder.append(" ").append(progressBar.getDownloadStatusEnum().getDesc());
                    downloaderItem.setDownloadProcess(progressBuilder.toString());
                }
            }
        };
        // The worker below reads the quality from this item, which belongs to the item's own info
        // and not to the context's copy.
        VideoInfoItem videoInfoItem = downloaderItem.getVideoInfo().getSelectedVideoInfoItem();
        // Items that need the server go through requestServerDownload, which calls startDownload
        // again once the server returns a link.
        if (videoInfoItem.isNeedServerDownload()) {
            requestServerDownload(downloaderItem);
        } else {
            // The context works on a deep copy of the video info, so the author, the merge flag
            // and other changes made for this run stay out of the item's stored info.
            DownloadContext downloadContext = downloadService
                    .createDownloadContext(ObjectUtil.cloneByStream(downloaderItem.getVideoInfo()),
                            progressListener);
            downloaderItem.setDownloadContext(downloadContext);
            // A live stream has no final size, so the size column shows the localized live label.
            if (downloadContext.getVideoInfo().getSelectedVideoInfoItem().isLive()) {
                downloaderItem.setSize(res.getString("live"));
            }
            if (downloaderItem.getUrlParseParam() != null
                    && StrUtil.isNotBlank(downloaderItem.getUrlParseParam().getAuthor())) {
                downloadContext.getVideoInfo().setAuthor(downloaderItem.getUrlParseParam().getAuthor());
            }
            if (downloaderItem.getUrlParseParam() != null) {
                downloadContext.setMustFileMerge(downloaderItem.getUrlParseParam().isMustFileMerge());
            }
            // Registered before submission and cleared in the worker's finally, so the name counts
            // as busy while the task waits for a slot as well.
            String downloadName = downloadContext.getVideoInfo().getDownloadName();
            DownloadingContainer.markDownloading(downloadName);
            GlobalExecutor.getDownloadExecutor().submit(new Runnable() {
                @Override
                public void run() {
                    VideoInfo videoInfo = downloadContext.getVideoInfo();
                    String content = "网站:%s,标题:%s,清晰度:%s".formatted(videoInfo.getVideoHostEnum(),
                            videoInfo.getDisplayTitle(),videoInfoItem.getVideoQualityEnum().getDescription());
                    // Set only by the watchdog; each catch reads it to report a stall as CANCEL
                    // with the stall text instead of FAIL.
                    AtomicBoolean stallCancelled = new AtomicBoolean(false);
                    ScheduledFuture<?> noProgressWatch = null;
                    try {
                        // Takes a slot from the concurrency limit; the finally gives it back on
                        // every path.
                        downloadTaskConcurrentLimit.acquire();
                        // A folder given with the link overrides the one in the video's download
                        // config.
                        String destDir = downloadContext.getVideoInfo().getDestDir();
                        if(downloaderItem.getUrlParseParam() !=null){
                            if(StrUtil.isNotBlank(downloaderItem.getUrlParseParam().getDestDir())){
                                destDir=downloaderItem.getUrlParseParam().getDestDir();
                            }
                        }
                        String groupName = downloadContext.getVideoInfo().getDownloadConfig().getGroupName();
                        // The item and the main table are both flagged as downloading; the finally
                        // removes the table flag again.
                        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.DOWNLOADING);
                        mainWindowTable.markStatus(DownloadStatusEnum.DOWNLOADING);
                        mainWindowTable.unmarkStatus(DownloadStatusEnum.NONE);
                        downloaderItem.markDownloading();
                        // Passed as the attempt count to downloadWithRetryV2, together with the
                        // audio-first setting.
                        int retry = 3;
                        // cctv 多重试几次
                        if (downloaderItem.getVideoInfo().getVideoHostEnum()
                                .equals(VideoHostEnum.cctv.name())) {
                            retry = 5;
                        }
                        if(downloaderItem.getUrlParseParam() !=null
                                && downloaderItem.getUrlParseParam().isUseFFmpeg()){
                            downloadContext.setUseFFmpegDownload(true);
                        }
                        // Started only after the status is DOWNLOADING, because the watchdog skips
                        // items in any other status; on a stall it interrupts this thread.
                        noProgressWatch = watchNoProgress(downloaderItem, downloadContext, stallCancelled,
                                Thread.currentThread());
                        File file = DownloadHelperV2.downloadWithRetryV2(downloadContext, retry, configUtil.isAudioFirstDownload());
                        // The downloader may return normally after being cancelled, so a stall is
                        // sent down the interrupt path here.
                        if (stallCancelled.get()) {
                            throw new InterruptedException("no-progress");
                        }
                        downloaderItem.setSize(DownloadUtil.beautifyDownloadSize(file.length()));
                        // The extension is read from the context's copy, which the download may
                        // have updated, not from the item's info.
                        String ext =downloadContext.getVideoInfo().getFileExt();
                        // Optional subfolders built from the path format template and created
                        // under the chosen folder.
                        if (configUtil.isOpenFilePathFormat()) {
                            String path = FileUtil.replaceFileNameFormat(configUtil.getFilePathFormat(),
                                    downloadContext.getVideoInfo(),videoInfoItem, LocalDateTime.now());
                            destDir = new File(destDir, path).getAbsolutePath();
                            FileUtil.sureDirCreated(destDir);
                        }

                        String filename;
                        // The name comes from the file name template, or else from the display
                        // title cleaned by the new sanitizer or by the older pattern, which also
                        // cuts it to 100 characters (a 150-character title keeps its first 100).
                        if (configUtil.isOpenFileNameFormat()) {
                            filename = FileUtil.replaceFileNameFormat(configUtil.getFileNameFormat(),
                                    downloadContext.getVideoInfo(), videoInfoItem,LocalDateTime.now());
                        } else {
                            filename = downloaderItem.getVideoInfo().getDisplayTitle();
                            if (ConfigUtil.getInstance().isUseNewFileNameSanitize()) {
                                filename = FileUtil.sanitizeName(filename, false);
                            } else {
                                filename = ReUtil.delAll(FileUtil.delSpecialCharPattern, filename);
                                if (filename.length() > 100) {
                                    filename = filename.substring(0, 100);
                                }
                            }
                        }
                        // Group downloads go into a subfolder named after the group.
                        if (groupName != null) {
                            synchronized (lock) {
                                destDir = destDir + File.separator + groupName;
                                FileUtil.sureDirCreated(destDir);
                            }
                        }


                        // Picks the first name not yet on disk: filename.ext, then filename with
                        // (1) appended, then (2), and so on.
                        int index = 0;
                        File newFile;
                        String newFileName;
                        do {
                            if (index == 0) {
                                newFileName = KeyUtil.constructKey(".", filename, ext);
                            } else {
                                newFileName = KeyUtil.constructKey(".", filename +
                                        ("(%d)".formatted(index)), ext);
                            }
                            String newFileNamePath = destDir + File.separator + newFileName;
                            newFile = new File(newFileNamePath);
                            index++;
                        } while (newFile.exists());
                        // cctv downloads keep the name the downloader gave them and only move into
                        // the folder chosen above.
                        if (videoInfo.getVideoHostEnum()
                                .equals(VideoHostEnum.cctv.name())) {
                            newFile = new File(newFile.getParentFile(), file.getName());
                        }
                        // If the rename fails, the item points at the downloaded file where it
                        // already is, and the title is the plain name without an extension.
                        if (file.renameTo(newFile)) {
                            downloaderItem.setFile(newFile);
                            downloaderItem.setTitle(newFileName);
                            log.info("file[{}]rename to{} success", file.getAbsolutePath(), newFile.getAbsolutePath());
                        } else {
                            log.info("file[{}]rename to{} fail", file.getAbsolutePath(), newFile.getAbsolutePath());
                            downloaderItem.setFile(file);
                            downloaderItem.setTitle(filename);
                        }
                        // Media meta and any fixes to the name run later on the batch executor, so
                        // the finally releases this slot without waiting for them.
                        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.FINISH);
                        downloaderItem.setDownloadProcess(DownloadStatusEnum.FINISH.getDesc());
                        ParseHistoryService.getINSTANCE().markDownloadFinished(videoInfo);
                        playAudio(true);
                        downloadNotify("下载完成：%s".formatted(videoInfo.getDisplayTitle()),content,newFile,videoInfoItem.getVideoQualityEnum());
                        GlobalExecutor.getBatchExecutor().submit(() -> {
                            getVideoMeta(downloaderItem,videoInfoItem);
                        });
                        // A successful download resets the auto re-extract counter.
                        downloaderItem.setRetryTime(0);
                    } catch (InterruptedException interruptedException) {
                        // A pause arrives as an InterruptedException with the message temp and can
                        // be resumed; any other interrupt, including the watchdog's, counts as a
                        // cancel.
                        if ("temp".equals(interruptedException.getMessage()) && !stallCancelled.get()) {
                            downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.TEMPSTOP);
                            downloaderItem.setDownloadProcess("右键重新下载即可续传");
                        } else {
                            downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.CANCEL);
                            downloaderItem.setDownloadProcess(stallCancelled.get() ? NO_PROGRESS_CANCEL_MESSAGE : "");
                        }
                        playAudio(true);
                    } catch (VideoMergeException e) {
                        // A merge failure caused by the watchdog's cancel is reported as a stall,
                        // not as a merge failure.
                        if (stallCancelled.get()) {
                            downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.CANCEL);
                            downloaderItem.setDownloadProcess(NO_PROGRESS_CANCEL_MESSAGE);
                            playAudio(true);
                            return;
                        }
                        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.FAIL);
                        downloaderItem.setDownloadProcess(res.getString("mergeFail"));
                        downloaderItem.setErrorMessage(ExceptionUtil.stacktraceToString(e));
                        playAudio(false);
                        if (StrUtil.isNotBlank(e.getMessage())) {
                            downloadNotify("下载合并失败"+videoInfo.getDisplayTitle(), content + "\n原因：" + e.getMessage(),null,videoInfoItem.getVideoQualityEnum());
                        } else {
                            downloadNotify("下载合并失败"+videoInfo.getDisplayTitle(), content,null,videoInfoItem.getVideoQualityEnum());
                        }
                    } catch (Exception e) {
                        if (stallCancelled.get()) {
                            downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.CANCEL);
                            downloaderItem.setDownloadProcess(NO_PROGRESS_CANCEL_MESSAGE);
                            playAudio(true);
                            return;
                        }
                        // The full stack trace is kept for the error view; the progress column
                        // gets the shorter reason from getDownloadReason.
                        downloaderItem.setErrorMessage(ExceptionUtil.stacktraceToString(e));
                        log.error("download fail", e);
                        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.FAIL);
                        downloaderItem.setDownloadProcess(getDownloadReason(e));
                        playAudio(false);
                        downloadNotify("下载失败"+videoInfo.getDisplayTitle(), content + "\n"+"原因："+e.getMessage(),null,videoInfoItem.getVideoQualityEnum());
                        // 自动重新提取
                        if (configUtil.isAutoRetryExtract() && !VideoHostEnum.file.name().equals(videoInfo.getVideoHostEnum())) {
                            // Fresh info is fetched only when more than three segments had
                            // succeeded and fewer than three re-extracts have been tried; the
                            // counter goes back to 0 when a download finishes.
                            if (downloadContext.getSuccessCount() > 3 && downloaderItem.getRetryTime() < 3) {
                                downloaderItem.setRetryTime(downloaderItem.getRetryTime() + 1);
                                GlobalExecutor.getDownloadExecutor().submit(() -> {
                                    retryExtractAndDownload(downloaderItem);
                                });
                            }
                        }

                        // On the youtube, instagram and tiktok hosts, a timeout replaces the
                        // reason with a hint about the proxy's network mode.
                        if (e.getMessage() != null && e.getMessage().contains("timed out")) {
                            if (Arrays.asList(VideoHostEnum.youtube.name(),
                                            VideoHostEnum.instagram.name(),VideoHostEnum.tiktok.name())
                                    .contains(videoInfo.getVideoHostEnum())) {
                                downloaderItem.setDownloadProcess(("网络链接超时，%s需要外网支持，如果用了VPN请考虑VPN设置问题，是否开启了虚拟网络模式或者叫TUN模式")
                                        .formatted(videoInfo.getVideoHostEnum()));
                            }
                        }
                    } finally {
                        // Stops the watchdog without interrupting a check that is already running.
                        if (noProgressWatch != null) {
                            noProgressWatch.cancel(false);
                        }
                        // Clears an interrupt the watchdog may have raised after the download
                        // returned, so the pooled thread does not carry it into its next task.
                        Thread.interrupted();
                        // This cleanup runs on every path: the busy name, the table flag, the
                        // slot, the saved item and the downloading mark.
                        DownloadingContainer.markFinish(downloadName);
                        mainWindowTable.unmarkStatus(DownloadStatusEnum.DOWNLOADING);
                        downloadTaskConcurrentLimit.release();
                        downloaderItemService.update(downloaderItem);
                        downloaderItem.unmarkDownloading();
                    }
                }
            });
        }
    }

    /**
     * Fetches fresh info for the same URL, keeps the current title and starts a new download; a
     * failure at either step leaves the item FAIL with the exception's message.
     */
    private void retryExtractAndDownload(DownloaderItem downloaderItem) {
        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.RETRY);
        VideoInfo videoInfo = null;
        try {
            videoInfo = (VideoInfo) downloadService.extractVideo(downloaderItem.getVideoInfo().getUrl());
            videoInfo.setTitle(downloaderItem.getTitle());
        } catch (Exception e) {
            e.printStackTrace();
            downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.FAIL);
            downloaderItem.setDownloadProcess(e.getMessage());
            return;
        }
        downloaderItem.setVideoInfo(videoInfo);
        try {
            startDownload(downloaderItem);
        } catch (Exception e) {
            downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.FAIL);
            downloaderItem.setDownloadProcess(e.getMessage());
        }
    }

    /**
     * 下载完成/失败
     * @param title            标题
     * @param content          内容
     */
    private void downloadNotify(String title,String content,File file
            ,VideoQualityEnum qualityEnum  ) {
        // canNotify receives a size only when the file exists; failures and missing files are
        // checked with a null size.
        if(file!=null && file.exists()){
            long size = file.length();
            if(!MessageManageHelper.canNotify(qualityEnum,size)) return;
        }else {
            if (!MessageManageHelper.canNotify(qualityEnum, null)) return;
        }
        MessageQueen.getINSTANCE().add(MessageTypeEnum.download,title,content);
    }

    /**
     * Reads the saved file through ffmpeg, writes a media summary into the progress column, and
     * renames the file when its name holds a placeholder or its extension does not match the
     * format.
     */
    private void getVideoMeta(DownloaderItem downloaderItem,VideoInfoItem videoInfoItem) {
        try {
            File file = downloaderItem.getFile();
            // The file may have been moved or deleted before this runs.
            if(!file.exists()) return;
            String fileName = file.getName();
            String displayQuality = videoInfoItem.getDisplayQuality();
            // Strictly below QDEFAULT, so only real video qualities take this branch.
            if(videoInfoItem.getVideoQualityEnum().ordinal()< VideoQualityEnum.QDEFAULT.ordinal()) {
                MediaMeta meta = FfmpegUtil.extractMediaMeta(file.getAbsolutePath());
                VideoStreamInfo videoStreamInfo = meta.getFirstVideoStream();
                // Without a video stream nothing changes for a video task, but the item is still
                // saved below.
                if (videoStreamInfo != null) {
                    // tiktok 视频缺少音频流时，从清晰度列表补音频
                    if (meta.getFirstAudioStream() == null
                            && VideoHostEnum.tiktok.name().equals(downloaderItem.getVideoInfo().getVideoHostEnum())) {
                        downloaderItem.setDownloadProcess("无音频，正在从清晰度列表补音频");
                        downloaderItemService.update(downloaderItem);
                        try {
                            // After a successful fill, the merged file becomes the working file
                            // and its meta is read again, so the summary reflects the added audio.
                            File filled = fillMissingTiktokAudio(downloaderItem, videoInfoItem, file);
                            if (filled != null && filled.exists()) {
                                file = filled;
                                fileName = file.getName();
                                meta = FfmpegUtil.extractMediaMeta(file.getAbsolutePath());
                                VideoStreamInfo filledVideo = meta.getFirstVideoStream();
                                if (filledVideo != null) {
                                    videoStreamInfo = filledVideo;
                                }
                            }
                        } catch (Exception fillEx) {
                            log.error("tiktok fill audio interrupted: {}", downloaderItem.getTitle(), fillEx);
                        }
                    }
                    String durationStr = DurationUtil.getShortDuration(meta.getDuration());
                    String quality;
                    quality = "编码:%s,分辨率:%s,fps:%s,比特率:%skbps,时长:%s,音频:%s"
                            .formatted(videoStreamInfo.getPackageFormat(),
                                    videoStreamInfo.getResolutionRatio(),
                                    videoStreamInfo.getVideoFps(),
                                    videoStreamInfo.getBitrate(),
                                    durationStr,
                                    MediaHelper.formatAudioDesc(meta));
                    downloaderItem.setDownloadProcess(quality);
                    boolean hasChange = false;
                    // The unknown-codec placeholder becomes the codec; example: clip_未知编码.mp4 with
                    // codec h264 becomes clip_h264.mp4.
                    if(fileName.contains("未知编码")){
                        fileName = fileName.replace("未知编码",videoStreamInfo.getPackageFormat());
                        hasChange = true;
                    }
                    // When the quality label is the unknown-quality placeholder, that label in the
                    // name is replaced by the resolution, and so is the item's quality column.
                    if(displayQuality.contains("未知清晰度")){
                        fileName = fileName.replace(displayQuality,videoStreamInfo.getResolutionRatio());
                        downloaderItem.setQuality(videoStreamInfo.getResolutionRatio());
                        hasChange = true;
                    }
                    // If the stream format maps to a known extension that differs from the file's,
                    // the name's extension is swapped for it.
                    FileExtEnum fileExtEnum = FileExtEnum.getMatchExt(videoStreamInfo.getPackageFormat());
                    if(fileExtEnum!=null) {
                        String ext = FileUtil.getFileExtension(file);
                        if(StrUtil.isNotBlank(ext) && !ext.equals(fileExtEnum.getExt())){
                            fileName = StrUtil.removeSuffix(fileName, ext) + fileExtEnum.getExt();
                            hasChange = true;
                        }
                    }
                    // The title changes even when the rename fails; the file reference moves only
                    // when the rename succeeds.
                    if (hasChange) {
                        File newFile = new File(file.getParentFile(), fileName);
                        if (file.renameTo(newFile)) {
                            downloaderItem.setFile(newFile);
                        }
                        downloaderItem.setTitle(fileName);
                    }
                }
            }else if(videoInfoItem.getVideoQualityEnum().equals(VideoQualityEnum.MP3)) {
                // Audio tasks get a summary of codec, sample rate, channel type and duration.
                MediaMeta meta = FfmpegUtil.extractMediaMeta(file.getAbsolutePath());
                String durationStr = DurationUtil.getShortDuration(meta.getDuration());
                AudioStreamInfo audioStreamInfo = meta.getFirstAudioStream();
                String quality = "编码:%s,采样率:%sHz,类型:%s,时长:%s"
                        .formatted(audioStreamInfo.getPackageFormat(),
                                audioStreamInfo.getAudioFrequency(),
                                audioStreamInfo.getTrack(),
                                durationStr);
                downloaderItem.setDownloadProcess(quality);
                // A corrected extension here is kept only when the name also holds the codec
                // placeholder, because only that branch renames the file.
                FileExtEnum fileExtEnum = FileExtEnum.getMatchExt(audioStreamInfo.getPackageFormat());
                if(fileExtEnum!=null) {
                    String ext = FileUtil.getFileExtension(file);
                    if(StrUtil.isNotBlank(ext) && !ext.equals(fileExtEnum.getExt())){
                        fileName = StrUtil.removeSuffix(fileName, ext) + fileExtEnum.getExt();
                    }
                }
                if(fileName.contains("未知编码")) {
                    String newFileName = fileName.replace("未知编码", audioStreamInfo.getPackageFormat());
                    downloaderItem.setTitle(newFileName);
                    File newFile = new File(file.getParentFile(),newFileName);
                    if(file.renameTo(newFile)){
                        downloaderItem.setFile(newFile);
                    }
                }
            }else if(videoInfoItem.getVideoQualityEnum().equals(VideoQualityEnum.IMG)){
                // Images are read through ffmpeg as well; their resolution comes from the first
                // video stream.
                MediaMeta meta = FfmpegUtil.extractMediaMeta(file.getAbsolutePath());
                VideoStreamInfo videoStreamInfo = meta.getFirstVideoStream();
                String quality = "分辨率:%s".formatted(videoStreamInfo.getResolutionRatio());
                downloaderItem.setDownloadProcess(quality);
                boolean hasChange =false;
                FileExtEnum fileExtEnum = FileExtEnum.getMatchExt(videoStreamInfo.getPackageFormat());
                if(fileExtEnum!=null) {
                    String ext = FileUtil.getFileExtension(file);
                    if(StrUtil.isNotBlank(ext) && !ext.equals(fileExtEnum.getExt())){
                        fileName = StrUtil.removeSuffix(fileName, ext) + fileExtEnum.getExt();
                        hasChange = true;
                    }
                }
                if (hasChange) {
                    File newFile = new File(file.getParentFile(), fileName);
                    if (file.renameTo(newFile)) {
                        downloaderItem.setFile(newFile);
                    }
                    downloaderItem.setTitle(fileName);
                }
            }
            // Saved whether or not anything was renamed, so the summary text is kept.
            downloaderItemService.update(downloaderItem);
        }catch (Exception e){
            log.error("get meta fail:{}",downloaderItem.getTitle(),e);
            // 补音频过程中出错时，改为明确的失败状态
            if (downloaderItem.getDownloadProcess() != null
                    && downloaderItem.getDownloadProcess().contains("补音频")) {
                downloaderItem.setDownloadProcess("补音频失败");
                // A failure of this update is ignored, so the error logged above stays the one
                // reported.
                try {
                    downloaderItemService.update(downloaderItem);
                } catch (Exception ignore) {
                }
            }
        }
    }

    /**
     * 下载后无音频时，从清晰度列表找音频链接下载，并与视频合并。
     */
    private File fillMissingTiktokAudio(DownloaderItem downloaderItem, VideoInfoItem videoInfoItem, File videoFile) {
        // Returns the file that now holds both video and audio, or null when nothing was replaced.
        VideoInfo videoInfo = downloaderItem.getVideoInfo();
        String audioUrl = findTiktokAudioUrl(videoInfo, videoInfoItem);
        if (StrUtil.isBlank(audioUrl)) {
            log.warn("tiktok video has no audio and quality list has no audio item: {}", videoInfo.getUrl());
            return null;
        }

        File audioFile = null;
        File mergedFile = null;
        try {
            String tempDir = FileUtil.getProjectTempDir();
            FileUtil.sureDirCreated(tempDir);
            // The temp file is named after the vid, or after a random UUID when the vid is blank.
            String token = StrUtil.blankToDefault(videoInfo.getVid(), UUID.randomUUID().toString());
            audioFile = new File(tempDir, token + "_fill_audio");
            // Allows 30 s to connect and 60 s to read, and sends the item's own headers when it
            // has any.
            RequestParam requestParam = RequestParam.newInstance(audioUrl)
                    .setConnectTimeout(30000)
                    .setReadTimeout(60000);
            if (videoInfo.getDownloadConfig() != null && videoInfo.getDownloadConfig().getHeaders() != null) {
                requestParam.setHeaders(videoInfo.getDownloadConfig().getHeaders());
            }
            NetService.downloadFile(requestParam, audioFile.getAbsolutePath());
            // A missing or empty audio file stops here; the finally still removes the temp file.
            if (!audioFile.exists() || audioFile.length() == 0) {
                log.warn("tiktok fill audio download empty: {}", audioUrl);
                return null;
            }

            // Merged beside the video as <name>_with_audio.mp4, so the original stays intact until
            // the merge has worked.
            mergedFile = new File(videoFile.getParentFile(),
                    FileUtil.getFileNameWithoutExtension(videoFile) + "_with_audio.mp4");
            if (!mergeTiktokAv(videoFile, audioFile, mergedFile)) {
                return null;
            }

            File destFile = videoFile;
            String destPath = destFile.getAbsolutePath();
            boolean destMp4 = destPath.toLowerCase().endsWith(".mp4");
            // For an mp4 the merged file takes the original's name: the original moves to
            // .noaudio, the merged file is renamed into place and the backup is deleted. If that
            // second rename fails, the backup moves back and the merged file is copied over the
            // original instead.
            if (destMp4) {
                File bak = new File(destPath + ".noaudio");
                if (destFile.renameTo(bak)) {
                    if (mergedFile.renameTo(destFile)) {
                        bak.delete();
                        downloaderItem.setFile(destFile);
                        return destFile;
                    }
                    bak.renameTo(destFile);
                }
                cn.hutool.core.io.FileUtil.copy(mergedFile, destFile, true);
                mergedFile.delete();
                downloaderItem.setFile(destFile);
                return destFile;
            } else {
                // Other containers are replaced by the merged mp4, so the item's file and title
                // switch to it.
                destFile.delete();
                downloaderItem.setFile(mergedFile);
                downloaderItem.setTitle(mergedFile.getName());
                return mergedFile;
            }
        } catch (Exception e) {
            log.error("tiktok fill audio fail: {}", videoInfo.getUrl(), e);
            return null;
        } finally {
            // The downloaded audio is removed on every path.
            if (audioFile != null && audioFile.exists()) {
                audioFile.delete();
            }
        }
    }

    /**
     * Picks the audio link with the largest size among MP3 items' base URLs and any item's
     * separate audio URL, skipping the current video's own URL. A missing size counts as 0 and
     * ties keep the earlier item; example: sizes null, 3 MB and 5 MB pick the 5 MB link.
     */
    private String findTiktokAudioUrl(VideoInfo videoInfo, VideoInfoItem currentVideo) {
        if (videoInfo == null || videoInfo.getVideoInfoItemList() == null) {
            return null;
        }
        String bestUrl = null;
        long bestSize = -1L;
        for (VideoInfoItem item : videoInfo.getVideoInfoItemList()) {
            if (item == null) {
                continue;
            }
            String url = null;
            if (VideoQualityEnum.MP3.equals(item.getVideoQualityEnum()) && StrUtil.isNotBlank(item.getBaseUrl())) {
                url = item.getBaseUrl();
            } else if (StrUtil.isNotBlank(item.getAudioUrl())) {
                url = item.getAudioUrl();
            }
            if (StrUtil.isBlank(url)) {
                continue;
            }
            if (currentVideo != null && url.equals(currentVideo.getBaseUrl())) {
                continue;
            }
            long size = item.getSize() == null ? 0L : item.getSize();
            if (bestUrl == null || size > bestSize) {
                bestUrl = url;
                bestSize = size;
            }
        }
        return bestUrl;
    }

    /**
     * Makes two attempts into destFile: first both streams copied as they are within 90 s, then,
     * if that fails or leaves an empty file, the video copied and the audio re-encoded to AAC
     * within 120 s. -shortest cuts the output to the shorter input.
     */
    private boolean mergeTiktokAv(File videoFile, File audioFile, File destFile) {
        // Deleting first means the existence check after the run can only see a file this run
        // wrote.
        if (destFile.exists()) {
            destFile.delete();
        }
        String ffmpeg = FfmpegUtil.getFfmpegPath();

        String[] copyCmd = {
                ffmpeg, "-y", "-nostdin",
                "-i", videoFile.getAbsolutePath(),
                "-i", audioFile.getAbsolutePath(),
                "-c", "copy",
                "-shortest",
                destFile.getAbsolutePath()
        };
        if (runFfmpegMerge(copyCmd, 90) && destFile.exists() && destFile.length() > 0) {
            return true;
        }

        // Removes any partial output of the first attempt before the second.
        if (destFile.exists()) {
            destFile.delete();
        }
        String[] aacCmd = {
                ffmpeg, "-y", "-nostdin",
                "-i", videoFile.getAbsolutePath(),
                "-i", audioFile.getAbsolutePath(),
                "-c:v", "copy",
                "-c:a", "aac",
                "-shortest",
                destFile.getAbsolutePath()
        };
        return runFfmpegMerge(aacCmd, 120) && destFile.exists() && destFile.length() > 0;
    }

    /**
     * Reports success only for exit code 0 within the timeout; any exception counts as failure.
     */
    private boolean runFfmpegMerge(String[] cmd, int timeoutSeconds) {
        Process process = null;
        try {
            log.info("tiktok merge cmd: {}", Arrays.toString(cmd));
            process = Runtime.getRuntime().exec(cmd);
            // The exchange is started before waiting, and its captured text is logged on a nonzero
            // exit; try-with-resources closes it on every path.
            try (StreamExchange exchange = new StreamExchange(process, "tiktok-av-merge")) {
                exchange.start();
                boolean finished = process.waitFor(timeoutSeconds, TimeUnit.SECONDS);
                // On timeout the process is killed and the merge counts as failed.
                if (!finished) {
                    log.warn("tiktok ffmpeg merge timeout, cmd={}", Arrays.toString(cmd));
                    process.destroyForcibly();
                    return false;
                }
                if (process.exitValue() == 0) {
                    return true;
                }
                log.warn("tiktok ffmpeg merge exit {}: {}", process.exitValue(), exchange.getPrintContent());
                return false;
            }
        } catch (Exception e) {
            log.warn("tiktok ffmpeg merge fail", e);
            return false;
        } finally {
            // Kills the process if an exception left it running.
            if (process != null && process.isAlive()) {
                process.destroyForcibly();
            }
        }
    }

    /**
     * Plays a sound only when sounds are enabled; cancel and pause use the success sound too.
     */
    private void playAudio(boolean success) {
        boolean audioOpen = ConfigUtil.getInstance().isAudioOpen();
        if (audioOpen) {
            if (success) {
                AudioUtil.playSuccess();
            } else {
                AudioUtil.playFail();
            }

        }
    }


    /**
     * Maps an exception to the progress text: connection failures get a fixed hint, other IO
     * errors get their message, a null message gives the exception class name, a message of
     * exactly 403 gives the link-expired text, and anything else gives its message.
     */
    private String getDownloadReason(Exception e) {
        if (e instanceof UnknownHostException || e instanceof SocketTimeoutException || e instanceof ConnectException) {
            return res.getString("netException") + ":" + "网络连接失败，请检测网络,如果下载过程失败则是部分片段下载失败，请重新下载";
        } else {
            if (e instanceof IOException) {
                return res.getString("netException") + ":" + e.getMessage();
            } else {
                if(e.getMessage()==null){
                    return "未知错误："+e.getClass().getSimpleName();
                }
                if (e.getMessage().equals("403")) {
                    return res.getString("linkExpire");
                } else {
                    return e.getMessage();
                }
            }

        }
    }


    /**
     * Runs off the calling thread, fetches fresh info for the item's URL and strips the ".ext"
     * suffix from the title (clip.mp4 with ext mp4 becomes clip) before going through doRetry.
     */
    public void retryExtract(DownloaderItem downloaderItem, Component parentComponent) {
        CompletableFuture.runAsync(() -> {
            VideoInfo videoInfo = null;
            try {
                videoInfo = (VideoInfo) downloadService.extractVideo(downloaderItem.getVideoInfo().getUrl());
                videoInfo.setTitle(StrUtil.removeSuffix(downloaderItem.getTitle(), "." + videoInfo.getFileExt()));
            } catch (Exception e) {
                e.printStackTrace();
                downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.FAIL);
                downloaderItem.setDownloadProcess(e.getMessage());
                return;
            }
            downloaderItem.setVideoInfo(videoInfo);
            doRetry(downloaderItem, parentComponent);
        });
    }

    /**
     * Refuses while a retry or a download is running; otherwise it cancels any old downloader and
     * restarts on the wait executor, clearing the retry mark whatever the outcome.
     */
    public void doRetry(final DownloaderItem downloaderItem, Component parentComponent) {
        if (downloaderItem.isRetrying()) {
            log.warn("retrying，not reply");
            return;
        }
        if (downloaderItem.isDownloading()) {
            log.warn("downloading，not reply");
            return;
        }
        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.RETRY);
        downloaderItem.markRetrying();
        // Cancels through the old context before startDownload replaces it with a new one.
        cancelDownload(downloaderItem);
        GlobalExecutor.getWaitExecutor().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    startDownload(downloaderItem);
                } catch (Exception ex) {
                    log.error("fail retry download", ex);
                    downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.FAIL);
                    // Swing dialogs belong on the event thread, hence invokeLater from the worker.
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parentComponent,
                            res.getString("failRetry") + ":" + ex.getMessage(), res.getString("message"),
                            JOptionPane.WARNING_MESSAGE));
                } finally {
                    downloaderItem.unmarkRetrying();
                }
            }
        });
    }

    /**
     * Channel (sph) items are cancelled through WxChannelDownloadSync; any other item through its
     * context's downloader, and nothing happens if no downloader exists yet.
     */
    public void cancelDownload(DownloaderItem downloaderItem) {
        if (WxChannelDownloadSync.isSphItem(downloaderItem)) {
            WxChannelDownloadSync.getInstance().cancelSphDownload(downloaderItem);
            return;
        }
        DownloadContext downloadContext = downloaderItem.getDownloadContext();
        if (downloadContext != null) {
            BaseDownloader baseDownloader = downloadContext.getDownloader();
            if (baseDownloader != null) {
                baseDownloader.cancel();
            }
        }
    }

    /**
     * Pauses through the context's downloader; it has no effect before a downloader exists.
     */
    public void tempStopDownload(DownloaderItem downloaderItem) {
        DownloadContext downloadContext = downloaderItem.getDownloadContext();
        if (downloadContext != null) {
            BaseDownloader baseDownloader = downloadContext.getDownloader();
            if (baseDownloader != null) {
                baseDownloader.tempStop();
            }
        }
    }

    /**
     * The server-downloading mark keeps a second call from starting a parallel poll while a
     * request is under way.
     */
    private void requestServerDownload(final DownloaderItem downloaderItem) {
        if (downloaderItem.isRequestServerDownloader()) {
            log.debug("id[{}] is server downloading", downloaderItem.getId());
            return;
        }
        downloaderItem.markServerDownloading();
        VideoInfo videoInfo = downloaderItem.getVideoInfo();
        // The server job is keyed by host, source vid and the quality code of the selected item.
        VideoDownloadParam videoDownloadParam = new VideoDownloadParam();
        videoDownloadParam.setHost(videoInfo.getVideoHostEnum())
                .setVid(videoInfo.getSrcVid())
                .setQuality(videoInfo.getSelectedVideoInfoItem().getVideoQualityEnum().getQuality());
        // The same Runnable reschedules itself: status below 2 means the server is still preparing
        // and is checked again in 3 seconds, 2 means ready, and above 2 means failed.
        GlobalExecutor.getWaitExecutor().submit(new Runnable() {
            @Override
            public void run() {
                VideoDownloadStatusVo videoDownloadStatusVo;
                try {
                    videoDownloadStatusVo = downloadService.requestServerDownload(videoDownloadParam);
                } catch (Exception e) {
                    log.error("fail request server download", e);
                    downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.SERVER_FAIL);
                    downloaderItem.setDownloadProcess(e.getMessage());
                    return;
                } finally {
                    // Runs after each request, successful or not, so the mark covers only the
                    // request; the rescheduled Runnable keeps polling without checking it.
                    downloaderItem.unmarkServerDownloading();
                }
                if (videoDownloadStatusVo.getStatus() < 2) {
                    // A missing progress value shows as 0%.
                    if (videoDownloadStatusVo.getProgress() == null) {
                        videoDownloadStatusVo.setProgress(0);
                    }
                    downloaderItem.setDownloadProcess(res.getString("prepare") + ":" +
                            videoDownloadStatusVo.getProgress() + "%");
                    downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.SERVER_PREPARE);
                    GlobalExecutor.getScheduledExecutorService().schedule(this, 3, TimeUnit.SECONDS);
                } else if (videoDownloadStatusVo.getStatus().equals(2)) {
                    try {
                        VideoDownloadResultVo videoDownloadResultVo = downloadService
                                .getDownloadInfo(videoDownloadParam);

                        // The ready link sets the item's extension, file type and HLS or DASH
                        // flags; clearing needServerDownload makes the next startDownload take the
                        // local path.
                        UrlInfo urlInfo = DownloadHelper.parseUrlInfo(videoDownloadResultVo.getDownloadUrl(),
                                null);
                        VideoInfoItem videoInfoItem = videoInfo.getSelectedVideoInfoItem()
                                .setBaseUrl(videoDownloadResultVo.getDownloadUrl());
                        videoInfoItem
                                .setFileExt(urlInfo
                                        .getFileExt())
                                .setNeedServerDownload(false)
                                .setFileTypeEnum(urlInfo.getFileTypeEnum())
                                .setHlsType(urlInfo.isHlsType())
                                .setDashType(urlInfo.isDashType());
                        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.SERVER_FINISH);
                        downloaderItem.setDownloadProcess(DownloadStatusEnum.SERVER_FINISH.getDesc());
                        // startDownload hands the transfer to its own worker, so this scheduled
                        // thread is not held.
                        startDownload(downloaderItem);
                    } catch (Exception e) {
                        log.error("fail get download url", e);
                        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.SERVER_FAIL);
                        downloaderItem.setDownloadProcess(e.getMessage());
                    } finally {
                        downloaderItem.unmarkServerDownloading();
                    }
                } else if (videoDownloadStatusVo.getStatus() > 2) {
                    downloaderItem.unmarkServerDownloading();
                    downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.SERVER_FAIL);
                    downloaderItem.setDownloadProcess(DownloadStatusEnum.SERVER_FAIL.getDesc());
                }
            }
        });
    }

    /**
     * Every 15 s it compares the downloaded size, the finished segment count and the percent with
     * the last values, and remembers when any of them changed. After five minutes with no change
     * it flags the stall once, marks the item CANCEL, cancels the downloader and interrupts the
     * download thread.
     */
    private ScheduledFuture<?> watchNoProgress(DownloaderItem downloaderItem, DownloadContext downloadContext,
                                               AtomicBoolean stallCancelled, Thread downloadThread) {
        // One-element arrays hold the last values because the lambda may capture only effectively
        // final variables; after this setup only the scheduled check writes them.
        final long[] lastChangeAt = new long[]{System.currentTimeMillis()};
        final long[] lastSize = new long[]{readDownloadedSize(downloadContext)};
        final long[] lastFinished = new long[]{readFinishedCount(downloadContext)};
        final long[] lastPercent = new long[]{readPercentMilli(downloadContext)};
        return GlobalExecutor.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
            try {
                if (stallCancelled.get()) {
                    return;
                }
                // Does nothing unless the item is DOWNLOADING, for example after a pause or a user
                // cancel.
                if (downloaderItem.getDownloadStatusEnum() != DownloadStatusEnum.DOWNLOADING) {
                    return;
                }
                ProgressBar progressBar = downloadContext.getProgressBar();
                // A merge reports no byte progress, so during the merge phases the baseline is
                // reset instead of counting toward the stall.
                if (progressBar != null && isMergeStatus(progressBar.getDownloadStatusEnum())) {
                    lastChangeAt[0] = System.currentTimeMillis();
                    lastSize[0] = progressBar.getDownloadedSize();
                    lastFinished[0] = progressBar.getFinishedCount() == null ? 0 : progressBar.getFinishedCount().get();
                    lastPercent[0] = readPercentMilli(progressBar);
                    return;
                }

                long size = readDownloadedSize(downloadContext);
                long finished = readFinishedCount(downloadContext);
                long percent = readPercentMilli(downloadContext);
                long now = System.currentTimeMillis();
                // A change in any one of the three values counts as progress and restarts the
                // five-minute window.
                if (size != lastSize[0] || finished != lastFinished[0] || percent != lastPercent[0]) {
                    lastSize[0] = size;
                    lastFinished[0] = finished;
                    lastPercent[0] = percent;
                    lastChangeAt[0] = now;
                    return;
                }
                if (now - lastChangeAt[0] < NO_PROGRESS_CANCEL_MILLIS) {
                    return;
                }
                // compareAndSet makes sure the cancel below runs at most once.
                if (!stallCancelled.compareAndSet(false, true)) {
                    return;
                }

                log.warn("download has no progress for {} ms, cancel: {}", now - lastChangeAt[0], downloaderItem.getTitle());
                downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.CANCEL);
                downloaderItem.setDownloadProcess(NO_PROGRESS_CANCEL_MESSAGE);
                cancelDownload(downloaderItem);
                // The interrupt wakes a download that is blocked waiting; the task's catch blocks
                // then read the flag and report the stall.
                downloadThread.interrupt();
            } catch (Exception e) {
                log.warn("check download progress failed: {}", downloaderItem.getTitle(), e);
            }
        }, NO_PROGRESS_CHECK_SECONDS, NO_PROGRESS_CHECK_SECONDS, TimeUnit.SECONDS);
    }

    private static boolean isMergeStatus(DownloadStatusEnum status) {
        return status == DownloadStatusEnum.VIDEO_MERGE
                || status == DownloadStatusEnum.AUDIO_MERGE
                || status == DownloadStatusEnum.AV_MERGE;
    }

    /**
     * This reader and the next return 0 while the context has no progress bar, so early checks see
     * a steady value.
     */
    private static long readDownloadedSize(DownloadContext downloadContext) {
        ProgressBar progressBar = downloadContext.getProgressBar();
        return progressBar == null ? 0L : progressBar.getDownloadedSize();
    }

    private static long readFinishedCount(DownloadContext downloadContext) {
        ProgressBar progressBar = downloadContext.getProgressBar();
        return progressBar == null || progressBar.getFinishedCount() == null
                ? 0L
                : progressBar.getFinishedCount().get();
    }

    private static long readPercentMilli(DownloadContext downloadContext) {
        return readPercentMilli(downloadContext.getProgressBar());
    }

    /**
     * The percent is kept in thousandths as a long so that small changes register and the
     * comparison is exact; NaN becomes 0. Example: 12.3456 becomes round(12345.6) = 12346.
     */
    private static long readPercentMilli(ProgressBar progressBar) {
        if (progressBar == null) {
            return 0L;
        }
        double percent = progressBar.getPercentage();
        if (Double.isNaN(percent)) {
            return 0L;
        }
        return Math.round(percent * 1000D);
    }

    /**
     * Records the item's live chat: the link's danmaku settings with record flags from the output
     * settings and fresh queues, a chat client for the room (TikTok rooms through the recorder), and
     * the session that writes the txt, xml and stat files into the room's folder. It connects on the
     * wait executor; a failed connection ends the session with the item FAIL.
     */
    public void startDownloadDanmaku(DownloaderItem downloaderItem) throws IOException {
        UrlParseParam urlParseParam = downloaderItem.getUrlParseParam();
        VideoInfo videoInfo = downloaderItem.getVideoInfo();
        VideoHostEnum videoHostEnum = VideoHostEnum.valueOf(videoInfo.getVideoHostEnum());
        String destDir = generateDestDir(urlParseParam, videoInfo);
        // The record config belongs to the link's parse parameters and is filled in place, so the
        // connection and the link share the same object.
        LiveDanmakuRecordConfig config = urlParseParam.getLiveDanmakuRecordConfig();
        // 弹幕、礼物、点赞、进场写入 txt 和 xml, 房间状态只写入 txt; 统计不看这些开关
        boolean recordLines = configUtil.isGenTxtFile() || configUtil.isGenXmlFile();
        config.setRecordDanmaku(recordLines).setRecordGift(recordLines).setRecordLike(recordLines)
                .setRecordClientComeIn(recordLines).setRecordRoomState(configUtil.isGenTxtFile())
                .setVideoHostEnum(videoHostEnum)
                .setRoomId(StrUtil.blankToDefault(config.getRoomId(), videoInfo.getVid()))
                .setCookie(StrUtil.blankToDefault(config.getCookie(), urlParseParam.getCookie()))
                .setFilename(FilenameFormatter.formatFilename(videoInfo.getDownloadName(), OSinfo.isWindows(), 100))
                .setDestDir(destDir)
                .setStartTime(LocalDateTime.now())
                .setMsgQueen(new LinkedBlockingQueue<>())
                .setMsgQueenForCC(new LinkedBlockingQueue<>())
                .setMsgQueenForAudioPlay(new LinkedBlockingQueue<>())
                .setMsgQueenForStatistics(new LinkedBlockingQueue<>());
        downloaderItem.setDanmaku(true).setStartRecordTime(LocalDateTime.now());

        // TikTok rooms connect through the recorder without a client here; other hosts get a
        // client from DanmakuService.
        IBaseLiveChatClient<?, ?> client = null;
        LiveDanmakuConnection connection;
        if (VideoHostEnum.tiktok_live.equals(videoHostEnum)) {
            connection = new TiktokDanmakuConnection(urlParseParam, config);
        } else {
            client = DanmakuService.getINSTANCE().createDanmakuClient(config);
            connection = new LiveDanmakuConnection(urlParseParam, config, client);
        }
        connection.setDownloaderItem(downloaderItem);
        downloaderItem.setLiveDanmakuConnection(connection);

        // Effectively final copy of the client for the lambda.
        IBaseLiveChatClient<?, ?> chatClient = client;
        GlobalExecutor.getWaitExecutor().execute(() -> {
            try {
                // The item becomes DOWNLOADING only in the connect callback, so refreshRecordTask
                // can start it again until the connection is up.
                if (connection instanceof TiktokDanmakuConnection tiktokDanmakuConnection) {
                    tiktokDanmakuConnection.tiktokExtract(urlParseParam.getUrl(), config,
                            () -> downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.DOWNLOADING));
                } else {
                    // Connect errors arrive through the error callback and thrown ones through the
                    // catch; both end in failDanmaku.
                    chatClient.connect(() -> downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.DOWNLOADING),
                            e -> failDanmaku(downloaderItem, e));
                }
            } catch (Exception e) {
                failDanmaku(downloaderItem, e);
            }
        });
    }

    /**
     * Keeps only the message, not the stack, and closes the connection quietly through Hutool
     * IoUtil, which skips a null.
     */
    private void failDanmaku(DownloaderItem downloaderItem, Throwable e) {
        log.warn("danmaku record fail: {}", downloaderItem.getTitle(), e);
        downloaderItem.setErrorMessage(e.getMessage());
        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.FAIL);
        IoUtil.close(downloaderItem.getLiveDanmakuConnection());
    }

    /**
     * The folder of a live recording: the link's folder (else the save folder) and in it the
     * room's folder; the video info gets its dated download name.
     */
    public String generateDestDir(UrlParseParam urlParseParam, VideoInfo videoInfo) {
        // The save folder from the settings applies when the link carries no folder of its own.
        videoInfo.checkDownloadConfig().setDestDir(urlParseParam != null && StrUtil.isNotBlank(urlParseParam.getDestDir())
                ? urlParseParam.getDestDir() : configUtil.getSaveFilePath());
        return VideoInfoHelper.createAndGetDestDir(videoInfo);
    }

    /**
     * A monitored room is live again: unless it is recording already, the item takes the fresh
     * video info and records it anew (its chat, or its stream).
     */
    public void refreshRecordTask(DownloaderItem downloaderItem, VideoInfo videoInfo) throws Exception {
        // The refresh time is stamped even when the item is already recording.
        downloaderItem.setLastRefreshTime(LocalDateTime.now());
        if (DownloadStatusEnum.DOWNLOADING.equals(downloaderItem.getDownloadStatusEnum())) {
            return;
        }
        downloaderItem.setVideoInfo(videoInfo);
        if (downloaderItem.isDanmaku()) {
            startDownloadDanmaku(downloaderItem);
        } else {
            startDownload(downloaderItem);
        }
    }

    /**
     * Writes the download list's links, as exportAllUrl gives them, into a dated file in the
     * backup folder.
     */
    public File exportLiveRoomTableToBackupDir() throws IOException {
        // The name has second precision, so two exports within the same second write to one file,
        // and Files.writeString replaces its content.
        File backupFile = new File(LiveRoomBackupService.getBackupDir(),
                LIVE_BACKUP_PREFIX + DateUtil.format(new Date(), "yyyyMMdd_HHmmss") + ".txt");
        // Written as UTF-8, so titles and links outside ASCII survive.
        Files.writeString(backupFile.toPath(), mainWindowTable.exportAllUrl(), StandardCharsets.UTF_8);
        return backupFile;
    }

    /**
     * Deletes the backup files last written more than the given days ago and returns how many.
     */
    public int cleanExpiredLiveBackupFiles(int days) {
        // Example: days = 7 puts the cut-off 604,800,000 ms before now; files last modified before
        // that are deleted.
        long expireMillis = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days);
        // listFiles returns null when the folder cannot be read, which is treated as no files.
        File[] files = LiveRoomBackupService.getBackupDir().listFiles(file -> file.getName().startsWith(LIVE_BACKUP_PREFIX));
        int deleted = 0;
        for (File file : files == null ? new File[0] : files) {
            // Only files that were actually deleted are counted.
            if (file.lastModified() < expireMillis && file.delete()) {
                deleted++;
            }
        }
        return deleted;
    }
}
