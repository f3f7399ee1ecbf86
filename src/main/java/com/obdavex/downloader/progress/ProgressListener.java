/*
 * Receives the ProgressBar itself, so it can read current counts and text.
 */
package com.obdavex.downloader.progress;

/**
 * 下载进度变化时收到通知
 */
public interface ProgressListener {

    void onNotify(ProgressBar progressBar);
}
