/*
 * Sends a notification as a GET to a user-supplied URL template with placeholders filled in from
 * the message.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.URLUtil;

import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import com.obdavex.common.net.NetService;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class WebHookMessageSenderImpl implements MessageSender {
    final String pattern;

    public WebHookMessageSenderImpl(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public boolean send(MessageItem messageItem) {
        // Replaces {title} and {content} with percent-encoded text and {type} with the raw enum
        // name; placeholders absent from the template are left alone, and getType must not return
        // null.
        String url = pattern.replace("{title}", URLUtil.encodeAll(messageItem.getTitle()))
                .replace("{content}", URLUtil.encodeAll(messageItem.getContent()))
                .replace("{type}", messageItem.getType().name());
        try {
            NetService.getPage(url);
            return true;
        } catch (Exception e) {
            log.error("send webhook fail", e);
            return false;
        }
    }
}
