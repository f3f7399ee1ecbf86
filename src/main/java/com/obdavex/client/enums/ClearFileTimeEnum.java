/*
 * Preset file ages in hours, each with a Chinese label, for a cleanup setting; the largest, 720
 * hours, is thirty days.
 */
package com.obdavex.client.enums;

public enum ClearFileTimeEnum {

    /**
     * NOT_WORK means no cleanup and holds -1 rather than an hour count.
     */
    NOT_WORK("不清理", -1),
    ONE_HOUR("一小时", 1),
    SIX_HOUR("六小时", 6),
    ONE_DAY("一天", 24),
    TWO_DAY("两天", 48),
    THREE_DAY("三天", 72),
    SEVEN_DAY("七天", 168),
    ONE_MONTH("一个月", 720);

    String desc;
    int hour;

    ClearFileTimeEnum(String desc, int hour) {
        this.desc = desc;
        this.hour = hour;
    }

    public String getDesc() {
        return desc;
    }

    public int getHour() {
        return hour;
    }
}
