/*
 * Row model for an exported Excel sheet that sets each video before compression beside its result:
 * paths and metadata text side by side in four 50-wide columns with Chinese headers.
 */
package com.obdavex.client.model;

import com.alibaba.excel.annotation.ExcelProperty;
import com.alibaba.excel.annotation.write.style.ColumnWidth;
import com.alibaba.excel.annotation.write.style.ContentRowHeight;
import com.alibaba.excel.annotation.write.style.HeadRowHeight;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * Chained setters let one row be filled in a single expression.
 */
@HeadRowHeight(20)
@ContentRowHeight(18)
@Data
@Accessors(chain = true)
public class BatchCompressVideoExportExcelModel implements Serializable {

	@ExcelProperty("压缩前视频路径")
	@ColumnWidth(50)
	private String videoPath;

	@ExcelProperty("压缩前视频元信息")
	@ColumnWidth(50)
	private String videoMeta;

	@ExcelProperty("压缩后视频路径")
	@ColumnWidth(50)
	private String compressVideoPath;

	@ExcelProperty("压缩后视频元信息")
	@ColumnWidth(50)
	private String compressVideoMeta;
}
