/*
 * Preset intervals in minutes, each with a Chinese label, for the danmaku live check setting.
 */
package com.obdavex.client.enums;

public enum DanmakuLiveCheckEnum {

    /**
     * NOT_WORK means no checking and holds -1 where every other constant holds a positive
     * interval.
     */
    NOT_WORK ("不检测", -1),
    ONE_MINUTE ("一分钟", 1),
    TWO_MINUTE ("两分钟", 2),
    FIVE_MINUTE ("五分钟", 5),
    TEN_MINUTE ("十分钟", 10),
    THIRTY_MINUTE ("三十分钟", 30);

    String desc;
    int minute;

    DanmakuLiveCheckEnum(String desc, int minute){
        this.desc = desc;
        this.minute = minute;
    }

    public String getDesc() {
        return desc;
    }

    public int getMinute() {
        return minute;
    }
}
