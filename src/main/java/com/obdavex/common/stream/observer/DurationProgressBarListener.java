/*
 * Turns ffmpeg time= readings into a fraction of a known total duration; the value never goes down
 * and never exceeds 1. A null or zero total disables it.
 */
package com.obdavex.common.stream.observer;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 按 ffmpeg 输出的 time= 与总时长计算进度
 */
public class DurationProgressBarListener implements ProgressListener {

    private static final Pattern TIME_PATTERN = Pattern.compile("time=\\s*(-?)(\\d+):(\\d{2}):(\\d{2}(?:\\.\\d+)?)");

    private final Duration total;

    private volatile double percentage;

    public DurationProgressBarListener(Duration total) {
        this.total = total;
    }

    @Override
    public void onMessage(String line) {
        if (line == null || total == null || total.isZero()) {
            return;
        }
        Matcher matcher = TIME_PATTERN.matcher(line);
        // Negative timestamps such as "time=-00:00:00.05" are ignored.
        if (!matcher.find() || "-".equals(matcher.group(1))) {
            return;
        }
        double seconds = Integer.parseInt(matcher.group(2)) * 3600D
                + Integer.parseInt(matcher.group(3)) * 60D
                + Double.parseDouble(matcher.group(4));
        // Example: time=00:01:30.00 with a 6-minute total gives 90 s × 1000 / 360000 ms = 0.25.
        double value = seconds * 1000D / total.toMillis();
        // Keeping the maximum means an earlier or repeated timestamp never moves progress
        // backward.
        percentage = Math.max(percentage, Math.min(value, 1D));
    }

    @Override
    public double getPercentage() {
        return percentage;
    }
}
