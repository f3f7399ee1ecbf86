/*
 * MediaMeta.toString prints these as codec, frequency followed by Hz, and track.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 音频流：编码名、采样率（Hz）、声道
 */
@Data
@Accessors(chain = true)
public class AudioStreamInfo {
    private String packageFormat;
    private Integer audioFrequency;
    private String track;
}
