/*
 * Mutable Lombok record of one file's upload, holding its path, scan and update times, status,
 * progress and the running task, with chainable setters.
 */
package com.obdavex.client.model.cache;

import com.obdavex.client.enums.UploadStatusEnum;
import com.obdavex.client.upload.progress.StreamProgressListener;
import lombok.Data;
import lombok.experimental.Accessors;

import java.time.LocalDateTime;
import java.util.concurrent.Future;

/**
 * 下载的视频信息
 */
@Data
@Accessors(chain = true)
public class UploadFileInfo {
    private String absolutePath;

    private LocalDateTime scanTime;

    private LocalDateTime updateTime;

    private LocalDateTime uploadSuccessOrFailTime;

    private StreamProgressListener streamProgressListener;

    // 当前上传执行状态
    private UploadStatusEnum uploadStatus;

    private double percentage;

    private String failMessage;

    /**
     * Handle of the submitted upload task, through which the upload can be awaited or cancelled.
     */
    private Future<?> uploadTask;

}
