/*
 * Fixed concurrency choices from 4 to 64, each doubling the last, read through getConcurrent.
 */
package com.obdavex.client.enums;

public enum DownloadConcurrentMapEnum {
    four(4),eight(8),sixteen(16),thirty_two(32),sixty_four(64);
    final int concurrent;

    DownloadConcurrentMapEnum(int concurrent){
        this.concurrent = concurrent;
    }

    public int getConcurrent() {
        return concurrent;
    }
}
