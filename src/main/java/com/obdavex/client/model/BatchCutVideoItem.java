/*
 * Pairs one video file in a batch cut with its metadata text, using chained setters.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.io.File;

@Data
@Accessors(chain = true)
public class BatchCutVideoItem {

	public BatchCutVideoItem(){

	}

	private File videoFile;

	private String metaInfo;
}
