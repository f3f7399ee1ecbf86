/*
 * Formats a Duration as a clock-style string.
 */
package com.obdavex.common.utils;

import java.time.Duration;

public class DurationUtil {

    /**
     * 时长转成短文本：不足一小时为 mm:ss，否则 HH:mm:ss
     */
    public static String getShortDuration(Duration duration) {
        if (duration == null) {
            return "00:00";
        }
        // Fractional seconds are dropped; 3725 s splits into 1 h, 2 min, 5 s and prints
        // "01:02:05", and hours are not capped, so 100 h prints "100:00:00".
        long seconds = duration.getSeconds();
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        if (hours > 0) {
            return "%02d:%02d:%02d".formatted(hours, minutes, secs);
        }
        return "%02d:%02d".formatted(minutes, secs);
    }
}
