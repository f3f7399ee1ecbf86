/*
 * result is typed Object, so readers must check its runtime type before casting.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 批量链接中的一条：链接、标题、解析结果（VideoInfo 或 VideoList）与状态文字
 */
@Data
@Accessors(chain = true)
public class BatchUrlItem {
    private String url;
    private String title;
    private Object result;
    private String message;
}
