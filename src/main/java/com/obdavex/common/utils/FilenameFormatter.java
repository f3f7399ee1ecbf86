/*
 * Converts any text into a single file name, with the rules chosen by a Windows flag. Unix mode
 * replaces only "/" and control characters. Windows mode also replaces \:*?"<>|, strips trailing
 * dots and spaces and prefixes reserved device names. Whitespace runs collapse to one space, the
 * length is capped at maxLength characters, and an empty result, ".", or ".." becomes "unnamed".
 */
package com.obdavex.common.utils;

import java.util.Locale;
import java.util.regex.Pattern;

public class FilenameFormatter {

    private static final Pattern WINDOWS_ILLEGAL = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

    private static final Pattern UNIX_ILLEGAL = Pattern.compile("[/\\p{Cntrl}]");

    private static final Pattern WINDOWS_RESERVED = Pattern.compile("^(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?$");

    /**
     * 把任意文本变成可用的文件名：去掉系统不允许的字符，Windows 下避开保留名和结尾的点和空格，
     * 长度不超过 maxLength 个字符
     */
    public static String formatFilename(String name, boolean windows, int maxLength) {
        if (name == null) {
            name = "";
        }
        String result = (windows ? WINDOWS_ILLEGAL : UNIX_ILLEGAL).matcher(name).replaceAll("_");
        result = result.replaceAll("\\s+", " ").trim();
        // maxLength counts UTF-16 chars, not bytes; trim runs again because the cut can end on a
        // space.
        if (result.length() > maxLength) {
            result = result.substring(0, maxLength).trim();
        }
        if (windows) {
            result = result.replaceAll("[. ]+$", "");
            if (WINDOWS_RESERVED.matcher(result.toLowerCase(Locale.ROOT)).matches()) {
                result = "_" + result;
            }
        }
        // In Unix mode dots are never stripped, so "." and ".." are caught here rather than by
        // trimming.
        if (result.isEmpty() || ".".equals(result) || "..".equals(result)) {
            result = "unnamed";
        }
        return result;
    }
}
