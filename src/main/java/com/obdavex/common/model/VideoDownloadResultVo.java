/*
 * Single-field response holding the address of the finished file.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务器下载完成后的文件地址
 */
@Data
@Accessors(chain = true)
public class VideoDownloadResultVo {
    private String downloadUrl;
}
