/*
 * Row of downloader_item: one download's title, video info, status, size text and last update
 * time.
 */
package com.obdavex.client.model;

import java.util.Date;

import lombok.Data;

/**
 * downloader_item 表
 */
@Data
public class DownloaderItemEntity {
    private Integer id;
    private String title;
    private String videoInfo;
    private String status;
    private String fileSize;
    private Date updateTime;
}
