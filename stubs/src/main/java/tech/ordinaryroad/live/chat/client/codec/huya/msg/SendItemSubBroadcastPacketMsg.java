package tech.ordinaryroad.live.chat.client.codec.huya.msg;

import lombok.Data;

import tech.ordinaryroad.live.chat.client.commons.base.msg.IGiftMsg;

/**
 * Stand-in for ordinaryroad's Huya gift message (not served on Maven Central).
 */
@Data
public class SendItemSubBroadcastPacketMsg implements IGiftMsg {
    private String uid;
    private String username;
    private String giftName;
    private String giftImg;
    private String giftId;
    private int giftCount;
    private int giftPrice;
    private String receiveUid;
    private String receiveUsername;
}
