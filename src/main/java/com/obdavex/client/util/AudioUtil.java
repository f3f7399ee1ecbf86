/*
 * Plays short WAV sounds from the classpath through a Java Sound Clip. playSuccess and playFail
 * wrap playAudio with fixed resource paths and log any failure instead of throwing it.
 */
package com.obdavex.client.util;

import java.net.URL;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AudioUtil {

    private final static Logger log = LoggerFactory.getLogger(AudioUtil.class);

    /**
     * 播放音频文件的方法
     */
    public static void playAudio(String res) throws Exception {
        // A leading slash resolves the path from the classpath root; a missing file gives null.
        URL resource = AudioUtil.class.getResource(res);
        // Only checked when assertions are enabled; otherwise a null resource fails in
        // getAudioInputStream.
        assert resource != null;
        AudioInputStream audioIn = AudioSystem.getAudioInputStream(resource);

        AudioFormat format = audioIn.getFormat();
        // 创建一个剪辑
        DataLine.Info info = new DataLine.Info(Clip.class, format);
        Clip audioClip = (Clip) AudioSystem.getLine(info);
        // 打开这个音频文件
        audioClip.open(audioIn);
        // The clip has already loaded the whole stream in open, so the input can be closed at
        // once.
        audioIn.close();
        // 播放结束后释放剪辑
        audioClip.addLineListener(event -> {
            if (event.getType() == LineEvent.Type.STOP) {
                audioClip.close();
            }
        });
        // 开始播放
        audioClip.start();
    }

    public static void playSuccess() {
        try {
            AudioUtil.playAudio("/audio/success.wav");
        } catch (Exception e) {
            log.error("playAudio fail", e);
        }
    }

    public static void playFail() {
        try {
            AudioUtil.playAudio("/audio/fail.wav");
        } catch (Exception e) {
            log.error("playAudio fail", e);
        }
    }
}
