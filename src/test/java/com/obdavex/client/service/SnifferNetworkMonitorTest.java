/*
 * Exercises three client features against loopback endpoints: an HttpServer that serves a test
 * clip for paths ending in .mp4 and otherwise echoes the request body, plus a socket that never
 * answers. The sniffer test drives a SnifferTab through its components, sends requests through the
 * sniffer as an HTTP proxy, and submits one captured clip for download into the folder
 * DownloadTestHome.prepare returned. The network test reads NetworkTestService's line iterator for
 * four outcomes and checks that its worker threads end. The monitor test compares the reported
 * disk figures with the save folder's own space values.
 */
package com.obdavex.client.service;

import com.obdavex.client.DownloadTestHome;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.MonitorEntity;
import com.obdavex.client.model.SnifferItemListTable;
import com.obdavex.client.model.SnifferItemModel;
import com.obdavex.client.ui.SnifferTab;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.utils.DownloadUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.obdavex.client.DownloadTestHome.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sniffer tab captures matching requests made through it and downloads the selected capture, the network test words loopback results as the
 * code does, and the status line's monitor reports the disk of the save folder.
 */
class SnifferNetworkMonitorTest {

    static HttpServer server;

    static ServerSocket silent;

    /**
     * Save folder set up by DownloadTestHome.prepare; the sniffer download is expected to land
     * here.
     */
    static File saveDir;

    @BeforeAll
    static void startServers() throws Exception {
        Path home = Files.createTempDirectory("sniffer");
        saveDir = DownloadTestHome.prepare(home);
        // The file served for every .mp4 path.
        Path clip = DownloadTestHome.clip(home);
        // Port 0 picks a free port; base() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(".mp4")) {
                exchange.getResponseHeaders().add("Content-Type", "video/mp4");
                boolean head = "HEAD".equals(exchange.getRequestMethod());
                // HEAD gets headers only, and the length -1 tells HttpServer no body follows; GET
                // gets the clip's full size.
                exchange.sendResponseHeaders(200, head ? -1 : Files.size(clip));
                if (!head) {
                    Files.copy(clip, exchange.getResponseBody());
                }
                exchange.close();
                return;
            }
            byte[] body = ("echo " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
            // Any path containing missing answers 404 with the echo body, giving the network test
            // its status-code failure.
            int code = exchange.getRequestURI().getPath().contains("missing") ? 404 : 200;
            exchange.sendResponseHeaders(code, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // accepts connections and never answers
        silent = new ServerSocket(0, 50, java.net.InetAddress.getByName("127.0.0.1"));
    }

    @AfterAll
    static void stopServers() throws Exception {
        server.stop(0);
        silent.close();
        // Stops the sniffer that the tab started.
        SnifferService.stopSniffer();
    }

    static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    void snifferTabCapturesMatchingRequestsAndDownloadsTheSelectedOne() throws Exception {
        int port;
        // Borrows a free port number by opening and closing a socket; the sniffer is told to
        // listen there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        SnifferTab tab = new SnifferTab();
        // The test fills the fields as port, a match word capture and an exclude word skip, then
        // clicks the first button to start sniffing.
        List<JTextField> fields = find(tab, JTextField.class);
        fields.get(0).setText(String.valueOf(port));
        fields.get(1).setText("capture");
        fields.get(2).setText("skip");
        find(tab, JButton.class).get(0).doClick();
        HttpClient client = HttpClient.newBuilder()
                .proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", port))).build();
        // Retries up to 50 times, 200 ms apart, until the proxied POST echoes back, because the
        // sniffer may not be listening yet.
        for (int i = 0; i < 50 && !client.send(HttpRequest.newBuilder(URI.create(base() + "/capture/api"))
                .POST(HttpRequest.BodyPublishers.ofString("hello sniffer")).build(), HttpResponse.BodyHandlers.ofString())
                .body().equals("echo hello sniffer"); i++) {
            Thread.sleep(200);
        }
        // The skip path holds the exclude word; the clip request gives the capture that is
        // downloaded below.
        client.send(HttpRequest.newBuilder(URI.create(base() + "/capture/skip")).build(), HttpResponse.BodyHandlers.ofString());
        client.send(HttpRequest.newBuilder(URI.create(base() + "/capture/clip.mp4")).build(), HttpResponse.BodyHandlers.ofByteArray());

        DefaultTableModel model = (DefaultTableModel) find(tab, JTable.class).get(0).getModel();
        for (int i = 0; i < 50 && model.getRowCount() < 4; i++) {
            Thread.sleep(100);
        }
        // Extra wait, then an empty invokeAndWait, so table updates queued on the Swing event
        // thread have run before rows are read.
        Thread.sleep(300);
        SwingUtilities.invokeAndWait(() -> {
        });
        List<SnifferItemModel> items = new ArrayList<>();
        for (int i = 0; i < model.getRowCount(); i++) {
            // The self column holds the SnifferItemModel itself.
            items.add((SnifferItemModel) model.getValueAt(i, SnifferItemListTable.header.self.ordinal()));
        }
        assertEquals(4, items.size(), items.toString());
        SnifferItemModel request = items.stream().filter(item -> "hello sniffer".equals(item.getRequestBody())).findFirst().orElseThrow();
        assertEquals(base() + "/capture/api", request.getUrl());
        assertTrue(items.stream().anyMatch(item -> "echo hello sniffer".equals(item.getResponseBody())), items.toString());

        String clip = base() + "/capture/clip.mp4";
        int row = items.indexOf(items.stream().filter(item -> clip.equals(item.getUrl())).findFirst().orElseThrow());
        int state = SnifferItemListTable.header.downloadState.ordinal();
        // Ticks the row and clicks the last button on the event thread, as a user would.
        SwingUtilities.invokeAndWait(() -> {
            model.setValueAt(true, row, SnifferItemListTable.header.selectState.ordinal());
            List<JButton> buttons = find(tab, JButton.class);
            buttons.get(buttons.size() - 1).doClick();
        });
        // Polls up to 10 s while the download state cell is still empty.
        for (int i = 0; i < 100 && "".equals(model.getValueAt(row, state)); i++) {
            Thread.sleep(100);
        }
        assertEquals(ParseHistoryService.DOWNLOAD_SUBMITTED, model.getValueAt(row, state));
        // Submitting must also untick the row.
        assertEquals(false, model.getValueAt(row, SnifferItemListTable.header.selectState.ordinal()));
        MainWindowTable table = MainWindowTable.getINSTANCE();
        // The submitted task is expected as the last row of the shared main table.
        DownloaderItem item = (DownloaderItem) table.getTableModel().getValueAt(table.getTotalTask() - 1, DownloaderItem.SELF_INDEX);
        assertEquals(clip, item.getVideoInfo().getUrl());
        // Waits up to 30 s for FINISH before checking which folder the file went to.
        for (int i = 0; i < 300 && item.getDownloadStatusEnum() != DownloadStatusEnum.FINISH; i++) {
            Thread.sleep(100);
        }
        assertEquals(saveDir, item.getFile().getParentFile());
    }

    @Test
    void networkTestWordsLoopbackResults() throws Exception {
        String refused;
        // Opens and closes a socket so its port most likely refuses the connection.
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        // Snapshot taken before the run, so threads started by the test can be told apart.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // Four URLs in order: a 200, a 404, a refused port and the silent socket.
        Iterator<String> lines = new NetworkTestService().testUrlList(List.of(base() + "/ok", base() + "/missing",
                refused, "http://127.0.0.1:" + silent.getLocalPort() + "/"));
        List<String> output = new ArrayList<>();
        while (lines.hasNext()) {
            output.add(lines.next());
        }
        String text = String.join("\n", output);
        // Results are read at every second line, index 2 for the first URL through index 8 for the
        // fourth.
        assertTrue(output.get(2).contains("测试结果:成功"), text);
        assertTrue(output.get(4).contains("返回码:404") && output.get(4).contains("失败"), text);
        assertTrue(output.get(6).contains("refused") && output.get(6).contains("失败"), text);
        // The silent socket accepts but never replies, so the fourth URL must end in a timeout.
        assertTrue(output.get(8).contains("timed out") && output.get(8).contains("失败"), text);
        // the test's worker threads end with it
        List<Thread> workers = List.of();
        // Rechecks for up to 5 s, since pool threads may still be exiting after the last line is
        // read.
        for (int i = 0; i < 50 && !(workers = newPoolThreads(before)).isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertEquals(List.of(), workers);
    }

    static List<Thread> newPoolThreads(Set<Thread> before) {
        // Keeps only threads absent from the snapshot whose names start with pool-, as Executors
        // names its threads.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> !before.contains(t) && t.getName().startsWith("pool-")).toList();
    }

    @Test
    void networkTestOfNoLinksEnds() {
        // the dialog gives an empty list for an empty link field
        Iterator<String> lines = new NetworkTestService().testUrlList(List.of());
        // Fails if the iterator over an empty list has not ended within 10 s.
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> lines.forEachRemaining(line -> {
        }));
    }

    @Test
    void monitorReportsDiskOfSaveFolder() throws Exception {
        File dir = Files.createTempDirectory("monitor").toFile();
        // The monitor reports on the configured save folder, so the test points it at a fresh temp
        // folder.
        ConfigUtil.getInstance().setSaveFilePath(dir.getAbsolutePath());
        MonitorEntity entity = MonitorService.getINSTANCE().getCoreMonitorInfo();
        // Usable space changes as other processes write, so it need only lie within 1 GiB (1L <<
        // 30 bytes) of the folder's own value.
        assertTrue(entity.getAvailDiskSize() > 0 && Math.abs(entity.getAvailDiskSize() - dir.getUsableSpace()) < 1L << 30);
        // Sizes are compared in the text form beautifyDownloadSize2 produces.
        assertEquals(DownloadUtil.beautifyDownloadSize2(dir.getTotalSpace()), entity.getDiskSize());
        assertEquals(DownloadUtil.beautifyDownloadSize2(entity.getAvailDiskSize()), entity.getAvailDisk());
    }
}
