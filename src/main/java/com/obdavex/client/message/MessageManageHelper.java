/*
 * Builds the set of active notification senders from the current configuration and decides whether
 * a finished recording should trigger a notification. updateMessageInfo clears the sender list of
 * the MessageQueen singleton and re-adds one sender per channel whose settings are filled in.
 * canNotify filters by file size first and then by media kind against the per-kind notify
 * switches.
 */
package com.obdavex.client.message;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.message.impl.BarkMessageSenderImpl;
import com.obdavex.client.message.impl.DingtalkMessageSenderImpl;
import com.obdavex.client.message.impl.FeishuMessageSenderImpl;
import com.obdavex.client.message.impl.QiweiMessageSenderImpl;
import com.obdavex.client.message.impl.ServerJiangMessageSenderImpl;
import com.obdavex.client.message.impl.TelegramMessageSenderImpl;
import com.obdavex.client.message.impl.WebHookMessageSenderImpl;
import com.obdavex.client.message.impl.XizhiMessageSenderImpl;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.VideoQualityEnum;

public class MessageManageHelper {
    /**
     * Settings are read on every call, so changed settings take effect the next time a method here
     * runs.
     */
    static ConfigUtil configUtil = ConfigUtil.getInstance();

    public static void updateMessageInfo() {
        // Clearing first drops any channel whose key has since been blanked; without it, an old
        // sender would keep receiving messages.
        MessageQueen.getINSTANCE().clearSender();
        if (StrUtil.isNotBlank(configUtil.getServerJiangKey())) {
            MessageSender messageSender = new ServerJiangMessageSenderImpl(configUtil.getServerJiangKey());
            MessageQueen.getINSTANCE().addSender(messageSender);
        }
        if (StrUtil.isNotBlank(configUtil.getXizhiKey())) {
            MessageSender messageSender = new XizhiMessageSenderImpl(configUtil.getXizhiKey());
            MessageQueen.getINSTANCE().addSender(messageSender);
        }
        if (StrUtil.isNotBlank(configUtil.getQiweiKey())) {
            MessageQueen.getINSTANCE().addSender(new QiweiMessageSenderImpl(configUtil.getQiweiKey()));
        }
        if (StrUtil.isNotBlank(configUtil.getBarkKey())) {
            MessageQueen.getINSTANCE().addSender(new BarkMessageSenderImpl(configUtil.getBarkKey()));
        }
        if (StrUtil.isNotBlank(configUtil.getWebHookUrl())) {
            MessageSender messageSender = new WebHookMessageSenderImpl(configUtil.getWebHookUrl());
            MessageQueen.getINSTANCE().addSender(messageSender);
        }
        // These channels need both values; if only one is set, no sender is added and the channel
        // stays silent.
        if (StrUtil.isNotBlank(configUtil.getDingdingWebhook()) && StrUtil.isNotBlank(configUtil.getDingdingSecret())) {
            MessageSender messageSender = new DingtalkMessageSenderImpl(configUtil.getDingdingWebhook(), configUtil.getDingdingSecret());
            MessageQueen.getINSTANCE().addSender(messageSender);
        }
        if (StrUtil.isNotBlank(configUtil.getFeishuWebhook()) && StrUtil.isNotBlank(configUtil.getFeishuSecret())) {
            MessageSender messageSender = new FeishuMessageSenderImpl(configUtil.getFeishuWebhook(), configUtil.getFeishuSecret());
            MessageQueen.getINSTANCE().addSender(messageSender);
        }
        if (StrUtil.isNotBlank(configUtil.getTelegramToken()) && StrUtil.isNotBlank(configUtil.getTelegramChatId())) {
            MessageSender messageSender = new TelegramMessageSenderImpl(configUtil.getTelegramToken(), configUtil.getTelegramChatId());
            MessageQueen.getINSTANCE().addSender(messageSender);
        }
    }

    /**
     * Returns false for files smaller than the configured limit; a null size skips the size check.
     * The quality argument must not be null, since its ordinal is read.
     */
    public static boolean canNotify(VideoQualityEnum videoQualityEnum, Long size) {
        // Example: a 10 MB limit gives 10485760 bytes, so a 5000000-byte file returns false here
        // while a 20000000-byte file goes on to the type checks.
        if (size != null && configUtil.getNotifyLimitSizeMB() * 1024L * 1024L > size) {
            return false;
        }
        // Relies on enum declaration order: every constant declared at or before QDEFAULT is
        // treated as video.
        if (videoQualityEnum.ordinal() <= VideoQualityEnum.QDEFAULT.ordinal()) {
            if (configUtil.isVideoNotify()) {
                return true;
            }
        } else if (videoQualityEnum.equals(VideoQualityEnum.MP3)) {
            if (configUtil.isAudioNotify()) {
                return true;
            }
        } else {
            // Any other value that is neither IMG nor in the video range, or whose switch is off,
            // falls through to false.
            if (videoQualityEnum.equals(VideoQualityEnum.IMG) && configUtil.isImageNotify()) {
                return true;
            }
        }
        return false;
    }
}
