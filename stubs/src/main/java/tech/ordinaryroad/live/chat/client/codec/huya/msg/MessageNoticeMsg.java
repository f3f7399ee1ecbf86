package tech.ordinaryroad.live.chat.client.codec.huya.msg;

import lombok.Data;

import tech.ordinaryroad.live.chat.client.commons.base.msg.IDanmuMsg;

/**
 * Stand-in for ordinaryroad's Huya chat message (not served on Maven Central).
 */
@Data
public class MessageNoticeMsg implements IDanmuMsg {
    private String badgeName;
    private byte badgeLevel;
    private String uid;
    private String username;
    private String content;
}
