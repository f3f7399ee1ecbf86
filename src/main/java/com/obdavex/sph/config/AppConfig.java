/*
 * Holds the proxy port and download directory, with chained Lombok setters. loadForObdavex starts
 * from the caller's port and replaces it with a positive port saved in sph-config.json, write
 * saves the current fields to that file, and resolveDownloadDir turns the directory into an
 * absolute path and creates it. IOExceptions while reading, writing or creating directories are
 * only logged, so the caller still gets a value back.
 */
package com.obdavex.sph.config;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.util.JacksonUtil;
import com.obdavex.client.util.SystemUtil;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import lombok.Data;
import lombok.experimental.Accessors;
import lombok.extern.slf4j.Slf4j;

/**
 * 视频号模块配置：代理端口与下载目录，保存在配置目录下的 sph-config.json
 */
@Slf4j
@Data
@Accessors(chain = true)
public class AppConfig {

    private int port;
    private String downloadDir;

    private static File file() {
        return new File(SystemUtil.CONFIG_HOME, "sph-config.json");
    }

    /**
     * 读取已保存的端口（没有时用传入的端口），下载目录始终取客户端的保存目录
     */
    public static AppConfig loadForObdavex(String downloadDir, int port) {
        AppConfig config = new AppConfig().setPort(port);
        File file = file();
        if (file.isFile()) {
            try {
                AppConfig saved = JacksonUtil.getObjectMapper().readValue(file, AppConfig.class);
                // A saved port of 0 or less is ignored: a file with port 0 and a caller port of
                // 8080 gives 8080.
                if (saved.getPort() > 0) {
                    config.setPort(saved.getPort());
                }
            } catch (IOException e) {
                log.warn("read sph config fail: {}", file, e);
            }
        }
        // The directory always comes from the caller, even though write also saves downloadDir to
        // the file.
        return config.setDownloadDir(downloadDir);
    }

    public void write() {
        File file = file();
        try {
            Files.createDirectories(file.getParentFile().toPath());
            JacksonUtil.getObjectMapper().writeValue(file, this);
        } catch (IOException e) {
            log.warn("write sph config fail: {}", file, e);
        }
    }

    /**
     * 下载目录（为空时是 ~/Downloads），不存在时创建
     */
    public Path resolveDownloadDir() {
        // Blank covers null, empty and whitespace-only; then a user.home of /home/a gives
        // /home/a/Downloads.
        Path dir = Path.of(StrUtil.isBlank(downloadDir) ? System.getProperty("user.home") + File.separator + "Downloads" : downloadDir)
                .toAbsolutePath();
        try {
            Files.createDirectories(dir);
        } catch (IOException e) {
            // A failed creation is only logged, so the returned path may not exist.
            log.warn("create sph download dir fail: {}", dir, e);
        }
        return dir;
    }
}
