/*
 * Row of parse_history: one parsed link with its site, vid, title and author, parse times and
 * result, and download status, finish time and quality, all as text.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * parse_history 表
 */
@Data
@Accessors(chain = true)
public class ParseHistoryEntity {
    private Integer id;
    private String siteName;
    private String vid;
    private String videoUrl;
    private String title;
    private String author;
    private String parseStartTime;
    private String parseEndTime;
    private String parseResult;
    private String downloadStatus;
    private String downloadFinishTime;
    private String downloadQuality;
}
