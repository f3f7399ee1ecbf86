/*
 * Runs the context's downloader with whole-download retries, each retry resuming from what is
 * already on disk. InterruptedException and VideoMergeException end the call at once. An
 * IOException is retried after a growing pause unless it carries a 4xx client error, and the last
 * one is rethrown.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.exceptions.VideoMergeException;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.progress.ProgressBar;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadHelperV2 {

    private static final Logger log = LoggerFactory.getLogger(DownloadHelperV2.class);

    /**
     * 下载上下文中选中的条目，网络错误时最多试 retry 次（每次从已下载处继续，4xx 应答不重试）。
     * 暂停时抛 InterruptedException("temp")，取消时抛 InterruptedException("cancel")，
     * 合并失败抛 VideoMergeException，链接过期（403）抛信息为 "403" 的 IllegalStateException。
     *
     * @param audioFirst 有独立音轨时先下载音频
     * @return 保存目录中的文件
     */
    public static File downloadWithRetryV2(DownloadContext downloadContext, int retry, boolean audioFirst) throws Exception {
        // A context built without createDownloadContext gets a fresh progress bar and
        // MediaDownloader here; an existing downloader is reused, so stop requests already sent to
        // it still apply.
        if (downloadContext.getProgressBar() == null) {
            ProgressBar progressBar = new ProgressBar(0L);
            progressBar.setProgressListener(downloadContext.getProgressListener());
            downloadContext.setProgressBar(progressBar);
        }
        if (downloadContext.getDownloader() == null) {
            downloadContext.setDownloader(new MediaDownloader(downloadContext));
        }
        BaseDownloader downloader = downloadContext.getDownloader();
        // A retry of 0 or less still makes one attempt.
        int times = Math.max(1, retry);
        IOException last = null;
        for (int i = 0; i < times; i++) {
            try {
                return downloader.download(audioFirst);
            } catch (InterruptedException | VideoMergeException e) {
                throw e;
            } catch (IOException e) {
                last = e;
                // An IllegalStateException("403") is not an IOException, so it skips these
                // handlers and leaves at once.
                if (e instanceof HttpStatusException statusException && statusException.isClientError()) {
                    break;
                }
                log.warn("download fail ({}/{}): {}", i + 1, times, e.getMessage());
                // The pauses grow by one second per failure: with retry 3 the waits are 1 s and 2
                // s, and no wait follows the last attempt; checkStop on both sides keeps a stop
                // during the wait from starting another attempt.
                if (i < times - 1) {
                    downloader.checkStop();
                    TimeUnit.SECONDS.sleep(i + 1L);
                    downloader.checkStop();
                }
            }
        }
        // last is set on every failed pass, so it is non-null whenever the loop ends without
        // returning.
        throw last;
    }
}
