/*
 * Guesses a link's container from an extension appearing in its lower-cased path, checking in
 * declaration order so the earlier, preferred container wins.
 */
package com.obdavex.common.enums;

import java.util.Locale;

/**
 * 链接的封装格式，顺序即优先级（越靠前越优先）；识别不了为 unknown
 */
public enum VideoContainerEnum {
    mp4(".mp4"), webm(".webm"), flv(".flv"), m3u8(".m3u8"), mpd(".mpd"), unknown(null);

    private final String suffix;

    VideoContainerEnum(String suffix) {
        this.suffix = suffix;
    }

    /**
     * 按链接路径中的扩展名识别，从不返回null
     */
    public static VideoContainerEnum getMatchContainer(String url) {
        if (url == null) {
            return unknown;
        }
        String path = url.toLowerCase(Locale.ROOT);
        // The query is cut off first so '?f=a.flv' cannot decide the result; a path containing
        // both '.mp4' and '.m3u8' still yields mp4.
        int query = path.indexOf('?');
        if (query >= 0) {
            path = path.substring(0, query);
        }
        for (VideoContainerEnum videoContainerEnum : values()) {
            if (videoContainerEnum.suffix != null && path.contains(videoContainerEnum.suffix)) {
                return videoContainerEnum;
            }
        }
        return unknown;
    }
}
