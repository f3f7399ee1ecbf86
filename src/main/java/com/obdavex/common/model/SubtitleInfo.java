/*
 * Groups subtitle items for each language with the site, title, id, cover and download settings;
 * the item list starts null, not empty.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.VideoHostEnum;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

/**
 * 字幕提取结果
 */
@Data
@Accessors(chain = true)
public class SubtitleInfo {
    private VideoHostEnum videoHostEnum;
    private String title;
    private String vid;
    private String cover;
    private DownloadConfig downloadConfig;
    private List<SubtitleInfoItem> subtitleInfoItemList;
}
