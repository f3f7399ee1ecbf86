/*
 * Content kinds recorded on a probed link or a downloadable item.
 */
package com.obdavex.common.enums;

public enum FileTypeEnum {
    text, video, audio, image, file
}
