/*
 * Identifies a codec by lower-casing the codec string and returning the first constant, in
 * declaration order, that has a key contained in it.
 */
package com.obdavex.common.enums;

import java.util.Locale;

/**
 * 视频编码，偏好设置按 ordinal+1 保存
 */
public enum VideoCodecEnum {
    h264("avc", "h264"), h265("hev", "hvc", "h265"), av1("av01", "av1"), vp9("vp09", "vp9");

    private final String[] keys;

    VideoCodecEnum(String... keys) {
        this.keys = keys;
    }

    /**
     * 按编码串（如 avc1.640028、hev1、vp09.00）匹配，匹配不到返回null
     */
    public static VideoCodecEnum match(String codec) {
        if (codec == null) {
            return null;
        }
        String value = codec.toLowerCase(Locale.ROOT);
        for (VideoCodecEnum videoCodecEnum : values()) {
            for (String key : videoCodecEnum.keys) {
                // This is a substring test: 'AVC1.640028' becomes 'avc1.640028', which contains
                // 'avc' and yields h264.
                if (value.contains(key)) {
                    return videoCodecEnum;
                }
            }
        }
        return null;
    }
}
