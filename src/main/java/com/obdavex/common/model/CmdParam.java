/*
 * Executor name plus string parameters; both stay null unless set.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Map;

/**
 * 远程命令：执行器名与参数
 */
@Data
@Accessors(chain = true)
public class CmdParam {
    private String executor;
    private Map<String, String> params;
}
