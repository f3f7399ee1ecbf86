/*
 * Broadcast state that a VideoInfo carries in its status field.
 */
package com.obdavex.common.enums;

/**
 * 直播间状态
 */
public enum VideoStatusEnum {
    online, offline
}
