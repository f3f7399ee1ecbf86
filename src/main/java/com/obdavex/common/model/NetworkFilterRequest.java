/*
 * Holds a single regex string; nothing here compiles or checks it.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 浏览器网络抓取条件：地址匹配的正则
 */
@Data
@Accessors(chain = true)
public class NetworkFilterRequest {
    private String urlFilterPattern;
}
