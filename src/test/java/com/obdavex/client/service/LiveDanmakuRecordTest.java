/*
 * Drives DownloadWindowsService.startDownloadDanmaku end to end on local data only. Douyin
 * messages are pushed straight into the chat client's registered listeners. TikTok events come
 * from a jar built at run time whose main class is TiktokRecorderStandIn, with jsonl files placed
 * beside it. setUp points the save, history and backup folders into one temp directory and
 * installs a Hutool request interceptor that parks non-loopback requests on OFFLINE; tearDown
 * releases that latch, removes the interceptor and clears the word filter. Recording runs on
 * background threads, so every check polls its output files with await.
 */
package com.obdavex.client.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.http.GlobalInterceptor;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.container.DanmakuWordFilterContainer;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.LiveDanmakuConnection;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.stubs.tiktok.TiktokRecorderStandIn;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import tech.ordinaryroad.live.chat.client.codec.douyin.msg.DouyinDanmuMsg;
import tech.ordinaryroad.live.chat.client.codec.douyin.msg.DouyinEnterRoomMsg;
import tech.ordinaryroad.live.chat.client.codec.douyin.msg.DouyinGiftMsg;
import tech.ordinaryroad.live.chat.client.codec.douyin.msg.DouyinLikeMsg;
import tech.ordinaryroad.live.chat.client.codec.douyin.protobuf.ChatMessage;
import tech.ordinaryroad.live.chat.client.codec.douyin.protobuf.GiftMessage;
import tech.ordinaryroad.live.chat.client.codec.douyin.protobuf.GiftStruct;
import tech.ordinaryroad.live.chat.client.codec.douyin.protobuf.LikeMessage;
import tech.ordinaryroad.live.chat.client.codec.douyin.protobuf.MemberMessage;
import tech.ordinaryroad.live.chat.client.codec.douyin.protobuf.User;
import tech.ordinaryroad.live.chat.client.commons.client.BaseLiveChatClient;
import tech.ordinaryroad.live.chat.client.douyin.listener.IDouyinMsgListener;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

/**
 * Live chat recording as DownloadWindowsService.startDownloadDanmaku joins it: messages handed to a
 * real ordinaryroad client's listeners, and TikTok events relayed by the recorder stand-in, become
 * the txt, xml and stat files; the session goes into the room's history; the download list is
 * backed up.
 */
class LiveDanmakuRecordTest {

    /** Room connections of the chat clients wait here and then fail: no test reaches a live site. */
    static final CountDownLatch OFFLINE = new CountDownLatch(1);
    /**
     * Temp root created once in setUp and shared by all tests of the class.
     */
    static Path home;

    @BeforeAll
    static void setUp() throws Exception {
        home = Files.createTempDirectory("live");
        // A config home already given on the command line is kept; otherwise config is placed
        // under the temp root too.
        if (System.getProperty("obdavex.config.home") == null) {
            System.setProperty("obdavex.config.home", home.resolve("config").toString());
        }
        // Turns on every output type and gives each message kind its own format, so Tom's chat
        // 你好<3 is written as Tom说你好<3 and a gift of three 玫瑰 as Tom送玫瑰x3, the exact lines the
        // tests compare against.
        ConfigUtil.getInstance().setSaveFilePath(home.resolve("save").toString())
                .setLiveRecordHistoryPath(home.resolve("history").toString())
                .setLiveBackupFilePath(home.resolve("backup").toString())
                .setGenTxtFile(true).setGenXmlFile(true).setGenStatFile(true).setAutoGenAss(true)
                .setCustomDanmakuOutput(true)
                .setDanmakuFormat("${userName}说${content}")
                .setDanmakuGiftFormat("${userName}送${giftName}x${giftCount}")
                .setDanmakuLikeFormat("${userName}点赞")
                .setDanmakuEnterRoomFormat("${userName}来了");
        GlobalInterceptor.INSTANCE.addRequestInterceptor(request -> {
            if (!request.getUrl().contains("127.0.0.1") && !request.getUrl().contains("localhost")) {
                try {
                    OFFLINE.await();
                } catch (InterruptedException ignored) {
                }
                throw new IllegalStateException("offline test");
            }
        });
    }

    @AfterAll
    static void tearDown() {
        // Wakes every request thread parked in the interceptor, which then throws and ends.
        OFFLINE.countDown();
        GlobalInterceptor.INSTANCE.clearRequest();
        // The word filter is a shared singleton, so the pattern set by the Douyin test is reset
        // for later test classes.
        DanmakuWordFilterContainer.getInstance().setWordFilterPattern("");
    }

    @Test
    void douyinMessagesBecomeTxtXmlStatHistoryAndAss() throws Exception {
        // With filter 广告 the second chat 看广告 must not reach the txt or xml, so the txt holds 4
        // lines rather than 5.
        DanmakuWordFilterContainer.getInstance().setWordFilterPattern("广告");
        DownloaderItem item = item("douyin_live", "https://live.douyin.com/1001", null);
        DownloadWindowsService.getINSTANCE().startDownloadDanmaku(item);
        LiveDanmakuConnection connection = item.getLiveDanmakuConnection();
        handDouyinMessages(connection, "你好<3", "看广告");

        // Four lines are expected: the one unfiltered chat, the gift, the like and the enter, in
        // the order handDouyinMessages sends them.
        await(() -> lines(connection.getSaveFile()).size() == 4, 10);
        assertEquals(List.of("Tom说你好<3", "Tom送玫瑰x3", "Tom点赞", "Tom来了"), lines(connection.getSaveFile()));
        // The stat file gets a longer wait; its first line is parsed as one JSON object with a
        // count per message kind and a giftData map keyed by gift name.
        await(() -> !lines(connection.getStatisticFile()).isEmpty(), 20);
        JSONObject stat = JSONUtil.parseObj(lines(connection.getStatisticFile()).get(0));
        // danmakuCount is 2 although only one chat reached the txt, so the count includes the
        // filtered chat.
        assertEquals(List.of(2, 1, 1, 1), List.of(stat.getInt("danmakuCount"), stat.getInt("giftCount"),
                stat.getInt("likeCount"), stat.getInt("enterCount")));
        assertEquals(3, stat.getJSONObject("giftData").getInt("玫瑰"));

        // Closing the connection ends this session; the xml is checked only once status reaches
        // FINISH, where it must end with the closing </i>.
        connection.close();
        await(() -> item.getDownloadStatusEnum() == DownloadStatusEnum.FINISH, 10);
        String xml = Files.readString(Path.of(connection.getDanmakuFile()));
        // Inside the xml the content is entity-escaped (< becomes &lt;), while the ass checked
        // below keeps the raw <3 after its closing brace.
        assertTrue(xml.contains(">Tom说你好&lt;3</d>") && xml.contains(">Tom来了</d>") && xml.trim().endsWith("</i>"), xml);
        assertFalse(xml.contains("广告"));
        // The ass file is expected beside the xml with the same base name, because
        // setAutoGenAss(true) was set.
        File ass = new File(connection.getDanmakuFile().replace(".xml", ".ass"));
        await(() -> ass.isFile() && FileUtil.readUtf8String(ass).contains("}Tom说你好<3"), 10);

        // One history entry for this session; its summary must carry the item title 直播1001 that
        // item() built from the URL.
        File history = LiveRecordHistoryService.getINSTANCE().resolveHistoryFile(item);
        assertTrue(history.getName().endsWith("_弹幕录制.json"));
        assertEquals(1, JSONUtil.parseArray(FileUtil.readUtf8String(history)).size());
        String summary = LiveRecordHistoryService.getINSTANCE().buildDisplaySummary(item);
        assertTrue(summary.startsWith("弹幕录制") && summary.contains("  |  直播1001"), summary);
    }

    @Test
    void segmentingStartsANewXml() throws Exception {
        // A segmentSecond of 1 asks for a new xml every second: the first file ends in _0.xml, and
        // the switch is seen once the current name ends in _1.xml.
        DownloaderItem item = item("douyin_live", "https://live.douyin.com/1002", 1);
        DownloadWindowsService.getINSTANCE().startDownloadDanmaku(item);
        LiveDanmakuConnection connection = item.getLiveDanmakuConnection();
        handDouyinMessages(connection, "第一段");
        await(() -> lines(connection.getSaveFile()).contains("Tom说第一段"), 10);
        await(() -> connection.getDanmakuFile().endsWith("_1.xml"), 10);
        connection.close();
        // Segment 0 is found by swapping the suffix; it must hold the chat and be a closed
        // document.
        String first = Files.readString(Path.of(connection.getDanmakuFile().replace("_1.xml", "_0.xml")));
        assertTrue(first.contains(">Tom说第一段</d>") && first.trim().endsWith("</i>"), first);
    }

    @Test
    void tiktokSessionThroughTheRecorder() throws Exception {
        Path dir = Files.createTempDirectory("recorder");
        // Packs only the compiled TiktokRecorderStandIn class, copied from the test classpath,
        // into a runnable jar with it as Main-Class, and points tiktok.recorder.jar at it.
        Path jar = dir.resolve("TiktokRecorder.jar");
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().put(Attributes.Name.MAIN_CLASS, TiktokRecorderStandIn.class.getName());
        String entry = TiktokRecorderStandIn.class.getName().replace('.', '/') + ".class";
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest);
             InputStream in = TiktokRecorderStandIn.class.getResourceAsStream("/" + entry)) {
            out.putNextEntry(new JarEntry(entry));
            in.transferTo(out);
        }
        System.setProperty("tiktok.recorder.jar", jar.toString());
        // Event lines for room alice (the URL ends in @alice) sit beside the jar; the test expects
        // four output lines from them, none coming from CONNECTED.
        Files.writeString(dir.resolve("alice.jsonl"), """
                {"type":"EVENT","eventType":"CONNECTED"}
                {"type":"EVENT","eventType":"COMMENT","userName":"Bob","userId":"7","content":"hi"}
                {"type":"EVENT","eventType":"GIFT","userName":"Bob","giftName":"Rose","giftCount":2}
                {"type":"EVENT","eventType":"LIKE","userName":"Bob"}
                {"type":"EVENT","eventType":"JOIN","userName":"Bob"}
                """);
        // A room whose only line is an ERROR, used below to reach the FAIL status.
        Files.writeString(dir.resolve("broken.jsonl"), "{\"type\":\"ERROR\",\"errorMessage\":\"room offline\"}\n");

        DownloaderItem item = item("tiktok_live", "https://www.tiktok.com/@alice", null);
        DownloadWindowsService.getINSTANCE().startDownloadDanmaku(item);
        LiveDanmakuConnection connection = item.getLiveDanmakuConnection();
        await(() -> lines(connection.getSaveFile()).size() == 4, 30);
        // While events still arrive the item stays DOWNLOADING; only LIVE_ENDED, appended below,
        // finishes it.
        assertEquals(DownloadStatusEnum.DOWNLOADING, item.getDownloadStatusEnum());
        assertEquals(List.of("Bob说hi", "Bob送Rosex2", "Bob点赞", "Bob来了"), lines(connection.getSaveFile()));
        await(() -> !lines(connection.getStatisticFile()).isEmpty(), 20);
        JSONObject stat = JSONUtil.parseObj(lines(connection.getStatisticFile()).get(0));
        assertEquals(List.of(1, 1, 1, 1), List.of(stat.getInt("danmakuCount"), stat.getInt("giftCount"),
                stat.getInt("likeCount"), stat.getInt("enterCount")));
        // Appending LIVE_ENDED to the same file is how this session ends; close() is never called
        // on it.
        Files.writeString(dir.resolve("alice.jsonl"), "{\"type\":\"EVENT\",\"eventType\":\"LIVE_ENDED\"}\n", StandardOpenOption.APPEND);
        await(() -> item.getDownloadStatusEnum() == DownloadStatusEnum.FINISH, 10);
        assertTrue(Files.readString(Path.of(connection.getDanmakuFile())).contains(">Bob送Rosex2</d>"));

        DownloaderItem broken = item("tiktok_live", "https://www.tiktok.com/@broken", null);
        DownloadWindowsService.getINSTANCE().startDownloadDanmaku(broken);
        await(() -> broken.getDownloadStatusEnum() == DownloadStatusEnum.FAIL, 30);
        // After FAIL the run thread is joined for up to 5 s and the status checked again, so a
        // later change made as the thread exits would show up.
        broken.getLiveDanmakuConnection().getRunThread().join(5000);
        assertEquals(DownloadStatusEnum.FAIL, broken.getDownloadStatusEnum());
    }

    @Test
    void backupHoldsTheListsLinksAndOldBackupsAreDeleted() throws Exception {
        // Backup age is set through setLastModified rather than the name: the 8-day-old file must
        // be deleted and the 2-day-old file kept.
        File old = new File(LiveRoomBackupService.getBackupDir(), "live_room_backup_20000101_000000.txt");
        FileUtil.writeUtf8String("old", old);
        assertTrue(old.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(8)));
        File recent = new File(LiveRoomBackupService.getBackupDir(), "live_room_backup_20000102_000000.txt");
        FileUtil.writeUtf8String("recent", recent);
        assertTrue(recent.setLastModified(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2)));
        DownloaderItem row = item("douyin_live", "https://live.douyin.com/backup-1", null);
        // Adds a row to the shared main table so the backup has a link to write; it is removed
        // again as the last row.
        MainWindowTable.getINSTANCE().addRow(row);

        LiveRoomBackupService.getINSTANCE().doBackupAndClean();

        // The row is deleted before the assertions, so the shared table is restored even when one
        // of them fails.
        MainWindowTable.getINSTANCE().deleteRow(MainWindowTable.getINSTANCE().getTableModel().getRowCount() - 1);
        assertFalse(old.exists());
        assertTrue(recent.exists(), "a backup within the retention days is kept");
        List<File> backups = FileUtil.loopFiles(LiveRoomBackupService.getBackupDir());
        // The link must appear followed by a newline in at least one backup file.
        assertTrue(backups.stream().anyMatch(backup -> FileUtil.readUtf8String(backup).contains("https://live.douyin.com/backup-1\n")));
    }

    static DownloaderItem item(String host, String url, Integer segmentSecond) {
        String vid = url.substring(url.lastIndexOf('/') + 1);
        VideoInfo videoInfo = new VideoInfo().setUrl(url).setVid(vid).setVideoHostEnum(host).setAuthor("主播").setTitle("直播" + vid);
        UrlParseParam urlParseParam = new UrlParseParam().setUrl(url).setSegmentSecond(segmentSecond);
        return new DownloaderItem().setVideoInfo(videoInfo).setTitle("直播" + vid).setUrlParseParam(urlParseParam)
                .setDownloadStatusEnum(DownloadStatusEnum.NONE).setCreateTime(new Date());
    }

    /** Each chat, then a gift of three roses, a like and an enter, all from Tom. */
    @SuppressWarnings("unchecked")
    static void handDouyinMessages(LiveDanmakuConnection connection, String... chats) {
        // All messages come from one user, Tom, id 42, so every output line starts with Tom.
        User tom = User.newBuilder().setNickName("Tom").setId(42).build();
        // Unchecked cast to reach the Douyin listener type so its callbacks can be called
        // directly, with null for the channel argument.
        BaseLiveChatClient<?, ?, IDouyinMsgListener> client = (BaseLiveChatClient<?, ?, IDouyinMsgListener>) connection.getBaseLiveChatClient();
        // Each registered listener receives the same sequence, so output order is all chats, then
        // gift, like and enter.
        client.iteratorMsgListeners(listener -> {
            for (String chat : chats) {
                listener.onDanmuMsg(null, new DouyinDanmuMsg(ChatMessage.newBuilder().setUser(tom).setContent(chat).build()));
            }
            // The count 3 given beside the protobuf is what giftCount in the format and giftData
            // in the stat file report.
            listener.onGiftMsg(null, new DouyinGiftMsg(GiftMessage.newBuilder().setUser(tom)
                    .setGift(GiftStruct.newBuilder().setName("玫瑰").setId(7)).build(), 3));
            listener.onLikeMsg(null, new DouyinLikeMsg(LikeMessage.newBuilder().setUser(tom).setCount(1).build()));
            listener.onEnterRoomMsg(new DouyinEnterRoomMsg(MemberMessage.newBuilder().setUser(tom).build()));
        });
    }

    static List<String> lines(File file) {
        // Missing or not yet created files read as empty, so await conditions can poll before the
        // recorder creates them.
        return file != null && file.isFile() ? FileUtil.readUtf8Lines(file) : List.of();
    }

    /**
     * Polls every 50 ms until the condition holds, failing once the deadline passes; for 10
     * seconds the deadline is 10000 ms from the call, checked before each sleep.
     */
    static void await(BooleanSupplier condition, int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(50);
        }
    }
}
