/*
 * quality takes VideoQualityEnum.getQuality, which is the constant's name.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务器下载请求
 */
@Data
@Accessors(chain = true)
public class VideoDownloadParam {
    private String host;
    private String vid;
    private String quality;
    private String source;
}
