/*
 * Lists the preset durations a user can pick, each pairing a Chinese display label with a length
 * in seconds.
 */
package com.obdavex.client.enums;

public enum AutoMonitorDurationEnum {

    /**
     * The custom choice carries 0 seconds rather than a real length.
     */
    self("自定义", 0),
    S20("20秒", 20),
    S30("30秒", 30),
    S60("60秒", 60),
    M2("2分钟", 120),
    M5("5分钟", 300),
    M10("10分钟", 600);

    String desc;
    int durationSecond;

    AutoMonitorDurationEnum(String desc, int durationSecond) {
        this.desc = desc;
        this.durationSecond = durationSecond;
    }

    public String getDesc() {
        return desc;
    }

    public int getDurationSecond() {
        return durationSecond;
    }
}
