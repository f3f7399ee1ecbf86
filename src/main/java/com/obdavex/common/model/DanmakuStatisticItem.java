/*
 * Holds the counts of messages, entries, gifts and likes for one statistics window, plus a tally
 * for each gift, all filled through chained setters.
 */
package com.obdavex.common.model;

import cn.hutool.json.JSONObject;
import lombok.Data;
import lombok.experimental.Accessors;

import java.time.Duration;

/**
 * 一段时间内的直播消息统计；toString 为统计文件中的一行 JSON
 */
@Data
@Accessors(chain = true)
public class DanmakuStatisticItem {
    /**
     * 自录制开始的时长
     */
    private Duration duration;
    private int danmakuCount;
    private int enterCount;
    private int giftCount;
    private int likeCount;
    /**
     * {礼物名: 数量}
     */
    private JSONObject giftData;

    @Override
    public String toString() {
        // JSONObject(true) keeps insertion order, so the keys always come out in the order set
        // below.
        JSONObject json = new JSONObject(true);
        // The duration is written as whole seconds with milliseconds truncated, and null becomes
        // 0; a null giftData becomes {}, so every line has all six keys.
        json.set("duration", duration == null ? 0 : duration.getSeconds());
        json.set("danmakuCount", danmakuCount);
        json.set("enterCount", enterCount);
        json.set("giftCount", giftCount);
        json.set("likeCount", likeCount);
        json.set("giftData", giftData == null ? new JSONObject() : giftData);
        return json.toString();
    }
}
