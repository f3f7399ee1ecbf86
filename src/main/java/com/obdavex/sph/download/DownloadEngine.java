/*
 * Stand-in for the WeChat Channels download engine. Capturing the videos inside the proxy and
 * decrypting them are not rebuilt (they need WeChat's own service): this engine keeps its tasks,
 * downloads the plain link it is given into the place the layout resolver names, and publishes
 * DownloadProgress events on the EventBus.
 */

package com.obdavex.sph.download;

import com.obdavex.sph.access.MembershipGate;
import com.obdavex.sph.config.AppConfig;
import com.obdavex.sph.download.DownloadLayoutResolver.Layout;
import com.obdavex.sph.util.EventBus;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * Runs each submitted video, and optionally its cover, on a daemon thread that streams the URL
 * into a .part file, renames it on success and publishes DownloadProgress events; the tasks map
 * holds an entry only while its fetch runs, until cancel or the fetch's finally removes it.
 */
@Slf4j
public class DownloadEngine {

    /**
     * 交给引擎的一个视频：链接、可选的封面链接与命名所需的信息
     */
    public record Task(String videoId, String url, String coverUrl, String title, String author,
                       String resolution, String fileFormat, long durationMs) {
    }

    /**
     * Per-download state shared by cancel and the fetch thread; volatile so the thread sees
     * cancel's writes without a lock.
     */
    private static final class Running {
        volatile boolean cancelled;
        volatile HttpURLConnection connection;
    }

    private final AppConfig config;
    /**
     * Keyed by video id, or by the id plus _cover for a cover download.
     */
    private final Map<String, Running> tasks = new ConcurrentHashMap<>();
    /**
     * While null, files go to the config download directory as videoId.mp4 and no cover is
     * fetched.
     */
    private volatile DownloadLayoutResolver layoutResolver;

    public DownloadEngine(AppConfig config) {
        this.config = config;
    }

    public void setLayoutResolver(DownloadLayoutResolver layoutResolver) {
        this.layoutResolver = layoutResolver;
    }

    public boolean isRunning(String videoId) {
        // A null id counts as not running, which also keeps a null key away from the
        // ConcurrentHashMap.
        return videoId != null && tasks.containsKey(videoId);
    }

    /**
     * 开始下载（封面按设置一并下载）；会员门关闭或同一视频正在下载时不开始，返回 false
     */
    public boolean submit(Task task) {
        if (!MembershipGate.isOpen()) {
            EventBus.INSTANCE.publishTip("视频号下载仅限会员使用，请开通会员后重试");
            return false;
        }
        if (isRunning(task.videoId())) {
            return false;
        }
        DownloadLayoutResolver resolver = layoutResolver;
        // Without a resolver, id abc becomes abc.mp4 in the resolved download directory.
        Layout layout = resolver != null
                ? resolver.resolve(task.videoId(), task.title(), task.author(), task.resolution(), task.fileFormat(), task.durationMs())
                : new Layout(config.resolveDownloadDir(), task.videoId() + ".mp4");
        start(task.videoId(), task.url(), layout, task, task.resolution());
        // A cover needs a cover URL, a resolver and that resolver's setting; it runs as a separate
        // task under id + _cover, so cancelling the video id leaves it running.
        if (task.coverUrl() != null && resolver != null && resolver.shouldDownloadCover()) {
            Layout cover = resolver.resolveCover(task.videoId(), task.title(), task.author(), task.resolution(), task.fileFormat(), task.durationMs());
            start(task.videoId() + "_cover", task.coverUrl(), cover, task, "封面");
        }
        return true;
    }

    /**
     * 取消后 isRunning 立即为 false，未完成的文件被删除，并发布 cancelled
     */
    public void cancel(String videoId) {
        // Removing before setting the flag makes isRunning false at once, while the thread is
        // still unwinding.
        Running running = videoId == null ? null : tasks.remove(videoId);
        if (running == null) {
            return;
        }
        running.cancelled = true;
        HttpURLConnection connection = running.connection;
        if (connection != null) {
            // Disconnecting breaks a read that is blocked, so the loop ends without waiting for
            // more data.
            connection.disconnect();
        }
    }

    private void start(String id, String url, Layout layout, Task task, String quality) {
        Running running = new Running();
        // Registered before the thread starts, so isRunning is already true when submit returns.
        tasks.put(id, running);
        Thread thread = new Thread(() -> fetch(id, url, layout, task, quality, running), "sph-download-" + id);
        thread.setDaemon(true);
        thread.start();
    }

    private void fetch(String id, String url, Layout layout, Task task, String quality, Running running) {
        Path file = layout.directory().resolve(layout.fileName());
        // Data is written next to the final file under .part, e.g. clip.mp4 as clip.mp4.part, and
        // renamed only after the stream ends.
        Path part = file.resolveSibling(layout.fileName() + ".part");
        long total = -1;
        long done = 0;
        try {
            Files.createDirectories(layout.directory());
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            // Stored before the request is made, so a cancel from here on can disconnect it.
            running.connection = connection;
            connection.setConnectTimeout(15_000);
            connection.setReadTimeout(30_000);
            // getResponseCode sends the request; status 400 and above is thrown into the catch as
            // a failure.
            if (connection.getResponseCode() >= 400) {
                throw new IllegalStateException("HTTP " + connection.getResponseCode());
            }
            // -1 when the server gives no length; publish then reports a total of 0 and 0 percent.
            total = connection.getContentLengthLong();
            publish(id, "downloading", task, quality, null, total, done);
            long lastPublish = System.currentTimeMillis();
            try (InputStream in = connection.getInputStream(); OutputStream out = Files.newOutputStream(part)) {
                byte[] buffer = new byte[64 * 1024];
                int n;
                while (!running.cancelled && (n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    done += n;
                    // Progress is throttled to one event per 500 ms, besides the one published
                    // before the loop.
                    if (System.currentTimeMillis() - lastPublish >= 500) {
                        lastPublish = System.currentTimeMillis();
                        publish(id, "downloading", task, quality, null, total, done);
                    }
                }
            }
            // Skipped after a cancel, so a cancelled download never becomes the final file.
            if (!running.cancelled) {
                Files.move(part, file, StandardCopyOption.REPLACE_EXISTING);
                // Math.max covers an unknown length: a total of -1 with 5000 bytes read reports
                // 5000 of 5000.
                publish(id, "completed", task, quality, file.toString(), Math.max(total, done), done);
            }
        } catch (Exception e) {
            // Exceptions caused by cancel's disconnect are not reported as failures.
            if (!running.cancelled) {
                log.warn("sph download fail: {} {}", id, url, e);
                publish(id, "failed", task, quality, null, total, done);
            }
        } finally {
            // The two-argument remove drops only this download's entry, not one a later submit
            // under the same id put there.
            tasks.remove(id, running);
            // After a cancel, this thread deletes the partial file and publishes cancelled; cancel
            // itself does neither.
            if (running.cancelled) {
                try {
                    Files.deleteIfExists(part);
                } catch (Exception ignored) {
                }
                publish(id, "cancelled", task, quality, null, total, done);
            }
        }
    }

    private static void publish(String id, String status, Task task, String quality, String filePath, long total, long done) {
        // 250 of 1000 bytes gives 25.0; with no known total the percentage is 0.
        double percentage = total > 0 ? done * 100.0 / total : 0;
        EventBus.INSTANCE.publishProgress(new EventBus.DownloadProgress(id, status, task.title(), task.author(), quality,
                filePath, Math.max(total, 0), done, percentage));
    }
}
