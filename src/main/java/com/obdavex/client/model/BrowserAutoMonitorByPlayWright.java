/*
 * Runs periodic browser-based extraction of live-stream sources for queued download items. Callers
 * enqueue items through putExtractTask, which drops an item whose live info is already queued or
 * being parsed. Every 10 seconds refreshTask drains the queue and runs each item on a fixed-size
 * pool, and hands any result to DownloadWindowsService. Each run goes through a short-lived worker
 * instance that borrows a Playwright persistent context from PlaywrightBrowserPool, or uses the
 * shared remote session when BrowserProvider reports remote mode. The per-host methods must call
 * initSharedBrowser and then connect, register URL-filtered response listeners, navigate, check
 * the page HTML for offline notices, and wait for the listeners to fill the item's VideoInfo;
 * releaseBorrowedBrowser then detaches the listeners and returns the slot.
 */
package com.obdavex.client.model;

import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.ReUtil;

import com.obdavex.client.browser.BrowserLaunchHelper;
import com.obdavex.client.browser.BrowserProvider;
import com.obdavex.client.browser.PlaywrightBrowserPool;
import com.obdavex.client.browser.PooledBrowserSession;
import com.obdavex.client.browser.RemoteBrowserSession;
import com.obdavex.client.service.DownloadWindowsService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.browser.CapturedNetworkResponse;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoStatusEnum;
import com.obdavex.common.model.NetworkFilterRequest;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.utils.M3u8Util;
import com.obdavex.common.utils.MyJsonUtil;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.extractor.extract.BrowserFilterExtractor;
import com.obdavex.extractor.extract.ExtractorManager;
import com.obdavex.extractor.extract.browserimpl.TaobaoBrowserExtractor;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Response;

import java.io.Closeable;
import java.io.IOException;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.ordinaryroad.live.chat.client.commons.base.exception.BaseException;

/**
 * close() only detaches this instance's listeners through disconnect; it does not return a
 * borrowed pool slot, which releaseBorrowedBrowser does.
 */
public class BrowserAutoMonitorByPlayWright implements Closeable {

    private static final Logger log = LoggerFactory.getLogger(BrowserAutoMonitorByPlayWright.class);

    /**
     * Lazily built by getINSTANCE with workerOnly false, so the singleton owns the scheduler and
     * the extraction pool.
     */
    private static BrowserAutoMonitorByPlayWright INSTANCE;

    /**
     * Context of the currently borrowed pooled session, set by initSharedBrowser and cleared by
     * disconnect; it stays null in remote mode.
     */
    protected BrowserContext browserContext;

    /**
     * Tab chosen lazily by connect, either the context's first existing page or a new one; because
     * the tab is reused, every listener added to it must be removed again in disconnect.
     */
    protected Page page;

    /** 使用远程浏览器时的会话 */
    protected RemoteBrowserSession remoteSession;

    /** 从浏览器池借用的持久化上下文 */
    private PooledBrowserSession pooledSession;

    /** 本实例挂在页面上的响应监听，页面复用，断开时摘除 */
    private final List<Consumer<Response>> responseHandlers = new ArrayList<>();

    /** 非单例工作实例，仅供解析线程池使用，不启动定时任务 */
    private final boolean workerOnly;

    /**
     * Present only on non-worker instances; refreshTask is the only job scheduled on it.
     */
    ScheduledExecutorService scheduledExecutorService;

    /** 浏览器解析线程池，线程数 = 浏览器池大小 */
    ExecutorService extractExecutor;

    /**
     * Pending items; putExtractTask offers to it and refreshTask drains it completely on each run.
     */
    private final ConcurrentLinkedQueue<DownloaderItem> downloaderItemList = new ConcurrentLinkedQueue<>();

    /** 仅用于去重正在排队或解析中的直播间，解析结束后立即移除 */
    private final Set<String> downloaderItemSet = ConcurrentHashMap.newKeySet();

    /**
     * Double-checked lazy creation on the class lock, so concurrent first calls build a single
     * instance.
     */
    public static BrowserAutoMonitorByPlayWright getINSTANCE() {
        if (INSTANCE == null) {
            synchronized (BrowserAutoMonitorByPlayWright.class) {
                if (INSTANCE == null) {
                    INSTANCE = new BrowserAutoMonitorByPlayWright(false);
                }
            }
        }
        return INSTANCE;
    }

    /**
     * A public no-arg instance is a full non-worker instance with its own executors and 10-second
     * schedule, separate from the one returned by getINSTANCE.
     */
    public BrowserAutoMonitorByPlayWright() {
        this(false);
    }

    /**
     * Worker instances skip the whole setup block, so their executor fields stay null and
     * doExtract runs the extraction directly on the caller's thread.
     */
    private BrowserAutoMonitorByPlayWright(boolean workerOnly) {
        this.workerOnly = workerOnly;
        if (!workerOnly) {
            // Math.max keeps the pool at one thread or more, e.g. a configured size of 0 becomes
            // 1; Executors.newFixedThreadPool rejects a size below 1 with
            // IllegalArgumentException.
            int poolSize = Math.max(1, ConfigUtil.getInstance().getBrowserPoolSize());
            // The thread factories are created with the daemon flag set, so these threads do not
            // keep the JVM alive on exit.
            scheduledExecutorService = Executors.newScheduledThreadPool(
                    2, new NamedThreadFactory("refreshBrowserRecordTask", true));
            extractExecutor = Executors.newFixedThreadPool(
                    poolSize, new NamedThreadFactory("browserExtractWorker", true));
            // With a fixed delay, each run starts 10 seconds after the previous one returns, and
            // since refreshTask blocks until its whole batch is done, two batches never overlap.
            scheduledExecutorService.scheduleWithFixedDelay(
                    this::refreshTask, 10, 10, TimeUnit.SECONDS);
        }
    }

    /**
     * Each worker has its own page, context and listener list, so concurrent extractions on the
     * pool threads share no per-page state.
     */
    private static BrowserAutoMonitorByPlayWright createWorker() {
        return new BrowserAutoMonitorByPlayWright(true);
    }

    /**
     * The dedup key is getLiveInfo(); a second item with the same key is silently dropped until
     * refreshTask removes the key after that item's extraction finishes, whether it succeeded or
     * failed.
     */
    public void putExtractTask(DownloaderItem downloaderItem) {
        if (!downloaderItemSet.add(downloaderItem.getLiveInfo())) {
            return;
        }
        downloaderItemList.offer(downloaderItem);
    }

    /**
     * 定时批量提交任务到解析线程池，并等待本批全部解析完成
     */
    private void refreshTask() {
        // Everything queued at this moment forms one batch; items offered during the run wait for
        // the next scheduled run.
        List<DownloaderItem> batch = new ArrayList<>();
        DownloaderItem item;
        while ((item = downloaderItemList.poll()) != null) {
            batch.add(item);
        }
        if (batch.isEmpty()) {
            return;
        }
        List<CompletableFuture<Void>> futures = new ArrayList<>(batch.size());
        for (DownloaderItem downloaderItem : batch) {
            // Each item runs on extractExecutor, so at most poolSize items are extracted at once
            // and the rest wait in the executor's queue.
            futures.add(CompletableFuture.runAsync(() -> {
                try {
                    VideoInfo videoInfo = doExtract(downloaderItem);
                    // A null VideoInfo or a null item list both mean no stream was found: the item
                    // is stamped with the current time and reset to NONE instead of being passed
                    // to the download service.
                    if (videoInfo == null || videoInfo.getVideoInfoItemList() == null) {
                        downloaderItem.setLastRefreshTime(LocalDateTime.now());
                        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.NONE);
                    } else {
                        DownloadWindowsService.getINSTANCE().refreshRecordTask(downloaderItem, videoInfo);
                    }
                } catch (Exception e) {
                    log.warn("浏览器并发解析失败: {}", downloaderItem.getLiveInfo(), e);
                    downloaderItem.setLastRefreshTime(LocalDateTime.now());
                    downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.NONE);
                } finally {
                    // Removing the key in finally lets the same live room be queued again on every
                    // exit path.
                    downloaderItemSet.remove(downloaderItem.getLiveInfo());
                }
            }, extractExecutor));
        }
        try {
            // join blocks the scheduler thread until the whole batch is done; the tasks catch
            // their own exceptions, so this catch mainly guards the wait itself.
            CompletableFuture.allOf(futures.toArray(new CompletableFuture[0])).join();
        } catch (Exception e) {
            log.warn("等待浏览器并发解析完成时出错", e);
        }
    }

    /**
     * On a non-worker instance the call is delegated to a fresh worker, and the finally block
     * returns its pool slot even when extraction throws; on a worker the host-specific method runs
     * directly.
     */
    public VideoInfo doExtract(DownloaderItem downloaderItem) {
        if (!workerOnly) {
            BrowserAutoMonitorByPlayWright worker = createWorker();
            try {
                return worker.doExtract(downloaderItem);
            } finally {
                worker.releaseBorrowedBrowser();
            }
        }

        // The item's scanning flag stays true for the whole extraction and is reset in finally;
        // VideoHostEnum.valueOf inside the try throws IllegalArgumentException for an unknown host
        // name, and that still clears the flag.
        AtomicBoolean scanning = downloaderItem.getScanning();
        scanning.set(true);
        try {
            // 获取下载地址
            VideoHostEnum videoHostEnum = VideoHostEnum.valueOf(downloaderItem.getVideoInfo().getVideoHostEnum());

            VideoInfo videoInfo = null;

            // Hosts with no branch here leave videoInfo null, which refreshTask treats as no
            // stream found.
            if (Arrays.asList(VideoHostEnum.taobao_live).contains(videoHostEnum)) {
                videoInfo = taobaoExtract(downloaderItem);
            } else if (Arrays.asList(VideoHostEnum.soop_live).contains(videoHostEnum)) {
                videoInfo = soopExtract(downloaderItem);
            } else if (Arrays.asList(VideoHostEnum.liuxing).contains(videoHostEnum)) {
                videoInfo = liuxingExtract(downloaderItem);
            } else if (Arrays.asList(VideoHostEnum.pandalive).contains(videoHostEnum)) {
                videoInfo = pandaExtract(downloaderItem);
            } else if (Arrays.asList(VideoHostEnum.tiktok_live).contains(videoHostEnum)) {
                videoInfo = tiktokExtract(downloaderItem);
            } else if (Arrays.asList(VideoHostEnum.douyin_live).contains(videoHostEnum)) {
                videoInfo = douyinExtract(downloaderItem);
            } else if (Arrays.asList(VideoHostEnum.xiaohongshu_live).contains(videoHostEnum)) {
                videoInfo = xiaohongshuExtract(downloaderItem);
            }

            return videoInfo;
        } finally {
            scanning.set(false);
        }
    }

    private void prepareFreshPage() {
        if (page != null) {
            try {
                page.close();
            } catch (Exception e) {
                log.warn("关闭旧页面时出错", e);
            }
            page = null;
        }
    }

    /**
     * Walks the whole cause chain and matches either the lowercased message or the exception's
     * simple class name. Example: a RuntimeException wrapping an error whose message ends in
     * "Target page, context or browser has been closed" has no match at the top level but matches
     * "has been closed" one level down, so the result is true.
     */
    private static boolean isPlaywrightTargetClosed(Throwable t) {
        for (; t != null; t = t.getCause()) {
            String msg = t.getMessage();
            if (msg != null) {
                String m = msg.toLowerCase(Locale.ROOT);
                if (m.contains("targetclosed")
                        || m.contains("has been closed")
                        || m.contains("browser has been closed")) {
                    return true;
                }
            }
            String simple = t.getClass().getSimpleName();
            if (simple.contains("TargetClosed") || simple.contains("ClosedError")) {
                return true;
            }
        }
        return false;
    }

    /**
     * In remote mode this only fetches the provider's session again. Locally the current slot is
     * invalidated rather than returned, because its browser is gone, and a new slot is borrowed;
     * leaving page null makes the next connect pick a tab from the new context.
     */
    private void forceRecreateSharedPersistentContext() {
        if (isRemoteBrowser()) {
            remoteSession = BrowserProvider.getInstance().getOrCreateRemoteSession();
            return;
        }
        if (pooledSession != null) {
            PlaywrightBrowserPool.getInstance().invalidate(pooledSession);
            pooledSession = null;
        }
        page = null;
        browserContext = null;
        pooledSession = PlaywrightBrowserPool.getInstance().borrow();
        browserContext = pooledSession.getContext();
        log.info("已重新租用池化浏览器, slot={}", pooledSession.getSlotId());
    }

    /**
     * Makes at most two attempts. Only a target-closed failure on the first attempt rebuilds the
     * browser and retries, and the Impl methods rethrow such failures wrapped in RuntimeException
     * so they reach this check. Any other exception, or a second failure of any kind, propagates
     * to the caller.
     */
    private VideoInfo extractWithRecovery(Supplier<VideoInfo> once) {
        for (int attempt = 0; attempt < 2; attempt++) {
            try {
                return once.get();
            } catch (RuntimeException e) {
                // Example: attempt 0 throws a wrapped closed error, so the context is rebuilt and
                // attempt 1 runs the whole Impl method again; if attempt 1 also fails, its
                // exception is rethrown.
                if (attempt == 0 && isPlaywrightTargetClosed(e)) {
                    log.warn("检测到浏览器/上下文/页面已关闭，重建后重试一次");
                    forceRecreateSharedPersistentContext();
                    page = null;
                    continue;
                }
                throw e;
            }
        }
        return null;
    }

    public VideoInfo taobaoExtract(DownloaderItem downloaderItem) {
        return extractWithRecovery(() -> taobaoExtractImpl(downloaderItem));
    }

    /**
     * Returns the item's own VideoInfo, which the response listener fills in as matching responses
     * arrive, or null when the page shows an offline notice or a URL under urlPattern3 does not
     * show the expected room marker.
     */
    private VideoInfo taobaoExtractImpl(DownloaderItem downloaderItem) {
        initSharedBrowser();
        connect();

        String url = downloaderItem.getUrlParseParam().getUrl();

        // Three minutes is 180000 ms, well inside int range.
        int navTimeoutMs = (int) TimeUnit.MINUTES.toMillis(3);

        BrowserFilterExtractor browserFilterExtractor = ExtractorManager.getBrowserExtractor(url);

        NetworkFilterRequest networkFilterRequest = browserFilterExtractor.getNetworkFilterRequest(url);
        // Clearing both the item list and the selection first means only data captured during this
        // visit counts as a result.
        downloaderItem.getVideoInfo().setVideoInfoItemList(null);
        downloaderItem.getVideoInfo().setSelectedVideoInfoItem(null);

        // 监听网络请求
        registerFilteredResponseHandler(networkFilterRequest, data -> {
            try {
                browserFilterExtractor.extract(downloaderItem.getVideoInfo(), data);
            } catch (Exception e) {
                log.warn("解析数据失败", e);
            }
        });

        try {
            navigateTo(url, navTimeoutMs);

            String content = readPageContent();

            // URLs matching urlPattern3 lead to a page that links to the room rather than to the
            // room itself: the code checks a marker class, takes the href of the first link under
            // the info block, converts it with transToSrcUrl, and navigates there.
            if (ReUtil.contains(TaobaoBrowserExtractor.urlPattern3, url)) {
                // 是否直播间
                if (!content.contains("class=\"avatarBg--nAtZHOxd\"")) {
                    // 不是直播间
                    return null;
                }

                Document document = Jsoup.parse(content);
                Element element = document.selectFirst(".info--eYy15JjM a");
                String destUrl = element.attr("href");
                destUrl = MyUrlUtil.transToSrcUrl(destUrl);

                // 跳转到直播间
                navigateTo(destUrl, navTimeoutMs);
            }
            // Read again because the page may have changed after the second navigation.
            content = readPageContent();

            // When the page shows a retry button, it is clicked once and the content is read again
            // before the offline check.
            if (content.contains("button--JFvQC87D")) {
                // 请求失败，点击重试
                clickSelector(".button--JFvQC87D");
                content = readPageContent();
            }
            if (content.contains("主播暂未开播")) {
                return null;
            }

            // The result is returned even if the listener captured nothing yet; refreshTask treats
            // a null item list as no stream.
            return downloaderItem.getVideoInfo();
        } catch (Exception e) {
            // Closed-target errors are rethrown for extractWithRecovery. Any other failure, such
            // as a navigation timeout, falls back to the current page content: if it can be read
            // and shows no offline notice, whatever the listener captured is returned.
            if (isPlaywrightTargetClosed(e)) {
                throw new RuntimeException(e);
            }
            log.error("导航到直播间页面失败", e);
            String content = null;
            try {
                content = readPageContent();
            } catch (Exception ex) {
                if (isPlaywrightTargetClosed(ex)) {
                    throw new RuntimeException(ex);
                }
            }
            if (content != null && !content.contains("主播暂未开播")) {
                return downloaderItem.getVideoInfo();
            }
            return null;
        }
    }

    public VideoInfo soopExtract(DownloaderItem downloaderItem) {
        return extractWithRecovery(() -> soopExtractImpl(downloaderItem));
    }

    /**
     * Unlike the taobao flow, this one waits on a latch that the listener counts down once the
     * VideoInfo has an item, after clicking .nextplay on the room page.
     */
    private VideoInfo soopExtractImpl(DownloaderItem downloaderItem) {
        initSharedBrowser();
        connect();

        String url = downloaderItem.getUrlParseParam().getUrl();

        int navTimeoutMs = (int) TimeUnit.MINUTES.toMillis(3);

        BrowserFilterExtractor browserFilterExtractor = ExtractorManager.getBrowserExtractor(url);

        NetworkFilterRequest networkFilterRequest = browserFilterExtractor.getNetworkFilterRequest(url);
        downloaderItem.getVideoInfo().setVideoInfoItemList(null);
        downloaderItem.getVideoInfo().setSelectedVideoInfoItem(null);

        CountDownLatch latch = new CountDownLatch(1);
        registerCapturedResponseHandler(networkFilterRequest, response -> {
            try {
                response.getBody();
                // The extractor is given the matched response URL, not the body.
                browserFilterExtractor.extract(downloaderItem.getVideoInfo(), response.getUrl());
                // 有数据时停止监听
                if (downloaderItem.getVideoInfo().hasItem()) {
                    latch.countDown();
                }
            } catch (Exception e) {
                log.warn("解析数据失败", e);
            }
        });

        try {
            navigateTo(url, navTimeoutMs);

            // The room counts as live only if the page lacks the offline notice and contains the
            // nextplay element; either check failing returns null before any click.
            String content = readPageContent();

            // 是否开播
            if (content.contains("当前主播离线")) {
                return null;
            }


            // 是否直播间
            if (!content.contains("class=\"nextplay\"")) {
                // 不是直播间
                return null;
            }

            // The click is what triggers the network requests the listener is waiting for.
            clickSelector(".nextplay");

            // 等待请求
            latch.await(20, TimeUnit.SECONDS);

            // latch.await's timeout result is not checked, so after 20 seconds with no capture the
            // VideoInfo is returned without items.
            return downloaderItem.getVideoInfo();
        } catch (Exception e) {
            if (isPlaywrightTargetClosed(e)) {
                throw new RuntimeException(e);
            }
            log.error("导航到直播间页面失败");
            String content = null;
            try {
                content = readPageContent();
            } catch (Exception ex) {
                if (isPlaywrightTargetClosed(ex)) {
                    throw new RuntimeException(ex);
                }
            }
            if (content != null && !content.contains("主播暂未开播")) {
                return downloaderItem.getVideoInfo();
            }
            return null;
        }
    }

    /**
     * 流星直播解析
     */
    public VideoInfo liuxingExtract(DownloaderItem downloaderItem) {
        return extractWithRecovery(() -> liuxingExtractImpl(downloaderItem));
    }

    /**
     * Uses a URL-only listener and polls the page once per second for up to 60 seconds: it returns
     * the VideoInfo once the listener has fired and an item exists, and null as soon as the
     * offline notice appears.
     */
    private VideoInfo liuxingExtractImpl(DownloaderItem downloaderItem) {
        initSharedBrowser();
        connect();

        String url = downloaderItem.getUrlParseParam().getUrl();
        int navTimeoutMs = (int) TimeUnit.MINUTES.toMillis(3);
        int waitTimeoutMs = (int) TimeUnit.SECONDS.toMillis(60);
        // Text checked in the page HTML on every poll and again after a navigation failure.
        String offlineTip = "该房间主播已经去休息啦";

        BrowserFilterExtractor browserFilterExtractor = ExtractorManager.getBrowserExtractor(url);
        NetworkFilterRequest networkFilterRequest = browserFilterExtractor.getNetworkFilterRequest(url);
        downloaderItem.getVideoInfo().setVideoInfoItemList(null);
        downloaderItem.getVideoInfo().setSelectedVideoInfoItem(null);

        CountDownLatch latch = new CountDownLatch(1);
        registerUrlMatchResponseHandler(networkFilterRequest, capturedUrl -> {
            try {
                browserFilterExtractor.extract(downloaderItem.getVideoInfo(), capturedUrl);
                // The latch is counted down after any extract call that does not throw, even if no
                // item was produced, which is why the poll loop also checks hasItem.
                latch.countDown();
            } catch (Exception e) {
                log.warn("流星直播解析失败", e);
            }
        });

        try {
            navigateTo(url, navTimeoutMs);

            // Each pass costs about one second of waiting plus a content read, so a 60-second
            // deadline gives roughly 60 polls.
            long deadline = System.currentTimeMillis() + waitTimeoutMs;
            while (System.currentTimeMillis() < deadline) {
                if (latch.getCount() == 0 && downloaderItem.getVideoInfo().hasItem()) {
                    return downloaderItem.getVideoInfo();
                }
                String content = readPageContent();
                if (content != null && content.contains(offlineTip)) {
                    log.info("流星直播间未开播: {}", url);
                    return null;
                }
                waitPageMs(1000);
            }

            // When the deadline passes with no offline notice, the outcome depends only on whether
            // an item was captured.
            if (!downloaderItem.getVideoInfo().hasItem()) {
                return null;
            }
            return downloaderItem.getVideoInfo();
        } catch (Exception e) {
            if (isPlaywrightTargetClosed(e)) {
                throw new RuntimeException(e);
            }
            log.error("导航到流星直播间失败", e);
            // A read failure here is ignored even if it is a closed-target error, unlike the other
            // flows.
            try {
                String content = readPageContent();
                if (content != null && content.contains(offlineTip)) {
                    return null;
                }
            } catch (Exception ignore) {
                // ignore
            }
            if (!downloaderItem.getVideoInfo().hasItem()) {
                return null;
            }
            return downloaderItem.getVideoInfo();
        }
    }

    public VideoInfo pandaExtract(DownloaderItem downloaderItem) {
        return extractWithRecovery(() -> pandaExtractImpl(downloaderItem));
    }

    /**
     * The listener gets the body of each matching response as JSON. An errorData code of castEnd
     * ends the wait at once; otherwise the body is passed to the extractor and the wait is
     * released, so the first matching response with a readable body ends the 15-second wait.
     */
    private VideoInfo pandaExtractImpl(DownloaderItem downloaderItem) {
        initSharedBrowser();
        connect();

        String url = downloaderItem.getUrlParseParam().getUrl();

        int navTimeoutMs = (int) TimeUnit.MINUTES.toMillis(3);

        BrowserFilterExtractor browserFilterExtractor = ExtractorManager.getBrowserExtractor(url);

        NetworkFilterRequest networkFilterRequest = browserFilterExtractor.getNetworkFilterRequest(url);

        NetworkFilterRequest m3u8FilterRequest = new NetworkFilterRequest();
        m3u8FilterRequest.setUrlFilterPattern(".m3u8\\?token=");

        downloaderItem.getVideoInfo().setVideoInfoItemList(null);
        downloaderItem.getVideoInfo().setSelectedVideoInfoItem(null);

        CountDownLatch latch = new CountDownLatch(1);
        AtomicReference<String> masterM3u8Url = new AtomicReference<>();
        Map<String, String> urlToContent = new HashMap<>();

        registerCapturedResponseHandler(networkFilterRequest, captured -> {
            String data = captured.getBody();
            // A body that could not be read arrives as null and is skipped without releasing the
            // latch.
            if (data == null) {
                return;
            }
            // The path "errorData->code" selects the code field inside the errorData object of the
            // response JSON.
            String errorData = MyJsonUtil.getOneObjectByPathKey("errorData->code", data);
            if (errorData != null && errorData.equals("castEnd")) {
                latch.countDown();
                return;
            }
            try {
                String playUrl = MyJsonUtil.getOneObjectByPathKey("PlayList->hls3->url", data);
                browserFilterExtractor.extract(downloaderItem.getVideoInfo(), data);
                if (playUrl != null) {
                    if (urlToContent.containsKey(captured.getUrl() + "&player_version=1.20.0")) {
                        M3u8Util.parserMasterM3u8Content(downloaderItem.getVideoInfo(), url, data);
                        downloaderItem.getVideoInfo().setStatus(VideoStatusEnum.online);
                        // 监听到直链后也可以停止监听
                        latch.countDown();
                    }

                    masterM3u8Url.set(playUrl);
                    System.out.println("src:" + playUrl);
                }
                latch.countDown();
            } catch (Exception e) {
                log.warn("解析数据失败", e);
            }
        });

        try {
            navigateTo(url, navTimeoutMs);

            // Content is read once right after navigation; when it holds the offline text, null is
            // returned without waiting for responses.
            String content = readPageContent();

            // 是否开播
            if (content.contains("종료된 방송입니다")) {
                return null;
            }

            // 等待请求
            latch.await(15, TimeUnit.SECONDS);

            // Returned after the latch is released or the 15 seconds pass, with or without
            // captured items.
            return downloaderItem.getVideoInfo();
        } catch (Exception e) {
            if (isPlaywrightTargetClosed(e)) {
                throw new RuntimeException(e);
            }
            log.error("导航到直播间页面失败", e);
            String content = null;
            try {
                content = readPageContent();
            } catch (Exception ex) {
                if (isPlaywrightTargetClosed(ex)) {
                    throw new RuntimeException(ex);
                }
            }
            if (content != null && !content.contains("主播暂未开播")) {
                return downloaderItem.getVideoInfo();
            }
            return null;
        }
    }

    public VideoInfo tiktokExtract(DownloaderItem downloaderItem) {
        return extractWithRecovery(() -> tiktokExtractImpl(downloaderItem));
    }

    public VideoInfo douyinExtract(DownloaderItem downloaderItem) {
        return extractWithRecovery(() -> douyinExtractImpl(downloaderItem));
    }

    public VideoInfo xiaohongshuExtract(DownloaderItem downloaderItem) {
        return extractWithRecovery(() -> xiaohongshuExtractImpl(downloaderItem));
    }

    /**
     * Returns null if no browser extractor matches the URL. Otherwise it polls for up to 45
     * seconds: the listener releases the latch once the VideoInfo has an item or an offline
     * status, and the page HTML is checked each second for an offline notice or the ended-stream
     * title.
     */
    private VideoInfo xiaohongshuExtractImpl(DownloaderItem downloaderItem) {
        initSharedBrowser();
        connect();

        String url = downloaderItem.getUrlParseParam().getUrl();

        int navTimeoutMs = (int) TimeUnit.MINUTES.toMillis(3);
        int waitTimeoutMs = (int) TimeUnit.SECONDS.toMillis(45);
        String offlineTip = "主播暂未开播";
        // Without DOTALL, the lazy .*? cannot cross a line break, so the opening div tag and its
        // text must sit on one line to match.
        Pattern offlinePattern = Pattern.compile("<div class=\"title\".*?>直播已结束<\\/div>");

        BrowserFilterExtractor browserFilterExtractor = ExtractorManager.getBrowserExtractor(url);
        if (browserFilterExtractor == null) {
            log.warn("未找到小红书浏览器解析器: {}", url);
            return null;
        }

        NetworkFilterRequest networkFilterRequest = browserFilterExtractor.getNetworkFilterRequest(url);

        NetworkFilterRequest mediaFilterRequest = new NetworkFilterRequest();
        mediaFilterRequest.setUrlFilterPattern("(\\.flv)|(\\.m3u8)");

        downloaderItem.getVideoInfo().setVideoInfoItemList(null);
        downloaderItem.getVideoInfo().setSelectedVideoInfoItem(null);

        CountDownLatch latch = new CountDownLatch(1);
        registerFilteredResponseHandler(networkFilterRequest, data -> {
            try {
                browserFilterExtractor.extract(downloaderItem.getVideoInfo(), data);
                // Releasing on offline status as well lets the loop return null as soon as the
                // extractor has classified the room, without waiting out the deadline.
                if (downloaderItem.getVideoInfo().hasItem() || VideoStatusEnum.offline.equals(downloaderItem.getVideoInfo().getStatus())) {
                    latch.countDown();
                }
            } catch (Exception e) {
                log.warn("小红书直播解析失败", e);
            }
        });

        try {
            navigateTo(url, navTimeoutMs);
            long deadline = System.currentTimeMillis() + waitTimeoutMs;
            while (System.currentTimeMillis() < deadline) {
                // When the latch is down, an offline status wins over captured items and yields
                // null.
                if (latch.getCount() == 0) {
                    if (VideoStatusEnum.offline.equals(downloaderItem.getVideoInfo().getStatus())) {
                        log.info("小红书直播间未开播: {}", url);
                        return null;
                    }
                    if (downloaderItem.getVideoInfo().hasItem()) {
                        return downloaderItem.getVideoInfo();
                    }
                }

                String content = readPageContent();
                if (content != null && (content.contains(offlineTip) || ReUtil.contains(offlinePattern, content))) {
                    log.info("小红书直播间未开播: {}", url);
                    return null;
                }
                waitPageMs(1000);
            }

            if (!downloaderItem.getVideoInfo().hasItem()) {
                return null;
            }

            return downloaderItem.getVideoInfo();
        } catch (Exception e) {
            if (isPlaywrightTargetClosed(e)) {
                throw new RuntimeException(e);
            }
            log.error("导航到小红书直播间失败", e);
            try {
                String content = readPageContent();
                if (content != null && content.contains(offlineTip)) {
                    return null;
                }
            } catch (Exception ignore) {
                // ignore
            }
            if (!downloaderItem.getVideoInfo().hasItem()) {
                return null;
            }
            return downloaderItem.getVideoInfo();
        } finally {
            // Runs after the return value is computed; if leaving the page fails with a
            // closed-target error, the RuntimeException replaces that result and
            // extractWithRecovery may run the whole extraction again.
            navigateToBlankPage();
        }
    }

    /**
     * Uses no network listener: it waits for the rendered HTML to show a known marker and passes
     * the whole page HTML to the extractor. The same 29-second limit applies to navigation and
     * then again to the content wait, so one attempt can take about 58 seconds.
     */
    private VideoInfo douyinExtractImpl(DownloaderItem downloaderItem) {
        String url = downloaderItem.getUrlParseParam().getUrl();
        VideoInfo videoInfo = downloaderItem.getVideoInfo();

        initSharedBrowser();
        connect();

        int navTimeoutMs = (int) TimeUnit.SECONDS.toMillis(29);

        BrowserFilterExtractor browserFilterExtractor = ExtractorManager.getBrowserExtractor(url);
        if (browserFilterExtractor == null) {
            log.warn("未找到抖音浏览器解析器: {}", url);
            return null;
        }

        videoInfo.setVideoInfoItemList(null);
        videoInfo.setSelectedVideoInfoItem(null);

        try {
            navigateTo(url, navTimeoutMs);
            String content = waitDouyinPageContent(navTimeoutMs);

            // Offline text found in the page ends the attempt with null before the extractor runs.
            if (content.contains("直播已结束") || content.contains("主播暂未开播")) {
                return null;
            }

            browserFilterExtractor.extract(videoInfo, content);
            if (videoInfo.hasItem()) {
                return videoInfo;
            }

            return null;
        } catch (Exception e) {
            if (isPlaywrightTargetClosed(e)) {
                throw new RuntimeException(e);
            }
            log.error("抖音浏览器解析失败", e);
            if (videoInfo.hasItem()) {
                return videoInfo;
            }
            return null;
        } finally {
            navigateToBlankPage();
        }
    }

    /**
     * Re-reads the page each second until it contains the room-data marker, an offline text or an
     * error prompt, and returns the last content read when the deadline passes. A non-closed
     * failure while waiting ends the loop early with the content read just before.
     */
    private String waitDouyinPageContent(int timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        String content = "";
        while (System.currentTimeMillis() < deadline) {
            content = readPageContent();
            if (content.contains("roomStore")
                    || content.contains("直播已结束")
                    || content.contains("主播暂未开播")
                    || content.contains("errorPrompts")) {
                return content;
            }
            try {
                waitPageMs(1000);
            } catch (Exception e) {
                if (isPlaywrightTargetClosed(e)) {
                    throw new RuntimeException(e);
                }
                break;
            }
        }
        return content;
    }

    /**
     * Leaves the reused tab on about:blank after an extraction. Remote failures are only
     * debug-logged; locally a closed-target error is rethrown so recovery can rebuild, and any
     * other error is logged at debug.
     */
    private void navigateToBlankPage() {
        if (isRemoteBrowser()) {
            if (remoteSession == null) {
                return;
            }
            try {
                navigateTo("about:blank", 10000);
                log.debug("远程浏览器已切换到空页面");
            } catch (Exception e) {
                log.debug("远程浏览器切换到空页面失败", e);
            }
            return;
        }
        // Locally there is nothing to leave when connect never got a page.
        if (page == null) {
            return;
        }
        try {
            navigateTo("about:blank", 10000);
            log.debug("浏览器已切换到空页面");
        } catch (Exception e) {
            if (isPlaywrightTargetClosed(e)) {
                throw new RuntimeException(e);
            }
            log.debug("切换到空页面失败", e);
        }
    }

    /**
     * Navigation errors other than closed-target are swallowed so the page is still read after a
     * timeout. The latch is released after the first matching body that extract accepts, whether
     * or not it produced an item, and the wait is capped at 20 seconds.
     */
    private VideoInfo tiktokExtractImpl(DownloaderItem downloaderItem) {
        initSharedBrowser();
        connect();

        String url = downloaderItem.getUrlParseParam().getUrl();

        // One minute is 60000 ms.
        int navTimeoutMs = (int) TimeUnit.MINUTES.toMillis(1);

        BrowserFilterExtractor browserFilterExtractor = ExtractorManager.getBrowserExtractor(url);

        NetworkFilterRequest networkFilterRequest = browserFilterExtractor.getNetworkFilterRequest(url);
        downloaderItem.getVideoInfo().setVideoInfoItemList(null);
        downloaderItem.getVideoInfo().setSelectedVideoInfoItem(null);

        CountDownLatch latch = new CountDownLatch(1);
        registerFilteredResponseHandler(networkFilterRequest, data -> {
            try {
                browserFilterExtractor.extract(downloaderItem.getVideoInfo(), data);
                latch.countDown();
            } catch (Exception e) {
                log.warn("解析数据失败", e);
            }
        });

        try {
            try {
                navigateTo(url, navTimeoutMs);
            } catch (Exception e) {
                if (isPlaywrightTargetClosed(e)) {
                    throw new RuntimeException(e);
                }
                // timeout 等非关闭类异常忽略，继续读页面
            }

            String content = readPageContent();

            // 直播是否已结束
            if (content.contains("class=\"H2-Medium text-center\">直播已结束</div>")) {
                return null;
            }

            // 等待请求
            latch.await(20, TimeUnit.SECONDS);

            return downloaderItem.getVideoInfo();
        } catch (Exception e) {
            if (isPlaywrightTargetClosed(e)) {
                throw new RuntimeException(e);
            }
            log.error("导航到直播间页面失败", e);
            String content = null;
            try {
                content = readPageContent();
            } catch (Exception ex) {
                if (isPlaywrightTargetClosed(ex)) {
                    throw new RuntimeException(ex);
                }
            }
            if (content != null && !content.contains("主播暂未开播")) {
                return downloaderItem.getVideoInfo();
            }
            return null;
        }
    }

    /**
     * 仅对匹配 URL 的响应读取 response.text() 并回调正文。
     */
    private void handleFilteredResponse(Response response, NetworkFilterRequest networkFilterRequest,
                                        String pageUrl, Consumer<String> onTextBody) {
        String link = response.url();
        // ReUtil.contains searches for the pattern anywhere in the URL rather than matching the
        // whole string, e.g. the pattern ".m3u8\\?token=" matches any URL containing
        // ".m3u8?token=".
        if (!ReUtil.contains(networkFilterRequest.getUrlFilterPattern(), link)) {
            return;
        }
        // Responses whose body cannot be read are dropped without calling the consumer.
        String data = safeResponseText(response);
        if (data == null) {
            return;
        }
        onTextBody.accept(data);
    }

    /**
     * Any failure reading the body is reduced to null with a debug log line, so one unreadable
     * response cannot break the page's other listeners.
     */
    private String safeResponseText(Response response) {
        try {
            return response.text();
        } catch (Exception e) {
            log.debug("无法读取响应体: {}, {}", response.url(), e.getMessage());
            return null;
        }
    }

    /**
     * 按 URL 正则监听响应，回调 URL + Status + Body。
     */
    private void registerCapturedResponseHandler(NetworkFilterRequest networkFilterRequest,
                                               Consumer<CapturedNetworkResponse> onResponse) {
        if (isRemoteBrowser()) {
            responseHandlers.add(remoteSession.onCapturedResponse(networkFilterRequest.getUrlFilterPattern(), onResponse));
        } else {
            onPageResponse(response -> {
                String link = response.url();
                System.out.println(link);
                if (!ReUtil.contains(networkFilterRequest.getUrlFilterPattern(), link)) {
                    return;
                }
                String data = safeResponseText(response);
                CapturedNetworkResponse captured = new CapturedNetworkResponse()
                        .setUrl(link)
                        .setStatus(response.status())
                        .setBody(data)
                        .setCapturedAt(System.currentTimeMillis());
                onResponse.accept(captured);
            });
        }
    }

    /**
     * 仅根据 URL 匹配，不读取响应体（用于流星直播）。
     */
    private void registerUrlMatchResponseHandler(NetworkFilterRequest networkFilterRequest,
                                               Consumer<String> onUrl) {
        if (isRemoteBrowser()) {
            responseHandlers.add(remoteSession.onCapturedResponse(networkFilterRequest.getUrlFilterPattern(), captured -> {
                if (captured != null && captured.getUrl() != null) {
                    onUrl.accept(captured.getUrl());
                }
            }));
        } else {
            onPageResponse(response -> {
                String link = response.url();
                if (!ReUtil.contains(networkFilterRequest.getUrlFilterPattern(), link)) {
                    return;
                }
                onUrl.accept(link);
            });
        }
    }

    /**
     * 按 NetworkFilterRequest 的 URL 正则过滤监听响应，仅对匹配 URL 回调 response 正文。
     */
    private void registerFilteredResponseHandler(NetworkFilterRequest networkFilterRequest,
                                               Consumer<String> onBody) {
        if (isRemoteBrowser()) {
            responseHandlers.add(remoteSession.onResponse(networkFilterRequest.getUrlFilterPattern(), onBody));
        } else {
            onPageResponse(response -> handleFilteredResponse(response, networkFilterRequest, null, onBody));
        }
    }

    /**
     * Needs a non-null page, so connect must run first; recording the handler is what lets
     * disconnect remove it from the reused tab.
     */
    private void onPageResponse(Consumer<Response> handler) {
        page.onResponse(handler);
        responseHandlers.add(handler);
    }

    /**
     * Each helper below checks this on every call and sends the action either to the remote
     * session or to the local page.
     */
    private boolean isRemoteBrowser() {
        return BrowserProvider.getInstance().isRemote();
    }

    private void navigateTo(String url, int timeoutMs) {
        if (isRemoteBrowser()) {
            remoteSession.navigate(url, timeoutMs);
        } else {
            // Playwright throws a TimeoutError if navigation does not finish within timeoutMs,
            // which callers treat as a non-closed failure.
            page.navigate(url, new Page.NavigateOptions().setTimeout(timeoutMs));
        }
    }

    private String readPageContent() {
        if (isRemoteBrowser()) {
            return remoteSession.content();
        }
        return page.content();
    }

    private void clickSelector(String selector) {
        if (isRemoteBrowser()) {
            remoteSession.click(selector);
        } else {
            page.click(selector);
        }
    }

    private void waitPageMs(long ms) {
        if (isRemoteBrowser()) {
            remoteSession.waitForTimeout(ms);
        } else {
            page.waitForTimeout(ms);
        }
    }

    private void registerResponseHandler(String urlFilterPattern, Consumer<String> onBody) {
        if (isRemoteBrowser()) {
            responseHandlers.add(remoteSession.onResponse(urlFilterPattern, onBody));
            return;
        }
        onPageResponse(response -> {
            String link = response.url();
            if (!ReUtil.contains(urlFilterPattern, link)) {
                return;
            }
            String data = safeResponseText(response);
            if (data != null) {
                onBody.accept(data);
            }
        });
    }

    /**
     * Remote mode creates the session on first use and asks it to make sure a page exists. Locally
     * a page is picked only when none is set, and initSharedBrowser always clears it, so each
     * extraction re-selects the context's first tab or opens one when the context has none.
     * Closed-target errors are rethrown as RuntimeException for recovery; other failures become
     * BaseException.
     */
    void connect() {
        if (isRemoteBrowser()) {
            if (remoteSession == null) {
                remoteSession = BrowserProvider.getInstance().getOrCreateRemoteSession();
            }
            remoteSession.ensurePage();
            return;
        }
        if (page == null) {
            try {
                // 优先复用已有标签页
                List<Page> pages = browserContext.pages();
                if (pages.isEmpty()) {
                    page = browserContext.newPage();
                    log.info("创建新标签页, slot={}", pooledSession != null ? pooledSession.getSlotId() : -1);
                } else {
                    page = pages.get(0);
                    log.info("复用已有标签页, slot={}, pages={}",
                            pooledSession != null ? pooledSession.getSlotId() : -1, pages.size());
                }
            } catch (Exception e) {
                if (isPlaywrightTargetClosed(e)) {
                    throw new RuntimeException(e);
                }
                log.error("创建页面失败", e);
                throw new BaseException("创建页面失败: " + e.getMessage(), e);
            }
        }
    }

    @Override
    public void close() throws IOException {
        disconnect();
    }

    public void disconnect() {
        // Takes this instance's response listeners off the page, which the slot's next borrower
        // (or, remotely, every user of the shared session) reuses, then drops references. The page
        // and context belong to the pooled session and are neither closed nor returned here.
        if (page != null) {
            responseHandlers.forEach(page::offResponse);
        } else if (remoteSession != null) {
            responseHandlers.forEach(remoteSession::offResponse);
        }
        // Clearing the list keeps a later disconnect on the same instance from removing the same
        // handlers twice.
        responseHandlers.clear();
        page = null;
        browserContext = null;
    }

    /** 归还浏览器池，从池中获取的会话在此归还 */
    private void releaseBorrowedBrowser() {
        disconnect();
        if (pooledSession != null) {
            PlaywrightBrowserPool.getInstance().returnSession(pooledSession);
            pooledSession = null;
        }
        remoteSession = null;
    }

    /**
     * 从浏览器池借用持久化上下文（每次业务独占，用完归还）。
     * 远程模式不使用池，直接获取远程会话。
     */
    public void initSharedBrowser() {
        if (isRemoteBrowser()) {
            remoteSession = BrowserProvider.getInstance().getOrCreateRemoteSession();
            return;
        }
        try {
            // A slot is reused while it reports itself usable; an unusable one is invalidated
            // rather than returned before a new one is borrowed.
            if (pooledSession == null || !pooledSession.isUsable()) {
                if (pooledSession != null) {
                    PlaywrightBrowserPool.getInstance().invalidate(pooledSession);
                    pooledSession = null;
                }
                pooledSession = PlaywrightBrowserPool.getInstance().borrow();
            }
            browserContext = pooledSession.getContext();
            // Resetting page makes the following connect choose a tab from the current context,
            // including one just borrowed.
            page = null;
        } catch (Exception e) {
            log.error("从浏览器池借用失败", e);
            // Borrow failures are rethrown as BaseException; that exception wraps the cause, so a
            // closed-target cause is still found by isPlaywrightTargetClosed during recovery.
            throw new BaseException("初始化池化浏览器失败: " + e.getMessage(), e);
        }
    }

    public static void shutdownSharedBrowser() {
        // Shuts down the process-wide pool, which affects every instance, the singleton's workers
        // included.
        PlaywrightBrowserPool.getInstance().shutdown();
    }

    public static BrowserContext getSharedBrowserContext() {
        return null;
    }

    /**
     * Reports the pool's active count, which counts borrowed slots rather than open tabs.
     */
    public static int getActivePageCount() {
        return PlaywrightBrowserPool.getInstance().getNumActive();
    }

    // platform 参数不使用，直接走共享浏览器
    public void initWithUserDataDir(String platform) {
        initSharedBrowser();
    }

    private String getUserDataDirPath() {
        if (pooledSession != null) {
            return pooledSession.getUserDataDir();
        }
        return BrowserLaunchHelper.getUserDataDirPath(
                ConfigUtil.getInstance().getBrowserEngineType());
    }

    private String getUserDataDirPath(String platform) {
        return getUserDataDirPath();
    }

}
