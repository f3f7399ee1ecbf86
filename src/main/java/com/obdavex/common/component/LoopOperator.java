/*
 * Subclasses supply deal. Callers call start once, then add items from any thread. One daemon
 * thread drains the unbounded queue in FIFO order, and items added before start wait there. The
 * loop ends only on interrupt, and the daemon flag keeps it from holding the JVM open.
 */
package com.obdavex.common.component;

import lombok.extern.slf4j.Slf4j;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * 一个命名的后台线程，依次从队列取出元素交给 deal 处理；单个元素处理失败只记日志
 */
@Slf4j
public abstract class LoopOperator<T> {
    /**
     * Unbounded, so add never blocks.
     */
    private final BlockingQueue<T> queue = new LinkedBlockingQueue<>();
    private final Thread thread;

    protected LoopOperator(String name) {
        thread = new Thread(this::loop, name);
        thread.setDaemon(true);
    }

    public void start() {
        thread.start();
    }

    public void add(T data) {
        queue.add(data);
    }

    protected abstract void deal(T data) throws Exception;

    private void loop() {
        while (!Thread.currentThread().isInterrupted()) {
            T data;
            try {
                data = queue.take();
            } catch (InterruptedException e) {
                // An interrupt while waiting ends the loop; items still queued are left
                // unprocessed.
                return;
            }
            try {
                deal(data);
            } catch (Exception e) {
                log.error("{} deal fail", thread.getName(), e);
            }
        }
    }
}
