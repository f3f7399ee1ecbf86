/*
 * Callback for one line of child-process output, invoked on StreamExchange reader threads.
 */
package com.obdavex.common.stream.observer;

/**
 * 接收子进程输出的一行文本
 */
public interface ExchangeListener {

    void onMessage(String line);
}
