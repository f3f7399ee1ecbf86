package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 下载失败上报的请求体, 原样序列化为 JSON 发给后台; 目前没有调用方填写字段。
 */
@Data
@Accessors(chain = true)
public class DownloadFailReportParam {
}
