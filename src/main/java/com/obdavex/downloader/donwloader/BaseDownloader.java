/*
 * Gives every downloader one stop mechanism and one shared rate limiter. download wraps the
 * subclass's doDownload. A stop request sets a volatile flag and aborts each registered connection
 * or process, and the running work then ends as an InterruptedException whose message tells a
 * pause from a cancel. Subclasses must register each connection or ffmpeg process before blocking
 * on it and unregister it afterwards, and they must call checkStop and limitRate inside their read
 * loops.
 */
package com.obdavex.downloader.donwloader;

import com.obdavex.common.model.DownloadConfig;
import com.obdavex.downloader.context.DownloadContext;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载器的控制部分：取消、暂停、限速，以及中止正在进行的连接和子进程
 */
public abstract class BaseDownloader {

    private static final Logger log = LoggerFactory.getLogger(BaseDownloader.class);

    public static final String TEMP_STOP_MESSAGE = "temp";

    public static final String CANCEL_MESSAGE = "cancel";

    protected final DownloadContext context;

    /**
     * Written by the controlling thread and read by download and worker threads, hence volatile;
     * neither flag is cleared in this class, so a stopped instance fails every later download call
     * at its first checkStop.
     */
    private volatile boolean cancelled;

    private volatile boolean tempStopped;

    /**
     * A concurrent set because segment worker threads add and remove entries while cancel or
     * tempStop may be iterating over it.
     */
    private final Set<Object> activeResources = ConcurrentHashMap.newKeySet();

    /**
     * The moment by which all bytes reserved so far are allowed to have passed; it is read and
     * written only inside synchronized(this) in limitRate.
     */
    private long nextFreeNanos;

    protected BaseDownloader(DownloadContext context) {
        this.context = context;
    }

    /**
     * 下载，返回下载好的文件
     *
     * @param audioFirst 有独立音轨时先下音频
     */
    public File download(boolean audioFirst) throws Exception {
        checkStop();
        try {
            return doDownload(audioFirst);
        } catch (IOException | InterruptedException e) {
            // 被暂停或取消中止的连接/进程会以 IO 异常结束，这里换成对应的中断
            if (isStopped()) {
                checkStop();
            }
            throw e;
        }
    }

    protected abstract File doDownload(boolean audioFirst) throws Exception;

    /**
     * 取消：正在进行的下载以 InterruptedException("cancel") 结束
     */
    public void cancel() {
        cancelled = true;
        abortActive();
    }

    /**
     * 暂停：正在进行的下载以 InterruptedException("temp") 结束，已下载的部分保留，下次开始时续传
     */
    public void tempStop() {
        tempStopped = true;
        abortActive();
    }

    public boolean isStopped() {
        return cancelled || tempStopped;
    }

    /**
     * 已暂停或取消时抛出对应的 InterruptedException
     */
    public void checkStop() throws InterruptedException {
        // Pause is checked first, so if both flags are set the caller sees temp.
        if (tempStopped) {
            throw new InterruptedException(TEMP_STOP_MESSAGE);
        }
        // A thread interrupt, such as the one shutdownNow sends to segment workers, is reported as
        // cancel.
        if (cancelled || Thread.currentThread().isInterrupted()) {
            throw new InterruptedException(CANCEL_MESSAGE);
        }
    }

    /**
     * 登记正在使用的连接或子进程，暂停/取消时中止它
     */
    protected void register(Object resource) {
        activeResources.add(resource);
        // Checking again after the add covers a stop that arrived just before registration, when
        // abortActive had already iterated without this resource.
        if (isStopped()) {
            abort(resource);
        }
    }

    protected void unregister(Object resource) {
        activeResources.remove(resource);
    }

    private void abortActive() {
        for (Object resource : activeResources) {
            abort(resource);
        }
    }

    private void abort(Object resource) {
        try {
            if (resource instanceof HttpURLConnection connection) {
                connection.disconnect();
            } else if (resource instanceof Process process) {
                process.destroy();
                // destroy asks the process to exit; if it is still running after 3 seconds it is
                // killed.
                if (!process.waitFor(3, TimeUnit.SECONDS)) {
                    process.destroyForcibly();
                }
            } else if (resource instanceof AutoCloseable closeable) {
                closeable.close();
            }
        } catch (Exception e) {
            log.debug("abort fail: {}", e.getMessage());
        }
    }

    /**
     * 按下载配置的每秒字节数限速（各线程共用）；0 或 Integer.MAX_VALUE 为不限
     */
    protected void limitRate(long bytes) throws InterruptedException {
        // The limit is read from the VideoInfo's DownloadConfig on every call, so a changed rate
        // limit applies from the next chunk on.
        DownloadConfig config = context.getVideoInfo() == null ? null : context.getVideoInfo().getDownloadConfig();
        int limit = config == null ? 0 : config.getRateLimit();
        if (limit <= 0 || limit == Integer.MAX_VALUE) {
            return;
        }
        long waitNanos;
        synchronized (this) {
            long now = System.nanoTime();
            // 最多攒 0.5 秒的额度
            long earliest = now - TimeUnit.MILLISECONDS.toNanos(500);
            if (nextFreeNanos < earliest) {
                nextFreeNanos = earliest;
            }
            // Each call reserves bytes/limit seconds on the shared clock: at 1,000,000 B/s a
            // 65,536-byte chunk adds 65,536,000 ns, about 66 ms, whichever thread asks.
            nextFreeNanos += (long) (bytes * 1_000_000_000D / limit);
            waitNanos = nextFreeNanos - now;
        }
        // The sleep runs outside the lock, so other threads can reserve their own slots while this
        // one waits.
        if (waitNanos > 0) {
            TimeUnit.NANOSECONDS.sleep(waitNanos);
        }
    }
}
