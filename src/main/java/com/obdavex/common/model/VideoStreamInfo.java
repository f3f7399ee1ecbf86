/*
 * Chained-setter bean for one video stream, which FfmpegUtil fills from ffprobe with resolution as
 * "WxH" and bitrate in kbps.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 视频流：编码名、分辨率（宽x高）、帧率、比特率（kbps）
 */
@Data
@Accessors(chain = true)
public class VideoStreamInfo {
    private String packageFormat;
    private String resolutionRatio;
    private String videoFps;
    private Long bitrate;
}
