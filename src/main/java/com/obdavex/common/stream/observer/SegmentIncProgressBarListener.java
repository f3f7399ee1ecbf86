/*
 * Counts progress-looking lines atomically and maps the count onto a fraction.
 */
package com.obdavex.common.stream.observer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * 不知道总时长时使用：每出现一行进度（ffmpeg 的 time= 或打开一个片段）前进一步，
 * 越来越接近但不到 1，直到任务结束
 */
public class SegmentIncProgressBarListener implements ProgressListener {

    private final AtomicInteger count = new AtomicInteger();

    @Override
    public void onMessage(String line) {
        if (line != null && (line.contains("time=") || line.contains("Opening '"))) {
            count.incrementAndGet();
        }
    }

    @Override
    public double getPercentage() {
        int n = count.get();
        // Example: 10 lines give 10/20 × 0.99 = 0.495, and 90 lines give 0.891; the result always
        // stays below 0.99.
        return n / (n + 10D) * 0.99D;
    }
}
