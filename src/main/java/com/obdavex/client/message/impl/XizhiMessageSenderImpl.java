/*
 * Sends a notification to a key-based push service by GET and checks the JSON reply's code field
 * to decide success.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.URLUtil;

import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.utils.MyJsonUtil;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class XizhiMessageSenderImpl implements MessageSender {
    final String key;

    public XizhiMessageSenderImpl(String key) {
        // A full push URL is reduced to the word-character key before .send; only values starting
        // with https are parsed, anything else is treated as the bare key.
        if (key.startsWith("https")) {
            key = ReUtil.getGroup1("https:\\/\\/xizhi.qqoq.net\\/(\\w+).send", key);
        }
        this.key = key;
    }

    @Override
    public boolean send(MessageItem messageItem) {
        String url = "https://xizhi.qqoq.net/%s.send?title=%s&content=%s".formatted(key, URLUtil.encodeAll(messageItem.getTitle()), URLUtil.encodeAll(messageItem.getContent()));
        try {
            String rsp = NetService.getPage(url);
            // Only a reply whose code equals 200 counts as success; otherwise the reply's message
            // field is logged and false is returned.
            Integer code = MyJsonUtil.getOneObjectByPathKey("code", rsp);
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
