/*
 * Scans each output line for percentages and keeps the last one as a 0..1 fraction, pushing it to
 * the optional consumer. A later line with a lower number lowers the stored value.
 */
package com.obdavex.common.stream.observer;

import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从命令行上传工具（bypy、aliyunpan）的输出读百分比，换成 0..1 交给回调
 */
public class BypyProgressBarListener implements ProgressListener {

    private static final Pattern PERCENT_PATTERN = Pattern.compile("(\\d{1,3}(?:\\.\\d+)?)%");

    private final Consumer<Float> consumer;

    private volatile double percentage;

    public BypyProgressBarListener(Consumer<Float> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void onMessage(String line) {
        if (line == null) {
            return;
        }
        Matcher matcher = PERCENT_PATTERN.matcher(line);
        String last = null;
        while (matcher.find()) {
            // Only the last match counts, so "10% ... 45.5%" reports 0.455.
            last = matcher.group(1);
        }
        if (last == null) {
            return;
        }
        // The pattern accepts up to 999%, so values are clamped, for example 150% becomes 1.0.
        double value = Math.min(Double.parseDouble(last) / 100D, 1D);
        percentage = value;
        if (consumer != null) {
            consumer.accept((float) value);
        }
    }

    @Override
    public double getPercentage() {
        return percentage;
    }
}
