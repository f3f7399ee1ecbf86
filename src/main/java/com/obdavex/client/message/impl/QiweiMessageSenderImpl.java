/*
 * Posts a markdown message to a group robot webhook identified by a key, accepting either the bare
 * key or a full webhook URL.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.ReUtil;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;

import java.util.HashMap;
import java.util.Map;

import lombok.extern.slf4j.Slf4j;

@Slf4j
public class QiweiMessageSenderImpl implements MessageSender {
    final String key;

    public QiweiMessageSenderImpl(String key) {
        // From a URL containing key=ab-12, only ab-12 is kept; a value without key= is used
        // unchanged.
        if (ReUtil.contains("key=([\\w\\-]+)", key)) {
            key = ReUtil.getGroup1("key=([\\w\\-]+)", key);
        }
        this.key = key;
    }

    @Override
    public boolean send(MessageItem messageItem) {
        String sendUrl = "https://qyapi.weixin.qq.com/cgi-bin/webhook/send?key=" + key;

        Map<String, Object> markdownMap = new HashMap<String, Object>();
        // Title and content share one markdown content field, separated by CRLF.
        markdownMap.put("content", messageItem.getTitle() + "\r\n" + messageItem.getContent());

        Map<String, Object> paramsMap = new HashMap<String, Object>();
        paramsMap.put("msgtype", "markdown");
        paramsMap.put("markdown", markdownMap);

        // The body is the JSON of the nested maps, for example msgtype markdown plus a markdown
        // object holding content.
        RequestParam requestParam = RequestParam.newInstance(sendUrl).setBody(JSONUtil.toJsonStr(paramsMap));
        try {
            NetService.getPage(requestParam);
            return true;
        } catch (Exception e) {
            log.error("send Qiwei fail", e);
            return false;
        }
    }
}
