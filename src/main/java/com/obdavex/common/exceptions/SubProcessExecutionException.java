/*
 * Thrown by AsyncTaskResult.waitFor, carrying the task's recorded error message.
 */
package com.obdavex.common.exceptions;

/**
 * 子进程非零退出，message 含其错误输出
 */
public class SubProcessExecutionException extends Exception {
    public SubProcessExecutionException(String message) {
        super(message);
    }
}
