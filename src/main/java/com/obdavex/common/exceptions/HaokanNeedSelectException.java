/*
 * Carries no message or payload; callers react to its type alone.
 */
package com.obdavex.common.exceptions;

/**
 * 好看视频批量提取需选择类型
 */
public class HaokanNeedSelectException extends Exception {
    public HaokanNeedSelectException() {
        super();
    }
}
