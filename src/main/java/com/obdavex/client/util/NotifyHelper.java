/*
 * Reports a download outcome: when ConfigUtil has audio enabled it plays a success or failure
 * sound, then queues the title and content on the MessageQueen singleton with the download message
 * type for both outcomes.
 */
package com.obdavex.client.util;

import com.obdavex.client.enums.MessageTypeEnum;
import com.obdavex.client.message.MessageQueen;

public class NotifyHelper {
    public static void onSuccessNotify(String title, String content) {
        playAudio(true);
        MessageQueen.getINSTANCE().add(MessageTypeEnum.download, title, content);

    }

    public static void onFailNotify(String title, String content) {
        playAudio(false);
        MessageQueen.getINSTANCE().add(MessageTypeEnum.download, title, content);
    }

    private static void playAudio(boolean success) {
        boolean audioOpen = ConfigUtil.getInstance().isAudioOpen();
        if (audioOpen) {
            if (success) {
                AudioUtil.playSuccess();
            } else {
                AudioUtil.playFail();
            }
        }
    }
}
