/*
 * Sends a MessageItem to a xizhi channel as a GET request built from a channel key and the
 * URL-encoded title and content, then reads the JSON reply to decide success. The key is fixed at
 * construction, given either bare or inside a full channel URL.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.URLUtil;

import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.utils.MyJsonUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class XizhiChannelMessageSenderImpl implements MessageSender {
    private static final Logger log = LoggerFactory.getLogger(XizhiChannelMessageSenderImpl.class);
    final String key;

    public XizhiChannelMessageSenderImpl(String key) {
        if (key.startsWith("https")) {
            // https://xizhi.qqoq.net/XXXXXX.channel
            key = ReUtil.getGroup1("https:\\/\\/xizhi.qqoq.net\\/(\\w+).channel", key);
        }
        this.key = key;
    }

    @Override
    public boolean send(MessageItem messageItem) {
        // encodeAll percent-encodes every reserved character, so an & or = in the title or content
        // cannot split the query string.
        String url = "https://xizhi.qqoq.net/%s.channel?title=%s&content=%s".formatted(key, URLUtil.encodeAll(messageItem.getTitle()), URLUtil.encodeAll(messageItem.getContent()));
        try {
            String rsp = NetService.getPage(url);
            Integer code = MyJsonUtil.getOneObjectByPathKey("code", rsp);
            // Only a JSON code of 200 counts as success; any other code logs the reply's message
            // and returns false.
            if (code == 200) {
                return true;
            }
            String message = MyJsonUtil.getOneObjectByPathKey("message", rsp);
            log.error("send xizhi fail:{}", message);
            return false;
        } catch (Exception e) {
            log.error("send xizhi fail", e);
            return false;
        }
    }
}
