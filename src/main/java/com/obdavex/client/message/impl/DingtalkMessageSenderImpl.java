/*
 * Sends a notification as a text message to a robot webhook and signs each request with the
 * secret. The signature goes into the query string with the timestamp. send returns true only when
 * the reply has errcode 0. Network, signing and parse failures all become false with a log entry.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.codec.binary.Base64;

@Slf4j
public class DingtalkMessageSenderImpl implements MessageSender {
    final String webhook;
    final String secret;

    /**
     * @param webhook 机器人webhook地址，或其中的 access_token
     * @param secret  加签密钥
     */
    public DingtalkMessageSenderImpl(String webhook, String secret) {
        // A value not starting with "http" is taken as the bare access token and placed into the
        // robot send address.
        if (!webhook.startsWith("http")) {
            webhook = "https://oapi.dingtalk.com/robot/send?access_token=" + webhook;
        }
        this.webhook = webhook;
        this.secret = secret;
    }

    @Override
    public boolean send(MessageItem messageItem) {
        try {
            // 加签：timestamp+"\n"+密钥 用密钥做HmacSHA256，Base64后再URL编码
            long timestamp = System.currentTimeMillis();
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] signData = mac.doFinal((timestamp + "\n" + secret).getBytes(StandardCharsets.UTF_8));
            // encodeAll escapes every reserved character, so the "+", "/" and "=" of the Base64
            // signature survive in the query string.
            String sign = URLUtil.encodeAll(new String(Base64.encodeBase64(signData), StandardCharsets.UTF_8));
            // Joins with "&" when the webhook already has a query, as the token form does,
            // otherwise with "?".
            String url = webhook + (webhook.contains("?") ? "&" : "?") + "timestamp=" + timestamp + "&sign=" + sign;

            JSONObject body = new JSONObject();
            body.set("msgtype", "text");
            // Title and content go into one text block, separated by a newline.
            body.set("text", new JSONObject().set("content", messageItem.getTitle() + "\n" + messageItem.getContent()));
            String rsp = NetService.getPage(RequestParam.newInstance(url).setBody(body.toString()));
            // 钉钉成功时返回 errcode 0
            if (Integer.valueOf(0).equals(JSONUtil.parseObj(rsp).getInt("errcode"))) {
                return true;
            }
            log.error("send dingtalk fail:{}", rsp);
            return false;
        } catch (Exception e) {
            log.error("send dingtalk fail", e);
            return false;
        }
    }
}
