package tech.ordinaryroad.live.chat.client.huya.listener;

import tech.ordinaryroad.live.chat.client.codec.huya.constant.HuyaCmdEnum;
import tech.ordinaryroad.live.chat.client.codec.huya.msg.MessageNoticeMsg;
import tech.ordinaryroad.live.chat.client.codec.huya.msg.SendItemSubBroadcastPacketMsg;
import tech.ordinaryroad.live.chat.client.codec.huya.msg.VipEnterBannerMsg;
import tech.ordinaryroad.live.chat.client.commons.base.listener.IBaseMsgListener;
import tech.ordinaryroad.live.chat.client.commons.base.listener.IDanmuMsgListener;
import tech.ordinaryroad.live.chat.client.commons.base.listener.IEnterRoomMsgListener;
import tech.ordinaryroad.live.chat.client.commons.base.listener.IGiftMsgListener;
import tech.ordinaryroad.live.chat.client.huya.client.HuyaLiveChatClient;

/**
 * Stand-in for ordinaryroad's Huya message listener (not served on Maven Central): chat, gift and
 * enter callbacks only.
 */
public interface IHuyaMsgListener extends IBaseMsgListener<HuyaLiveChatClient, HuyaCmdEnum>,
        IDanmuMsgListener<HuyaLiveChatClient, MessageNoticeMsg>,
        IGiftMsgListener<HuyaLiveChatClient, SendItemSubBroadcastPacketMsg>,
        IEnterRoomMsgListener<HuyaLiveChatClient, VipEnterBannerMsg> {
}
