/*
 * Tracks one download's progress either as finished segments out of a total or as downloaded bytes
 * out of a known size, and pushes itself to an optional listener. Counters are atomics and the
 * status, listener and notify time are volatile, so worker threads can update them while another
 * thread reads. Segment completions, total-count changes and status changes notify at once, while
 * byte updates are throttled to one notification per 300 ms. getPercentage and getDisplayText both
 * use segment mode when totalCount is above 0, then byte mode when totalSize is above 0.
 */
package com.obdavex.downloader.progress;

import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.utils.DownloadUtil;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 一次下载的进度：已下载字节（及总字节，已知时），或已完成片段数与总片段数
 */
public class ProgressBar {

    /**
     * 两次通知之间至少间隔的毫秒数（片段完成和状态变化不受限）
     */
    private static final long NOTIFY_INTERVAL_MILLIS = 300;

    /**
     * Whether this is above zero decides between segment mode and byte mode in both getPercentage
     * and getDisplayText.
     */
    private final AtomicLong totalCount;

    private final AtomicLong finishedCount = new AtomicLong();

    private final AtomicLong downloadedSize = new AtomicLong();

    /**
     * Grows only through addTotalSize, so several parts can each add their size; it stays 0 while
     * the size is unknown.
     */
    private final AtomicLong totalSize = new AtomicLong();

    private volatile String speed;

    private volatile DownloadStatusEnum downloadStatusEnum = DownloadStatusEnum.DOWNLOADING;

    private volatile ProgressListener progressListener;

    /**
     * Set on every delivered notification, including forced ones, so a forced notify also restarts
     * the 300 ms window for byte updates.
     */
    private volatile long lastNotifyTime;

    /**
     * @param totalCount 片段总数，不分片时为 0
     */
    public ProgressBar(long totalCount) {
        this.totalCount = new AtomicLong(totalCount);
    }

    public void setProgressListener(ProgressListener progressListener) {
        this.progressListener = progressListener;
    }

    public void setTotalCount(long count) {
        totalCount.set(count);
        // Forced because a change across zero switches the display between segment text and byte
        // text.
        notifyListener(true);
    }

    public AtomicLong getFinishedCount() {
        return finishedCount;
    }

    public void incFinishCount() {
        finishedCount.incrementAndGet();
        // Forced so every segment completion reaches the listener, unlike byte updates.
        notifyListener(true);
    }

    public long getDownloadedSize() {
        return downloadedSize.get();
    }

    public void setDownloadedSize(long size) {
        downloadedSize.set(size);
        // Unforced: an update within 300 ms of the last notification is not delivered, and the
        // next update after the window carries the latest value.
        notifyListener(false);
    }

    public long getTotalSize() {
        return totalSize.get();
    }

    public void addTotalSize(long size) {
        // Does not notify; the new total shows up at the next notification.
        totalSize.addAndGet(size);
    }

    public String getSpeed() {
        return speed;
    }

    public DownloadStatusEnum getDownloadStatusEnum() {
        return downloadStatusEnum;
    }

    public void setDownloadStatusEnum(DownloadStatusEnum downloadStatusEnum) {
        this.downloadStatusEnum = downloadStatusEnum;
        // Forced so every status change, including the final one, reaches the listener.
        notifyListener(true);
    }

    /**
     * 百分比 0..100：分片下载按片段数，否则按字节（总大小未知时为 0）
     */
    public double getPercentage() {
        long total = totalCount.get();
        if (total > 0) {
            // Example: 12 of 40 segments gives 12 * 100 / 40 = 30.0; min caps the result at 100 if
            // more segments finish than the total.
            return Math.min(100D, finishedCount.get() * 100D / total);
        }
        long size = totalSize.get();
        if (size > 0) {
            // Example: 1,200 of 4,000 bytes gives 30.0.
            return Math.min(100D, downloadedSize.get() * 100D / size);
        }
        // With neither total known, only the FINISH status reports 100.
        return downloadStatusEnum == DownloadStatusEnum.FINISH ? 100D : 0D;
    }

    /**
     * 如 "12/40 30.0% 5.20MB" 或 "30.0% 1.20MB/4.00MB"，总大小未知时只有已下载大小
     */
    public String getDisplayText() {
        String downloaded = DownloadUtil.beautifyDownloadSize(downloadedSize.get());
        // Locale.ROOT keeps a dot as the decimal separator whatever the default locale is; "%%"
        // prints a literal percent sign.
        String percent = String.format(Locale.ROOT, "%.1f%%", getPercentage());
        long total = totalCount.get();
        if (total > 0) {
            return finishedCount.get() + "/" + total + " " + percent + " " + downloaded;
        }
        long size = totalSize.get();
        if (size > 0) {
            return percent + " " + downloaded + "/" + DownloadUtil.beautifyDownloadSize(size);
        }
        // With no total known there is no percentage, only the downloaded size.
        return downloaded;
    }

    public void notifyListener(boolean force) {
        // Reads the volatile field once so the null check and the call use the same listener even
        // if it is replaced meanwhile.
        ProgressListener listener = progressListener;
        if (listener == null) {
            return;
        }
        long now = System.currentTimeMillis();
        // Example: last notify at 1000 ms, an unforced call at 1200 is skipped (200 < 300), one at
        // 1300 is delivered.
        if (!force && now - lastNotifyTime < NOTIFY_INTERVAL_MILLIS) {
            return;
        }
        lastNotifyTime = now;
        // The listener runs synchronously on the thread that made the update.
        listener.onNotify(this);
    }
}
