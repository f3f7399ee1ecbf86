/*
 * Row of video_list: content stored per host and vid within a group, with order, hasMore flag, end
 * cursor and creation time as text.
 */
package com.obdavex.client.model;

import lombok.Data;

/**
 * video_list 表
 */
@Data
public class VideoListEntity {
    private Integer id;
    private String groupId;
    private String vid;
    private String host;
    private Integer hasMore;
    private Integer listOrder;
    private String content;
    private String endCursor;
    private String createTime;
}
