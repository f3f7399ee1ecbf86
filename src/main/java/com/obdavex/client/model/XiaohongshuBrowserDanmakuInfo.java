/*
 * One live message captured in the browser: its kind, sender name and id, text, and for gifts the
 * gift name and count.
 */
package com.obdavex.client.model;

import com.obdavex.common.enums.XiaohongshuDanmaType;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 浏览器抓到的一条直播消息
 */
@Data
@Accessors(chain = true)
public class XiaohongshuBrowserDanmakuInfo {
    private XiaohongshuDanmaType xiaohongshuDanmaType;
    private String username;
    private String userId;
    private String content;
    private String giftName;
    private Integer giftCount;
}
