/*
 * Reads spreadsheet rows that each give a video path and a subtitle path. It passes a row on to
 * the supplied consumer only when both paths are present and both files exist on disk. Rows that
 * fail either check are skipped without any error. The reading library calls invoke once per row
 * and calls doAfterAllAnalysed at the end, which does nothing here.
 */
package com.obdavex.client.model;

import com.alibaba.excel.context.AnalysisContext;
import com.alibaba.excel.read.listener.ReadListener;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

public class BatchMergeSubtitleVideoListener implements ReadListener<BatchMergeSubtitleVideoExcelModel> {
    Consumer<List<File>> consumer;

    public BatchMergeSubtitleVideoListener(Consumer<List<File>> consumer) {
        this.consumer = consumer;
    }

    @Override
    public void invoke(BatchMergeSubtitleVideoExcelModel batchMergeSubtitleVideoExcelModel, AnalysisContext analysisContext) {
        if (batchMergeSubtitleVideoExcelModel.getVideoPath() == null || batchMergeSubtitleVideoExcelModel.getSubtitlePath() == null) {
            return;
        }
        File videoPath = new File(batchMergeSubtitleVideoExcelModel.getVideoPath());
        if (!videoPath.exists()) {
            return;
        }

        File subtitlePath = new File(batchMergeSubtitleVideoExcelModel.getSubtitlePath());
        if (!subtitlePath.exists()) {
            return;
        }

        // The list order is fixed: index 0 is always the video and index 1 the subtitle, so
        // consumers read the files by position.
        consumer.accept(Arrays.asList(videoPath, subtitlePath));
    }

    @Override
    public void doAfterAllAnalysed(AnalysisContext analysisContext) {

    }
}
