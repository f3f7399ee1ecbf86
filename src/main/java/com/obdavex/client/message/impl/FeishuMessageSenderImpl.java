/*
 * Sends a text message to a Feishu bot webhook, signing each request with the configured secret.
 * The constructor reduces a full hook URL to its token, send builds a JSON body holding the text,
 * the timestamp and the signature, and genSign computes that signature from the same timestamp.
 */
package com.obdavex.client.message.impl;

import cn.hutool.core.util.ReUtil;
import cn.hutool.json.JSONObject;

import com.obdavex.client.message.MessageSender;
import com.obdavex.client.model.MessageItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import lombok.extern.slf4j.Slf4j;
import org.apache.commons.codec.binary.Base64;

@Slf4j
public class FeishuMessageSenderImpl  implements MessageSender {
    String CUSTOM_ROBOT_TOKEN;
    String SECRET;

    /**
     *
     * @param customRobotToken    机器人ＴＯＫＥＮ
     * @param secret              密鈅
     */
    public FeishuMessageSenderImpl(String customRobotToken, String secret) {
        // Accepts either a bare token or a full hook URL; from a path containing
        // /bot/v2/hook/xyz-1, the token xyz-1 is extracted.
        if (ReUtil.contains("\\/bot\\/v2\\/hook\\/([\\w\\-]+)", customRobotToken)) {
            customRobotToken = ReUtil.getGroup1("\\/bot\\/v2\\/hook\\/([\\w\\-]+)", customRobotToken);
        }
        CUSTOM_ROBOT_TOKEN = customRobotToken;
        SECRET = secret;
    }

    public boolean send(MessageItem messageItem) {
        try {
            // Seconds, not milliseconds; the same value goes into both the signature and the body,
            // so they must stay in step.
            Long timestamp = System.currentTimeMillis() / 1000;
            String sign = genSign(SECRET, Math.toIntExact(timestamp));

            // 发送
            String url = "https://open.feishu.cn/open-apis/bot/v2/hook/%s".formatted(CUSTOM_ROBOT_TOKEN);

            JSONObject body = new JSONObject();
            JSONObject content = new JSONObject();
            // Title and content are sent as one plain-text field separated by a newline.
            content.set("text", messageItem.getTitle() + "\n" + messageItem.getContent());
            body.set("msg_type", "text");
            body.set("timestamp", timestamp);
            body.set("sign", sign);
            body.set("content", content);

            RequestParam requestParam = RequestParam.newInstance(url).setBody(body.toString());
            String rsp = NetService.getPage(requestParam);

            log.info("send feishu:" + rsp);
            // Success means only that the request did not throw; the response body is just logged.
            return true;
        } catch (Exception e) {
            log.error("send feishu fail", e);
            return false;
        }
    }

    /**
     * The string timestamp + newline + secret serves as the HMAC-SHA256 key over empty data, and
     * the Base64 of the resulting digest is the signature.
     */
    private static String genSign(String secret, int timestamp) throws NoSuchAlgorithmException, InvalidKeyException {
        //把timestamp+"\n"+密钥当做签名字符串
        String stringToSign = timestamp + "\n" + secret;

        //使用HmacSHA256算法计算签名
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(stringToSign.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        byte[] signData = mac.doFinal(new byte[]{});
        return new String(Base64.encodeBase64(signData));
    }

}
