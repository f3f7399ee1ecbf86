package tech.ordinaryroad.live.chat.client.codec.huya.msg;

import lombok.Data;

import tech.ordinaryroad.live.chat.client.commons.base.msg.IEnterRoomMsg;

/**
 * Stand-in for ordinaryroad's Huya enter-room message (not served on Maven Central).
 */
@Data
public class VipEnterBannerMsg implements IEnterRoomMsg {
    private String badgeName;
    private byte badgeLevel;
    private String uid;
    private String username;
}
