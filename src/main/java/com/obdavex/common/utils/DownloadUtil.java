/*
 * Static helpers that format byte counts as readable sizes and add a missing https scheme to
 * links.
 */
package com.obdavex.common.utils;

import java.util.Locale;

public class DownloadUtil {

    public static final int KB = 1024;

    public static final int MB = 1024 * KB;

    public static final long GB = 1024L * MB;

    /**
     * 字节数转成可读的大小，如 1536 得到 "1.50KB"
     */
    public static String beautifyDownloadSize(long size) {
        // Any negative size is shown as "-".
        if (size < 0) {
            return "-";
        }
        if (size < KB) {
            return size + "B";
        }
        if (size < MB) {
            // Example: 1572864 bytes is below GB but not below MB, so it prints "1.50MB".
            return String.format(Locale.ROOT, "%.2fKB", size / (double) KB);
        }
        if (size < GB) {
            return String.format(Locale.ROOT, "%.2fMB", size / (double) MB);
        }
        return String.format(Locale.ROOT, "%.2fGB", size / (double) GB);
    }

    /**
     * 磁盘等大容量的可读大小，一位小数，到 TB，如 "465.8GB"
     */
    public static String beautifyDownloadSize2(long size) {
        if (size < 0) {
            return "-";
        }
        String[] units = {"B", "KB", "MB", "GB", "TB"};
        double value = size;
        int unit = 0;
        // The loop stops at TB, so 2^50 bytes prints "1024.0TB".
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        // Plain bytes get no decimals, for example "500B"; 500000000000 bytes prints "465.7GB".
        return String.format(Locale.ROOT, unit == 0 ? "%.0f%s" : "%.1f%s", value, units[unit]);
    }

    /**
     * 给没有协议的链接补上 https，如 "//a.com/x" 得到 "https://a.com/x"；null 原样返回
     */
    public static String addProtocol(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        if (trimmed.startsWith("//")) {
            return "https:" + trimmed;
        }
        // Anything shaped like "scheme:" is kept as is, including "mailto:x" and also
        // "localhost:8080/x"; an empty string stays empty.
        if (trimmed.isEmpty() || trimmed.matches("(?i)^[a-z][a-z0-9+.-]*:.*")) {
            return trimmed;
        }
        return "https://" + trimmed;
    }
}
