/*
 * Reads JVM system properties once, at class load. The OS checks match substrings of the
 * lower-cased os.name, so an unset name counts as neither Windows nor Linux.
 */
package com.obdavex.client.util;

import java.io.File;
import java.util.Locale;

/**
 * 系统信息与配置目录
 */
public class SystemUtil {
    /**
     * 配置与数据库所在目录，可由系统属性 obdavex.config.home 指定
     */
    public static final String CONFIG_HOME = System.getProperty("obdavex.config.home",
            System.getProperty("user.home") + File.separator + ".obdavex-client");

    /**
     * The ROOT locale keeps lower-casing independent of the user's locale.
     */
    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    /**
     * 操作系统名与架构，如 Linux_amd64
     */
    public static String getSystemInfo() {
        return System.getProperty("os.name") + "_" + System.getProperty("os.arch");
    }

    public static boolean isWindowsOs() {
        return OS_NAME.contains("windows");
    }

    public static boolean isLinuxOs() {
        return OS_NAME.contains("linux");
    }
}
