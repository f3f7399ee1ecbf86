/*
 * Preset hour spans with Chinese labels for an upload time setting, running from one hour to 720
 * hours.
 */
package com.obdavex.client.enums;

public enum UploadFileTimeEnum {

    /**
     * Unlike the cleanup presets, there is no NOT_WORK entry here, so each constant holds a
     * positive hour count.
     */
    ONE_HOUR("一小时", 1),
    SIX_HOUR("六小时", 6),
    ONE_DAY("一天", 24),
    TWO_DAY("两天", 48),
    THREE_DAY("三天", 72),
    SEVEN_DAY("七天", 168),
    ONE_MONTH("一个月", 720);

    String desc;
    int hour;

    UploadFileTimeEnum(String desc, int hour) {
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
