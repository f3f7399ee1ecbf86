package com.obdavex.client.model;

import cn.hutool.core.io.FileUtil;

import com.microsoft.playwright.Route;
import com.obdavex.client.browser.PlaywrightBrowserPool;
import com.obdavex.client.browser.PooledBrowserSession;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoStatusEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * The browser live parts in Debian's chromium against loopback pages: chat frames of a room's
 * WebSocket become lines of the recording, the live monitor tells offline rooms from live ones,
 * and the browser pool lends, takes back and drops its sessions.
 */
class BrowserLiveTest {

    static Path home;
    static Loopback server;

    @BeforeAll
    static void setUp() throws Exception {
        home = Files.createTempDirectory("browser");
        if (System.getProperty("obdavex.config.home") == null) {
            System.setProperty("obdavex.config.home", home.resolve("config").toString());
        }
        ConfigUtil.getInstance().setBrowserPoolSize(1).setRemoteBrowserUrl("").setGenTxtFile(true)
                .setCustomDanmakuOutput(true).setDanmakuFormat("${userName}说${content}");
        server = new Loopback(Map.of(
                "/twitch", room("/ws/twitch"),
                "/kick", room("/ws/kick"),
                "/offline", "<html><body><div>主播暂未开播</div></body></html>",
                "/live", "<html><body><script>window.roomStore={\"flv_pull_url\":{\"FULL_HD1\":"
                        + "\"http:\\u002F\\u002F127.0.0.1\\u002Fstage\\u002Fstream-7.flv?expire=1\"}}</script></body></html>",
                "/roomA", "<html><body><script>fetch('/a.m3u8')</script></body></html>",
                "/a.m3u8", "http://127.0.0.1/stage/a.m3u8",
                "/roomB", "<html><body><script>fetch('/b.m3u8')</script></body></html>",
                "/b.m3u8", "http://127.0.0.1/stage/b.m3u8"),
                Map.of("/ws/twitch", "@badge-info=;color=#FF0000;display-name=Alice;id=1 :alice!alice@alice.tmi.twitch.tv PRIVMSG #room :hello twitch",
                        "/ws/kick", "{\"event\":\"App\\\\Events\\\\ChatMessageEvent\",\"data\":\"{\\\"content\\\":\\\"hi kick\\\",\\\"sender\\\":{\\\"id\\\":9,\\\"username\\\":\\\"Bob\\\"}}\"}"));
    }

    @AfterAll
    static void tearDown() throws IOException {
        BrowserDanmakuConnectionWithPlayWright.shutdownSharedBrowser();
        PlaywrightBrowserPool.getInstance().shutdown();
        server.close();
    }

    @Test
    void twitchAndKickChatFramesBecomeLinesOfTheRecording() throws Exception {
        BrowserDanmakuConnectionWithPlayWright twitch = recording("twitch");
        twitch.twitchExtract(server.url("/twitch"), twitch.getLiveDanmakuRecordConfig());
        BrowserDanmakuConnectionWithPlayWright kick = recording("kick");
        kick.kickExtract(server.url("/kick"), kick.getLiveDanmakuRecordConfig());

        await(() -> lines(twitch).size() == 1 && lines(kick).size() == 1);
        assertEquals(List.of("Alice说hello twitch"), lines(twitch));
        assertEquals(List.of("Bob说hi kick"), lines(kick));
        twitch.close();
        kick.close();
    }

    @Test
    void youtubeChatPollRecordsItsMessageAfterAnActionWithoutText() throws Exception {
        BrowserDanmakuConnectionWithPlayWright youtube = recording("youtube");
        youtube.youtubeExtract(server.url("/offline"), youtube.getLiveDanmakuRecordConfig());
        // The chat poll is answered by a route: the loopback serves only HTML.
        youtube.page.route(url -> url.contains("live_chat/get_live_chat"), route -> route.fulfill(new Route.FulfillOptions()
                .setContentType("application/json").setBody("{\"actions\":[{\"addLiveChatTickerItemAction\":{\"item\":{}}},"
                        + "{\"addChatItemAction\":{\"item\":{\"liveChatTextMessageRenderer\":{\"message\":{\"runs\":"
                        + "[{\"text\":\"hi youtube\"}]},\"authorName\":{\"simpleText\":\"@Carol\"}}}}}]}")));
        youtube.page.evaluate("fetch('/youtubei/v1/live_chat/get_live_chat').then(r => r.text())");

        await(() -> lines(youtube).size() == 1);
        assertEquals(List.of("Carol说hi youtube"), lines(youtube));
        youtube.close();
    }

    @Test
    void localResponseGivesAHeaderAskedByItsUsualName() throws Exception {
        BrowserDanmakuConnectionWithPlayWright connection = new BrowserDanmakuConnectionWithPlayWright();
        connection.initWithUserDataDir("header");
        LinkedBlockingQueue<String> types = new LinkedBlockingQueue<>();
        connection.registerHttpListener(response -> types.add(response.header("Content-Type")));
        connection.navigateTo(server.url("/offline"), 60_000);
        assertEquals("text/html; charset=utf-8", types.poll(60, TimeUnit.SECONDS));
        connection.disconnect();
    }

    @Test
    void monitorMarksAnOfflineRoomAndFindsTheStreamOfALiveOne() throws Exception {
        // The rooms' pages come from loopback: the pool's browser is sent there for the site.
        PooledBrowserSession session = PlaywrightBrowserPool.getInstance().borrow();
        session.getContext().route("http://live.douyin.com/**", route -> route.resume(new Route.ResumeOptions()
                .setUrl(route.request().url().replace("http://live.douyin.com", server.url("")))));
        PlaywrightBrowserPool.getInstance().returnSession(session);

        DownloaderItem offline = item("http://live.douyin.com/offline");
        BrowserAutoMonitorByPlayWright.getINSTANCE().putExtractTask(offline);
        await(() -> offline.getLastRefreshTime() != null);
        assertEquals(DownloadStatusEnum.NONE, offline.getDownloadStatusEnum());
        assertNull(offline.getVideoInfo().getVideoInfoItemList());

        DownloaderItem live = item("http://live.douyin.com/live");
        VideoInfo videoInfo = BrowserAutoMonitorByPlayWright.getINSTANCE().doExtract(live);
        assertEquals(VideoStatusEnum.online, videoInfo.getStatus());
        assertEquals("http://127.0.0.1/stage/stream-7.flv?expire=1", videoInfo.getVideoInfoItemList().get(0).getBaseUrl());
        assertFalse(live.getScanning().get());
        assertEquals(0, BrowserAutoMonitorByPlayWright.getActivePageCount());
    }

    @Test
    void monitorKeepsEachRoomsStreamToItsOwnRoom() {
        PooledBrowserSession session = PlaywrightBrowserPool.getInstance().borrow();
        session.getContext().route("http://live.douyin.com/**", route -> route.resume(new Route.ResumeOptions()
                .setUrl(route.request().url().replace("http://live.douyin.com", server.url("")))));
        PlaywrightBrowserPool.getInstance().returnSession(session);

        // Both rooms are read on the pool's one page, whose stream responses the monitor listens to.
        DownloaderItem first = item("http://live.douyin.com/roomA");
        first.getVideoInfo().setVideoHostEnum("xiaohongshu_live");
        BrowserAutoMonitorByPlayWright.getINSTANCE().doExtract(first);
        DownloaderItem second = item("http://live.douyin.com/roomB");
        second.getVideoInfo().setVideoHostEnum("xiaohongshu_live");
        BrowserAutoMonitorByPlayWright.getINSTANCE().doExtract(second);

        assertEquals(List.of("http://127.0.0.1/stage/a.m3u8"),
                first.getVideoInfo().getVideoInfoItemList().stream().map(VideoInfoItem::getBaseUrl).toList());
        assertEquals(List.of("http://127.0.0.1/stage/b.m3u8"),
                second.getVideoInfo().getVideoInfoItemList().stream().map(VideoInfoItem::getBaseUrl).toList());
    }

    @Test
    void poolLendsTakesBackAndInvalidatesSessions() {
        PlaywrightBrowserPool pool = PlaywrightBrowserPool.getInstance();
        PooledBrowserSession first = pool.borrow();
        assertEquals(0, first.getSlotId());
        assertEquals(1, pool.getNumActive());
        assertTrue(first.isUsable());
        pool.returnSession(first);
        assertEquals(0, pool.getNumActive());

        PooledBrowserSession again = pool.borrow();
        assertSame(first, again);
        pool.invalidate(again);
        assertFalse(again.isUsable());
        assertEquals(0, pool.getNumActive());

        PooledBrowserSession fresh = pool.borrow();
        assertNotSame(again, fresh);
        assertTrue(fresh.isUsable());
        pool.returnSession(fresh);
    }

    static BrowserDanmakuConnectionWithPlayWright recording(String name) throws IOException {
        UrlParseParam urlParseParam = new UrlParseParam().setUrl(server.url("/" + name));
        LiveDanmakuRecordConfig config = urlParseParam.getLiveDanmakuRecordConfig().setRecordDanmaku(true)
                .setFilename(name).setDestDir(home.toString())
                .setMsgQueen(new LinkedBlockingQueue<>()).setMsgQueenForCC(new LinkedBlockingQueue<>())
                .setMsgQueenForAudioPlay(new LinkedBlockingQueue<>()).setMsgQueenForStatistics(new LinkedBlockingQueue<>());
        BrowserDanmakuConnectionWithPlayWright connection = new BrowserDanmakuConnectionWithPlayWright(urlParseParam, config);
        connection.setDownloaderItem(new DownloaderItem().setUrlParseParam(urlParseParam)
                .setVideoInfo(new VideoInfo().setUrl(urlParseParam.getUrl())).setDownloadStatusEnum(DownloadStatusEnum.DOWNLOADING));
        return connection;
    }

    static List<String> lines(LiveDanmakuConnection connection) {
        return connection.getSaveFile().isFile() ? FileUtil.readUtf8Lines(connection.getSaveFile()) : List.of();
    }

    static DownloaderItem item(String url) {
        VideoInfo videoInfo = new VideoInfo().setUrl(url).setVideoHostEnum("douyin_live");
        return new DownloaderItem().setVideoInfo(videoInfo).setUrlParseParam(new UrlParseParam().setUrl(url))
                .setDownloadStatusEnum(DownloadStatusEnum.FINISH).setCreateTime(new Date());
    }

    static String room(String ws) {
        return "<html><body>room<script>new WebSocket('ws://' + location.host + '" + ws + "');</script></body></html>";
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(100);
        }
    }

    /**
     * Pages over HTTP and, on a WebSocket upgrade, one text frame sent a second after the page has
     * loaded (the JDK has no WebSocket server).
     */
    static class Loopback implements Closeable {
        final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());

        Loopback(Map<String, String> pages, Map<String, String> frames) throws IOException {
            Thread accept = new Thread(() -> {
                while (!serverSocket.isClosed()) {
                    try {
                        Socket socket = serverSocket.accept();
                        new Thread(() -> serve(socket, pages, frames)).start();
                    } catch (IOException ignored) {
                    }
                }
            });
            accept.setDaemon(true);
            accept.start();
        }

        String url(String path) {
            return "http://127.0.0.1:" + serverSocket.getLocalPort() + path;
        }

        void serve(Socket socket, Map<String, String> pages, Map<String, String> frames) {
            try (socket) {
                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
                String path = reader.readLine().split(" ")[1].replaceAll("\\?.*", "");
                String key = null;
                for (String line = reader.readLine(); line != null && !line.isEmpty(); line = reader.readLine()) {
                    if (line.toLowerCase().startsWith("sec-websocket-key:")) {
                        key = line.substring(line.indexOf(':') + 1).trim();
                    }
                }
                OutputStream out = socket.getOutputStream();
                if (key == null) {
                    byte[] body = pages.getOrDefault(path, "").getBytes(StandardCharsets.UTF_8);
                    out.write(("HTTP/1.1 " + (pages.containsKey(path) ? "200 OK" : "404 Not Found")
                            + "\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: " + body.length
                            + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                    out.write(body);
                    out.flush();
                    return;
                }
                String accept = Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1)));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + accept + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                Thread.sleep(1000);
                byte[] payload = frames.get(path).getBytes(StandardCharsets.UTF_8);
                out.write(payload.length < 126 ? new byte[]{(byte) 0x81, (byte) payload.length}
                        : new byte[]{(byte) 0x81, 126, (byte) (payload.length >> 8), (byte) payload.length});
                out.write(payload);
                out.flush();
                while (socket.getInputStream().read() >= 0) {
                    // open until the page goes away
                }
            } catch (Exception ignored) {
            }
        }

        @Override
        public void close() throws IOException {
            serverSocket.close();
        }
    }
}
