/*
 * Drives the toolbox tab's Excel import and export against two clips made once in a shared temp
 * folder. The subtitle test writes a sheet of video and subtitle pairs and checks which rows the
 * tab keeps. The compress test imports video paths, runs the compression to completion, exports,
 * and reads the export back by column index.
 */
package com.obdavex.client.service;

import com.alibaba.excel.EasyExcel;
import com.obdavex.client.model.ToolBatchCompressVideoListTable;
import com.obdavex.client.model.ToolBatchMergeSubtitleVideoListTable;
import com.obdavex.client.ui.ToolboxTab;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The toolbox tab's batch sheets: an imported sheet fills the batch rows, and the compress export writes
 * the before/after sheet.
 */
class ToolboxBatchExcelTest {

    static Path dir;
    static File a;
    static File b;

    @BeforeAll
    static void setUp() throws Exception {
        // Only set when absent, so a config home given on the command line or by an earlier test
        // class is kept.
        if (System.getProperty("obdavex.config.home") == null) {
            System.setProperty("obdavex.config.home", Files.createTempDirectory("toolbox-config").toString());
        }
        dir = Files.createTempDirectory("toolbox-excel");
        // Both clips come from FfmpegServiceTest.make; the compress test expects their probed
        // metadata to name h264.
        a = FfmpegServiceTest.make(dir, "a.mp4");
        b = FfmpegServiceTest.make(dir, "b.mp4");
    }

    @Test
    void subtitleSheetFillsRowsOfExistingPairs() {
        File sheet = dir.resolve("subtitle.xlsx").toFile();
        // Three data rows under a two-column header. The third names a subtitle file that does not
        // exist, so only the first two should reach the model, stored as absolute paths in sheet
        // order.
        EasyExcel.write(sheet).head(List.of(List.of("视频路径"), List.of("字幕路径"))).sheet().doWrite(List.of(
                List.of(a.getPath(), b.getPath()), List.of(b.getPath(), a.getPath()), List.of(a.getPath(), dir.resolve("missing.srt").toString())));
        ToolboxTab tab = new ToolboxTab();
        tab.importSubtitleExcel(sheet);
        DefaultTableModel model = tab.getSubtitleModel();
        assertEquals(2, model.getRowCount());
        assertEquals(b.getAbsolutePath(), model.getValueAt(0, ToolBatchMergeSubtitleVideoListTable.Header.subtitlePath.ordinal()));
        assertEquals(b.getAbsolutePath(), model.getValueAt(1, ToolBatchMergeSubtitleVideoListTable.Header.videoPath.ordinal()));
    }

    @Test
    void compressSheetImportThenExportBeforeAndAfter() throws Exception {
        File sheet = dir.resolve("compress.xlsx").toFile();
        EasyExcel.write(sheet).head(List.of(List.of("视频路径"))).sheet().doWrite(List.of(List.of(a.getPath()), List.of(b.getPath())));
        ToolboxTab tab = new ToolboxTab();
        tab.importCompressExcel(sheet);
        DefaultTableModel model = tab.getCompressModel();
        assertEquals(2, model.getRowCount());
        assertTrue(((String) model.getValueAt(1, ToolBatchCompressVideoListTable.Header.videoMeta.ordinal())).contains("h264"));

        // startCompress returns a future, and waiting on it for up to two minutes means the export
        // sees finished rows. Each output lands beside its source as <name>_compress.mp4.
        tab.startCompress().get(2, TimeUnit.MINUTES);
        File export = dir.resolve("export.xlsx").toFile();
        tab.exportCompressExcel(export);
        // doReadSync skips the header row, so rows holds only the two data rows, keyed by column:
        // 0 source path, 1 source metadata, 2 compressed path, 3 compressed metadata.
        List<Map<Integer, String>> rows = EasyExcel.read(export).sheet().doReadSync();
        assertEquals(2, rows.size());
        assertEquals(a.getAbsolutePath(), rows.get(0).get(0));
        File compressed = new File(rows.get(1).get(2));
        assertEquals(new File(dir.toFile(), "b_compress.mp4"), compressed);
        assertTrue(FfmpegServiceTest.probe(compressed).contains("h264|video"));
        assertTrue(rows.get(0).get(1).contains("h264") && rows.get(1).get(3).contains("h264"), rows.toString());
    }
}
