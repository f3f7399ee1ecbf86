/*
 * Runs DownloadHelperV2.downloadWithRetryV2 end to end against a loopback HttpServer. The server
 * serves media that ffmpeg generates once in setUp, so a working ffmpeg is required. Each test
 * builds a DownloadContext through context(): the URL is probed, the detected type is copied onto
 * the selected item, and the save and temp dirs are placed under one shared @TempDir. The output
 * is then checked with FfmpegUtil's probe. The handler records every Range header in ranges, which
 * the resume test reads, and base and the media exist only after setUp has run.
 */
package com.obdavex.downloader;

import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.exceptions.VideoMergeException;
import com.obdavex.common.model.MediaMeta;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.utils.FfmpegUtil;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.donwloader.DownloadHelper;
import com.obdavex.downloader.donwloader.DownloadHelperV2;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * 从本机 HTTP 服务下载 ffmpeg 现做的媒体：直链、HLS、音视频分离合并、暂停续传、链接过期、合并失败
 */
class DownloadHelperV2Test {

    /**
     * One directory for the whole class: all tests save into save/ and get a temp subdirectory
     * named after their download.
     */
    @TempDir
    static Path dir;

    static HttpServer server;

    static String base;

    /**
     * Written by server executor threads and read by the test thread, hence a concurrent list; it
     * is never cleared between tests.
     */
    static final List<String> ranges = new CopyOnWriteArrayList<>();

    @BeforeAll
    static void setUp() throws Exception {
        // Root of everything the server serves; request paths resolve against it.
        Path media = Files.createDirectories(dir.resolve("media"));
        String ffmpeg = FfmpegUtil.getFfmpegPath();
        // A 4-second 320x240 25 fps test picture plus a 4-second sine tone; -shortest on the
        // output keeps the muxed streams the same length.
        String src = "-f lavfi -i testsrc=duration=4:size=320x240:rate=25 -f lavfi -i sine=duration=4";
        ffmpeg(ffmpeg, src, "-c:v libx264 -c:a aac -shortest", media.resolve("av.mp4"));
        // Video-only and audio-only files for the merge tests.
        ffmpeg(ffmpeg, "-f lavfi -i testsrc=duration=4:size=320x240:rate=25", "-c:v libx264", media.resolve("v.mp4"));
        ffmpeg(ffmpeg, "-f lavfi -i sine=duration=4", "-c:a aac", media.resolve("a.m4a"));
        // At 3 Mbit/s for 4 s the file is about 1.5 MB, so at the resume test's 200 KiB/s limit
        // the transfer takes roughly 7 s and the 100 KiB pause point comes well before the end.
        ffmpeg(ffmpeg, src, "-c:v libx264 -b:v 3M -c:a aac -shortest", media.resolve("big.mp4"));
        Files.createDirectories(media.resolve("hls"));
        // -g 25 puts a keyframe every second at 25 fps, so -hls_time 1 can cut about four 1-second
        // segments; -hls_list_size 0 keeps all of them in the playlist, which the finished-count
        // check relies on.
        ffmpeg(ffmpeg, src, "-c:v libx264 -g 25 -c:a aac -shortest -f hls -hls_time 1 -hls_list_size 0",
                media.resolve("hls/index.m3u8"));
        // Separate video and audio renditions that master.m3u8 ties together.
        Files.createDirectories(media.resolve("hlsv"));
        Files.createDirectories(media.resolve("hlsa"));
        String hls = "-f hls -hls_time 1 -hls_list_size 0";
        ffmpeg(ffmpeg, "-f lavfi -i testsrc=duration=4:size=320x240:rate=25", "-c:v libx264 -g 25 " + hls,
                media.resolve("hlsv/index.m3u8"));
        ffmpeg(ffmpeg, "-f lavfi -i sine=duration=4", "-c:a aac " + hls, media.resolve("hlsa/index.m3u8"));
        // The variant points at hlsv and its AUDIO group points at hlsa, both relative to base, so
        // audio only arrives if the group rendition is fetched too.
        Files.writeString(media.resolve("master.m3u8"), """
                #EXTM3U
                #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",NAME="main",URI="hlsa/index.m3u8"
                #EXT-X-STREAM-INF:BANDWIDTH=800000,RESOLUTION=320x240,AUDIO="aud"
                hlsv/index.m3u8
                """);
        // Text served under an .m4a name with an audio/mp4 type, so the download succeeds but the
        // merge cannot read it.
        Files.writeString(media.resolve("bad.m4a"), "not audio");

        // Port 0 lets the OS pick a free port; base reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool keeps a slow, rate-limited transfer from blocking other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> serve(exchange, media));
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static void ffmpeg(String ffmpeg, String input, String output, Path dest) throws Exception {
        ProcessUtil.runCmd("%s -y %s %s \"%s\"".formatted(ffmpeg, input, output, dest));
    }

    static void serve(HttpExchange exchange, Path media) throws java.io.IOException {
        // Drops the leading slash so the path resolves inside media, including subfolders such as
        // hls/.
        String path = exchange.getRequestURI().getPath().substring(1);
        if (path.equals("page")) {
            send(exchange, 200, "text/html; charset=utf-8", "<html><body>hi</body></html>".getBytes(), 0);
            return;
        }
        if (path.equals("expired.mp4")) {
            send(exchange, 403, "text/plain", "expired".getBytes(), 0);
            return;
        }
        Path file = media.resolve(path);
        if (!Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(), 0);
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type = path.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : path.endsWith(".ts") ? "video/mp2t" : path.endsWith(".m4a") ? "audio/mp4" : "video/mp4";
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=")) {
            ranges.add(path + ":" + range);
            // Only the start of the range is read and the rest of the file is sent: for example,
            // "bytes=102400-" on a 1,500,000-byte file gives start 102400 and "bytes
            // 102400-1499999/1500000".
            int start = Integer.parseInt(range.substring(6, range.indexOf('-')));
            exchange.getResponseHeaders().add("Content-Range", "bytes %d-%d/%d".formatted(start, data.length - 1, data.length));
            send(exchange, 206, type, data, start);
        } else {
            send(exchange, 200, type, data, 0);
        }
    }

    static void send(HttpExchange exchange, int code, String type, byte[] data, int start) throws java.io.IOException {
        exchange.getResponseHeaders().add("Content-Type", type);
        // The declared length equals the bytes actually written from start.
        exchange.sendResponseHeaders(code, data.length - start);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data, start, data.length - start);
        } catch (java.io.IOException e) {
            // 客户端中途断开（暂停）
        }
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    static DownloadContext context(String url, String name) throws Exception {
        // Probes the URL with an empty header map; a 403 makes this return null, so only reachable
        // URLs go through here.
        UrlInfo urlInfo = DownloadHelper.parseUrlInfo(url, new HashMap<>());
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(urlInfo.getDestUrl(), urlInfo.getFileName());
        videoInfo.setDownloadName(name);
        // Copies what the probe found onto the selected item, since the VideoInfo is created from
        // just the URL and the name.
        videoInfo.getSelectedVideoInfoItem().setFileExt(urlInfo.getFileExt())
                .setFileTypeEnum(urlInfo.getFileTypeEnum())
                .setHlsType(urlInfo.isHlsType());
        videoInfo.getDownloadConfig().setDestDir(dir.resolve("save").toString())
                .setTempDir(dir.resolve("temp/" + name).toString())
                .setRateLimit(Integer.MAX_VALUE);
        // The progress callback does nothing; progress is read from the context instead.
        return DownloadHelper.createDownloadContext(videoInfo, progressBar -> {
        });
    }

    static MediaMeta probe(File file) throws Exception {
        return FfmpegUtil.extractMediaMeta(file.getAbsolutePath());
    }

    @Test
    void directFileIsDownloadedAndPlayable() throws Exception {
        DownloadContext context = context(base + "av.mp4", "direct");
        assertEquals(FileTypeEnum.video, context.getVideoInfo().getSelectedVideoInfoItem().getFileTypeEnum());
        File file = DownloadHelperV2.downloadWithRetryV2(context, 3, false);
        assertTrue(file.getParentFile().toPath().equals(dir.resolve("save")));
        // Expects 3.5 ± 1 s, that is 2.5 to 4.5 s.
        assertEquals(3.5, probe(file).getDuration().toMillis() / 1000D, 1);
        assertEquals(100D, context.getProgressBar().getPercentage());
        // The per-download temp directory must be gone after a successful download.
        assertFalse(new File(dir.resolve("temp/direct").toString()).exists(), "temp dir removed");
    }

    @Test
    void hlsPlaylistIsJoinedIntoMp4() throws Exception {
        DownloadContext context = context(base + "hls/index.m3u8", "hls");
        assertTrue(context.getVideoInfo().getSelectedVideoInfoItem().isHlsType());
        File file = DownloadHelperV2.downloadWithRetryV2(context, 3, false);
        MediaMeta meta = probe(file);
        assertTrue(file.getName().endsWith(".mp4"));
        assertEquals(4, meta.getDuration().toMillis() / 1000D, 0.5);
        assertNotNull(meta.getFirstVideoStream());
        assertNotNull(meta.getFirstAudioStream());
        // At least one finished unit per 1-second segment.
        assertTrue(context.getProgressBar().getFinishedCount().get() >= 4);
    }

    @Test
    void hlsMasterWithAudioGroupKeepsAudio() throws Exception {
        // Both streams present means the audio group rendition was fetched and muxed in with the
        // variant.
        MediaMeta meta = probe(DownloadHelperV2.downloadWithRetryV2(context(base + "master.m3u8", "master"), 3, false));
        assertNotNull(meta.getFirstVideoStream());
        assertNotNull(meta.getFirstAudioStream());
    }

    @Test
    void separateAudioTrackIsMerged() throws Exception {
        DownloadContext context = context(base + "v.mp4", "merged");
        // Setting a separate audio URL makes the download fetch and merge two files.
        context.getVideoInfo().getSelectedVideoInfoItem().setAudioUrl(base + "a.m4a");
        MediaMeta meta = probe(DownloadHelperV2.downloadWithRetryV2(context, 3, true));
        assertEquals("h264", meta.getFirstVideoStream().getPackageFormat());
        assertEquals("aac", meta.getFirstAudioStream().getPackageFormat());
    }

    @Test
    void mergeFailureIsVideoMergeException() throws Exception {
        DownloadContext context = context(base + "v.mp4", "badmerge");
        context.getVideoInfo().getSelectedVideoInfoItem().setAudioUrl(base + "bad.m4a");
        // The unreadable audio must surface as VideoMergeException.
        assertThrows(VideoMergeException.class, () -> DownloadHelperV2.downloadWithRetryV2(context, 3, false));
    }

    @Test
    void pauseThenResumeContinuesWithRange() throws Exception {
        DownloadContext first = context(base + "big.mp4", "resume");
        // Slows big.mp4 so the pause lands mid-file.
        first.getVideoInfo().getDownloadConfig().setRateLimit(200 * 1024);
        // Checked exceptions are wrapped in RuntimeException, and get() wraps again in
        // ExecutionException, hence the two getCause() calls below.
        CompletableFuture<File> running = CompletableFuture.supplyAsync(() -> {
            try {
                return DownloadHelperV2.downloadWithRetryV2(first, 3, false);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        long deadline = System.currentTimeMillis() + 10000;
        // Polls for up to 10 s until at least 100 KiB has arrived.
        while (first.getProgressBar().getDownloadedSize() < 100 * 1024 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // After the pause, the first download must end with an InterruptedException whose message
        // is "temp".
        first.getDownloader().tempStop();
        ExecutionException paused = assertThrows(ExecutionException.class, () -> running.get(10, TimeUnit.SECONDS));
        assertInstanceOf(InterruptedException.class, paused.getCause().getCause());
        assertEquals("temp", paused.getCause().getCause().getMessage());

        // Same URL and name, so the same temp dir holds the partial data from the first run.
        DownloadContext second = context(base + "big.mp4", "resume");
        File file = DownloadHelperV2.downloadWithRetryV2(second, 3, false);
        // Only this test requests big.mp4, so any Range entry for it comes from the resumed run.
        assertTrue(ranges.stream().anyMatch(r -> r.startsWith("big.mp4:bytes=")), "resumed with a Range request");
        // A byte-exact size shows the resumed part was appended with no gap and no overlap.
        assertEquals(Files.size(dir.resolve("media/big.mp4")), file.length());
        assertEquals(4, probe(file).getDuration().toMillis() / 1000D, 1);
    }

    @Test
    void pageIsTextAndExpiredLinkSays403() throws Exception {
        // Null headers are accepted; an HTML page is typed as text.
        assertEquals(FileTypeEnum.text, DownloadHelper.parseUrlInfo(base + "page", null).getFileTypeEnum());
        assertNull(DownloadHelper.parseUrlInfo(base + "expired.mp4", null));

        // The VideoInfo is built directly because parseUrlInfo gives null for this URL.
        VideoInfo videoInfo = DownloadHelper.createVideoInfoByUrl(base + "expired.mp4", "expired");
        videoInfo.getDownloadConfig().setDestDir(dir.resolve("save").toString())
                .setTempDir(dir.resolve("temp/expired").toString());
        DownloadContext context = DownloadHelper.createDownloadContext(videoInfo, progressBar -> {
        });
        Exception e = assertThrows(Exception.class, () -> DownloadHelperV2.downloadWithRetryV2(context, 3, false));
        // The 403 status must appear in the error message.
        assertTrue(e.getMessage().contains("403"));
    }
}
