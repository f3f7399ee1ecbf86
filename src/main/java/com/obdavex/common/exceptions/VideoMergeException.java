/*
 * Checked exception that holds only a message describing the merge failure.
 */
package com.obdavex.common.exceptions;

/**
 * 下载后合并失败
 */
public class VideoMergeException extends Exception {
    public VideoMergeException(String message) {
        super(message);
    }
}
