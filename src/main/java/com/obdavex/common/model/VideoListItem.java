/*
 * Chained-setter bean for one entry of a video list, with every field kept as free-form text.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 视频列表中的一条
 */
@Data
@Accessors(chain = true)
public class VideoListItem {
    private String url;
    private String title;
    private String publishTime;
    private String duration;
    private String uploader;
}
