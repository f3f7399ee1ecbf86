/*
 * Holds the shared state of one download: the VideoInfo to fetch, the progress listener and bar,
 * the downloader that runs and stops it, switches that steer how parts are fetched and merged, and
 * a thread-safe count of finished files and segments. Lombok generates the getters and setters,
 * and the chained setters return this so a context can be built in one expression.
 */
package com.obdavex.downloader.context;

import com.obdavex.common.model.VideoInfo;
import com.obdavex.downloader.donwloader.BaseDownloader;
import com.obdavex.downloader.progress.ProgressBar;
import com.obdavex.downloader.progress.ProgressListener;

import java.util.concurrent.atomic.AtomicInteger;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 一次下载任务的上下文：要下载的内容、进度、下载器及下载方式开关
 */
@Data
@Accessors(chain = true)
public class DownloadContext {

    private VideoInfo videoInfo;

    private ProgressListener progressListener;

    private ProgressBar progressBar;

    private BaseDownloader downloader;

    /**
     * ts 片段用 ffmpeg 转封装失败时，直接用拼接的文件
     */
    private boolean tsMergeFailAutoFileMerge;

    /**
     * 以下两项需要外部工具 N_m3u8DL / yt-dlp，本程序未带，取内置下载
     */
    private boolean m3u8UseNM3u8DL;

    private boolean youtubePreferUseYtDlp;

    /**
     * 分片下载后必须按文件拼接（不经 ffmpeg 转封装）
     */
    private boolean mustFileMerge;

    /**
     * 交给 ffmpeg 直接读取链接下载
     */
    private boolean useFFmpegDownload;

    /**
     * Atomic because HLS segment workers increment it in parallel; since the field is final,
     * Lombok gives it a getter but no setter.
     */
    private final AtomicInteger successCounter = new AtomicInteger();

    /**
     * 成功下载的文件或片段数
     */
    public int getSuccessCount() {
        return successCounter.get();
    }
}
