/*
 * Checks whether a font family name is installed by exact, case-sensitive comparison with the
 * family names of the local graphics environment; any error is reported as not installed.
 */
package com.obdavex.common.utils;

import java.awt.GraphicsEnvironment;
import java.util.Arrays;

public class FontUtil {

    /**
     * Windows 自带、同时能显示中日韩文字的字体
     */
    public static final String SUPPORT_KOREA_JAPAN_FONT = "Malgun Gothic";

    public static boolean checkFontInstalled(String fontName) {
        try {
            String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
            return Arrays.asList(names).contains(fontName);
        } catch (Throwable e) {
            return false;
        }
    }
}
