/*
 * Carries one URL and key through a batch extraction and lets a caller block until another party
 * supplies a VideoInfo or an error. A one-count latch links them: setVideoInfo or setError
 * releases it, and getResult waits up to two minutes before returning the info or throwing.
 */
package com.obdavex.client.model;

import cn.hutool.core.util.StrUtil;

import com.obdavex.common.model.VideoInfo;

import lombok.Getter;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class BatchExtractWindowItem {

	private CountDownLatch countDownLatch;

	private VideoInfo videoInfo;

	@Getter
	private String url;

	@Getter
	private String key;

	private String error;

	public BatchExtractWindowItem(String url, String key){
		this.url = url;
		this.key = key;
		this.countDownLatch = new CountDownLatch(1);
	}

	public void setVideoInfo(VideoInfo videoInfo){
		// A VideoInfo with a non-blank message counts as a failure, so its message becomes the
		// error and no info is stored.
		if(StrUtil.isNotBlank(videoInfo.getMessage())){
			this.error = videoInfo.getMessage();
		}else {
			this.videoInfo = videoInfo;
		}
		this.countDownLatch.countDown();
	}

	public void setError(String error){
		this.error = error;
		this.countDownLatch.countDown();
	}

	public VideoInfo getResult() throws InterruptedException, TimeoutException {
		boolean completed = this.countDownLatch.await(2, TimeUnit.MINUTES);
		if(completed){
			if(StrUtil.isNotBlank(this.error)){
				throw new RuntimeException(this.error);
			}else {
				return this.videoInfo;
			}
		}else {
			// Nothing was set within two minutes, so the wait ends in a timeout.
			throw new TimeoutException();
		}
	}
}
