/*
 * Serializable settings passed along with a VideoInfo. No field has a default value, so the
 * wrapper fields and strings start null, while rateLimit and the two flags start at 0 and false.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.util.Map;

/**
 * 下载参数：协议头、并发、限速、目录及下载器选择
 */
@Data
@Accessors(chain = true)
public class DownloadConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private Map<String, String> headers;
    private Integer downloadConcurrent;
    private String destDir;
    private String tempDir;
    /**
     * 每秒最大字节数
     */
    private int rateLimit;
    private boolean m3u8UseNM3u8DL;
    private boolean youtubePreferUseYtDlp;
    private String ytDlpCookiePath;
    /**
     * VideoInfo.getDownloadName falls back to this name when its own name is blank.
     */
    private String downloadName;
    /**
     * 分组子目录名，null 表示不分组
     */
    private String groupName;
}
