/*
 * Result of probing a link; hlsType and dashType mark HLS or DASH manifests and default to false,
 * while the other fields default to null.
 */
package com.obdavex.common.model;

import com.obdavex.common.enums.FileTypeEnum;
import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 链接探测结果：跳转后的地址、文件名、扩展名、类型
 */
@Data
@Accessors(chain = true)
public class UrlInfo {
    private String destUrl;
    private String fileName;
    private String fileExt;
    private FileTypeEnum fileTypeEnum;
    private boolean hlsType;
    private boolean dashType;
}
