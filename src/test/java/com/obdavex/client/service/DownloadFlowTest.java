/*
 * Runs whole downloads end to end. setUp renders short clips with the ffmpeg command line into a
 * temp media folder and serves them from an HttpServer on 127.0.0.1. Each test feeds a URL to
 * DownloadTasks, then polls the row appended to the MainWindowTable singleton instead of blocking,
 * because the download runs on its own threads. Static fields shared with the server threads steer
 * it: goneAnswers404 turns "gone" paths into 404, lateAnswers holds "late" requests, and
 * rangeStarts records each Range request. Tests share the save folder, config singleton and parse
 * history, so some copy a clip under a fresh name and the template test restores the flags it
 * sets.
 */
package com.obdavex.client.service;

import com.obdavex.client.DownloadTestHome;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.ui.DownloadTasks;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.utils.FfmpegUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Paste a link, parse it and download it, through DownloadService and DownloadWindowsService as the
 * download tab joins them (DownloadTasks), against media made with ffmpeg on a loopback server.
 */
class DownloadFlowTest {

    /**
     * Folder the server serves from and ffmpeg writes into; also the working directory of the
     * ffmpeg helper.
     */
    static Path media;
    /**
     * Save folder returned by DownloadTestHome.prepare; finished files are expected directly in it
     * unless a folder template is on.
     */
    static File saveDir;
    static HttpServer server;
    static String base;
    /**
     * Volatile because server worker threads read it while the test thread sets it; once true it
     * stays true for the rest of the run.
     */
    static volatile boolean goneAnswers404;
    /**
     * One-shot gate: after the single countDown, every later "late" request passes straight
     * through.
     */
    static final CountDownLatch lateAnswers = new CountDownLatch(1);
    /**
     * Entries are "file:start", e.g. "slow.mp4:0" for a first request and a larger start after a
     * resume; a concurrent set because handler threads add to it.
     */
    static final Set<String> rangeStarts = ConcurrentHashMap.newKeySet();

    @BeforeAll
    static void setUp() throws Exception {
        // Everything lives under one fresh temp directory, so runs do not see each other's files.
        Path home = Files.createTempDirectory("dl-flow");
        saveDir = DownloadTestHome.prepare(home);
        media = Files.createDirectories(home.resolve("media"));
        // A 2-second clip with H.264 video and AAC sound; other tests serve it under other names.
        ffmpeg("-f lavfi -i testsrc=duration=2:size=320x240:rate=25 -f lavfi -i sine=duration=2 -c:v libx264 -c:a aac -shortest clip.mp4");
        Files.createDirectories(media.resolve("hls"));
        // HLS playlist with about one-second segments; -hls_list_size 0 keeps every segment in
        // index.m3u8.
        ffmpeg("-f lavfi -i testsrc=duration=2:size=320x240:rate=25 -c:v libx264 -f hls -hls_time 1 -hls_list_size 0 hls/index.m3u8");
        // A larger, higher-bitrate clip, so the trickling "slow" download is still running when a
        // test pauses or cancels it.
        ffmpeg("-f lavfi -i testsrc2=duration=6:size=640x480:rate=25 -c:v libx264 -b:v 2M slow.mp4");
        // Port 0 makes the OS pick a free port; base reads it back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool gives each exchange its own thread, so a held "late" request or a
        // trickling "slow" one does not stall other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", DownloadFlowTest::serve);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    static void ffmpeg(String args) throws Exception {
        // The argument string is split on single spaces, so no argument may contain a space; -y
        // overwrites outputs left over from earlier runs.
        Process process = new ProcessBuilder(("ffmpeg -y -loglevel error " + args).split(" "))
                .directory(media.toFile()).inheritIO().start();
        assertEquals(0, process.waitFor());
    }

    /**
     * Serves the media folder with Range support; "moved/x" redirects to "x", "slow" files trickle
     * out, "gone" answers 404 once the test says so, "late" waits until the test lets it answer.
     */
    static void serve(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        // Maps the fake names onto a real file, e.g. "/late.mp4" becomes "clip.mp4", so those
        // paths serve clip bytes unless the other rules interfere.
        String name = path.substring(1).replace("gone", "clip").replace("late", "clip");
        try {
            // A 0-second wait returns at once, so only "late" paths block, for up to 30 seconds or
            // until the test counts the latch down.
            lateAnswers.await(path.contains("late") ? 30 : 0, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            return;
        }
        File file = media.resolve(name).toFile();
        boolean moved = path.startsWith("/moved/");
        // "/moved/..." names no file, so the moved check must come first; any other missing file,
        // or "gone" after the switch, falls to 404.
        if (moved || !file.isFile() || (path.contains("gone") && goneAnswers404)) {
            // substring(6) drops "/moved" and keeps the slash, e.g. "/moved/hls/index.m3u8"
            // redirects to "/hls/index.m3u8".
            exchange.getResponseHeaders().add("Location", path.substring(6));
            exchange.sendResponseHeaders(moved ? 302 : 404, -1);
            exchange.close();
            return;
        }
        byte[] data = Files.readAllBytes(file.toPath());
        int start = 0;
        int end = data.length - 1;
        String range = exchange.getRequestHeaders().getFirst("Range");
        exchange.getResponseHeaders().add("Content-Type", name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl"
                : name.endsWith(".ts") ? "video/mp2t" : "video/mp4");
        exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
        // Only the "bytes=start-end" form is read. For a 1000-byte file, "bytes=100-" gives start
        // 100, end 999 and "Content-Range: bytes 100-999/1000".
        if (range != null && range.startsWith("bytes=")) {
            // The limit -1 keeps a trailing empty part, so an open-ended range still has parts[1]
            // to test.
            String[] parts = range.substring(6).split("-", -1);
            start = Integer.parseInt(parts[0]);
            // An end past the file is clamped to the last byte.
            end = parts[1].isEmpty() ? end : Math.min(end, Integer.parseInt(parts[1]));
            rangeStarts.add(name + ":" + start);
            exchange.getResponseHeaders().add("Content-Range", "bytes %d-%d/%d".formatted(start, end, data.length));
        }
        int length = end - start + 1;
        // Any Range header answers 206, otherwise 200; for HEAD the length -1 sends headers with
        // no body, and the loop below writes nothing.
        exchange.sendResponseHeaders(range == null ? 200 : 206, "HEAD".equals(exchange.getRequestMethod()) ? -1 : length);
        try (OutputStream out = exchange.getResponseBody()) {
            // Writes in 16 KB chunks; the bound end + 1 - offset shortens the final chunk.
            for (int offset = start; offset <= end && !"HEAD".equals(exchange.getRequestMethod()); offset += 16384) {
                out.write(data, offset, Math.min(16384, end + 1 - offset));
                // Each chunk of a "slow" file waits 40 ms, so the download lasts long enough to
                // pause or cancel.
                if (name.startsWith("slow")) {
                    Thread.sleep(40);
                }
            }
        } catch (InterruptedException | java.io.IOException e) {
            // client went away (pause / cancel)
        }
    }

    static DownloaderItem parseAndDownload(String path) throws Exception {
        UrlParseParam urlParseParam = new UrlParseParam().setUrl(base + path);
        // Parses and enqueues in one call; the new row is taken to be the last one in the table.
        DownloadTasks.parseAndDownload(urlParseParam);
        return lastRow();
    }

    static DownloaderItem lastRow() {
        MainWindowTable table = MainWindowTable.getINSTANCE();
        // The row object is stored in the SELF_INDEX column, so the test gets the live item whose
        // status the download thread updates.
        return (DownloaderItem) table.getTableModel().getValueAt(table.getTotalTask() - 1, DownloaderItem.SELF_INDEX);
    }

    static void waitFor(DownloaderItem item, DownloadStatusEnum status) throws InterruptedException {
        // Polls every 100 ms for up to 60 seconds; on timeout the assertion below fails with the
        // row's progress text as its message.
        long deadline = System.currentTimeMillis() + 60_000;
        while (item.getDownloadStatusEnum() != status && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertEquals(status, item.getDownloadStatusEnum(), item.getDownloadProcess());
    }

    /**
     * The download task has left its finally block (the row takes commands again).
     */
    static void waitUntilIdle(DownloaderItem item) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (item.isDownloading() && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        assertFalse(item.isDownloading());
    }

    static void assertFinishedInSaveFolder(DownloaderItem item, String url) throws Exception {
        waitFor(item, DownloadStatusEnum.FINISH);
        File file = item.getFile();
        assertEquals(saveDir, file.getParentFile());
        // Checks the saved file is real media: ffprobe metadata must report more than one second
        // of duration.
        assertTrue(FfmpegUtil.extractMediaMeta(file.getAbsolutePath()).getDuration().compareTo(Duration.ofSeconds(1)) > 0);
        // The history row must hold this exact URL, marked both parsed successfully and download
        // finished.
        List<ParseHistoryEntity> history = ParseHistoryService.getINSTANCE().selectByFilter(new ParseHistoryQuery().setKeyword(url));
        assertTrue(history.stream().anyMatch(h -> url.equals(h.getVideoUrl())
                && ParseHistoryService.RESULT_SUCCESS.equals(h.getParseResult())
                && ParseHistoryService.DOWNLOAD_FINISHED.equals(h.getDownloadStatus())), history.toString());
    }

    @Test
    void mp4LinkEndsFinishedInSaveFolder() throws Exception {
        DownloaderItem item = parseAndDownload("clip.mp4");
        assertFinishedInSaveFolder(item, base + "clip.mp4");
        assertEquals(media.resolve("clip.mp4").toFile().length(), item.getFile().length());
    }

    @Test
    void redirectedHlsLinkEndsFinishedInSaveFolder() throws Exception {
        DownloaderItem item = parseAndDownload("moved/hls/index.m3u8");
        // History records the URL after the 302, not the "moved" one, and the HLS playlist is
        // saved as a single .mp4.
        assertFinishedInSaveFolder(item, base + "hls/index.m3u8");
        assertTrue(item.getFile().getName().endsWith(".mp4"), item.getFile().getName());
    }

    @Test
    void nameAndFolderTemplatesApplyAndATakenNameGetsANumber() throws Exception {
        // A copy under its own name keeps this test's files apart from clip.mp4 downloads.
        Files.copy(media.resolve("clip.mp4"), media.resolve("named.mp4"));
        // Global config: the folder template "{host}" and the name template "{title}-{quality}"
        // apply to every download until reset in finally.
        ConfigUtil.getInstance().setOpenFilePathFormat(true).setFilePathFormat("{host}")
                .setOpenFileNameFormat(true).setFileNameFormat("{title}-{quality}");
        try {
            DownloaderItem first = parseAndDownload("named.mp4");
            waitFor(first, DownloadStatusEnum.FINISH);
            // Same link again after the first finishes, so the templated name is already taken and
            // must get a number.
            DownloaderItem second = parseAndDownload("named.mp4");
            waitFor(second, DownloadStatusEnum.FINISH);
            // For a plain file link, "{host}" resolves to a "file" folder under the save folder.
            assertEquals(new File(saveDir, "file"), first.getFile().getParentFile());
            assertEquals("named-默认清晰度.mp4", first.getFile().getName());
            assertEquals("named-默认清晰度(1).mp4", second.getFile().getName());
        } finally {
            // Turns both templates off even if an assertion failed, so later tests save under
            // default names.
            ConfigUtil.getInstance().setOpenFilePathFormat(false).setOpenFileNameFormat(false);
        }
    }

    @Test
    void pausedRowResumesAndFinishes() throws Exception {
        DownloaderItem item = parseAndDownload("slow.mp4");
        waitFor(item, DownloadStatusEnum.DOWNLOADING);
        // Lets part of the file arrive before pausing, so the resume must continue from a non-zero
        // offset.
        Thread.sleep(1500);
        DownloadWindowsService.getINSTANCE().tempStopDownload(item);
        waitFor(item, DownloadStatusEnum.TEMPSTOP);
        // The row accepts no retry until its task has left its finally block.
        waitUntilIdle(item);
        DownloadWindowsService.getINSTANCE().doRetry(item, null);
        waitFor(item, DownloadStatusEnum.FINISH);
        assertEquals(media.resolve("slow.mp4").toFile().length(), item.getFile().length());
        // Proves a resume, not a restart: at least one slow.mp4 Range request started past byte 0,
        // and the final length still matches the source.
        assertTrue(rangeStarts.stream().anyMatch(r -> r.startsWith("slow.mp4:") && !r.endsWith(":0")), rangeStarts.toString());
    }

    @Test
    void cancelledRowStaysCancelled() throws Exception {
        // A separate copy, so a slow.mp4 left by the pause test cannot be mistaken for this
        // download's output.
        Files.copy(media.resolve("slow.mp4"), media.resolve("slow2.mp4"));
        DownloaderItem item = parseAndDownload("slow2.mp4");
        waitFor(item, DownloadStatusEnum.DOWNLOADING);
        DownloadWindowsService.getINSTANCE().cancelDownload(item);
        // Cancels both in the download service and in the table, as the download tab does.
        MainWindowTable.getINSTANCE().cancelRow(MainWindowTable.getINSTANCE().getTotalTask() - 1);
        waitUntilIdle(item);
        // Gives the stopped task time to overwrite the status; CANCEL must still be there
        // afterwards.
        Thread.sleep(1000);
        assertEquals(DownloadStatusEnum.CANCEL, item.getDownloadStatusEnum());
        assertFalse(new File(saveDir, "slow2.mp4").exists());
    }

    @Test
    void parseCancelledFromHistoryIsNotFinishedNorDownloaded() throws Exception {
        String url = base + "late.mp4";
        ParseHistoryQuery query = new ParseHistoryQuery().setKeyword(url);
        int rows = MainWindowTable.getINSTANCE().getTotalTask();
        // Runs on another thread, since parsing blocks on the held "late" request until the latch
        // is released.
        Future<Object> parse = Executors.newSingleThreadExecutor().submit(() -> DownloadTasks.parseAndDownload(new UrlParseParam().setUrl(url)));
        // Polls until the parse shows up in history as in progress, so the cancel below has
        // something to act on; the same query object is reused with its result filter changed.
        while (ParseHistoryService.getINSTANCE().countByFilter(query.setParseResult(ParseHistoryService.RESULT_PARSING)) == 0) {
            Thread.sleep(50);
        }
        // Cancels before the server answers, so the parse ends as cancelled, not as a success that
        // is ignored later.
        ParseHistoryService.getINSTANCE().cancelInProgress(List.of(url));
        lateAnswers.countDown();
        // The Future wraps the parse's CancellationException in an ExecutionException.
        assertInstanceOf(CancellationException.class, assertThrows(ExecutionException.class, parse::get).getCause());
        assertEquals(rows, MainWindowTable.getINSTANCE().getTotalTask());
        // Exactly one history row for this URL ends as cancelled, and the table count above shows
        // no row was added.
        assertEquals(1, ParseHistoryService.getINSTANCE().countByFilter(query.setParseResult(ParseHistoryService.RESULT_CANCELLED)));
    }

    @Test
    void itemWithoutQualityEnumIsPassedOverWhenChoosingTheDownload() {
        VideoInfo videoInfo = new VideoInfo().setVideoHostEnum(VideoHostEnum.file.name()).setVid("noenum").setTitle("noenum");
        videoInfo.addVideoItem(new VideoInfoItem().setQuality("高清").setBaseUrl(base + "clip.mp4"));
        videoInfo.addVideoItem(new VideoInfoItem().setVideoQualityEnum(VideoQualityEnum.Q720P).setBaseUrl(base + "clip.mp4"));
        // One item has only a quality label and no enum; choosing the download must skip it and
        // take the Q720P one.
        DownloadService.getInstance().postHandleVideoInfo(videoInfo);
        assertEquals(VideoQualityEnum.Q720P, videoInfo.getSelectedVideoInfoItem().getVideoQualityEnum());
        assertEquals("noenum", videoInfo.getTitle());
    }

    @Test
    void linkAnswering404EndsFailedWithItsMessage() throws Exception {
        UrlParseParam urlParseParam = new UrlParseParam().setUrl(base + "gone.mp4");
        // Parses while the server still serves "gone" as clip.mp4, so parsing succeeds.
        VideoInfo videoInfo = (VideoInfo) DownloadService.getInstance().extractVideo(urlParseParam);
        // Set after parsing, so only the download request gets the 404.
        goneAnswers404 = true;
        DownloadTasks.download(videoInfo, urlParseParam);
        DownloaderItem item = lastRow();
        waitFor(item, DownloadStatusEnum.FAIL);
        // The failure text shown on the row must carry the HTTP status.
        assertTrue(item.getDownloadProcess().contains("404"), item.getDownloadProcess());
    }
}
