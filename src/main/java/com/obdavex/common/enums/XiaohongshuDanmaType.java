package com.obdavex.common.enums;

/**
 * 小红书直播消息的 type 字段
 */
public enum XiaohongshuDanmaType {
    text, audience_join, light, gift_settle, refresh, praise
}
