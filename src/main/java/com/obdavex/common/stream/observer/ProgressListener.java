/*
 * Lets one listener both consume output lines and report progress as a fraction.
 */
package com.obdavex.common.stream.observer;

/**
 * 从子进程输出计算进度，getPercentage 为 0..1
 */
public interface ProgressListener extends ExchangeListener {

    double getPercentage();
}
