/*
 * Implementations run an external command built from the parameter map and return its output.
 */
package com.obdavex.extractor.service;

import java.util.Map;

/**
 * 外部命令执行器: 解析器需要借助外部脚本时, 由实现方执行并返回输出。
 */
public interface CmdExecutor {

    String getNodeJsOuterExecute(Map<String, String> params) throws Exception;
}
