/*
 * crf is a primitive and reads 0 when unset, unlike the nullable bitrate, frameRate and threads.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 压缩参数：编码器、预设、crf；码率（kbps）、帧率、线程数可为null
 */
@Data
@Accessors(chain = true)
public class VideoCompressParam {
    private String codec;
    private String preset;
    private int crf;
    private Integer bitrate;
    private Integer frameRate;
    private Integer threads;
}
