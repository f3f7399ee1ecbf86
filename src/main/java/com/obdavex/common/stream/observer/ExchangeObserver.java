/*
 * Fans each output line out to the registered listeners in registration order.
 */
package com.obdavex.common.stream.observer;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 把子进程输出分发给注册的监听器
 */
public class ExchangeObserver {

    private static final Logger log = LoggerFactory.getLogger(ExchangeObserver.class);

    /**
     * Copy-on-write lets register run while reader threads are iterating, without any locking.
     */
    private final List<ExchangeListener> listeners = new CopyOnWriteArrayList<>();

    public void register(ExchangeListener listener) {
        if (listener != null) {
            // A null listener is ignored, so notifyMessage never has to check for null.
            listeners.add(listener);
        }
    }

    public void notifyMessage(String line) {
        for (ExchangeListener listener : listeners) {
            try {
                listener.onMessage(line);
            } catch (Exception e) {
                log.warn("exchange listener fail: {}", e.getMessage());
            }
        }
    }
}
