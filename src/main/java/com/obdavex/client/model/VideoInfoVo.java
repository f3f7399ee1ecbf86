package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * 视频相关信息
 */
@Data
@Accessors(chain = true)
public class VideoInfoVo extends BaseVideoInfoVo {

    // 番剧下各版本的视频
    private List<VideoItemVo> videoItemVoList;


    // 集数名称, 例如 88集、电影
    private String displayTitle;
}
