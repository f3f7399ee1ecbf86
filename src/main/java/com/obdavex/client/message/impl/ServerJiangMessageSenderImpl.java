/*
 * Posts the title and content as JSON to a Server Chan send endpoint built from the key.
 */
package com.obdavex.client.message.impl;

import cn.hutool.json.JSONObject;

import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class ServerJiangMessageSenderImpl implements MessageSender {
    private String key;

    public ServerJiangMessageSenderImpl(String key) {
        // Unlike the other senders, the key is used as given, so it must be the bare key, not a
        // URL.
        this.key = key;
    }

    @Override
    public boolean send(MessageItem messageItem) {
        String url = "https://sctapi.ftqq.com/%s.send".formatted(key);
        try {
            JSONObject body = new JSONObject();
            body.set("title", messageItem.getTitle());
            // desp carries the message body.
            body.set("desp", messageItem.getContent());
            RequestParam requestParam = RequestParam.newInstance(url).setBody(body.toString());
            NetService.getPage(requestParam);
            return true;
        } catch (Exception e) {
            log.error("send ServerJiang fail", e);
            return false;
        }
    }
}
