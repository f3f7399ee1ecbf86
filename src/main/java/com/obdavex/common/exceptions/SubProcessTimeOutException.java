/*
 * Separate from SubProcessExecutionException, so callers can catch timeouts on their own.
 */
package com.obdavex.common.exceptions;

/**
 * 子进程超时
 */
public class SubProcessTimeOutException extends Exception {
    public SubProcessTimeOutException(String message) {
        super(message);
    }
}
