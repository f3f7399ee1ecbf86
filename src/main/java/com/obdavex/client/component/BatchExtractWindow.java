/*
 * Batches pending extract requests: callers add items to a shared list, and a thread started by
 * the constructor repeatedly takes up to 25 distinct URLs and sends them in one batchExtract call.
 * It hands results back by setting videoInfo on each item whose key matches a result, then removes
 * that item; on a failure it sets an error on the batch's items. A single-thread daemon scheduler
 * reports and resets request and failure counters every five minutes, together with the
 * reachability of two sites. Items left unmatched stay in the list and are sent again on a later
 * loop.
 */
package com.obdavex.client.component;

import cn.hutool.core.thread.NamedThreadFactory;

import com.obdavex.client.client.NewDownloadServiceClient;
import com.obdavex.client.model.BatchExtractWindowItem;
import com.obdavex.client.model.BatchPostExtractParam;
import com.obdavex.common.enums.ClientSourceEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.KeyUtil;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.SneakyThrows;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class BatchExtractWindow implements Runnable {
    /**
     * Copy-on-write lets addWindowItem run on other threads while doRun iterates; iterators see a
     * snapshot, so removing items during iteration does not throw.
     */
    final List<BatchExtractWindowItem> windowItems = new CopyOnWriteArrayList<>();
    final int maxCount = 25;
    final Thread batchExtractWindowThread;
    final ScheduledExecutorService scheduledExecutorService = Executors.newSingleThreadScheduledExecutor(new NamedThreadFactory("BatchExtractWindowTaskStatistic", true));
    /**
     * Counts batch requests, not items; statistic resets both counters every five minutes.
     */
    AtomicInteger totalCount = new AtomicInteger(0);
    AtomicInteger failCount = new AtomicInteger(0);

    public BatchExtractWindow() {
        // The thread and the scheduler start in the constructor, so each instance has its own
        // loop.
        this.batchExtractWindowThread = new Thread(this, "batchExtractWindowTask");
        batchExtractWindowThread.start();
        scheduledExecutorService.scheduleWithFixedDelay(this::statistic, 5, 5, TimeUnit.MINUTES);
    }

    public void addWindowItem(BatchExtractWindowItem item) {
        windowItems.add(item);
    }

    @Override
    @SneakyThrows
    public void run() {
        while (true) {
            if (Thread.currentThread().isInterrupted()) {
                break;
            }

            if (windowItems.size() > 0) {
                // With only one item waiting, it pauses a second so more items can join the batch.
                if (windowItems.size() == 1) {
                    Thread.sleep(1000);
                }
                int count = doRun();
                // count is the number of results returned, not the number of items resolved; zero
                // leads to a one-second wait before trying again.
                if (count > 0) {
                    log.info("BatchExtractWindow success:{}", count);
                    Thread.sleep(100);
                } else {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        // Being interrupted here ends the thread with an unchecked exception;
                        // @SneakyThrows lets interrupts in the other sleeps escape run the same
                        // way.
                        throw new RuntimeException(e);
                    }
                    log.info("BatchExtractWindow no result");
                }
            } else {
                try {
                    //sleep 1s
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    // When idle, an interrupt restores the flag and leaves the loop.
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
    }

    private int doRun() {
        // Items are taken in list order, and items whose URL is already in the set still join the
        // batch: URLs a, a, b give the request {a, b} and three items to update.
        Set<String> urls = new HashSet<>();
        List<BatchExtractWindowItem> requestBatchExtractWindowItems = new ArrayList<>();
        for (BatchExtractWindowItem item : windowItems) {
            urls.add(item.getUrl());
            requestBatchExtractWindowItems.add(item);
            if (urls.size() >= maxCount) {
                break;
            }
        }

        BatchPostExtractParam param = new BatchPostExtractParam();
        param.setUrls(new ArrayList<>(urls)).setSource(ClientSourceEnum.downloader.name());
        try {
            totalCount.incrementAndGet();
            List<VideoInfo> videoInfoList = NewDownloadServiceClient.INSTANCE.batchExtract(param);
            Map<String, VideoInfo> urlMap = new HashMap<>();
            for (VideoInfo videoInfo : videoInfoList) {
                // Results are indexed by a key built from host enum and vid; an item matches only
                // if getKey yields the same form, and unmatched results are dropped.
                String key = KeyUtil.constructKey("_", videoInfo.getVideoHostEnum(), videoInfo.getVid());
                urlMap.put(key, videoInfo);
            }

            // Scans the whole list, not just this batch, so any waiting item with a matching key
            // is resolved too.
            Iterator<BatchExtractWindowItem> iterator = windowItems.iterator();
            while (iterator.hasNext()) {
                BatchExtractWindowItem item = iterator.next();
                VideoInfo videoInfo = urlMap.get(item.getKey());
                if (videoInfo != null) {
                    item.setVideoInfo(videoInfo);
                    windowItems.remove(item);
                }
            }
            return videoInfoList.size();
        } catch (Exception e) {
            // Only an exception with a message marks this batch's items as failed and removes
            // them; with a null message they stay and are sent again.
            if (e.getMessage() != null) {
                for (BatchExtractWindowItem item : requestBatchExtractWindowItems) {
                    item.setError(e.getMessage());
                    windowItems.remove(item);
                }
            }
            failCount.incrementAndGet();
            log.warn("BatchExtractWindow fail:{}", e.getMessage());
        }
        return 0;
    }

    private void statistic() {
        log.info("BatchExtractWindow total:{}, fail:{}", totalCount.get(), failCount.get());
        StringBuilder stringBuilder = new StringBuilder();
        // getAndSet zeroes the counters, so each report covers only the last interval.
        stringBuilder.append("BatchExtractWindow total:").append(totalCount.getAndSet(0));
        stringBuilder.append(",fail:").append(failCount.getAndSet(0)).append(" ");
        try {
            // Reachability checks of two sites are appended to the report; an exception here
            // skips this report only, so later runs still report.
            HttpURLConnection httpURLConnection = NetService.connect(RequestParam.newInstance("https://www.douyin.com/"));
            if (httpURLConnection.getResponseCode() == 200) {
                stringBuilder.append("visit douyin:suc");
            } else {
                stringBuilder.append("visit douyin:fail|").append(httpURLConnection.getResponseCode());
            }
            httpURLConnection.disconnect();
            stringBuilder.append(" ");
            HttpURLConnection httpURLConnection2 = NetService.connect(RequestParam.newInstance("https://www.client-home.example/"));
            if (httpURLConnection2.getResponseCode() == 200) {
                stringBuilder.append("visit home:suc");
            } else {
                stringBuilder.append("visit home:fail|").append(httpURLConnection2.getResponseCode());
            }
            httpURLConnection2.disconnect();
            // The counters were already logged before the checks, so a skipped report does not
            // lose them.
            log.warn("statistic:" + stringBuilder.toString());
        } catch (Exception e) {
            log.warn("statistic fail:{}", e.getMessage());
        }
    }
}
