/*
 * Tests point the config home at a temporary directory and load the application's system
 * properties. The first test renders a one-second clip with ffmpeg, which must be on the PATH. It
 * serves that clip from a loopback HttpServer alongside /hook and /ding endpoints that push each
 * request onto a blocking queue. It sets notification options on the ConfigUtil singleton,
 * downloads the clip, and waits on the queues for the notifications. The second test checks
 * canNotify against the size limit and the per-type switches. Both tests write to the same
 * singleton config.
 */
package com.obdavex.client.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.hutool.core.net.URLDecoder;

import com.obdavex.client.ClientApplication;
import com.obdavex.client.enums.MessageTypeEnum;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.ui.DownloadTasks;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.VideoQualityEnum;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A finished download's message reaches the configured webhook; canNotify's rules.
 */
class NotifyTest {

    static Path home;
    final ConfigUtil config = ConfigUtil.getInstance();

    @BeforeAll
    static void setUp() throws Exception {
        home = Files.createTempDirectory("notify");
        // The property is set before loadSystemProperties so the application reads its config from
        // this temporary home.
        System.setProperty("obdavex.config.home", home.resolve("config").toString());
        ClientApplication.loadSystemProperties();
    }

    @Test
    void finishedDownloadReachesLoopbackWebhook() throws Exception {
        File clip = home.resolve("clip.mp4").toFile();
        // lavfi's testsrc generates a 64x48, 10 fps, one-second H.264 clip without needing any
        // input file.
        Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=duration=1:size=64x48:rate=10",
                "-c:v", "libx264", clip.getAbsolutePath()).inheritIO().start();
        assertEquals(0, p.waitFor());

        BlockingQueue<Map<String, String>> hooks = new LinkedBlockingQueue<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            exchange.sendResponseHeaders(200, clip.length());
            exchange.getResponseBody().write(Files.readAllBytes(clip.toPath()));
            exchange.close();
        });
        server.createContext("/hook", exchange -> {
            Map<String, String> query = new HashMap<>();
            // The title and content placeholders arrive URL-encoded, so each value is decoded
            // before it is stored.
            for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            hooks.add(query);
            // A length of -1 sends the 200 with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        BlockingQueue<String> dings = new LinkedBlockingQueue<>();
        server.createContext("/ding", exchange -> {
            // The raw query and the body are kept together, so the signed query and the message
            // text can be checked at once.
            dings.add(exchange.getRequestURI().getRawQuery() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            byte[] ok = "{\"errcode\":0,\"errmsg\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, ok.length);
            exchange.getResponseBody().write(ok);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            // A size limit of 0 lets even this tiny clip pass the size check, and the webhook
            // template puts title, content and type into the query.
            config.setSaveFilePath(Files.createDirectories(home.resolve("save")).toString()).setAudioOpen(false)
                    .setNotifyLimitSizeMB(0).setVideoNotify(true)
                    .setWebHookUrl(base + "/hook?title={title}&content={content}&type={type}")
                    .setDingdingWebhook(base + "/ding?access_token=t").setDingdingSecret("s");
            // The message helper is refreshed after the settings change so it uses the new webhook
            // addresses.
            MessageManageHelper.updateMessageInfo();

            DownloadTasks.parseAndDownload(new UrlParseParam().setUrl(base + "/clip.mp4"));
            // The download and the notification run asynchronously, hence the blocking poll with a
            // generous timeout.
            Map<String, String> hook = hooks.poll(60, TimeUnit.SECONDS);
            assertNotNull(hook, "webhook called");
            assertEquals("download", hook.get("type"));
            assertTrue(hook.get("title").startsWith("下载完成：") && hook.get("title").length() > 5, hook.toString());
            assertTrue(hook.get("content").contains("标题:clip"), hook.toString());
            String ding = dings.poll(10, TimeUnit.SECONDS);
            // The DingTalk call must keep the configured access_token and append a numeric
            // timestamp and a sign, and its body must carry the same title.
            assertTrue(ding != null && ding.matches("access_token=t&timestamp=\\d+&sign=\\S+ .*") && ding.contains(hook.get("title")), ding);

            MessageQueen.getINSTANCE().add(MessageTypeEnum.test, "newer", "test");
            String latest = MessageQueen.getINSTANCE().getLatestMessage();
            // The latest-message text lists newer entries first, so the test message appears
            // before the download title.
            assertTrue(latest.indexOf("newer") < latest.indexOf(hook.get("title")), "newest first");
        } finally {
            server.stop(0);
        }
    }

    @Test
    void canNotifyFollowsQualityAndSizeRules() {
        config.setNotifyLimitSizeMB(10).setVideoNotify(true).setAudioNotify(false).setImageNotify(true);
        long mb = 1024L * 1024L;
        // At a 10 MB limit, 9 MB is refused and exactly 10 MB passes, so the limit is inclusive.
        assertFalse(MessageManageHelper.canNotify(VideoQualityEnum.Q1080P60, 9 * mb), "below the size limit");
        assertTrue(MessageManageHelper.canNotify(VideoQualityEnum.Q1080P60, 10 * mb));
        assertTrue(MessageManageHelper.canNotify(VideoQualityEnum.QDEFAULT, null), "no size: only the type counts");
        // Audio notifications are switched off, so MP3 is refused even at 20 MB, above the limit.
        assertFalse(MessageManageHelper.canNotify(VideoQualityEnum.MP3, 20 * mb), "audio switched off");
        assertTrue(MessageManageHelper.canNotify(VideoQualityEnum.IMG, 20 * mb));
        config.setVideoNotify(false);
        assertFalse(MessageManageHelper.canNotify(VideoQualityEnum.ORIGIN, 20 * mb), "video switched off");
    }
}
