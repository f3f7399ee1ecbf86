/*
 * Builds a short text for the first audio stream of a MediaMeta: the package format, then the
 * frequency with "Hz" and the track value, each appended only when not null, or "无" when there is
 * no meta or no audio stream.
 */
package com.obdavex.common.utils;

import com.obdavex.common.model.AudioStreamInfo;
import com.obdavex.common.model.MediaMeta;

public class MediaHelper {

    /**
     * 第一路音频的简述，如 "aac 44100Hz stereo"；没有音频时为 "无"
     */
    public static String formatAudioDesc(MediaMeta mediaMeta) {
        AudioStreamInfo audio = mediaMeta == null ? null : mediaMeta.getFirstAudioStream();
        if (audio == null) {
            return "无";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(audio.getPackageFormat()));
        if (audio.getAudioFrequency() != null) {
            sb.append(' ').append(audio.getAudioFrequency()).append("Hz");
        }
        if (audio.getTrack() != null) {
            sb.append(' ').append(audio.getTrack());
        }
        return sb.toString();
    }
}
