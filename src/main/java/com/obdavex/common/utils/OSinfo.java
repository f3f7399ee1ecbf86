/*
 * Identifies the current operating system from the os.name property. The property is read once,
 * lower-cased when the class loads, and every check is a substring test on that value. A missing
 * property becomes "", which maps to Others.
 */
package com.obdavex.common.utils;

import java.util.Locale;

/**
 * 当前操作系统判断
 */
public class OSinfo {

    public enum EPlatform {
        Windows, Mac_OS_X, Linux, Others
    }

    private static final String OS = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    public static boolean isWindows() {
        return OS.contains("windows");
    }

    public static boolean isMacOSX() {
        // Needs "mac", "os" and "x" all to appear somewhere in the name, while isMacOS needs only
        // "mac".
        return OS.contains("mac") && OS.contains("os") && OS.contains("x");
    }

    public static boolean isMacOS() {
        return OS.contains("mac");
    }

    public static boolean isLinux() {
        return OS.contains("linux");
    }

    public static EPlatform getOSname() {
        // Windows is checked first, and any name containing "mac" maps to Mac_OS_X before Linux is
        // tried.
        if (isWindows()) {
            return EPlatform.Windows;
        }
        if (isMacOS()) {
            return EPlatform.Mac_OS_X;
        }
        if (isLinux()) {
            return EPlatform.Linux;
        }
        return EPlatform.Others;
    }
}
