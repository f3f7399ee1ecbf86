/*
 * Drives one browser instance to capture a video list from network responses, then releases it.
 * listSniff registers one network filter per call. Each captured response is stored as the list's
 * page, extracted, and only the newly added items are passed to the caller. clickTestActionAndWait
 * clicks an element and blocks until a page load finishes. close and closeNetworkFilterOnly tear
 * the filter and browser down through the shared networkFilterParam field.
 */
package com.obdavex.client.model;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.service.DownloadService;
import com.obdavex.common.browser.BrowserInstance;
import com.obdavex.common.browser.NetworkFilterParam;
import com.obdavex.common.browser.model.NetworkFilterItem;
import com.obdavex.common.browser.model.NetworkFilterRequest;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;
import com.obdavex.extractor.videolist.BrowserFilterExtractor;
import com.obdavex.extractor.videolist.VideoListExtractor;
import com.obdavex.extractor.videolist.VideoListExtractorManager;
import com.teamdev.jxbrowser.browser.Browser;
import com.teamdev.jxbrowser.navigation.event.LoadFinished;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import lombok.Data;
import lombok.extern.slf4j.Slf4j;

@Data
@Slf4j
public class VideoListBrowserInstance {
    /**
     * Handle of the active network filter, or null when none is registered; listSniff replaces it
     * and closeNetworkFilterOnly clears it.
     */
    NetworkFilterParam networkFilterParam;
    List<NetworkFilterItem> networkFilterItemList = new ArrayList<>();

    BrowserInstance browserInstance;
    VideoHostEnum videoHostEnum;
    /**
     * Shared monitor so batches from the filter callback extract into the video list one at a
     * time.
     */
    final Object lock = new Object();

    // 添加列表网络过滤器
    public void listSniff(VideoList videoList, Consumer<List<VideoListItem>> networkFilterItemConsumer) throws InterruptedException {
        // Closes any earlier filter before registering a new one, so repeated calls do not stack
        // callbacks on the same list; this path assumes browserInstance is set.
        if (networkFilterParam != null) {
            browserInstance.closeNetworkFilter(networkFilterParam);
        }
        String url = videoList.getUrl();
        VideoListExtractor videoListExtractor = VideoListExtractorManager.getExtractor2(url).getBrowserExtractor();
        // The cast throws ClassCastException out of listSniff if the extractor for this URL is not
        // a BrowserFilterExtractor.
        BrowserFilterExtractor browserFilterExtractor = (BrowserFilterExtractor) videoListExtractor;

        NetworkFilterRequest networkFilterRequest = browserFilterExtractor.getNetworkFilterRequest(url);
        networkFilterRequest.setUrl(url).setAnyMatch(false);
        // Cursor marking how many items existed before this batch. For example, if the list holds
        // 20 items and a batch grows it to 35, the consumer receives items 20 to 34 and the cursor
        // moves to 35.
        AtomicInteger cur = new AtomicInteger(videoList.getVideoListItemList().size());
        // 每次浏览器抓取到页面就进行一次提取, 可能是分批返回的, 需要加锁
        networkFilterParam = browserInstance.networkFilter(networkFilterRequest, new Consumer<NetworkFilterItem>() {
            @Override
            public synchronized void accept(NetworkFilterItem networkFilterItem) {
                synchronized (lock) {
                    try {
                        // A blank response body is skipped, so the page and cursor stay unchanged.
                        if (StrUtil.isNotBlank(networkFilterItem.getData())) {
                            videoList.setPage(networkFilterItem.getData());
                            DownloadService.getInstance().extractMoreVideoList(videoList, videoListExtractor);
                            // subList returns a view of the live list rather than a copy.
                            networkFilterItemConsumer.accept(videoList.getVideoListItemList().subList(cur.get(), videoList.getVideoListItemList().size()));
                            cur.set(videoList.getVideoListItemList().size());
                        }
                    } catch (Exception exception) {
                        // A failing batch is only logged, so later responses are still processed
                        // with the cursor left where it was.
                        log.error("浏览器抓取列表失败", exception);
                    }
                }
            }
        });
    }

    public void refresh() {
        browserInstance.getBrowser().navigation().reload();
    }


    /**
     * Does nothing and does not wait if the main frame, the document or the element is absent.
     */
    public void clickTestActionAndWait(String cssSelector) {
        Browser browser = browserInstance.getBrowser();
        browser.mainFrame().ifPresent(frame -> frame.document().ifPresent(document -> document.findElementByCssSelector(cssSelector).ifPresent(element -> {
            CountDownLatch latch = new CountDownLatch(1);
            // The listener is registered before the click, so a load that finishes quickly still
            // counts the latch down.
            browser.navigation().on(LoadFinished.class, loadFinished -> latch.countDown());
            element.click();
            try {
                // On timeout after 30 seconds the method only logs a warning and returns as if the
                // load had finished.
                if (!latch.await(30, TimeUnit.SECONDS)) {
                    log.warn("等待页面加载超时");
                }
            } catch (InterruptedException e) {
                log.warn("等待页面加载时被中断", e);
                // Restores the interrupt flag so callers up the stack can still see the
                // interruption.
                Thread.currentThread().interrupt();
            }
        })));
    }

    /**
     * 关闭浏览器实例和嗅探器
     *
     * @throws IOException
     */
    public void close() throws IOException {
        // The filter is released before the browser instance it belongs to is closed.
        closeNetworkFilterOnly();
        if (browserInstance != null) {
            browserInstance.close();
        }
    }

    /**
     * 只关闭网络过滤器
     */
    public void closeNetworkFilterOnly() {
        if (networkFilterParam != null && browserInstance != null) {
            browserInstance.closeNetworkFilter(networkFilterParam);
            // Clearing the handle makes a second call a no-op.
            networkFilterParam = null;
        }
    }
}
