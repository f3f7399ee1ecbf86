/*
 * Both fields are boxed Integers that may be null; unboxing a missing value throws.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 服务器下载状态：status 小于2准备中，2完成，大于2失败（5无权限）；progress 为百分比
 */
@Data
@Accessors(chain = true)
public class VideoDownloadStatusVo {
    private Integer status;
    private Integer progress;
}
