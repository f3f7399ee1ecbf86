package tech.ordinaryroad.live.chat.client.codec.huya.constant;

/**
 * Stand-in for ordinaryroad's Huya command names (not served on Maven Central): the three message
 * kinds the stand-in client dispatches.
 */
public enum HuyaCmdEnum {
    MessageNotice,
    SendItemSubBroadcastPacket,
    VipEnterBanner
}
