package com.obdavex.common.exceptions;

/**
 * 需要cookie才能解析
 */
public class NeedCookieException extends Exception {
}
