/*
 * Holds one batch merge job: the video file, the subtitle file and the merged result file, with
 * chained setters.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.File;

/**
 * 批量字幕视频合并项
 */
@Data
@Accessors(chain = true)
public class BatchMergeSubtitleVideoItem {

    private File videoFile;

    private File subitleFile;

    private File result;
}
