/*
 * Pushes a notification as a single GET request whose path carries the device key, the title and
 * the content.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.URLUtil;

import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import com.obdavex.common.net.NetService;

import lombok.extern.slf4j.Slf4j;

/**
 * bark
 */
@Slf4j
public class BarkMessageSenderImpl implements MessageSender {
    final String key;

    /**
     * Accepts either a bare key or a full push URL; for a URL such as .../abc123/..., the first
     * word-character path segment after the host, abc123, is kept.
     */
    public BarkMessageSenderImpl(String key) {
        if (key.startsWith("http")) {
            key = ReUtil.getGroup1("https:\\/\\/api.day.app\\/(\\w+)", key);
        }
        this.key = key;
    }

    @Override
    public boolean send(MessageItem messageItem) {
        // Title and content are each fully percent-encoded because they become path segments; the
        // group query parameter is a fixed label.
        String url = "https://api.day.app/%s/%s/%s?group=一号录播".formatted(key, URLUtil.encodeAll(messageItem.getTitle()), URLUtil.encodeAll(messageItem.getContent()));
        try {
            NetService.getPage(url);
            return true;
        } catch (Exception e) {
            log.error("send Bark fail", e);
            return false;
        }

    }
}
