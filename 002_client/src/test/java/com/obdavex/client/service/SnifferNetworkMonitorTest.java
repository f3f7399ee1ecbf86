package com.obdavex.client.service;

import com.obdavex.client.model.MonitorEntity;
import com.obdavex.client.model.SnifferItemModel;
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
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The sniffer captures matching requests made through it, the network test words loopback results as the
 * code does, and the status line's monitor reports the disk of the save folder.
 */
class SnifferNetworkMonitorTest {

    static HttpServer server;

    static ServerSocket silent;

    @BeforeAll
    static void startServers() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = ("echo " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                    .getBytes(StandardCharsets.UTF_8);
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
        SnifferService.stopSniffer();
    }

    static String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @Test
    void snifferCapturesMatchingRequestAndResponse() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<SnifferItemModel> items = new CopyOnWriteArrayList<>();
        SnifferService.startSniffer(port, items::add, Pattern.compile("capture"), Pattern.compile("skip"))
                .get(10, TimeUnit.SECONDS);
        HttpClient client = HttpClient.newBuilder()
                .proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", port))).build();
        HttpResponse<String> response = client.send(HttpRequest.newBuilder(URI.create(base() + "/capture/api"))
                .POST(HttpRequest.BodyPublishers.ofString("hello sniffer")).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals("echo hello sniffer", response.body());
        client.send(HttpRequest.newBuilder(URI.create(base() + "/capture/skip")).build(), HttpResponse.BodyHandlers.ofString());

        for (int i = 0; i < 50 && items.size() < 2; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(300);
        assertEquals(2, items.size(), items.toString());
        SnifferItemModel request = items.stream().filter(item -> item.getRequestBody() != null).findFirst().orElseThrow();
        SnifferItemModel answer = items.stream().filter(item -> item.getResponseBody() != null).findFirst().orElseThrow();
        assertEquals(base() + "/capture/api", request.getUrl());
        assertEquals("hello sniffer", request.getRequestBody());
        assertEquals("echo hello sniffer", answer.getResponseBody());
    }

    @Test
    void networkTestWordsLoopbackResults() {
        String refused;
        try (ServerSocket closed = new ServerSocket(0)) {
            refused = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        Iterator<String> lines = new NetworkTestService().testUrlList(List.of(base() + "/ok", base() + "/missing",
                refused, "http://127.0.0.1:" + silent.getLocalPort() + "/"));
        List<String> output = new ArrayList<>();
        while (lines.hasNext()) {
            output.add(lines.next());
        }
        String text = String.join("\n", output);
        assertTrue(output.get(2).contains("测试结果:成功"), text);
        assertTrue(output.get(4).contains("返回码:404") && output.get(4).contains("失败"), text);
        assertTrue(output.get(6).contains("refused") && output.get(6).contains("失败"), text);
        assertTrue(output.get(8).contains("timed out") && output.get(8).contains("失败"), text);
    }

    @Test
    void monitorReportsDiskOfSaveFolder() throws Exception {
        File dir = Files.createTempDirectory("monitor").toFile();
        ConfigUtil.getInstance().setSaveFilePath(dir.getAbsolutePath());
        MonitorEntity entity = MonitorService.getINSTANCE().getCoreMonitorInfo();
        assertTrue(entity.getAvailDiskSize() > 0 && Math.abs(entity.getAvailDiskSize() - dir.getUsableSpace()) < 1L << 30);
        assertEquals(DownloadUtil.beautifyDownloadSize2(dir.getTotalSpace()), entity.getDiskSize());
        assertEquals(DownloadUtil.beautifyDownloadSize2(entity.getAvailDiskSize()), entity.getAvailDisk());
    }
}
