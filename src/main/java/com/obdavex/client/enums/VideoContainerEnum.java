/*
 * Target containers for remuxing; each lowercased name becomes the output file's extension.
 */
package com.obdavex.client.enums;

/**
 * 视频转容器
 */
public enum VideoContainerEnum {
    MP4,
    FLV,
    MOV
}
