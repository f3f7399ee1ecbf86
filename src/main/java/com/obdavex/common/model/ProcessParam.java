/*
 * Plain settings for launching one command; cmd is a single string, and charset, workDir and
 * progressListener stay null unless set.
 */
package com.obdavex.common.model;

import com.obdavex.common.stream.observer.ProgressListener;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.File;
import java.nio.charset.Charset;

/**
 * 运行一条命令的参数：出现 leaveTextPattern 即视为完成，最多等待 waitSecond 秒
 */
@Data
@Accessors(chain = true)
public class ProcessParam {
    private String name;
    private String cmd;
    private File workDir;
    private int waitSecond;
    private String leaveTextPattern;
    private Charset charset;
    private ProgressListener progressListener;
}
