/*
 * Chooses where the download engine writes files: resolve names a video's directory and file,
 * resolveCover its cover's, and shouldDownloadCover decides whether a cover is fetched.
 */
package com.obdavex.sph.download;

import java.nio.file.Path;

/**
 * 视频号下载的保存位置：目录与文件名
 */
public interface DownloadLayoutResolver {

    record Layout(Path directory, String fileName) {
    }

    Layout resolve(String videoId, String title, String author, String resolution, String fileFormat, long durationMs);

    Layout resolveCover(String videoId, String title, String author, String resolution, String fileFormat, long durationMs);

    boolean shouldDownloadCover();
}
