/*
 * Row model for an Excel sheet pairing videos with subtitles: column one holds a video path and
 * column two its subtitle path, each 80 wide, with fixed header and row heights.
 */
package com.obdavex.client.model;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;

import lombok.Data;

import java.io.Serializable;

@HeadRowHeight(20)
@ContentRowHeight(18)
@Data
public class BatchMergeSubtitleVideoExcelModel implements Serializable {

	@ColumnWidth(80)
	@ExcelProperty(value = "视频路径", index = 0)
	private String videoPath;

	@ColumnWidth(80)
	@ExcelProperty(value = "字幕路径", index = 1)
	private String subtitlePath;
}
