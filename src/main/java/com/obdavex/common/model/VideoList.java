/*
 * Holds one page of a user or channel video list, built with chained setters; hasMore starts false
 * and the item list starts empty, so callers can append items without null checks.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.VideoHostEnum;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.ArrayList;
import java.util.List;

/**
 * 用户/频道页的视频列表，可分页继续提取
 */
@Data
@Accessors(chain = true)
public class VideoList {
    private String id;
    private String url;
    private String title;
    private VideoHostEnum videoHostEnum;
    private Integer maxCount;
    private Boolean hasMore = false;
    private String startCursor;
    private List<VideoListItem> videoListItemList = new ArrayList<>();
}
