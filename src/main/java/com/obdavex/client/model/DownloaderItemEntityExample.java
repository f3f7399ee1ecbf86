package com.obdavex.client.model;

/**
 * downloader_item 的查询条件 (无条件即全部)
 */
public class DownloaderItemEntityExample {
}
