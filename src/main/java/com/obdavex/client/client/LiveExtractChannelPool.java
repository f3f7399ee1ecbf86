/*
 * Keeps one shared, ranked list of API base hosts from a speed test and gives callers the order in
 * which to try them, starting from a preferred index. start schedules refreshQuietly once on the
 * global scheduled executor. hostsToTry calls start and, when the list is empty, runs a refresh on
 * the spot if none has run yet or the last attempt was at least five minutes ago. A refresh
 * replaces sortedChannels as a whole and resets preferIndex to 0, while markSuccess and markFailed
 * only move preferIndex. An empty list gives callers an empty order, meaning no pooled channel is
 * available.
 */
package com.obdavex.client.client;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

import lombok.extern.slf4j.Slf4j;

/**
 * 直播解析云通道池：负责定期测速、自动选择最快通道，并提供失败切换能力。
 */
@Slf4j
public final class LiveExtractChannelPool {

    private static final LiveExtractChannelPool INSTANCE = new LiveExtractChannelPool();

    private static final long REFRESH_INTERVAL_MINUTES = 30;
    private static final long EMPTY_REFRESH_MIN_INTERVAL_MS = TimeUnit.MINUTES.toMillis(5);

    /**
     * Replaced as a whole and never changed in place, so each reader copies it to a local once and
     * sees a consistent size and contents for the whole call.
     */
    private volatile List<String> sortedChannels = Collections.emptyList();
    /**
     * Zero means no attempt has finished yet; every attempt that gets the lock sets it, failures
     * included, so the five-minute back-off also applies after errors.
     */
    private volatile long lastRefreshAtMs = 0L;
    /**
     * May point past the end of a newer, shorter list set by a refresh, so hostsToTry reduces it
     * modulo the size.
     */
    private final AtomicInteger preferIndex = new AtomicInteger(0);
    private final AtomicBoolean started = new AtomicBoolean(false);
    private final ReentrantLock refreshLock = new ReentrantLock();

    private LiveExtractChannelPool() {
    }

    public static LiveExtractChannelPool getInstance() {
        return INSTANCE;
    }

    /**
     * 启动测速定时任务（只启动一次）。
     */
    public void start() {
        // Only the first caller schedules the task, so hostsToTry can call this on every request.
        if (!started.compareAndSet(Boolean.FALSE, Boolean.TRUE)) {
            return;
        }
        // Initial delay 0 runs the first test at once; with a fixed delay, each run starts 30
        // minutes after the previous one ends.
        GlobalExecutor.getScheduledExecutorService().scheduleWithFixedDelay(
                this::refreshQuietly,
                0,
                REFRESH_INTERVAL_MINUTES,
                TimeUnit.MINUTES
        );
        log.info("直播云通道定期测速已启动，间隔={}分钟", REFRESH_INTERVAL_MINUTES);
    }

    /**
     * 静默刷新（捕获异常，供定时任务和启动时调用）。
     */
    public void refreshQuietly() {
        // Returns without setting lastRefreshAtMs, so while logged out an empty list makes every
        // hostsToTry call try again.
        if (!ConfigUtil.getInstance().isLogin()) {
            return;
        }
        // A refresh already running (scheduled or on demand) is skipped, not waited for;
        // hostsToTry then reads the current list, which may still be empty.
        if (!refreshLock.tryLock()) {
            return;
        }
        try {
            List<String> sorted = UserServiceClient.INSTANCE.testSpeed();
            if (sorted == null || sorted.isEmpty()) {
                sortedChannels = Collections.emptyList();
                preferIndex.set(0);
                log.warn("直播云通道测速无可用结果，将使用原通道");
                return;
            }
            // Blank hosts are dropped, duplicates kept, and order from testSpeed preserved; the
            // first entry is logged as fastest.
            List<String> normalized = new ArrayList<>(sorted.size());
            for (String channel : sorted) {
                String host = normalizeHost(channel);
                if (StrUtil.isNotBlank(host)) {
                    normalized.add(host);
                }
            }
            if (normalized.isEmpty()) {
                sortedChannels = Collections.emptyList();
                preferIndex.set(0);
                log.warn("直播云通道归一化后为空，将使用原通道");
                return;
            }
            sortedChannels = List.copyOf(normalized);
            preferIndex.set(0);
            log.info("直播云通道测速完成, count={}, fastest={}", normalized.size(), normalized.get(0));
        } catch (Exception e) {
            sortedChannels = Collections.emptyList();
            preferIndex.set(0);
            log.warn("直播云通道测速失败，将使用原通道: {}", e.getMessage());
        } finally {
            // Reached only after tryLock succeeded, because the earlier returns come before the
            // try block.
            lastRefreshAtMs = System.currentTimeMillis();
            refreshLock.unlock();
        }
    }

    /**
     * 返回本次请求应尝试的 API baseUrl 顺序（优先首选，失败后依次尝试其他通道）。
     */
    public List<String> hostsToTry() {
        start();
        List<String> channels = sortedChannels;
        if (channels.isEmpty() && shouldRefreshWhenEmpty()) {
            refreshQuietly();
            channels = sortedChannels;
        }
        if (channels.isEmpty()) {
            return Collections.emptyList();
        }

        int size = channels.size();
        // For example, with channels [A,B,C] and preferIndex 1 the result is [B,C,A].
        int startIdx = Math.floorMod(preferIndex.get(), size);
        List<String> ordered = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            ordered.add(channels.get((startIdx + i) % size));
        }
        return ordered;
    }

    /**
     * True if no attempt has finished yet, or if at least 300000 ms have passed since the last
     * one.
     */
    private boolean shouldRefreshWhenEmpty() {
        long last = lastRefreshAtMs;
        if (last <= 0L) {
            return true;
        }
        return System.currentTimeMillis() - last >= EMPTY_REFRESH_MIN_INTERVAL_MS;
    }

    /**
     * A host not in the current list is ignored; a match becomes the first host of the next
     * hostsToTry.
     */
    public void markSuccess(String host) {
        String normalized = normalizeHost(host);
        List<String> channels = sortedChannels;
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).equals(normalized)) {
                preferIndex.set(i);
                return;
            }
        }
    }

    public void markFailed(String host) {
        String normalized = normalizeHost(host);
        List<String> channels = sortedChannels;
        if (channels.isEmpty()) {
            return;
        }
        for (int i = 0; i < channels.size(); i++) {
            if (channels.get(i).equals(normalized)) {
                // Wraps around, e.g. with [A,B,C] a failure of C sets the index to 0.
                preferIndex.set((i + 1) % channels.size());
                log.info("直播云通道失败，切换下一通道: {} -> {}",
                        normalized, channels.get(preferIndex.get()));
                return;
            }
        }
        // A host not found, for example one from a list replaced since, still moves the preference
        // on by one.
        preferIndex.updateAndGet(v -> (v + 1) % channels.size());
    }

    public static String normalizeHost(String channel) {
        if (StrUtil.isBlank(channel)) {
            return "";
        }
        String host = StrUtil.trim(channel);
        host = StrUtil.removeSuffix(host, "/");
        int apiIdx = host.indexOf("/api/");
        if (apiIdx > 0) {
            host = host.substring(0, apiIdx);
        }
        return host;
    }
}
