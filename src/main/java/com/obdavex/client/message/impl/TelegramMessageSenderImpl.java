/*
 * Sends a Telegram bot message by posting a form-encoded body with the chat id and the text to the
 * bot's sendMessage endpoint.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.URLUtil;

import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class TelegramMessageSenderImpl implements MessageSender {
    String CUSTOM_ROBOT_TOKEN;
    String chatId;

    /**
     *
     * @param customRobotToken    机器人ＴＯＫＥＮ
     * @param chatId              聊天id
     */
    public TelegramMessageSenderImpl(String customRobotToken, String chatId) {
        CUSTOM_ROBOT_TOKEN = customRobotToken;
        this.chatId = chatId;
    }

    public boolean send(MessageItem messageItem) {
        try {
            // 发送
            String url = "https://api.telegram.org/bot%s/sendMessage".formatted(CUSTOM_ROBOT_TOKEN);
            // The body is form-urlencoded: the text, made of title and content joined by a
            // newline, is percent-encoded, while chat_id is inserted as given.
            RequestParam requestParam = RequestParam.newInstance(url)
                   .setContentType(RequestParam.URLENCODED_CONTENT_TYPE)
                   .setBody("chat_id=%s&text=%s".formatted(chatId, URLUtil.encodeAll(messageItem.getTitle() + "\n" + messageItem.getContent())));
            String rsp = NetService.getPage(requestParam);

            log.info("send telegram:" + rsp);
            // Returns true whenever the call does not throw; the API's reply is only logged.
            return true;
        } catch (Exception e) {
            log.error("send telegram fail", e);
            return false;
        }
    }

}
