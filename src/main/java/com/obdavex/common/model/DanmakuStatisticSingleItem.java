/*
 * Immutable pair of a message type and an optional gift tally; the one-argument constructor leaves
 * giftData null, so readers must handle null.
 */
package com.obdavex.common.model;

import cn.hutool.json.JSONObject;
import com.obdavex.common.enums.DanmakuType;
import lombok.Data;

/**
 * 一条待统计的直播消息：类型，礼物时带 {礼物名: 数量}
 */
@Data
public class DanmakuStatisticSingleItem {
    private final DanmakuType type;
    private final JSONObject giftData;

    public DanmakuStatisticSingleItem(DanmakuType type) {
        this(type, null);
    }

    public DanmakuStatisticSingleItem(DanmakuType type, JSONObject giftData) {
        this.type = type;
        this.giftData = giftData;
    }
}
