/*
 * Joins the non-null parts of a key with a separator using each part's toString; when no parts are
 * given or all are null, the result is an empty string.
 */
package com.obdavex.common.utils;

import java.util.StringJoiner;

public class KeyUtil {

    /**
     * 用分隔符拼接各部分，null 的部分跳过，如 ("_", "a", null, 1) 得到 "a_1"
     */
    public static String constructKey(String separator, Object... parts) {
        StringJoiner joiner = new StringJoiner(separator);
        if (parts != null) {
            for (Object part : parts) {
                if (part != null) {
                    joiner.add(part.toString());
                }
            }
        }
        return joiner.toString();
    }
}
