/*
 * Exercises the WeChat Channels integration against a local backend stub and a local HTTP origin:
 * membership decides whether the proxy and engine may start, a member's proxy relays requests and
 * exports its CA, EventBus progress becomes rows in the shared download table, cancelling a row
 * reaches the engine, layout names follow the settings templates, and the log parser and log sync
 * turn wx_channel log lines into task states. The tests share one ChannelsProxyService, the table
 * singleton and the ConfigUtil settings, so each test that needs membership signs in a fresh user
 * of its own.
 */
package com.obdavex.client.channels;

import com.obdavex.client.ClientApplication;
import com.obdavex.client.client.UserServiceClient;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.RegisterRequest;
import com.obdavex.client.service.DownloadWindowsService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.sph.AppContext;
import com.obdavex.sph.config.AppConfig;
import com.obdavex.sph.download.DownloadEngine;
import com.obdavex.sph.download.DownloadLayoutResolver.Layout;
import com.obdavex.sph.util.EventBus;
import com.obdavex.stubs.backend.BackendStubServer;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * WeChat Channels: the membership gate on start, the proxy behind it, mirrored rows in the download
 * list and their cancel, file naming, and the wx_channel log parser.
 */
class ChannelsTest {

    /**
     * Backend stub that handles registration, verification codes, login and paid status.
     */
    static BackendStubServer backend;
    /**
     * Local origin serving /hello, a short fixed body, and /slow, a large paced body that is
     * cancelled partway through.
     */
    static HttpServer origin;
    static Path save;
    static final UserServiceClient client = UserServiceClient.INSTANCE;
    static final ChannelsProxyService service = ChannelsProxyService.getInstance();

    @BeforeAll
    static void setUp() throws Exception {
        Path home = Files.createTempDirectory("channels");
        if (System.getProperty("obdavex.config.home") == null) {
            System.setProperty("obdavex.config.home", home.resolve("config").toString());
        }
        ClientApplication.loadSystemProperties();
        save = Files.createDirectories(home.resolve("save"));
        // created first, as the download tab does at start-up (its lazy singleton is not thread-safe)
        MainWindowTable.getINSTANCE();
        // Port 0 lets the stub pick a free port; the backend URL below uses the port it got.
        backend = BackendStubServer.start(0);
        // Path and name templates start off, so the default layout applies until the layout test
        // turns them on.
        ConfigUtil.getInstance().setVisitBackendUrlSelect(0).setBackendUrl("http://127.0.0.1:" + backend.getPort())
                .setSaveFilePath(save.toString()).setOpenFilePathFormat(false).setOpenFileNameFormat(false);
        origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        origin.createContext("/hello", ex -> {
            byte[] out = "hello from origin".getBytes();
            ex.sendResponseHeaders(200, out.length);
            ex.getResponseBody().write(out);
            ex.close();
        });
        origin.createContext("/slow", ex -> {
            // Declares 200 chunks of 64 KiB, 13,107,200 bytes, and sends one every 100 ms, so the
            // full body takes about 20 seconds and a cancel lands mid-stream.
            ex.sendResponseHeaders(200, 64L * 1024 * 200);
            try (OutputStream out = ex.getResponseBody()) {
                for (int i = 0; i < 200; i++) {
                    out.write(new byte[64 * 1024]);
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // cancelled
            }
        });
        // A cached pool lets a running /slow response go on without blocking other requests.
        origin.setExecutor(Executors.newCachedThreadPool());
        origin.start();
    }

    @AfterAll
    static void tearDown() {
        service.stop();
        // Clearing the token keeps the signed-in user out of later test classes in the same JVM.
        ConfigUtil.getInstance().setLoginToken(null);
        backend.stop();
        origin.stop(0);
    }

    /** A new signed-in user; only the stand-in's own Java call makes it paid. */
    static void signIn(boolean paid) throws Exception {
        // nanoTime makes each username unique, so every sign-in registers a new account.
        String username = "sph" + System.nanoTime() + "@example.com";
        client.sendVerCode(username, "register");
        assertTrue(client.register(new RegisterRequest().setUsername(username).setPassword("pw")
                .setVerCode(backend.getVerCode(username))).isSuccess());
        assertTrue(client.login(username, "pw").isSuccess());
        // Paid status is set on the stub after login, and clearLoginCache makes the client ask
        // again instead of reusing a cached answer.
        backend.setPaid(username, paid);
        client.clearLoginCache();
    }

    static int freePort() throws Exception {
        // Port 0 asks the OS for a free port; closing the socket frees it for the test, though
        // another process could take it in between.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition, String what) throws Exception {
        long deadline = System.currentTimeMillis() + 30_000;
        // Polls for up to 30 seconds; each round first flushes the Swing event queue so that
        // updates posted by listeners are applied before the condition is checked.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            SwingUtilities.invokeAndWait(() -> { });
            Thread.sleep(100);
        }
        // Checked once more so a timeout fails with the given message.
        assertTrue(condition.getAsBoolean(), what);
    }

    static DownloaderItem row(String vid) throws Exception {
        // A one-element array lets the lambda hand back the row it found.
        DownloaderItem[] found = new DownloaderItem[1];
        await(() -> {
            var model = MainWindowTable.getINSTANCE().getTableModel();
            for (int i = 0; i < model.getRowCount(); i++) {
                // Rows are matched by video id; when several match, the last one wins.
                DownloaderItem item = (DownloaderItem) model.getValueAt(i, DownloaderItem.SELF_INDEX);
                if (vid.equals(item.getVideoInfo().getVid())) {
                    found[0] = item;
                }
            }
            return found[0] != null;
        }, "row " + vid);
        return found[0];
    }

    @Test
    void nonMemberStartIsRefusedWithItsTipAndTheEngineStaysClosed() throws Exception {
        signIn(false);
        int port = freePort();
        List<String> tips = new CopyOnWriteArrayList<>();
        Consumer<String> listener = tips::add;
        service.addTipListener(listener);
        // The refusal arrives as a tip and the call returns normally.
        service.start(port);
        service.removeTipListener(listener);
        // Exactly one tip is expected; a second one would fail the list comparison.
        assertEquals(List.of("视频号下载仅限会员使用，请开通会员后重试"), tips);
        assertFalse(service.getRunning().get());
        // Nothing listens on the port, so the connection is refused.
        assertThrows(java.net.ConnectException.class, () -> new Socket("127.0.0.1", port).close());
        // the module's own gate asks the same membership
        service.ensureInitialized();
        // submit checks MembershipGate itself, so the engine refuses even when reached directly.
        assertFalse(AppContext.get().downloadEngine().submit(new DownloadEngine.Task("n1",
                "http://127.0.0.1:" + origin.getAddress().getPort() + "/hello", null, "t", "a", null, null, 0)));
    }

    @Test
    void memberStartsAProxyThatRelaysToALoopbackServerAndExportsItsCa() throws Exception {
        signIn(true);
        int port = freePort();
        service.start(port);
        try {
            assertTrue(service.getRunning().get());
            assertEquals(port, service.getPort());
            // Loading with fallback port 1 still gives the started port, which shows that the port
            // was saved to sph-config.json.
            assertEquals(port, AppConfig.loadForObdavex(save.toString(), 1).getPort());
            // Plain HTTP through the proxy to the origin, with no TLS involved.
            HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + origin.getAddress().getPort() + "/hello")
                    .openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
            try (InputStream in = connection.getInputStream()) {
                assertEquals("hello from origin", new String(in.readAllBytes()));
            }
            try (InputStream in = Files.newInputStream(service.exportCert())) {
                X509Certificate ca = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
                // getBasicConstraints is -1 for a non-CA certificate, so a value of 0 or more
                // shows this is a CA; the subject name is the failure message.
                assertTrue(ca.getBasicConstraints() >= 0, ca.getSubjectX500Principal().getName());
            }
        } finally {
            service.stop();
        }
        assertFalse(service.getRunning().get());
        // netty's event loops shut down after a short quiet period
        await(() -> {
            // A successful connection means the port is still open, so the wait continues.
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return false;
            } catch (java.io.IOException e) {
                return true;
            }
        }, "proxy port closed");
    }

    @Test
    void publishedProgressMakesARowUpdatesItAndFillsMediaInfoWhenCompleted() throws Exception {
        // Makes the sync listen to EventBus progress, so the events published below become table
        // rows.
        WxChannelDownloadSync.getInstance().attachSph();
        File mp4 = save.resolve("made.mp4").toFile();
        // A real 320x240 clip gives the completed row media info to read.
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=1:size=320x240:rate=25", "-c:v", "libx264", mp4.getPath()).inheritIO().start();
        assertEquals(0, ffmpeg.waitFor());
        String id = "p" + System.nanoTime();
        // The row for this event is looked up under the id with a wxch_ prefix.
        EventBus.INSTANCE.publishProgress(new EventBus.DownloadProgress(id, "downloading", "标题", "作者", "720p", null, 1000, 250, 25));
        DownloaderItem item = row("wxch_" + id);
        assertTrue(WxChannelDownloadSync.isSphItem(item));
        assertEquals(DownloadStatusEnum.DOWNLOADING, item.getDownloadStatusEnum());
        EventBus.INSTANCE.publishProgress(new EventBus.DownloadProgress(id, "downloading", "标题", "作者", "720p", null, 1000, 750, 75));
        // The progress text starts with the percentage, so 75 shows as 75.0%.
        await(() -> item.getDownloadProcess().startsWith("75.0%"), "progress");
        EventBus.INSTANCE.publishProgress(new EventBus.DownloadProgress(id, "completed", "标题", "作者", "720p", mp4.getPath(), 1000, 1000, 100));
        // Media info is read from the file on completion, so the clip's resolution appears in the
        // progress text.
        await(() -> item.getDownloadProcess().contains("分辨率:320x240"), "media info");
        assertEquals(DownloadStatusEnum.FINISH, item.getDownloadStatusEnum());
        assertEquals(mp4, item.getFile());
    }

    @Test
    void cancellingAMirroredRowCancelsTheEngineTask() throws Exception {
        signIn(true);
        service.ensureInitialized();
        DownloadEngine engine = AppContext.get().downloadEngine();
        String id = "c" + System.nanoTime();
        // A member submits the /slow download; the test expects its file as title_720p.mp4 in the
        // save folder.
        assertTrue(engine.submit(new DownloadEngine.Task(id, "http://127.0.0.1:" + origin.getAddress().getPort() + "/slow",
                null, "慢" + id, "作者", "720p", "mp4", 0)));
        DownloaderItem item = row("wxch_" + id);
        // Cancelling from the table row must reach the engine, so isRunning is false right after.
        DownloadWindowsService.getINSTANCE().cancelDownload(item);
        assertFalse(engine.isRunning(id));
        await(() -> item.getDownloadStatusEnum() == DownloadStatusEnum.CANCEL && "已取消".equals(item.getDownloadProcess()), "cancelled");
        // Gives the download thread time to delete its .part file after the disconnect.
        Thread.sleep(1000);
        // Neither the partial file nor a final file may remain.
        assertFalse(new File(save.toFile(), "慢" + id + "_720p.mp4.part").exists());
        assertFalse(new File(save.toFile(), "慢" + id + "_720p.mp4").exists());
    }

    @Test
    void layoutNamesFilesByTheSettingsTemplates() {
        ObdavexSphDownloadLayout layout = new ObdavexSphDownloadLayout();
        // With templates off the name is title_quality.ext, where a null resolution gives 原画 and a
        // null format gives mp4.
        assertEquals(new Layout(save, "标题_原画.mp4"), layout.resolve("v1", "标题", "作者", null, null, 0));
        ConfigUtil.getInstance().setOpenFilePathFormat(true).setFilePathFormat("{author}")
                .setOpenFileNameFormat(true).setFileNameFormat("{vid}-{title}-{quality}");
        try {
            // The path template {author} adds a subfolder, and the name template fills in {vid},
            // {title} and {quality}.
            assertEquals(new Layout(save.resolve("作者"), "v1-标题-720p.mp4"), layout.resolve("v1", "标题", "作者", "720p", "mp4", 0));
            // For a cover the vid gets _cover, the title gets (封面), the quality becomes 封面 and the
            // extension jpg.
            assertEquals(new Layout(save.resolve("作者"), "v1_cover-标题(封面)-封面.jpg"), layout.resolveCover("v1", "标题", "作者", "720p", "mp4", 0));
        } finally {
            // Resets the templates so other tests sharing ConfigUtil get default names again.
            ConfigUtil.getInstance().setOpenFilePathFormat(false).setOpenFileNameFormat(false);
        }
    }

    @Test
    void logSyncWaitsForTheRestOfAHalfWrittenLine() throws Exception {
        Path base = Files.createDirectories(save.resolve("wx"));
        Path log = Files.writeString(base.resolve("wx_channel.log"), "");
        WxChannelDownloadSync sync = WxChannelDownloadSync.getInstance();
        // The sync watches wx_channel.log under base and looks for saved files under save.
        sync.start(base.toFile(), save.toFile());
        try {
            String title = "半" + System.nanoTime();
            // Written without a newline, so this line is still unfinished.
            Files.writeString(log, "🚀 [视频下载] 使用 Gopeed 引擎: " + title, StandardOpenOption.APPEND);
            // Two seconds give the sync time to poll the half line, from which no row may be made.
            Thread.sleep(2000);
            Files.writeString(log, "行\n", StandardOpenOption.APPEND);
            // The row title joins both writes, which shows the half line was held back until its
            // newline arrived.
            assertEquals(title + "行", row("wxch_" + title + "行").getTitle());
        } finally {
            sync.stop();
        }
    }

    @Test
    void logParserReadsAHandMadeLogIntoTaskStates() throws Exception {
        Path dir = Files.createDirectories(save.resolve("log/sub"));
        Files.writeString(dir.resolve("T.mp4"), "x");
        WxChannelLogParser parser = new WxChannelLogParser();
        String log = """
                2025-01-02 10:00:00 INF 🚀 [视频下载] 使用 Gopeed 引擎: T
                [格式下载] 文件名=T.mp4 | 格式=mp4 | 分辨率=1080p
                2025-01-02 10:00:01 INF 📥 [视频下载] 进度: 45.5% (12.3/27.0 MB)
                🔐 [视频下载] 开始解密
                """;
        // Each line is parsed with the log folder, under which the saved file is looked up later.
        log.lines().forEach(line -> parser.parseLine(line, save.resolve("log").toFile()));
        WxChannelLogParser.TaskState t = parser.snapshot().get("T");
        // The last status line wins: the decrypt line moves T to decrypting after its progress
        // line.
        assertEquals("decrypting", t.getStatus());
        // Progress and total come from the 45.5% (12.3/27.0 MB) part of the progress line.
        assertEquals(45.5, t.getProgress());
        assertEquals(27.0, t.getTotalMb());
        // Quality joins the format and the resolution from the format line with a space.
        assertEquals("mp4 1080p", t.getQuality());
        """
                ✓ [视频下载] 视频已保存
                📝 [下载记录] 已保存(DB): T - Author
                📥 [Worker 1] 开始下载: B
                📊 [批量下载] B 进度: 10.0% (1.0/10.0 MB)
                2025-01-02 10:00:09 ERR ❌ [Worker 1] 失败: B - timeout
                """.lines().forEach(line -> parser.parseLine(line, save.resolve("log").toFile()));
        // The saved line completes T at 100 percent, and the DB record line supplies the author
        // after the dash.
        assertEquals("completed", t.getStatus());
        assertEquals(100.0, t.getProgress());
        assertEquals("Author", t.getAuthor());
        // The saved file is found by name in a subfolder of the log folder passed to parseLine.
        assertEquals(dir.resolve("T.mp4").toFile(), t.getFile());
        WxChannelLogParser.TaskState b = parser.snapshot().get("B");
        // B's failure line overrides its earlier progress; the error is a fixed message, not the
        // timeout text.
        assertEquals("failed", b.getStatus());
        assertEquals("下载失败", b.getError());
    }
}
