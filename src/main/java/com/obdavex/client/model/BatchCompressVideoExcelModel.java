/*
 * Row model for an Excel sheet of videos to compress, one video path per row in the first column,
 * with fixed header and content row heights.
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
public class BatchCompressVideoExcelModel implements Serializable {

	/**
	 * Index 0 binds this field to the first column regardless of its header text.
	 */
	@ColumnWidth(80)
	@ExcelProperty(value = "视频路径", index = 0)
	private String videoPath;
}
