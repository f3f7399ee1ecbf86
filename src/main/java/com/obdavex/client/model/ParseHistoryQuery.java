/*
 * Filter and paging input for parse history lookups.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 解析历史查询条件: keyword 匹配链接/标题/作者/vid, parseResult 匹配结果开头; 空白即不过滤
 */
@Data
@Accessors(chain = true)
public class ParseHistoryQuery {
    private String keyword;
    private String parseResult;
    /**
     * Paging: the rows per page and the number of rows to skip.
     */
    private int pageSize;
    private int offset;
}
