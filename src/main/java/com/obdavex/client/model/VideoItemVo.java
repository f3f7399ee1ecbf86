/*
 * Lombok data holder for one playable version of a video, with chainable setters that return the
 * same object.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 视频相关信息
 */
@Data
@Accessors(chain = true)
public class VideoItemVo {

    private String baseUrl;

    /**
     * 清晰度对应的序号
     */
    private String quality;


    // 各视频类型的别名
    private String qualityAlias;


    // 视频的文件类型
    private String fileType;


    // 各视频类型的扩展名
    private String fileExt;
}
