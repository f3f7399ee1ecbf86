/*
 * Keeps three listener lists, for proxy status, tips and download progress, in one shared
 * INSTANCE; each publish method calls the listeners of its kind in the order they were added, on
 * the caller's thread. CopyOnWriteArrayList lets listeners be added during a dispatch, which keeps
 * iterating the list as it was when it began. The class offers no way to remove a listener.
 */
package com.obdavex.sph.util;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import lombok.extern.slf4j.Slf4j;

/**
 * 视频号模块的事件总线：代理状态、提示与下载进度，在发布者的线程上依次交给已注册的监听器
 */
@Slf4j
public final class EventBus {

    public static final EventBus INSTANCE = new EventBus();

    public record ProxyStatus(boolean running, int port) {
    }

    public record Tip(String message) {
    }

    /**
     * status: downloading, decrypting, completed, skipped, failed, cancelled；percentage 为 0-100
     */
    public record DownloadProgress(String videoId, String status, String title, String author, String quality,
                                   String filePath, long total, long downloaded, double percentage) {
    }

    private final List<Consumer<ProxyStatus>> proxyListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<Tip>> tipListeners = new CopyOnWriteArrayList<>();
    private final List<Consumer<DownloadProgress>> progressListeners = new CopyOnWriteArrayList<>();

    private EventBus() {
    }

    public void onProxy(Consumer<ProxyStatus> listener) {
        proxyListeners.add(listener);
    }

    public void onTip(Consumer<Tip> listener) {
        tipListeners.add(listener);
    }

    public void onProgress(Consumer<DownloadProgress> listener) {
        progressListeners.add(listener);
    }

    public void publishProxy(ProxyStatus status) {
        dispatch(proxyListeners, status);
    }

    public void publishTip(String message) {
        dispatch(tipListeners, new Tip(message));
    }

    public void publishProgress(DownloadProgress progress) {
        dispatch(progressListeners, progress);
    }

    /**
     * 一个监听器出错不影响其它监听器
     */
    private static <T> void dispatch(List<Consumer<T>> listeners, T event) {
        // Listeners run synchronously, so a slow one delays the publisher, such as a download
        // thread.
        for (Consumer<T> listener : listeners) {
            try {
                listener.accept(event);
            } catch (Exception e) {
                log.warn("sph event listener fail: {}", event, e);
            }
        }
    }
}
