/*
 * Runs HTTP reachability checks and streams their results as text lines to a caller. testGetPage
 * times a single connect-and-fetch and maps failures to a status. testAndAppendMessage runs one
 * testGetPage per URL on its own thread pool and writes two lines per URL into a queue, in list
 * order. testCurrentNetwork and testUrlList start that work in the background and at once return
 * an Iterator that reads the queue. The iterator and the background task share the queue and a
 * stop flag, and the flag ends iteration once the queue is drained.
 */
package com.obdavex.client.service;

import com.obdavex.client.model.TestNetworkResponse;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;

import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.SneakyThrows;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 网络测试
 */
public class NetworkTestService {

    private static final Logger log = LoggerFactory.getLogger(NetworkTestService.class);


    /**
     * 检查访问的网站结果
     *
     * @param url
     * @return
     */
    public TestNetworkResponse testGetPage(String url) {
        // Both timings below count from this instant, so getPageTime includes connectTime: a
        // connect at 120 ms and a page read at 450 ms give connectTime 120 and getPageTime 450.
        long startTime = System.currentTimeMillis();
        TestNetworkResponse testNetworkResponse = new TestNetworkResponse();
        testNetworkResponse.setUrl(url);
        try {
            RequestParam requestParam = RequestParam.newInstance(url);
            //链接后才开始读取连接时间
            HttpURLConnection httpURLConnection = NetService.connect(requestParam);
            // Reading the status code is what forces the request to complete, so the connect time
            // is taken only after this call.
            int code = httpURLConnection.getResponseCode();
            testNetworkResponse.setCode(code);
            // Only 200, 301 and 302 count as reachable; redirects are not followed here.
            if (code == 200 || code == 302 || code == 301) {
                testNetworkResponse.setConnectTime(System.currentTimeMillis() - startTime);
                NetService.sendGet(httpURLConnection);
                testNetworkResponse.setGetPageTime(System.currentTimeMillis() - startTime);
                testNetworkResponse.setConnectStatus(TestNetworkResponse.ConnectStatus.success);
                testNetworkResponse.setCode(code);
            } else {
                // Any other code closes the connection without reading a body; only 404 sets a
                // status, so other codes such as 500 keep the code but leave the status unchanged.
                httpURLConnection.disconnect();
                if (code == 404) {
                    testNetworkResponse.setConnectStatus(TestNetworkResponse.ConnectStatus.Connect404);
                }
            }
        } catch (Exception e) {
            // Some exceptions have a null message, so toString() supplies the text; lowercasing
            // lets the checks below match "Refused" as well as "refused".
            String message = (e.getMessage() != null ? e.getMessage() : e.toString()).toLowerCase();
            // The checks run in a fixed order: a "403" in the text wins over "refuse", and the
            // timeout type is checked last.
            if (message.contains("403")) {
                testNetworkResponse.setConnectStatus(TestNetworkResponse.ConnectStatus.Connect403);
                testNetworkResponse.setCode(403);
            } else if (message.contains("refuse")) {
                testNetworkResponse.setConnectStatus(TestNetworkResponse.ConnectStatus.ConnectRefuse);
            } else if (e instanceof SocketTimeoutException) {
                testNetworkResponse.setConnectStatus(TestNetworkResponse.ConnectStatus.ConnectTimeout);
            }
            // When the failure came before any response code was read, 404 is reported as the
            // default code. A code already read, for example before sendGet failed, is kept.
            if (testNetworkResponse.getCode() == null) {
                testNetworkResponse.setCode(404);
            }
            testNetworkResponse.setMessage(message);
        }
        return testNetworkResponse;
    }


    /**
     * 测试域名是否能访问
     *
     * @return
     */
    public Iterator<String> testCurrentNetwork() {
        //国外网站
        List<String> usHost = Arrays.asList(
                "https://www.youtube.com",
                "https://www.google.com",
                "https://instagram.com"
        );
        //国内网站
        List<String> cnHost = Arrays.asList(
                "https://www.douyin.com",
                "https://www.baidu.com",
                "https://v.qq.com",
                "https://www.downloader-one.example",
                "https://www.downloader-two.example",
                "https://www.vendor.example"
        );

        // Set by the background task only when it ends, normal or not, and read by hasNext to end
        // iteration.
        AtomicBoolean stop = new AtomicBoolean(false);
        // ArrayBlockingQueue.add throws IllegalStateException when all 100 slots are full, so the
        // consumer should drain lines as they arrive.
        BlockingQueue<String> lineQueen = new ArrayBlockingQueue<>(100);
        Iterator<String> printIterator = new Iterator<>() {
            @Override
            public boolean hasNext() {
                // hasNext is true while lines are waiting or the task is still running. In the
                // second case next() blocks in take() until the next line is added.
                if (!lineQueen.isEmpty()) {
                    return true;
                }
                if (stop.get()) {
                    return false;
                }
                return true;
            }

            // Lets the InterruptedException from take() escape next() unchecked.
            @SneakyThrows
            @Override
            public String next() {
                return lineQueen.take();
            }
        };

        // With no executor given, runAsync uses the common ForkJoinPool, so this method returns
        // before any test has run.
        CompletableFuture.runAsync(
                () -> {
                    try {
                        lineQueen.add("网络测试开始中，请耐心等待。");
                        //测试国内
                        lineQueen.add("开始测试国内网站");
                        // The two host lists run one after the other; each call waits for all of
                        // its URLs before returning.
                        testAndAppendMessage(cnHost, lineQueen);
                        lineQueen.add("\n开始测试国外网站");
                        //测试国外
                        testAndAppendMessage(usHost, lineQueen);
                    } finally {
                        // Runs in finally, so the iterator stops even if a test throws, for
                        // example when the queue is full.
                        stop.set(true);
                        lineQueen.add("测试完成！");
                    }
                });
        return printIterator;
    }

    /**
     * 测试地址，并且添加消息到队列，线程等待1分钟
     *
     * @param urlList
     * @param lineQueen
     */
    private void testAndAppendMessage(List<String> urlList, BlockingQueue<String> lineQueen) {
        List<Future<TestNetworkResponse>> futureList = new ArrayList<>();
        // One thread per URL lets all requests run at once. An empty list makes newFixedThreadPool
        // throw IllegalArgumentException.
        ExecutorService executorService = Executors.newFixedThreadPool(urlList.size());
        for (String url : urlList) {
            Future<TestNetworkResponse> future = executorService.submit(new Callable<TestNetworkResponse>() {
                @Override
                public TestNetworkResponse call() throws Exception {
                    return testGetPage(url);
                }
            });
            futureList.add(future);
        }
        // shutdown refuses new tasks but lets the submitted ones finish, so the pool's threads end
        // once their tests do.
        executorService.shutdown();
        //等待所有线程完成
        for (int i = 0; i < futureList.size(); i++) {
            try {
                TestNetworkResponse testNetworkResponse = futureList.get(i).get(1, TimeUnit.MINUTES);
                lineQueen.add("测试url:" + testNetworkResponse.getUrl());
                if (TestNetworkResponse.ConnectStatus.success.equals(testNetworkResponse.getConnectStatus())) {
                    lineQueen.add("连接耗时:%s毫秒,页面获取耗时:%s,测试结果:成功".formatted(testNetworkResponse.getConnectTime(), testNetworkResponse.getGetPageTime()));
                } else {
                    lineQueen.add("异常信息:%s,返回码:%s, 测试结果:失败".formatted(testNetworkResponse.getMessage(), testNetworkResponse.getCode()));
                }
            } catch (InterruptedException e) {
                // An interrupt ends the loop and leaves the remaining URLs without lines; the
                // caller's finally still sets the stop flag.
                throw new RuntimeException(e);
            } catch (ExecutionException e) {
                Exception exception = (Exception) e.getCause();
                // Index i matches futureList because both lists were filled in the same order, so
                // the failing URL can be named without a response object.
                lineQueen.add("测试url:%s".formatted(urlList.get(i)));
                lineQueen.add("异常信息:%s,测试结果:失败".formatted(exception.getMessage()));
            } catch (TimeoutException e) {
                // On timeout the task keeps running in the pool; only its result is dropped here.
                lineQueen.add("测试url:%s".formatted(urlList.get(i)));
                lineQueen.add("异常信息:%s,测试结果:失败".formatted("访问超时"));
            }
        }
    }

    /**
     * 测试地址，并且添加消息到队列，线程等待1分钟
     *
     * @param urlList
     * @return
     */
    public Iterator<String> testUrlList(List<String> urlList) {
        // Same producer and iterator pattern as testCurrentNetwork, run over the caller's single
        // URL list.
        AtomicBoolean stop = new AtomicBoolean(false);
        BlockingQueue<String> lineQueen = new ArrayBlockingQueue<>(100);
        Iterator<String> printIterator = new Iterator<>() {
            @Override
            public boolean hasNext() {
                if (!lineQueen.isEmpty()) {
                    return true;
                }
                if (stop.get()) {
                    return false;
                }
                return true;
            }

            @SneakyThrows
            @Override
            public String next() {
                return lineQueen.take();
            }
        };

        // The caller's list is read later on a pool thread, so it should not be changed until the
        // iterator is exhausted.
        CompletableFuture.runAsync(
                () -> {
                    try {
                        lineQueen.add("网络测试开始中，请耐心等待。");
                        testAndAppendMessage(urlList, lineQueen);
                    } finally {
                        stop.set(true);
                        lineQueen.add("测试完成！");
                    }
                });
        return printIterator;
    }

}
