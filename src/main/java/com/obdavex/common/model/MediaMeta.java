/*
 * Carries probe results for one media file: the duration, the container extension, and lists of
 * video and audio streams. The getters guard against null, so callers can read the duration or the
 * first stream of each kind without checks. toString summarises the first stream of each kind on
 * one line.
 */
package com.obdavex.common.model;

import cn.hutool.core.collection.CollUtil;
import com.obdavex.common.enums.FileExtEnum;
import lombok.Data;
import lombok.experimental.Accessors;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * 媒体文件信息（ffprobe 读出）
 */
@Data
@Accessors(chain = true)
public class MediaMeta {
    /**
     * 时长，未知为 Duration.ZERO，从不为null
     */
    private Duration duration = Duration.ZERO;
    /**
     * 封装格式对应的扩展名
     */
    private FileExtEnum fileExtEnum;
    private List<VideoStreamInfo> videoStreamInfoList = new ArrayList<>();
    private List<AudioStreamInfo> audioStreamInfoList = new ArrayList<>();

    /**
     * This guard covers a null passed to the setter, keeping the never-null promise.
     */
    public Duration getDuration() {
        return duration == null ? Duration.ZERO : duration;
    }

    /**
     * 无视频流时为null
     */
    public VideoStreamInfo getFirstVideoStream() {
        // Only the first stream is exposed here; any further streams are reachable only through
        // the lists.
        return CollUtil.isEmpty(videoStreamInfoList) ? null : videoStreamInfoList.get(0);
    }

    /**
     * 无音频流时为null
     */
    public AudioStreamInfo getFirstAudioStream() {
        return CollUtil.isEmpty(audioStreamInfoList) ? null : audioStreamInfoList.get(0);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Seconds are truncated; the segment for a missing stream kind is left out, and null audio
        // fields print as the text null.
        sb.append("时长:").append(getDuration().toSeconds()).append("s");
        VideoStreamInfo video = getFirstVideoStream();
        if (video != null) {
            sb.append(",视频:").append(video.getPackageFormat()).append(" ").append(video.getResolutionRatio())
                    .append(" ").append(video.getVideoFps()).append("fps ").append(video.getBitrate()).append("kbps");
        }
        AudioStreamInfo audio = getFirstAudioStream();
        if (audio != null) {
            sb.append(",音频:").append(audio.getPackageFormat()).append(" ").append(audio.getAudioFrequency())
                    .append("Hz ").append(audio.getTrack());
        }
        return sb.toString();
    }
}
