/*
 * Holds a single constant, and name() returns the lowercase "downloader".
 */
package com.obdavex.common.enums;

/**
 * 请求来源客户端
 */
public enum ClientSourceEnum {
    downloader
}
