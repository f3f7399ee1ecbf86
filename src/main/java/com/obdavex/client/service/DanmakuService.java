/*
 * Builds a live-chat client for one of five streaming platforms and attaches a listener that turns
 * each chat, gift, super chat, like, entry or room-state event into text. The text goes onto
 * blocking queues supplied by the caller's record config: a main log queue, a CC queue, an
 * audio-play queue, plus a statistics queue of typed items. Each event kind has its own formatter,
 * which either uses a fixed Chinese layout or a user template from ConfigUtil. User templates are
 * filled by replaceTemplate, which substitutes ${name} keys and ${date:pattern} tokens. The
 * listener only produces queue entries; other code drains them.
 */
package com.obdavex.client.service;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.obdavex.client.model.LiveDanmakuRecordConfig;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DanmakuType;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.DanmakuStatisticSingleItem;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;

import tech.ordinaryroad.live.chat.client.bilibili.client.BilibiliLiveChatClient;
import tech.ordinaryroad.live.chat.client.bilibili.config.BilibiliLiveChatClientConfig;
import tech.ordinaryroad.live.chat.client.bilibili.listener.IBilibiliMsgListener;
import tech.ordinaryroad.live.chat.client.bilibili.netty.handler.BilibiliBinaryFrameHandler;
import tech.ordinaryroad.live.chat.client.codec.bilibili.msg.BilibiliLiveStatusChangeMsg;
import tech.ordinaryroad.live.chat.client.codec.bilibili.msg.BilibiliRoomStatsMsg;
import tech.ordinaryroad.live.chat.client.codec.bilibili.msg.DanmuMsgMsg;
import tech.ordinaryroad.live.chat.client.codec.bilibili.msg.InteractWordMsg;
import tech.ordinaryroad.live.chat.client.codec.bilibili.msg.LikeInfoV3ClickMsg;
import tech.ordinaryroad.live.chat.client.codec.bilibili.msg.SendGiftMsg;
import tech.ordinaryroad.live.chat.client.codec.bilibili.msg.SuperChatMessageMsg;
import tech.ordinaryroad.live.chat.client.codec.douyin.msg.DouyinControlMsg;
import tech.ordinaryroad.live.chat.client.codec.douyin.msg.DouyinDanmuMsg;
import tech.ordinaryroad.live.chat.client.codec.douyin.msg.DouyinEnterRoomMsg;
import tech.ordinaryroad.live.chat.client.codec.douyin.msg.DouyinGiftMsg;
import tech.ordinaryroad.live.chat.client.codec.douyin.msg.DouyinLikeMsg;
import tech.ordinaryroad.live.chat.client.codec.douyin.msg.DouyinRoomStatsMsg;
import tech.ordinaryroad.live.chat.client.codec.douyu.msg.ChatmsgMsg;
import tech.ordinaryroad.live.chat.client.codec.douyu.msg.DgbMsg;
import tech.ordinaryroad.live.chat.client.codec.douyu.msg.UenterMsg;
import tech.ordinaryroad.live.chat.client.codec.huya.msg.MessageNoticeMsg;
import tech.ordinaryroad.live.chat.client.codec.huya.msg.SendItemSubBroadcastPacketMsg;
import tech.ordinaryroad.live.chat.client.codec.huya.msg.VipEnterBannerMsg;
import tech.ordinaryroad.live.chat.client.codec.kuaishou.constant.RoomInfoGetTypeEnum;
import tech.ordinaryroad.live.chat.client.codec.kuaishou.msg.KuaishouDanmuMsg;
import tech.ordinaryroad.live.chat.client.codec.kuaishou.msg.KuaishouGiftMsg;
import tech.ordinaryroad.live.chat.client.codec.kuaishou.msg.KuaishouLikeMsg;
import tech.ordinaryroad.live.chat.client.codec.kuaishou.msg.KuaishouRoomStatsMsg;
import tech.ordinaryroad.live.chat.client.commons.base.msg.IDanmuMsg;
import tech.ordinaryroad.live.chat.client.commons.base.msg.IEnterRoomMsg;
import tech.ordinaryroad.live.chat.client.commons.base.msg.IGiftMsg;
import tech.ordinaryroad.live.chat.client.commons.base.msg.ILikeMsg;
import tech.ordinaryroad.live.chat.client.commons.base.msg.IRoomStatsMsg;
import tech.ordinaryroad.live.chat.client.commons.client.IBaseLiveChatClient;
import tech.ordinaryroad.live.chat.client.douyin.client.DouyinLiveChatClient;
import tech.ordinaryroad.live.chat.client.douyin.config.DouyinLiveChatClientConfig;
import tech.ordinaryroad.live.chat.client.douyin.listener.IDouyinMsgListener;
import tech.ordinaryroad.live.chat.client.douyin.netty.handler.DouyinBinaryFrameHandler;
import tech.ordinaryroad.live.chat.client.douyu.client.DouyuLiveChatClient;
import tech.ordinaryroad.live.chat.client.douyu.config.DouyuLiveChatClientConfig;
import tech.ordinaryroad.live.chat.client.douyu.listener.IDouyuMsgListener;
import tech.ordinaryroad.live.chat.client.huya.client.HuyaLiveChatClient;
import tech.ordinaryroad.live.chat.client.huya.config.HuyaLiveChatClientConfig;
import tech.ordinaryroad.live.chat.client.huya.listener.IHuyaMsgListener;
import tech.ordinaryroad.live.chat.client.kuaishou.client.KuaishouLiveChatClient;
import tech.ordinaryroad.live.chat.client.kuaishou.config.KuaishouLiveChatClientConfig;
import tech.ordinaryroad.live.chat.client.kuaishou.listener.IKuaishouMsgListener;
import tech.ordinaryroad.live.chat.client.kuaishou.netty.handler.KuaishouBinaryFrameHandler;

public class DanmakuService {

    /**
     * Created on the first call to getINSTANCE and reused by every later call.
     */
    private static DanmakuService INSTANCE;

    /**
     * Captured once per service instance, but every formatter queries it again on each message, so
     * its answers at that moment decide the layout and template used.
     */
    private ConfigUtil configUtil = ConfigUtil.getInstance();

    /**
     * Synchronized on the class so two threads racing through the first call cannot each build and
     * publish a separate instance.
     */
    public synchronized static DanmakuService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new DanmakuService();
        }
        return INSTANCE;
    }

    /**
     * Chooses a branch by comparing the config's host against each supported enum constant and
     * returns a new client of the matching library type with a freshly built anonymous listener.
     * The listener captures the config and its queues, so clients built from the same config feed
     * the same queues. The host must be non-null, because the first equals call is made on it. Any
     * host not matched below ends in UnsupportedOperationException.
     */
    public IBaseLiveChatClient<?, ?> createDanmakuClient(LiveDanmakuRecordConfig liveDanmakuRecordConfig) {

        final VideoHostEnum videoHostEnum = liveDanmakuRecordConfig.getVideoHostEnum();
        // These queues are filled with add rather than put, so a bounded queue that is full throws
        // IllegalStateException on the delivering thread instead of blocking it.
        final BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        final BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        final BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        // 统计信息队列
        final BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        if (videoHostEnum.equals(VideoHostEnum.bilibili_live)) {
            // The cookie is passed through unchanged here, unlike the Douyin branch, which turns a
            // blank cookie into null.
            BilibiliLiveChatClientConfig config = BilibiliLiveChatClientConfig
                .builder()
                .cookie(liveDanmakuRecordConfig.getCookie())
                .roomId(liveDanmakuRecordConfig.getRoomId())
                .build();
            IBilibiliMsgListener iBilibiliMsgListener = new IBilibiliMsgListener() {

                @Override
                public void onDanmuMsg(BilibiliBinaryFrameHandler binaryFrameHandler, DanmuMsgMsg msg) {

                    // The statistics item is queued before the record-flag check, so counts
                    // include messages that are never written to the text queues.
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));

                    IBilibiliMsgListener.super.onDanmuMsg(binaryFrameHandler, msg);

                    if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                        return;
                    }
                    // One event produces three differently formatted strings: full log line,
                    // shorter CC line, audio text. They are added in that order, and each queue
                    // receives exactly one entry.
                    final String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                }

                @Override
                public void onGiftMsg(BilibiliBinaryFrameHandler binaryFrameHandler, SendGiftMsg msg) {
                    // The gift name becomes the key and the count the value, so three of a gift
                    // named "g" yield {"g":3} in the statistics item.
                    JSONObject giftData = new JSONObject();
                    giftData.put(msg.getGiftName(), msg.getGiftCount());
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));

                    IBilibiliMsgListener.super.onGiftMsg(binaryFrameHandler, msg);

                    if (!liveDanmakuRecordConfig.isRecordGift()) {
                        return;
                    }
                    final String message = formatBilibiliGiftMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatBilibiliGiftMsgCC(msg));
                    msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                }

                @Override
                public void onSuperChatMsg(BilibiliBinaryFrameHandler binaryFrameHandler, SuperChatMessageMsg msg) {
                    // Super chats add no statistics item, and they are gated by the danmaku flag
                    // rather than a flag of their own.
                    IBilibiliMsgListener.super.onSuperChatMsg(binaryFrameHandler, msg);

                    if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                        return;
                    }
                    final String message = formatSuperChatMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatSuperChatMsgCC(msg));
                    msgQueenForAudioPlay.add(formatSuperChatMsgForAudioPlay(msg));
                }

                @Override
                public void onEnterRoomMsg(InteractWordMsg msg) {
                    // The entry handler has no frame-handler parameter and calls no default
                    // method; it only counts the entry and, if enabled, formats it.
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));

                    if (!liveDanmakuRecordConfig.isRecordClientComeIn()) {
                        return;
                    }
                    final String message = formatEnterRoomMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                    msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                }

                @Override
                public void onLikeMsg(BilibiliBinaryFrameHandler binaryFrameHandler, LikeInfoV3ClickMsg msg) {

                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.like));

                    IBilibiliMsgListener.super.onLikeMsg(binaryFrameHandler, msg);
                    // The statistics item and the default method run first, so a like is counted
                    // even when like recording is off.
                    if (!liveDanmakuRecordConfig.isRecordLike()) {
                        return;
                    }
                    final String message = formatLikeMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatLikeMsgCC(msg));
                    msgQueenForAudioPlay.add(formatLikeMsgForAudioPlay(msg));
                }

                @Override
                public void onLiveStatusMsg(BilibiliBinaryFrameHandler binaryFrameHandler, BilibiliLiveStatusChangeMsg msg) {
                    IBilibiliMsgListener.super.onLiveStatusMsg(binaryFrameHandler, msg);
                    if (!liveDanmakuRecordConfig.isRecordRoomState()) {
                        return;
                    }
                    // Only the status action's enum name is logged, and only to the main queue; a
                    // null message or action adds nothing.
                    if (msg != null && msg.getLiveStatusAction() != null) {
                        msgQueen.add(msg.getLiveStatusAction().name());
                    }
                }

                @Override
                public void onRoomStatsMsg(BilibiliBinaryFrameHandler binaryFrameHandler, BilibiliRoomStatsMsg msg) {
                    IBilibiliMsgListener.super.onRoomStatsMsg(binaryFrameHandler, msg);
                    if (!liveDanmakuRecordConfig.isRecordRoomState()) {
                        return;
                    }
                    // Room stats go only to the main queue and are not deduplicated here. When the
                    // message has no counts, formatRoomStatsMsg returns an empty string, and that
                    // empty string is still added.
                    String message = formatRoomStatsMsg(msg);
                    msgQueen.add(message);
                }
            };
            return new BilibiliLiveChatClient(config, iBilibiliMsgListener);
        }

        if (videoHostEnum.equals(VideoHostEnum.douyin_live)) {
            // A blank cookie is replaced by null before it reaches the builder, so an empty string
            // is never handed to the client as a cookie.
            DouyinLiveChatClientConfig config = DouyinLiveChatClientConfig
                    .builder()
                    .cookie(StrUtil.isBlank(liveDanmakuRecordConfig.getCookie()) ? null : liveDanmakuRecordConfig.getCookie())
                    .roomId(liveDanmakuRecordConfig.getRoomId())
                    .build();
            IDouyinMsgListener iDouyinMsgListener = new IDouyinMsgListener() {
                @Override
                public void onDanmuMsg(DouyinBinaryFrameHandler binaryFrameHandler, DouyinDanmuMsg msg) {
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                    IDouyinMsgListener.super.onDanmuMsg(binaryFrameHandler, msg);
                    if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                        return;
                    }
                    final String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                }

                @Override
                public void onGiftMsg(DouyinBinaryFrameHandler binaryFrameHandler, DouyinGiftMsg msg) {
                    // 忽略数量小于1的礼物
                    if (msg.getGiftCount() < 1) {
                        return;
                    }
                    // Because the count check returns first, a gift with count 0 adds neither a
                    // statistics item nor any queue entry, and the default method is skipped too.
                    JSONObject giftData = new JSONObject();
                    giftData.put(msg.getGiftName(), msg.getGiftCount());
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));
                    IDouyinMsgListener.super.onGiftMsg(binaryFrameHandler, msg);
                    if (!liveDanmakuRecordConfig.isRecordGift()) {
                        return;
                    }
                    final String message = formatGiftMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatGiftMsgCC(msg));
                    msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                }

                @Override
                public void onEnterRoomMsg(DouyinEnterRoomMsg msg) {
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));
                    if (!liveDanmakuRecordConfig.isRecordClientComeIn()) {
                        return;
                    }
                    final String message = formatEnterRoomMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                    msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                }

                @Override
                public void onLikeMsg(DouyinBinaryFrameHandler binaryFrameHandler, DouyinLikeMsg msg) {
                    // Here the default method runs before the statistics item is queued, the
                    // reverse of the Bilibili like handler; either way every like is counted.
                    IDouyinMsgListener.super.onLikeMsg(binaryFrameHandler, msg);
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.like));
                    if (!liveDanmakuRecordConfig.isRecordLike()) {
                        return;
                    }
                    final String message = formatLikeMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatLikeMsgCC(msg));
                    msgQueenForAudioPlay.add(formatLikeMsgForAudioPlay(msg));
                }

                @Override
                public void onLiveStatusMsg(DouyinBinaryFrameHandler binaryFrameHandler, DouyinControlMsg msg) {
                    // The flag is checked before the default method, so the default method is
                    // skipped entirely when room-state recording is off.
                    if (!liveDanmakuRecordConfig.isRecordRoomState()) {
                        return;
                    }
                    IDouyinMsgListener.super.onLiveStatusMsg(binaryFrameHandler, msg);
                    msgQueen.add(msg.getLiveStatusAction().name());
                }

                // Per-listener state holding the last room-stats text that was queued. It starts
                // as null, so the first stats message is always added.
                String oldMessage = null;
                @Override
                public void onRoomStatsMsg(DouyinBinaryFrameHandler douyinBinaryFrameHandler, DouyinRoomStatsMsg douyinRoomStatsMsg) {
                    IDouyinMsgListener.super.onRoomStatsMsg(douyinBinaryFrameHandler, douyinRoomStatsMsg);
                    if (!liveDanmakuRecordConfig.isRecordRoomState()) {
                        return;
                    }
                    String message = formatRoomStatsMsg(douyinRoomStatsMsg);
                    // Equal consecutive texts are dropped. With the built-in layout the text
                    // starts with a time accurate to the second, so only repeats within the same
                    // second are suppressed. A custom template without ${date:...} suppresses any
                    // repeat of the same counts. The first empty string is queued, and later empty
                    // strings are then dropped.
                    if (message.equals(oldMessage)) {
                        return;
                    }
                    oldMessage = message;
                    msgQueen.add(message);
                }
            };

            return new DouyinLiveChatClient(config, iDouyinMsgListener);
        }

        if (videoHostEnum.equals(VideoHostEnum.kuaishou_live)) {
            // Room info is fetched without the cookie when websocket info was captured by a browser,
            // and with it otherwise.
            KuaishouLiveChatClientConfig config = KuaishouLiveChatClientConfig
                    .builder()
                    .cookie(liveDanmakuRecordConfig.getCookie())
                    .roomId(liveDanmakuRecordConfig.getRoomId())
                    .roomInfoGetType(
                            StrUtil.isNotBlank(liveDanmakuRecordConfig.getKuaishouWebSocketInfo()) ?
                                    RoomInfoGetTypeEnum.NOT_COOKIE : RoomInfoGetTypeEnum.COOKIE
                    )
                    .build();
            // Four message kinds are overridden in this listener. Like events reach the text
            // queues but never the statistics queue.
            IKuaishouMsgListener iKuaishouMsgListener = new IKuaishouMsgListener() {
                @Override
                public void onDanmuMsg(KuaishouDanmuMsg msg) {
                    // Unlike the Bilibili and Douyin handlers, no default method is called here;
                    // the handler only counts the message and, if enabled, formats it.
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                    if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                        return;
                    }
                    final String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                }

                @Override
                public void onGiftMsg(KuaishouGiftMsg msg) {
                    JSONObject giftData = new JSONObject();
                    giftData.put(msg.getGiftName(), msg.getGiftCount());
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));
                    if (!liveDanmakuRecordConfig.isRecordGift()) {
                        return;
                    }
                    final String message = formatGiftMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatGiftMsgCC(msg));
                    msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                }

                @Override
                public void onLikeMsg(KuaishouLikeMsg msg) {
                    // No statistics item is added for Kuaishou likes, so like counts from this
                    // platform stay at zero.
                    if (!liveDanmakuRecordConfig.isRecordLike()) {
                        return;
                    }
                    final String message = formatLikeMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatLikeMsgCC(msg));
                    msgQueenForAudioPlay.add(formatLikeMsgForAudioPlay(msg));
                }

                @Override
                public void onRoomStatsMsg(KuaishouBinaryFrameHandler kuaishouBinaryFrameHandler, KuaishouRoomStatsMsg msg) {
                    if (!liveDanmakuRecordConfig.isRecordRoomState()) {
                        return;
                    }
                    // Every stats message is queued, with no comparison against the previous text
                    // as in the Douyin listener.
                    String message = formatRoomStatsMsg(msg);
                    msgQueen.add(message);
                }
            };

            return new KuaishouLiveChatClient(config, iKuaishouMsgListener);
        }

        if (videoHostEnum.equals(VideoHostEnum.douyu)) {
            DouyuLiveChatClientConfig config = DouyuLiveChatClientConfig
                    .builder()
                    .cookie(liveDanmakuRecordConfig.getCookie())
                    .roomId(liveDanmakuRecordConfig.getRoomId())
                    .build();
            // Only chat, gift and entry events are overridden for this platform, so likes and room
            // stats produce no output from this listener.
            IDouyuMsgListener iDouyuMsgListener = new IDouyuMsgListener() {
                @Override
                public void onDanmuMsg(ChatmsgMsg msg) {
                     msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                    if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                        return;
                    }
                    final String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                }

                @Override
                public void onGiftMsg(DgbMsg msg) {
                    JSONObject giftData = new JSONObject();
                    giftData.put(msg.getGiftName(), msg.getGiftCount());
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));
                    if (!liveDanmakuRecordConfig.isRecordGift()) {
                        return;
                    }
                    final String message = formatGiftMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatGiftMsgCC(msg));
                    msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                }

                @Override
                public void onEnterRoomMsg(UenterMsg msg) {
                    // Entries are counted before the flag check, matching the other platforms'
                    // entry handlers.
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));
                    if (!liveDanmakuRecordConfig.isRecordClientComeIn()) {
                        return;
                    }
                    final String message = formatEnterRoomMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                    msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                }
            };
            return new DouyuLiveChatClient(config, iDouyuMsgListener);
        }

        if (videoHostEnum.equals(VideoHostEnum.huya_live)) {
            HuyaLiveChatClientConfig config = HuyaLiveChatClientConfig
                    .builder()
                    .cookie(liveDanmakuRecordConfig.getCookie())
                    .roomId(liveDanmakuRecordConfig.getRoomId())
                    .build();
            // Handles the same three event kinds as the Douyu listener, with the same
            // count-then-filter order.
            IHuyaMsgListener iHuyaMsgListener = new IHuyaMsgListener() {
                @Override
                public void onDanmuMsg(MessageNoticeMsg msg) {
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                    if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                        return;
                    }
                    final String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                }

                @Override
                public void onGiftMsg(SendItemSubBroadcastPacketMsg msg) {
                    JSONObject giftData = new JSONObject();
                    giftData.put(msg.getGiftName(), msg.getGiftCount());
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));
                    if (!liveDanmakuRecordConfig.isRecordGift()) {
                        return;
                    }
                    final String message = formatGiftMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatGiftMsgCC(msg));
                    msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                }

                @Override
                public void onEnterRoomMsg(VipEnterBannerMsg msg) {
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));
                    if (!liveDanmakuRecordConfig.isRecordClientComeIn()) {
                        return;
                    }
                    final String message = formatEnterRoomMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                    msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                }
            };
            return new HuyaLiveChatClient(config, iHuyaMsgListener);
        }

        // Reached for any host value not matched by the five branches above, including hosts the
        // enum defines but this method does not build.
        throw new UnsupportedOperationException();
    }

    /**
     * Builds the main log line for a chat message. With custom output on, it returns the user
     * danmaku template instead; the time computed above is then unused. Otherwise the badge part
     * is the level followed by the badge name when the level is non-zero, else empty. Level 12
     * with badge "b", user "u", uid 7 and text "hi" gives "05日14时 03:09 收到弹幕 12b u(7)：hi". With
     * level 0 an empty slot remains between the two spaces.
     */
    private String formatDanmakuMsg(IDanmuMsg msg) {
        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomDanmaku(msg);
        }
        return "%s 收到弹幕 %s %s(%s)：%s".formatted(
                dateTime,
                msg.getBadgeLevel() != 0 ? msg.getBadgeLevel() + msg.getBadgeName() : "",
                msg.getUsername(),
                msg.getUid(),
                msg.getContent()
        );
    }

    /**
     * Audio text always goes through a template, the audio-play format, whether or not custom
     * output is switched on.
     */
    private String formatDanmakuForAudioPlay(IDanmuMsg msg) {
        return formatCustomDanmaku(msg, configUtil.getDanmakuAudioPlayFormat());
    }

    /**
     * Template keys available to chat templates: userName, userId, badgeLevel, badgeName and
     * content. Any other key is left in the output as written.
     */
    private String formatCustomDanmaku(IDanmuMsg msg) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUid());
        paramMap.put("badgeLevel", msg.getBadgeLevel());
        paramMap.put("badgeName", msg.getBadgeName());
        paramMap.put("content", msg.getContent());
        return replaceTemplate(configUtil.getDanmakuFormat(), paramMap);
    }

    /**
     * Same keys as the one-argument overload, but it fills the caller's template instead of the
     * configured danmaku format.
     */
    private String formatCustomDanmaku(IDanmuMsg msg, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUid());
        paramMap.put("badgeLevel", msg.getBadgeLevel());
        paramMap.put("badgeName", msg.getBadgeName());
        paramMap.put("content", msg.getContent());
        return replaceTemplate(format, paramMap);
    }

    /**
     * The default CC line is just "user:content". With custom output on, CC gets the same text as
     * the main log, because both call the same template.
     */
    private String formatDanmakuMsgCC(IDanmuMsg msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomDanmaku(msg);
        }
        return "%s:%s".formatted(msg.getUsername(), msg.getContent());
    }

    /**
     * Produces the same text as formatGiftMsg for the same message. Example: level 0, user "u",
     * uid 7, gift "g" id 3, count 2, price 100 gives "05日14时 03:09 收到礼物  u(7) g(3)x2(100)".
     */
    private String formatBilibiliGiftMsg(IGiftMsg msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomGift(msg);
        }

        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        return "%s 收到礼物 %s %s(%s) %s(%s)x%s(%s)".formatted(
                dateTime,
                msg.getBadgeLevel() != 0 ? msg.getBadgeLevel() + msg.getBadgeName() : "",
                msg.getUsername(),
                msg.getUid(),
                msg.getGiftName(),
                msg.getGiftId(),
                msg.getGiftCount(),
                msg.getGiftPrice()
        );
    }

    /**
     * Gift audio always uses the gift audio-play template, regardless of the custom-output flag.
     */
    private String formatGiftForAudioPlay(IGiftMsg msg) {
        return formatCustomGift(msg, configUtil.getDanmakuGiftAudioPlayFormat());
    }

    /**
     * Takes the concrete Bilibili type because the default layout inserts the action text from the
     * message data between the user name and the gift. The custom path ignores that action and
     * uses the common gift template.
     */
    private String formatBilibiliGiftMsgCC(SendGiftMsg msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomGift(msg);
        }
        return "%s:%s %s(%s)x%s(%s)".formatted(
                msg.getUsername(),
                msg.getData().getAction(),
                msg.getGiftName(),
                msg.getGiftId(),
                msg.getGiftCount(),
                msg.getGiftPrice()
        );
    }

    /**
     * Gift templates can use userName, userId, badgeLevel, badgeName, giftCount, giftId, giftPrice
     * and giftName.
     */
    private String formatCustomGift(IGiftMsg msg) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUid());
        paramMap.put("badgeLevel", msg.getBadgeLevel());
        paramMap.put("badgeName", msg.getBadgeName());
        paramMap.put("giftCount", msg.getGiftCount());
        paramMap.put("giftId", msg.getGiftId());
        paramMap.put("giftPrice", msg.getGiftPrice());
        paramMap.put("giftName", msg.getGiftName());
        return replaceTemplate(configUtil.getDanmakuGiftFormat(), paramMap);
    }

    /**
     * Same keys as the one-argument overload, applied to an explicit template such as the
     * audio-play format.
     */
    private String formatCustomGift(IGiftMsg msg, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUid());
        paramMap.put("badgeLevel", msg.getBadgeLevel());
        paramMap.put("badgeName", msg.getBadgeName());
        paramMap.put("giftCount", msg.getGiftCount());
        paramMap.put("giftId", msg.getGiftId());
        paramMap.put("giftPrice", msg.getGiftPrice());
        paramMap.put("giftName", msg.getGiftName());
        return replaceTemplate(format, paramMap);
    }

    /**
     * Used for every platform except Bilibili's main log line. The custom path returns before the
     * time is computed.
     */
    private String formatGiftMsg(IGiftMsg msg) {

        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomGift(msg);
        }

        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        return "%s 收到礼物 %s %s(%s) %s(%s)x%s(%s)".formatted(
                dateTime,
                msg.getBadgeLevel() != 0 ? msg.getBadgeLevel() + msg.getBadgeName() : "",
                msg.getUsername(),
                msg.getUid(),
                msg.getGiftName(),
                msg.getGiftId(),
                msg.getGiftCount(),
                msg.getGiftPrice()
        );
    }

    /**
     * The default CC gift line drops time, badge, ids and price; user "u", gift "g", count 2 gives
     * "u:gx2".
     */
    private String formatGiftMsgCC(IGiftMsg msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomGift(msg);
        }
        return "%s:%sx%s".formatted(
                msg.getUsername(),
                msg.getGiftName(),
                msg.getGiftCount()
        );
    }

    /**
     * Like templates get userName, userId, badgeLevel, badgeName and clickCount. The built-in
     * layouts below never show the click count.
     */
    private String formatCustomLikeMsg(ILikeMsg msg) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUid());
        paramMap.put("badgeLevel", msg.getBadgeLevel());
        paramMap.put("badgeName", msg.getBadgeName());
        paramMap.put("clickCount", msg.getClickCount());
        return replaceTemplate(configUtil.getDanmakuLikeFormat(), paramMap);
    }

    private String formatCustomLikeMsg(ILikeMsg msg, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUid());
        paramMap.put("badgeLevel", msg.getBadgeLevel());
        paramMap.put("badgeName", msg.getBadgeName());
        paramMap.put("clickCount", msg.getClickCount());
        return replaceTemplate(format, paramMap);
    }

    /**
     * Default like line: time, optional badge, then "user(uid)". Level 0 leaves an empty badge
     * slot between two spaces.
     */
    private String formatLikeMsg(ILikeMsg msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomLikeMsg(msg);
        }
        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        return "%s 收到点赞 %s %s(%s)".formatted(
                dateTime,
                msg.getBadgeLevel() != 0 ? msg.getBadgeLevel() + msg.getBadgeName() : "",
                msg.getUsername(),
                msg.getUid()
        );
    }

    /**
     * Default CC like text is the user name followed by 点赞, with no separator.
     */
    private String formatLikeMsgCC(ILikeMsg msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomLikeMsg(msg);
        }
        return "%s点赞".formatted(
                msg.getUsername()
        );
    }

    /**
     * Like audio always comes from the like audio-play template.
     */
    private String formatLikeMsgForAudioPlay(ILikeMsg msg) {
        return formatCustomLikeMsg(msg, configUtil.getDanmakuLikeAudioPlayFormat());
    }

    /**
     * Super chats reuse the ordinary danmaku template, so with custom output on, they look like
     * normal chat with the super chat text in ${content}.
     */
    private String formatCustomSuperMsg(SuperChatMessageMsg msg) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUid());
        paramMap.put("badgeLevel", msg.getBadgeLevel());
        paramMap.put("badgeName", msg.getBadgeName());
        paramMap.put("content", msg.getContent());
        return replaceTemplate(configUtil.getDanmakuFormat(), paramMap);
    }

    /**
     * The default layout omits the badge that chat lines include and labels the line as a super
     * chat.
     */
    private String formatSuperChatMsg(SuperChatMessageMsg msg) {

        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomSuperMsg(msg);
        }

        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        return "%s 收到醒目留言 %s(%s)：%s".formatted(
                dateTime,
                msg.getUsername(),
                msg.getUid(),
                msg.getContent()
        );
    }

    /**
     * Audio text for super chats is fixed: user name, 留言, then content. No template and no custom
     * flag apply.
     */
    private String formatSuperChatMsgForAudioPlay(SuperChatMessageMsg msg) {
        return "%s留言%s".formatted(
                msg.getUsername(),
                msg.getContent()
        );
    }

    /**
     * Unlike the other CC formatters, this one ignores the custom-output flag and always includes
     * the time and uid, giving the same text as the default main log line.
     */
    private String formatSuperChatMsgCC(SuperChatMessageMsg msg) {
        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        return "%s 收到醒目留言 %s(%s)：%s".formatted(
                dateTime,
                msg.getUsername(),
                msg.getUid(),
                msg.getContent()
        );
    }

    /**
     * Entry templates can use userName, userId, badgeLevel and badgeName only.
     */
    private String formatCustomEnterRoomMsg(IEnterRoomMsg msg) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUid());
        paramMap.put("badgeLevel", msg.getBadgeLevel());
        paramMap.put("badgeName", msg.getBadgeName());
        return replaceTemplate(configUtil.getDanmakuEnterRoomFormat(), paramMap);
    }

    private String formatCustomEnterRoomMsg(IEnterRoomMsg msg, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUid());
        paramMap.put("badgeLevel", msg.getBadgeLevel());
        paramMap.put("badgeName", msg.getBadgeName());
        return replaceTemplate(format, paramMap);
    }

    /**
     * Builds the main entry line, with the badge placed directly after the time. A space is
     * prepended only when a badge exists, so a level-0 user gives "05日14时 03:09 u(7) 进入直播间" with
     * single spaces. Level 5 with badge "b" gives "05日14时 03:09 5b u(7) 进入直播间".
     */
    private String formatEnterRoomMsg(IEnterRoomMsg msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomEnterRoomMsg(msg);
        }

        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        String level = msg.getBadgeLevel() != 0 ? msg.getBadgeLevel() + msg.getBadgeName() : "";
        if (StrUtil.isNotBlank(level)) {
            level = " " + level;
        }
        return "%s%s %s(%s) 进入直播间".formatted(
                dateTime,
                level,
                msg.getUsername(),
                msg.getUid()
        );
    }

    /**
     * Default CC entry text is the user name followed by 进入直播间.
     */
    private String formatEnterRoomMsgCC(IEnterRoomMsg msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomEnterRoomMsg(msg);
        }
        return "%s进入直播间".formatted(
                msg.getUsername()
        );
    }

    /**
     * Entry audio always uses the entry audio-play template.
     */
    private String formatEnterRoomMsgForPlayAudio(IEnterRoomMsg msg) {
        return formatCustomEnterRoomMsg(msg, configUtil.getDanmakuEnterRoomAudioPlayFormat());
    }

    /**
     * The state template receives a single key, content, which holds the already joined statistics
     * text.
     */
    private String formatCustomRoomStateMsg(String content) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("content", content);
        return replaceTemplate(configUtil.getDanmakuStateFormat(), paramMap);
    }

    /**
     * Joins whichever of the three counts are non-null, separated by ", ". Liked 10, watching null
     * and watched 200 give "累计点赞数:10, 累计观看人数:200". When all three are null it returns an empty
     * string before the custom check, so the state template is never filled with empty content.
     * Otherwise the text goes into the state template, or is prefixed by the time and 统计信息.
     */
    private String formatRoomStatsMsg(IRoomStatsMsg msg) {
        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        StringBuilder stringBuilder = new StringBuilder();
        if (msg.getLikedCount() != null) {
            stringBuilder.append("累计点赞数:").append(msg.getLikedCount());
        }
        if (msg.getWatchingCount() != null) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("当前观看人数:").append(msg.getWatchingCount());
        }
        if (msg.getWatchedCount() != null) {
            if (stringBuilder.length() > 0) {
                stringBuilder.append(", ");
            }
            stringBuilder.append("累计观看人数:").append(msg.getWatchedCount());
        }
        if (stringBuilder.length() == 0) {
            return "";
        }
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomRoomStateMsg(stringBuilder.toString());
        }
        return dateTime + " 统计信息 " + stringBuilder.toString();
    }

    /**
     * Scans the template left to right and copies literal text. Each ${key} becomes the map
     * value's toString, and each ${date:pattern} becomes the current time in that SimpleDateFormat
     * pattern. A null or empty template is returned unchanged, so null stays null. Template
     * "${userName} at ${date:HH:mm}" with userName "u" at 14:03 gives "u at 14:03". Inserted
     * values are never rescanned, so a value that contains "${x}" appears literally.
     */
    public static String replaceTemplate(String template, Map<String, Object> params) {
        if (template == null || template.isEmpty()) {
            return template;
        }

        StringBuilder result = new StringBuilder();
        int len = template.length();
        int i = 0;

        while (i < len) {
            // Searching from i, just past the previous placeholder, keeps already copied text and
            // inserted values out of later matches.
            int start = template.indexOf("${", i);
            if (start == -1) {
                // No further placeholder, so the remaining tail is copied verbatim and scanning
                // stops.
                result.append(template.substring(i));
                break;
            }

            result.append(template.substring(i, start));
            // The closing brace is the first one after "${". In "${a}}" the key is "a" and the
            // extra brace is copied as literal text on the next pass.
            int end = template.indexOf("}", start + 2);
            if (end == -1) {
                // An opening "${" with no closing brace is kept verbatim, together with everything
                // after it.
                result.append(template.substring(start));
                break;
            }

            // "${}" yields an empty key; unless the map holds an empty-string key, it is written
            // back unchanged.
            String variable = template.substring(start + 2, end);
            if (variable.startsWith("date:")) {
                // 处理日期格式
                String dateFormat = variable.substring(5); // 获取 "date:" 后的格式
                // A new formatter is created for each token because SimpleDateFormat holds mutable
                // state. A malformed pattern makes the constructor throw IllegalArgumentException,
                // which propagates to the formatter's caller.
                SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
                String formattedDate = sdf.format(new Date());
                result.append(formattedDate);
            } else {
                // Values stored as null are treated the same as absent keys.
                Object value = params.get(variable);

                if (value != null) {
                    result.append(value.toString());
                } else {
                    // Unknown or null-valued keys are written back as "${key}", so a misspelt key
                    // stays visible in the output instead of vanishing.
                    result.append("${").append(variable).append("}");
                }
            }
            // Resumes copying just after the closing brace, so every character of the template is
            // either copied or consumed exactly once.
            i = end + 1;
        }
        return result.toString();
    }

}
