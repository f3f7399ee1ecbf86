/*
 * Four message kinds with lowercase names, which name() returns as written.
 */
package com.obdavex.common.enums;

/**
 * 直播消息类型
 */
public enum DanmakuType {
    danmaku, enter, gift, like
}
