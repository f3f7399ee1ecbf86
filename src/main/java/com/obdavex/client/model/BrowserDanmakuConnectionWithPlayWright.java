/*
 * Captures live-room chat, entry, like and gift events from a browser session and turns them into
 * queued text records. Each platform method stores currentPlatform, then calls the inherited
 * initSharedBrowser and connect. It then hooks a WebSocket-frame listener or an HTTP-response
 * listener; yyExtract and ccExtract instead add a page init script and poll it on their own
 * thread. Finally it calls navigateTo. Listeners parse the platform payload into a
 * XiaohongshuBrowserDanmakuInfo and add a DanmakuStatisticSingleItem to the statistics queue. Only
 * when the matching record flag of LiveDanmakuRecordConfig is on do they add formatted strings to
 * the main, CC and audio-play queues, built by the private format helpers from a configured
 * template or a fixed layout.
 */
package com.obdavex.client.model;

import cn.hutool.core.codec.Base64Decoder;
import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.NumberUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeFactory;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.obdavex.client.service.DanmakuService;
import com.obdavex.client.service.DownloadWindowsService;
import com.obdavex.common.enums.DanmakuType;
import com.obdavex.common.enums.XiaohongshuDanmaType;
import com.obdavex.common.model.DanmakuStatisticSingleItem;
import com.obdavex.common.utils.MyJsonUtil;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.ordinaryroad.live.chat.client.codec.bilibili.msg.SuperChatMessageMsg;

/**
 * Inherits the browser plumbing (shared browser, listeners, navigation, script evaluation, run
 * state) from DanmakuBrowserSupport and adds one extraction routine per platform plus the string
 * formatters those routines share.
 */
public class BrowserDanmakuConnectionWithPlayWright extends DanmakuBrowserSupport {

    private static final Logger log = LoggerFactory.getLogger(BrowserDanmakuConnectionWithPlayWright.class);

    /**
     * 将 WebSocket 帧的 payloadData 包装成 CDP Network.webSocketFrameReceived params 根结构。
     */
    static JsonNode wrapWsPayloadAsCdpRootStatic(String payloadData) {
        ObjectNode response = JsonNodeFactory.instance.objectNode();
        // A null payload becomes an empty string because Jackson would otherwise store a null
        // node, whose asText() is the word "null". Example: "abc" yields
        // {"response":{"payloadData":"abc"}}, the shape every listener here unwraps with
        // path("response").path("payloadData").
        response.put("payloadData", payloadData == null ? "" : payloadData);
        ObjectNode root = JsonNodeFactory.instance.objectNode();
        root.set("response", response);
        return root;
    }

    /**
     * Passes both arguments to the DanmakuBrowserSupport constructor; any IOException it raises
     * propagates to the caller.
     */
    public BrowserDanmakuConnectionWithPlayWright(UrlParseParam urlParseParam, LiveDanmakuRecordConfig liveDanmakuRecordConfig) throws IOException {
        super(urlParseParam, liveDanmakuRecordConfig);
    }

    public BrowserDanmakuConnectionWithPlayWright() {
    }

    /**
     * Each WebSocket frame goes through three decoding layers: a field picked from the payload
     * JSON by MyJsonUtil, Base64 decoding of that field, and the customData string inside the
     * decoded JSON. The type field of customData then selects the branch.
     */
    public void xiaohongshuExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "";
        initSharedBrowser(currentPlatform);
        connect();

        // The queues are read once here and captured by the listener lambda, so every frame
        // handled later writes to these same queue instances.
        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        // The outer catch swallows any parse failure, so a malformed or unrelated frame is dropped
        // silently and later frames are still handled.
        listenWebSocketFrames(root -> {
            try {
                JsonNode responseNode = root.path("response");
                // Frames whose root lacks a response node do not have the shape built by
                // wrapWsPayloadAsCdpRootStatic and are ignored.
                if (responseNode.isMissingNode()) {
                    return;
                }
                String payload = responseNode.path("payloadData").asText();
                String data = MyJsonUtil.getOneObjectByPathKey("", payload);
                String srcData = Base64Decoder.decodeStr(data);
                String customData = MyJsonUtil.getOneObjectByPathKey("customData", srcData);
                JSONObject jsonObject = new JSONObject(customData);
                String type = jsonObject.getStr("type");

                XiaohongshuDanmaType danmaType;
                try {
                    // valueOf throws for a null or unknown type string; the inner catch absorbs
                    // that, so types outside the enum are skipped without logging.
                    danmaType = XiaohongshuDanmaType.valueOf(type);
                    switch (danmaType) {
                        case text -> {
                            String nickname = jsonObject.getJSONObject("profile").getStr("nickname");
                            String desc = jsonObject.getStr("desc");

                            // The profile may carry the id as userId or as user_id; getStr returns
                            // null for an absent key, which triggers the fallback. If both are
                            // missing, userId stays null and is passed on as null.
                            String userId = jsonObject.getJSONObject("profile").getStr("userId");
                            if (userId == null) {
                                userId = jsonObject.getJSONObject("profile").getStr("user_id");
                            }
                            System.out.println(nickname + ": " + desc);

                            // The statistic is queued before the record flag is tested, so counts
                            // include events even when recording of that kind is off; the return
                            // only ends handling of this one frame.
                            msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                            if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                                return;
                            }
                            // The message object is built only for recording; formatDanmakuMsg,
                            // formatDanmakuMsgCC and formatDanmakuForAudioPlay read its username,
                            // userId and content.
                            XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                            msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                            msg.setUsername(nickname);
                            msg.setUserId(userId);
                            msg.setContent(desc);

                            String message = formatDanmakuMsg(msg);
                            msgQueen.add(message);
                            msgQueenForCC.add(formatDanmakuMsgCC(msg));
                            msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                        }

                        case audience_join -> {
                            String nickname = jsonObject.getJSONObject("profile").getStr("nickname");

                            String userId = jsonObject.getJSONObject("profile").getStr("userId");
                            if (userId == null) {
                                userId = jsonObject.getJSONObject("profile").getStr("user_id");
                            }
                            System.out.println(nickname + "");

                            msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));
                            if (!liveDanmakuRecordConfig.isRecordClientComeIn()) {
                                return;
                            }
                            // Entry records are tagged with the text type; none of the formatters
                            // in this class read the type, so only username and userId shape the
                            // entry output.
                            XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                            msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                            msg.setUsername(nickname);
                            msg.setUserId(userId);

                            String message = formatEnterRoomMsg(msg);
                            msgQueen.add(message);
                            msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                            msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                        }

                        case light -> {
                            String nickname = jsonObject.getJSONObject("profile").getStr("nickname");

                            String userId = jsonObject.getJSONObject("profile").getStr("userId");
                            if (userId == null) {
                                userId = jsonObject.getJSONObject("profile").getStr("user_id");
                            }
                            System.out.println(nickname + "");

                            msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.like));
                            if (!liveDanmakuRecordConfig.isRecordLike()) {
                                return;
                            }
                            XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                            msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                            msg.setUsername(nickname);
                            msg.setUserId(userId);

                            String message = formatLikeMsg(msg);
                            msgQueen.add(message);
                            msgQueenForCC.add(formatLikeMsgCC(msg));
                            msgQueenForAudioPlay.add(formatLikeMsgForAudioPlay(msg));
                        }

                        case gift_settle -> {
                            String nickname = jsonObject.getJSONObject("profile").getStr("nickname");

                            String userId = jsonObject.getJSONObject("profile").getStr("userId");
                            if (userId == null) {
                                userId = jsonObject.getJSONObject("profile").getStr("user_id");
                            }

                            // Gift name and count come from settle_info.gift. getInt returns an
                            // Integer that is unboxed into int, so a missing count throws a
                            // NullPointerException that the inner catch absorbs, dropping the
                            // frame.
                            JSONObject giftInfo = jsonObject.getJSONObject("settle_info").getJSONObject("gift");
                            String giftName = giftInfo.getStr("name");
                            int count = giftInfo.getInt("count");
                            System.out.println(nickname + "".formatted(count, giftName));

                            XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                            msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.gift_settle);
                            msg.setUsername(nickname);
                            msg.setUserId(userId);
                            msg.setGiftName(giftName);
                            msg.setGiftCount(count);

                            // The statistic payload maps gift name to count, so 3 of a gift named
                            // "rose" gives {"rose":3}. It needs the parsed fields, so it is built
                            // after them but still before the record flag check.
                            JSONObject giftData = new JSONObject();
                            giftData.put(msg.getGiftName(), msg.getGiftCount());
                            msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));

                            if (!liveDanmakuRecordConfig.isRecordGift()) {
                                return;
                            }
                            String message = formatGiftMsg(msg);
                            msgQueen.add(message);
                            msgQueenForCC.add(formatGiftMsgCC(msg));
                            msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                        }

                        case refresh -> {
                            String nickname = jsonObject.getJSONObject("profile").getStr("nickname");
                        }
                    }
                } catch (Exception e) {
                }
            } catch (Exception ignored) {
            }
        });

        try {
            // Navigation comes after the listener is registered. A navigation failure is logged
            // and not rethrown, so the method returns normally with the listener still in place.
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    /**
     * Combines two listeners that share giftMap. The HTTP listener fills it from the online-gift
     * list, and the WebSocket listener uses it to turn numeric gift ids in frames into gift names.
     */
    public void bigoExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "bigo";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        // giftMap maps typeid to gift name, and giftConfigDone stops the HTTP listener from
        // reparsing once a non-empty gift list has been loaded. Both are locals captured by the
        // two lambdas, so each call to bigoExtract starts with an empty map.
        Map<String, String> giftMap = new HashMap<>();
        AtomicBoolean giftConfigDone = new AtomicBoolean(false);

        listenWebSocketFrames(root -> {
            try {
                JsonNode responseNode = root.path("response");
                if (responseNode.isMissingNode()) {
                    return;
                }
                String payload = responseNode.path("payloadData").asText();
                // Frames that already start with a brace are skipped; only other frames go through
                // the regex that pulls out the embedded JSON text.
                if (payload.startsWith("{")) {
                    return;
                }
                payload = ReUtil.getGroup1("", payload);
                JSONObject payloadObject = new JSONObject(payload);

                String data;
                // Some messages wrap their fields in a payload object; unwrapping it first lets
                // the content lookup work for both shapes.
                if (payloadObject.containsKey("payload")) {
                    payloadObject = payloadObject.getJSONObject("payload");
                }
                data = payloadObject.getStr("content");
                // A content field holds a Base64-encoded JSON body with user name, count and
                // content fields. Without a content field, the frame is handled as a gift notice
                // further down.
                if (data != null) {
                    String srcData = Base64Decoder.decodeStr(data);
                    JSONObject jsonObject = new JSONObject(srcData);
                    String username = jsonObject.getStr("");
                    Integer count = jsonObject.getInt("");
                    String content = jsonObject.getStr("");
                    // A numeric content together with a count marks a gift, with content used as
                    // the gift type id. Example: content "1001" and count 2, with giftMap holding
                    // an entry for "1001", yields a gift record of 2. If the id is not in giftMap,
                    // for instance because the gift list has not arrived yet, the frame is dropped
                    // with no statistic.
                    if (count != null && StrUtil.isNotBlank(content) && NumberUtil.isNumber(content)) {
                        String giftName = giftMap.get(content);
                        if (giftName != null) {
                            XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                            msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.gift_settle);
                            msg.setUsername(username);
                            msg.setGiftName(giftName);
                            msg.setGiftCount(count);

                            JSONObject giftData = new JSONObject();
                            giftData.put(msg.getGiftName(), msg.getGiftCount());
                            msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));

                            if (!liveDanmakuRecordConfig.isRecordGift()) {
                                return;
                            }
                            String message = formatGiftMsg(msg);
                            msgQueen.add(message);
                            msgQueenForCC.add(formatGiftMsgCC(msg));
                            msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                        }
                        return;
                    }

                    // Non-blank content that did not qualify as a gift is chat. Blank content with
                    // a user name counts as a room entry, and with both blank nothing is emitted.
                    if (StrUtil.isNotBlank(content)) {
                        msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                        if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                            return;
                        }
                        XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                        msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                        msg.setUsername(username);
                        msg.setContent(content);

                        String message = formatDanmakuMsg(msg);
                        msgQueen.add(message);
                        msgQueenForCC.add(formatDanmakuMsgCC(msg));
                        msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                    } else if (StrUtil.isNotBlank(username)) {
                        msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));
                        if (!liveDanmakuRecordConfig.isRecordClientComeIn()) {
                            return;
                        }
                        XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                        msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.audience_join);
                        msg.setUsername(username);

                        String message = formatEnterRoomMsg(msg);
                        msgQueen.add(message);
                        msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                        msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                    }
                    return;
                }

                // This path handles frames without a content field: the extracted JSON is read as
                // a gift notice with nick_name, and a blank gift name ends handling without any
                // statistic.
                if (!StrUtil.isNotBlank(payload)) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(payload);
                String nickname = jsonObject.getStr("nick_name");
                String giftName = jsonObject.getStr("");
                if (StrUtil.isBlank(giftName)) {
                    return;
                }
                Integer count = jsonObject.getInt("");
                if (giftName == null) {
                    return;
                }

                XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.gift_settle);
                msg.setUsername(nickname);
                msg.setGiftName(giftName);
                msg.setGiftCount(count);

                JSONObject giftData = new JSONObject();
                giftData.put(msg.getGiftName(), msg.getGiftCount());
                msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));

                // On this path the gift statistic is queued first, and only the three text queues
                // depend on isRecordGift.
                if (liveDanmakuRecordConfig.isRecordGift()) {
                    String message = formatGiftMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatGiftMsgCC(msg));
                    msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                }
            } catch (Exception ignored) {
            }
        });

        // Runs for each HTTP response until giftConfigDone is set. A missing content-type header
        // throws inside the try and is ignored, and so are responses whose URL does not contain
        // the gift-list path.
        registerHttpListener(response -> {
            if (giftConfigDone.get()) {
                return;
            }
            try {
                String link = response.url();
                String ct = response.header("content-type");
                if (!ct.contains("application/json") || !link.contains("live/giftconfig/getOnlineGifts")) {
                    return;
                }
                String data = response.text();
                if (data != null) {
                    JSONObject jsonObject = new JSONObject(data);
                    JSONArray giftData = jsonObject.getJSONArray("data");
                    // Each entry of the data array adds typeid to name; a repeated typeid
                    // overwrites the earlier name.
                    for (JSONObject item : giftData.jsonIter()) {
                        giftMap.put(item.getStr("typeid"), item.getStr("name"));
                    }
                }
                // The flag is set only when at least one gift was stored, so an empty or
                // unparsable list leaves the listener open for a later response.
                if (!giftMap.isEmpty()) {
                    giftConfigDone.set(true);
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    /**
     * Reacts to the page's own comment-query responses, each of which may carry a batch of
     * comments, and emits one chat record per comment.
     */
    public void taobaoExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        registerHttpListener(response -> {
            try {
                String type = response.header("content-type");
                String link = response.url();
                // Only JSON responses from the comment-query endpoint are used; a missing
                // content-type header makes contains throw, and the outer catch drops that
                // response.
                if (type.contains("application/json") && link.contains("mtop.taobao.iliad.comment.query.latest/1.0/")) {
                    String data = response.text();
                    if (data != null) {
                        // The body is narrowed to a regex capture group before it is parsed, and
                        // the comments are read from data.comments.
                        String content = ReUtil.getGroup1("", data);
                        JSONObject jsonObject = new JSONObject(content);
                        JSONArray comments = jsonObject.getJSONObject("data").getJSONArray("comments");
                        if (comments != null) {
                            for (int i = 0; i < comments.size(); i++) {
                                JSONObject comment = comments.getJSONObject(i);
                                String commentStr = comment.getStr("content");
                                String username = comment.getStr("publisherNick");
                                msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                                // continue moves to the next comment, so with recording off every
                                // comment in the batch is still counted.
                                if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                                    continue;
                                }
                                XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                                msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                                msg.setUsername(username);
                                msg.setContent(commentStr);
                                String message = formatDanmakuMsg(msg);
                                msgQueen.add(message);
                                msgQueenForCC.add(formatDanmakuMsgCC(msg));
                                msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
            // The click runs only after navigation succeeds; a failure in either step is caught
            // and logged with the same navigation message.
            clickSelector("");
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    /**
     * Reacts to the page's live-chat polling responses, each holding an actions array; every
     * action with a message->runs array becomes one chat record.
     */
    public void youtubeExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "youtube";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        registerHttpListener(response -> {
            try {
                String type = response.header("content-type");
                String link = response.url();
                if (type.contains("application/json") && link.contains("live_chat/get_live_chat")) {
                    String data = response.text();
                    if (data != null) {
                        JSONArray comments = MyJsonUtil.getOneObjectByPathKey("actions", data);
                        if (comments != null) {
                            for (int i = 0; i < comments.size(); i++) {
                                // Actions without a message->runs array are skipped with continue
                                // and are not counted.
                                JSONArray comment = MyJsonUtil.getOneObjectByPathKey("message->runs", comments.getJSONObject(i));
                                if (comment == null) {
                                    continue;
                                }
                                StringBuilder stringBuilder = new StringBuilder();
                                // Runs are joined in order. A run with text adds that text;
                                // otherwise a run holding the nested object read below adds the
                                // first entry of its shortcuts array. Example: a text run "hi "
                                // followed by an emoji run whose shortcuts are [":wave:"] produces
                                // "hi :wave:".
                                for (int j = 0; j < comment.size(); j++) {
                                    JSONObject commentItem = comment.getJSONObject(j);
                                    String commentStr = commentItem.getStr("text");
                                    if (commentStr != null) {
                                        stringBuilder.append(commentStr);
                                    } else if (commentItem.containsKey("")) {
                                        JSONObject emoji = commentItem.getJSONObject("");
                                        String emojiText = emoji.getJSONArray("shortcuts").getStr(0);
                                        stringBuilder.append(emojiText);
                                    }
                                }
                                String content = stringBuilder.toString();
                                // The author name comes from authorName->simpleText with every "@"
                                // removed, so "@Alice" becomes "Alice". A missing name makes
                                // replace throw, and the exception leaves the loop, so the rest of
                                // that response's actions are dropped as well.
                                String username = MyJsonUtil.getOneObjectByPathKey("authorName->simpleText", comments.getJSONObject(i));
                                username = username.replace("@", "");
                                msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                                if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                                    continue;
                                }
                                XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                                msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                                msg.setUsername(username);
                                msg.setContent(content);
                                String message = formatDanmakuMsg(msg);
                                msgQueen.add(message);
                                msgQueenForCC.add(formatDanmakuMsgCC(msg));
                                msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    /**
     * Reads tagged PRIVMSG text lines from the chat WebSocket and emits one chat record per line
     * that has non-blank text.
     */
    public void twitchExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "twitch";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        listenWebSocketFrames(root -> {
            try {
                JsonNode responseNode = root.path("response");
                if (responseNode.isMissingNode()) {
                    return;
                }
                String payload = responseNode.path("payloadData").asText();
                // Only frames that begin with the badge-info tag prefix are parsed; any other
                // frame is ignored.
                if (!payload.startsWith("@badge-info=")) {
                    return;
                }

                // display-name is taken up to the next semicolon, and the text is everything after
                // the first colon that follows "PRIVMSG <target> ". Example:
                // "@badge-info=;display-name=Alice;... :alice!alice@host PRIVMSG #room :hi
                // there\r\n" gives username "Alice" and content "hi there". An empty or absent
                // display-name gives a null username.
                String username = ReUtil.getGroup1("display-name=([^;]+);", payload);
                String content = ReUtil.getGroup1("PRIVMSG [^:]+:(.+)", payload);
                if (StrUtil.isBlank(content)) {
                    return;
                }
                content = StrUtil.trim(content);
                msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                if (liveDanmakuRecordConfig.isRecordDanmaku()) {
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                    msg.setUsername(username);
                    msg.setContent(content);
                    String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    /**
     * JSON frames carry body.response with content and sender_info. The content is classified in
     * order as entry, like, gift or plain chat, and each branch returns, so one frame yields at
     * most one record.
     */
    public void weiboExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "weibo";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();
        Pattern giftPattern = Pattern.compile("");

        listenWebSocketFrames(root -> {
            try {
                JsonNode responseNode = root.path("response");
                if (responseNode.isMissingNode()) {
                    return;
                }
                String payload = responseNode.path("payloadData").asText();
                if (!payload.startsWith("{")) {
                    return;
                }
                JSONObject payloadObject = new JSONObject(payload);

                String data;
                // Some frames wrap their fields in a payload object; unwrapping it first lets the
                // body lookup work for both shapes.
                if (payloadObject.containsKey("payload")) {
                    payloadObject = payloadObject.getJSONObject("payload");
                }
                // A frame without body or response throws on the chained getJSONObject calls and
                // is dropped by the catch; a blank content ends handling with no statistic.
                data = payloadObject.getJSONObject("body").getJSONObject("response").getStr("content");
                if (StrUtil.isBlank(data)) {
                    return;
                }
                String content = data;
                String username = payloadObject.getJSONObject("body").getJSONObject("response").getJSONObject("sender_info").getStr("nickname");
                String uid = payloadObject.getJSONObject("body").getJSONObject("response").getJSONObject("sender_info").getStr("uid");
                // The entry and like tests look at how the content ends and run before the gift
                // pattern, so a content that passes one of them never reaches the gift or chat
                // branches.
                if (content.endsWith("")) {
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));
                    if (!liveDanmakuRecordConfig.isRecordClientComeIn()) {
                        return;
                    }
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.audience_join);
                    msg.setUsername(username);
                    msg.setUserId(uid);
                    String message = formatEnterRoomMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                    msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                    return;
                }
                if (content.endsWith("")) {
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.like));
                    if (!liveDanmakuRecordConfig.isRecordLike()) {
                        return;
                    }
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.praise);
                    msg.setUsername(username);
                    msg.setUserId(uid);
                    String message = formatLikeMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatLikeMsgCC(msg));
                    msgQueenForAudioPlay.add(formatLikeMsgForAudioPlay(msg));
                    return;
                }
                // Group 1 of the gift pattern is taken as the gift name and group 2 as the count;
                // a count that is not a valid integer makes Integer.valueOf throw and the frame is
                // dropped.
                if (ReUtil.isMatch(giftPattern, content)) {
                    String giftName = ReUtil.get(giftPattern, content, 1);
                    String giftCount = ReUtil.get(giftPattern, content, 2);
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.gift_settle);
                    msg.setUsername(username);
                    msg.setUserId(uid);
                    msg.setGiftName(giftName);
                    msg.setGiftCount(Integer.valueOf(giftCount));

                    JSONObject giftData = new JSONObject();
                    giftData.put(msg.getGiftName(), msg.getGiftCount());
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));

                    if (!liveDanmakuRecordConfig.isRecordGift()) {
                        return;
                    }
                    String message = formatGiftMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatGiftMsgCC(msg));
                    msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                    return;
                }
                // Content that passed none of the earlier tests is counted as chat and recorded in
                // full.
                msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                if (liveDanmakuRecordConfig.isRecordDanmaku()) {
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                    msg.setUsername(username);
                    msg.setUserId(uid);
                    msg.setContent(content);
                    String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    /**
     * Each JSON frame has an event name and a data field that is itself a JSON string, so the
     * frame is parsed twice.
     */
    public void kickExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "kick";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();
        Map<String, String> pinnedmessageMap = new HashMap<>();

        listenWebSocketFrames(root -> {
            try {
                JsonNode responseNode = root.path("response");
                if (responseNode.isMissingNode()) {
                    return;
                }
                String payload = responseNode.path("payloadData").asText();
                if (!payload.startsWith("{")) {
                    return;
                }

                JSONObject jsonObject = new JSONObject(payload);
                String eventName = jsonObject.getStr("event");
                if (eventName == null) {
                    return;
                }
                // The body is parsed and the sender read before the event name is tested, so an
                // event whose data has no sender object throws on the sender lookup and the catch
                // drops it.
                String body = jsonObject.getStr("data");
                JSONObject bodyJsonObject = new JSONObject(body);
                String content = bodyJsonObject.getStr("content");
                JSONObject sender = bodyJsonObject.getJSONObject("sender");
                String userid = sender.getStr("");
                String username = sender.getStr("username");

                // Only events whose name contains ChatMessageEvent produce a statistic and a
                // record.
                if (!eventName.contains("ChatMessageEvent")) {
                    return;
                }
                msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                if (liveDanmakuRecordConfig.isRecordDanmaku()) {
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                    msg.setUsername(username);
                    msg.setUserId(userid);
                    msg.setContent(content);
                    String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    /**
     * Frames are Base64-decoded and the JSON part is cut out by a regex. The numeric type field
     * then picks chat (9), entry (10) or gift (30), and other types are only printed.
     */
    public void huajiaoExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        listenWebSocketFrames(root -> {
            try {
                JsonNode responseNode = root.path("response");
                if (responseNode.isMissingNode()) {
                    return;
                }
                String payload = responseNode.path("payloadData").asText();
                payload = Base64Decoder.decodeStr(payload);
                String jsonStr = ReUtil.getGroup0("", payload);
                if (jsonStr == null) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(jsonStr);
                // text and the extends object supply content, user id and nickname; a null text
                // throws at the equals check below and the frame is dropped.
                String content = jsonObject.getStr("text");
                JSONObject sender = jsonObject.getJSONObject("extends");
                String userid = sender.getStr("userid");
                String username = sender.getStr("nickname");
                // Text equal to quit, or text that is itself JSON, is skipped before any statistic
                // is counted.
                if (content.equals("quit") || JSONUtil.isTypeJSON(content)) {
                    return;
                }
                Integer type = jsonObject.getInt("type");
                if (type == null) {
                    return;
                }
                if (type == 9) {
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                    if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                        return;
                    }
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                    msg.setUsername(username);
                    msg.setUserId(userid);
                    msg.setContent(content);
                    String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                    return;
                }
                if (type == 10) {
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));
                    if (!liveDanmakuRecordConfig.isRecordClientComeIn()) {
                        return;
                    }
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                    msg.setUsername(username);
                    msg.setUserId(userid);
                    String message = formatEnterRoomMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                    msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                    return;
                }
                // Gift frames carry a giftname in giftinfo but no count, so each gift frame counts
                // as one gift; a giftname of "rose" adds {"rose":1} to the statistics.
                if (type == 30) {
                    JSONObject gift = jsonObject.getJSONObject("giftinfo");
                    String giftname = gift.getStr("giftname");
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.gift_settle);
                    msg.setUsername(username);
                    msg.setUserId(userid);
                    msg.setGiftName(giftname);
                    msg.setGiftCount(1);

                    JSONObject giftData = new JSONObject();
                    giftData.put(msg.getGiftName(), msg.getGiftCount());
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));

                    if (liveDanmakuRecordConfig.isRecordGift()) {
                        String message = formatGiftMsg(msg);
                        msgQueen.add(message);
                        msgQueenForCC.add(formatGiftMsgCC(msg));
                        msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                    }
                    return;
                }
                // Types other than 9, 10 and 30 are printed to standard output and produce no
                // statistic.
                System.out.println(content);
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    public void soopExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "soop";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        listenWebSocketFrames(root -> {
            try {
                JsonNode responseNode = root.path("response");
                if (responseNode.isMissingNode()) {
                    return;
                }
                String payload = responseNode.path("payloadData").asText();
                payload = Base64Decoder.decodeStr(payload);
                // The decoded frame is split on form feeds, and frames with fewer than seven
                // fields are skipped. Field 1 is the content, field 2 the user id and field 6 the
                // nickname: "x\fhello\fuid7\fa\fb\fc\fBob" yields content "hello", id "uid7" and
                // name "Bob".
                String[] dataItems = payload.split("\f");
                if (dataItems.length < 7) {
                    return;
                }

                String content = dataItems[1];
                String userid = dataItems[2];
                String username = dataItems[6];
                // Frames whose nickname is "1" or matches the regex are skipped, and so are quit
                // and JSON contents, all before anything is counted.
                if (ReUtil.isMatch("", username) || username.equals("1")) {
                    return;
                }
                if (content.equals("quit") || JSONUtil.isTypeJSON(content)) {
                    return;
                }

                msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                if (liveDanmakuRecordConfig.isRecordDanmaku()) {
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                    msg.setUsername(username);
                    msg.setUserId(userid);
                    msg.setContent(content);
                    String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
            // A click on .nextplay follows navigation. It is skipped if navigation throws, and its
            // own failure is logged with the navigation message.
            clickSelector(".nextplay");
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    public void kelakelaExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "kelakela";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        listenWebSocketFrames(root -> {
            try {
                JsonNode responseNode = root.path("response");
                if (responseNode.isMissingNode()) {
                    return;
                }
                String payload = responseNode.path("payloadData").asText();
                // The frame must contain "live_chat_room_guest," followed by a JSON array; the
                // greedy capture runs to the last closing bracket. Element 1 of that array is a
                // JSON string whose body->content is another JSON string, parsed once more below.
                String content = ReUtil.getGroup1("live_chat_room_guest,(\\[.*\\])", payload);
                if (content == null) {
                    return;
                }
                JSONArray dataItems = JSONUtil.parseArray(content);
                String data = dataItems.getStr(1);
                String contentStr = MyJsonUtil.getOneObjectByPathKey("body->content", data);
                if (contentStr == null) {
                    return;
                }
                JSONObject contentJson = new JSONObject(contentStr);
                String cont = contentJson.getStr("");
                if (cont == null) {
                    return;
                }
                String username = contentJson.getStr("");
                String userid = contentJson.getStr("");
                // The chosen field is URL-decoded. Decoded JSON is a gift object with name and
                // doubleCount; anything else is chat text. Example:
                // "%7B%22name%22%3A%22rose%22%2C%22doubleCount%22%3A2%7D" decodes to
                // {"name":"rose","doubleCount":2}, a gift of 2.
                String realContent = URLUtil.decode(cont);
                if (JSONUtil.isTypeJSON(realContent)) {
                    JSONObject giftJson = new JSONObject(realContent);
                    String giftname = giftJson.getStr("name");
                    Integer count = giftJson.getInt("doubleCount");
                    // A JSON content without a name is printed and ignored, with no statistic.
                    if (giftname == null) {
                        System.out.println(realContent);
                        return;
                    }
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.gift_settle);
                    msg.setUsername(username);
                    msg.setUserId(userid);
                    msg.setGiftName(giftname);
                    msg.setGiftCount(count);

                    JSONObject giftData = new JSONObject();
                    giftData.put(msg.getGiftName(), msg.getGiftCount());
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));

                    if (!liveDanmakuRecordConfig.isRecordGift()) {
                        return;
                    }
                    String message = formatGiftMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatGiftMsgCC(msg));
                    msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                } else {
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                    if (liveDanmakuRecordConfig.isRecordDanmaku()) {
                        XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                        msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                        msg.setUsername(username);
                        msg.setUserId(userid);
                        msg.setContent(realContent);
                        String message = formatDanmakuMsg(msg);
                        msgQueen.add(message);
                        msgQueenForCC.add(formatDanmakuMsgCC(msg));
                        msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                    }
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    /**
     * Two regex captures from the decoded frame decide the kind. A non-blank text capture is chat
     * using that text; otherwise the JSON capture must contain an online key to count as an entry,
     * and anything else is printed and dropped.
     */
    public void changliaoExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "changliao";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        listenWebSocketFrames(root -> {
            try {
                JsonNode responseNode = root.path("response");
                if (responseNode.isMissingNode()) {
                    return;
                }
                String payload = responseNode.path("payloadData").asText();
                payload = Base64Decoder.decodeStr(payload);
                System.out.println(payload);
                String jsonStr = ReUtil.getGroup0("", payload);
                if (jsonStr == null) {
                    return;
                }
                String text = ReUtil.getGroup1("", payload);
                System.out.println(text);

                JSONObject jsonObject = new JSONObject(jsonStr);
                // The JSON text field is only printed for frames that are neither chat nor entry;
                // chat records use the separately captured text.
                String content = jsonObject.getStr("text");
                String userid = jsonObject.getStr("uid");
                String username = jsonObject.getStr("nick");
                boolean enter = jsonObject.containsKey("online");
                if (StrUtil.isNotBlank(text)) {
                    msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                    if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                        return;
                    }
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                    msg.setUsername(username);
                    msg.setUserId(userid);
                    msg.setContent(text);
                    String message = formatDanmakuMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatDanmakuMsgCC(msg));
                    msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                    return;
                }
                if (!enter) {
                    System.out.println(content);
                    return;
                }

                msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));
                if (liveDanmakuRecordConfig.isRecordClientComeIn()) {
                    XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                    msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                    msg.setUsername(username);
                    msg.setUserId(userid);
                    String message = formatEnterRoomMsg(msg);
                    msgQueen.add(message);
                    msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                    msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    public void momoExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "momo";
        initSharedBrowser(currentPlatform);
        connect();

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        listenWebSocketFrames(root -> {
            try {
                JsonNode responseNode = root.path("response");
                if (responseNode.isMissingNode()) {
                    return;
                }
                String payload = responseNode.path("payloadData").asText();
                if (!payload.startsWith("{")) {
                    return;
                }
                JSONObject jsonObject = new JSONObject(payload);
                // A frame holds groups, each with a nick, a momoid and a list of units. Every unit
                // is classified on its own, so one frame may yield several records that share the
                // group's nick and momoid.
                JSONArray groups = jsonObject.getJSONArray("groups");
                for (JSONObject group : groups.jsonIter()) {
                    String username = group.getStr("nick");
                    String userid = group.getStr("momoid");
                    JSONArray units = group.getJSONArray("units");
                    for (JSONObject unit : units.jsonIter()) {
                        String type = unit.getStr("type");
                        String text = MyJsonUtil.getOneObjectByPathKey("text", unit);
                        // A unit counts as an entry when its type is EnterRoom or its text passes
                        // the suffix test; each continue in this loop moves to the next unit of
                        // the same group.
                        if ("EnterRoom".equals(type) || ((text != null) && (text.endsWith("")))) {
                            msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));
                            if (!liveDanmakuRecordConfig.isRecordClientComeIn()) {
                                continue;
                            }
                            XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                            msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                            msg.setUsername(username);
                            msg.setUserId(userid);
                            String message = formatEnterRoomMsg(msg);
                            msgQueen.add(message);
                            msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                            msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                        } else if ("Message".equals(type)) {
                            // Message units whose text contains the fixed phrase are skipped
                            // before counting, so they appear neither in statistics nor in the
                            // queues.
                            if ((text != null) && (text.contains("通过附近动态来了"))) {
                                continue;
                            }
                            msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                            if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                                continue;
                            }
                            XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                            msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                            msg.setUsername(username);
                            msg.setUserId(userid);
                            msg.setContent(text);
                            String message = formatDanmakuMsg(msg);
                            msgQueen.add(message);
                            msgQueenForCC.add(formatDanmakuMsgCC(msg));
                            msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                        } else {
                            // Units of any other type are printed as JSON and not counted.
                            System.out.println(JSONUtil.toJsonStr(unit));
                        }
                    }
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    public void yyExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "yy";
        initSharedBrowser(currentPlatform);
        connect();

        // 页面脚本：钩住弹幕/礼物回调，把收到的数据放入 window.__yyDanmuQueue
        addPageInitScript(BrowserScriptConstants.yyInitJs);

        // navigateTo is not inside a try here: if it throws, the exception reaches the caller and
        // the polling thread below is never started. The init script is added before navigation so
        // the page loads with it.
        navigateTo(url, navTimeoutMs(3));

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        // The polling thread loops while getRunState() is true, evaluating yyGetQueenJs about
        // every 200 ms and reading the result as a list of maps with kind and payload. An
        // exception is logged as a warning and skips that round's sleep, so the next poll starts
        // at once.
        new Thread(() -> {
            while (getRunState().get()) {
                try {

                    Object rsp = evaluateScript(BrowserScriptConstants.yyGetQueenJs);
                    // A result that is not a list fails the cast, and a null result fails the
                    // loop; both end in the catch.
                    List<Object> objs = (List<Object>) rsp;

                    for (Object obj : objs) {
                        if (obj instanceof Map) {
                            Map<String, Object> map = (Map<String, Object>) obj;
                            String kind = (String) map.get("kind");
                            if ("msg".equals(kind)) {
                                Map<String, Object> payload = (Map<String, Object>) map.get("payload");
                                if (payload != null) {
                                    String source = (String) payload.get("source");
                                    if ("onPubTextData".equals(source)) {
                                        Object data = payload.get("data");
                                        JSONObject jsonObject = JSONUtil.parseObj(data);
                                        String msgStr = jsonObject.getStr("msg");
                                        // Chat text is the data attribute of the first txt element
                                        // in msg, so "<txt data=\"hi\"/>" yields "hi". The user
                                        // name is the props entry keyed "100".
                                        String text = ReUtil.getGroup1("<txt[^>]*\\bdata=\"([^\"]*)\"", msgStr);
                                        JSONObject props = jsonObject.getJSONObject("props");
                                        String username = props.getStr("100");
                                        String userId = jsonObject.getStr("");
                                        msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                                        // This continue advances to the next queued object of the
                                        // same poll, not to the next poll.
                                        if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                                            continue;
                                        }
                                        XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                                        msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                                        msg.setUsername(username);
                                        msg.setUserId(userId);
                                        msg.setContent(text);

                                        String message = formatDanmakuMsg(msg);
                                        msgQueen.add(message);
                                        msgQueenForCC.add(formatDanmakuMsgCC(msg));
                                        msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                                    }else if ("onPubGiftData".equals(source)) {
                                        Object data = payload.get("data");
                                        // Gift data is an array; each element yields one gift from
                                        // fromName, detailInfo.fromid, num and giftName, and
                                        // continue here moves to the next element.
                                        JSONArray dataArray = JSONUtil.parseArray(data);
                                        for (int i = 0; i < dataArray.size(); i++) {
                                            JSONObject jsonObject = dataArray.getJSONObject(i);
                                            String fromName = jsonObject.getStr("fromName");
                                            String userId = jsonObject.getJSONObject("detailInfo").getStr("fromid");
                                            Integer num = jsonObject.getInt("num");
                                            String giftName = jsonObject.getStr("giftName");

                                            XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                                            msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.gift_settle);
                                            msg.setUsername(fromName);
                                            msg.setUserId(userId);
                                            msg.setGiftName(giftName);
                                            msg.setGiftCount(num);

                                            JSONObject giftData = new JSONObject();
                                            giftData.put(msg.getGiftName(), msg.getGiftCount());
                                            msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));

                                            if (!liveDanmakuRecordConfig.isRecordGift()) {
                                                continue;
                                            }
                                            String message = formatGiftMsg(msg);
                                            msgQueen.add(message);
                                            msgQueenForCC.add(formatGiftMsgCC(msg));
                                            msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The raw poll result is printed every round, including empty lists.
                    System.out.println(JSONUtil.toJsonStr(rsp));
                    Thread.sleep(200);
                } catch (Exception e) {
                    log.warn("exec evaluate fail:" + e.getMessage());
                }
            }
        }).start();
    }

    public void ccExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig) {
        currentPlatform = "cc";
        initSharedBrowser(currentPlatform);
        connect();

        // 页面脚本：钩住 ccLink 的消息回调，把序列化后的消息放入 window.__ccDanmuQueue
        addPageInitScript(BrowserScriptConstants.ccInitJs);

        navigateTo(url, navTimeoutMs(3));

        BlockingQueue<String> msgQueen = liveDanmakuRecordConfig.getMsgQueen();
        BlockingQueue<String> msgQueenForCC = liveDanmakuRecordConfig.getMsgQueenForCC();
        BlockingQueue<String> msgQueenForAudioPlay = liveDanmakuRecordConfig.getMsgQueenForAudioPlay();
        BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics = liveDanmakuRecordConfig.getMsgQueenForStatistics();

        // Same polling scheme as yyExtract: the loop runs while getRunState() is true, sleeps
        // about 200 ms after each successful round, and a failed round is logged and retried
        // without sleeping.
        new Thread(() -> {
            while (getRunState().get()) {
                try {

                    Object rsp = evaluateScript(BrowserScriptConstants.ccGetQueenJs);
                    List<Object> objs = (List<Object>) rsp;

                    for (Object obj : objs) {
                        if (obj instanceof Map) {
                            Map<String, Object> map = (Map<String, Object>) obj;
                            String kind = (String) map.get("kind");
                            if ("msg".equals(kind)) {
                                Object payloadObj = map.get("payload");
                                // Only string payloads are handled. Each is parsed as JSON and
                                // tested in order: gift first, then chat list, then a template
                                // message identified by the ccsid and cccid pair.
                                if (payloadObj instanceof String payloadStr) {
                                    System.out.println(payloadStr);
                                    JSONObject payload = JSONUtil.parseObj(payloadStr);
                                    Integer ccsid = payload.getInt("ccsid");
                                    Integer cccid = payload.getInt("cccid");
                                    boolean isDanmaku = payload.containsKey("msg");

                                    // A non-blank data->giftname marks a gift, with
                                    // data->fromnick, data->fromccid and data->num as sender name,
                                    // id and count.
                                    String giftName = MyJsonUtil.getOneObjectByPathKey("data->giftname", payload);
                                    if (StrUtil.isNotBlank(giftName)) {
                                        String username = MyJsonUtil.getOneObjectByPathKey("data->fromnick" , payload);
                                        String uid = MyJsonUtil.getOneObjectByPathKey("data->fromccid", payload);
                                        Integer num = MyJsonUtil.getOneObjectByPathKey("data->num" , payload);
                                        XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                                        msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.gift_settle);
                                        msg.setUsername(username);
                                        msg.setUserId(uid);
                                        msg.setGiftName(giftName);
                                        msg.setGiftCount(num);

                                        JSONObject giftData = new JSONObject();
                                        giftData.put(msg.getGiftName(), msg.getGiftCount());
                                        msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));

                                        if (!liveDanmakuRecordConfig.isRecordGift()) {
                                            continue;
                                        }
                                        String message = formatGiftMsg(msg);
                                        msgQueen.add(message);
                                        msgQueenForCC.add(formatGiftMsgCC(msg));
                                        msgQueenForAudioPlay.add(formatGiftForAudioPlay(msg));
                                    } else if (isDanmaku) {
                                        JSONArray msgArr = payload.getJSONArray("msg");
                                        for (JSONObject item : msgArr.jsonIter()) {
                                            String content = item.getStr("4");
                                            String username = item.getStr("197");
                                            String uid = item.getStr("1");
                                            msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
                                            if (!liveDanmakuRecordConfig.isRecordDanmaku()) {
                                                continue;
                                            }
                                            XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                                            msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                                            msg.setUsername(username);
                                            msg.setUserId(uid);
                                            msg.setContent(content);

                                            String message = formatDanmakuMsg(msg);
                                            msgQueen.add(message);
                                            msgQueenForCC.add(formatDanmakuMsgCC(msg));
                                            msgQueenForAudioPlay.add(formatDanmakuForAudioPlay(msg));
                                        }
                                    } else if (ccsid.equals(42692) && cccid.equals(17)) {
                                        JSONArray template = MyJsonUtil.getOneObjectByPathKey("normal_msgs->template", payload);
                                        String username = null, userId = null, text = null;

                                        // The template is scanned for a text part and a user part;
                                        // a later part of the same type overwrites an earlier one,
                                        // so the last text and last user win.
                                        for (JSONObject item : template.jsonIter()) {
                                            String type = item.getStr("type");
                                            String content = item.getStr("content");
                                            if ("text".equals(type)){
                                                text = content;
                                            }else if ("user".equals(type)) {
                                                userId = item.getStr("uid");
                                                username = content;
                                            }

                                        }

                                        // Only a template whose trimmed text equals the fixed
                                        // string in this condition counts as an entry; other
                                        // template messages emit nothing.
                                        if ("欢迎来到本直播间".equals(StrUtil.trim(text))) {
                                            msgQueenForStatistics.add(new DanmakuStatisticSingleItem(DanmakuType.enter));
                                            if (!liveDanmakuRecordConfig.isRecordClientComeIn()) {
                                                continue;
                                            }
                                            XiaohongshuBrowserDanmakuInfo msg = new XiaohongshuBrowserDanmakuInfo();
                                            msg.setXiaohongshuDanmaType(XiaohongshuDanmaType.text);
                                            msg.setUsername(username);
                                            msg.setUserId(userId);
                                            String message = formatEnterRoomMsg(msg);
                                            msgQueen.add(message);
                                            msgQueenForCC.add(formatEnterRoomMsgCC(msg));
                                            msgQueenForAudioPlay.add(formatEnterRoomMsgForPlayAudio(msg));
                                        }
                                    }
                                }
                            }
                        }
                    }
                    Thread.sleep(200);
                } catch (Exception e) {
                    log.warn("exec evaluate fail:" + e.getMessage());
                }
            }
        }).start();
    }

    /**
     * Parses no chat itself. It waits for the page's websocketinfo response, stores the room info
     * and the raw response on the item's config, and asks DownloadWindowsService to start the
     * danmaku download.
     */
    public void kuaishouExtract(DownloaderItem downloaderItem, String url) {
        currentPlatform = "kuaishou";
        initSharedBrowser(currentPlatform);
        connect();

        registerHttpListener(response -> {
            try {
                String link = response.url();
                if (!ReUtil.contains("live_api\\/liveroom\\/websocketinfo", link)) {
                    return;
                }
                String data = response.text();
                // The body must mention websocketUrls; ReUtil.contains searches with a regex, so
                // the leading and trailing .* do not narrow the match.
                if (data == null || !ReUtil.contains(".*websocketUrls.*", data)) {
                    return;
                }
                try {
                    JSONObject jsonObject = JSONUtil.parseObj(data);
                    String token = MyJsonUtil.getOneObjectByPathKey("token", jsonObject);
                    // Each matching response with a token calls startDownloadDanmaku, so a
                    // repeated websocketinfo response calls it again. liveStreamId is a capture
                    // taken from the request URL, and the title comes from the downloader item.
                    if (token != null) {
                        UrlParseParam urlParseParam = downloaderItem.getUrlParseParam();
                        JSONObject roomInfo = new JSONObject();
                        roomInfo.set("title", downloaderItem.getTitle());
                        roomInfo.set("liveStreamId", ReUtil.getGroup1("", link));
                        urlParseParam.getLiveDanmakuRecordConfig().setKuaishouRoomInfo(roomInfo.toString());
                        urlParseParam.getLiveDanmakuRecordConfig().setKuaishouWebSocketInfo(data);
                        DownloadWindowsService.getINSTANCE().startDownloadDanmaku(downloaderItem);
                    }
                } catch (Exception e) {
                    // Failures after the filter passed are logged as warnings, while failures in
                    // the URL and body filters are ignored.
                    log.warn("", e);
                }
            } catch (Exception ignored) {
            }
        });

        try {
            navigateTo(url, navTimeoutMs(3));
        } catch (Exception e) {
            log.error("导航到直播间页面失败", e);
        }
    }

    /**
     * Main-queue chat line. With custom output on, the configured danmaku template is filled;
     * otherwise a fixed format gets the current time, user name, user id and content in that
     * order. The time string is computed even when the custom branch returns.
     */
    private String formatDanmakuMsg(XiaohongshuBrowserDanmakuInfo xiaohongshuBrowserDanmakuInfo) {
        String dateTime = DateUtil.format(new Date(), "");
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomDanmaku(xiaohongshuBrowserDanmakuInfo);
        }
        return ("").formatted(dateTime, xiaohongshuBrowserDanmakuInfo.getUsername(), xiaohongshuBrowserDanmakuInfo.getUserId(), xiaohongshuBrowserDanmakuInfo.getContent());
    }

    /**
     * Audio lines always use the audio-play template, whatever isCustomDanmakuOutput returns.
     */
    private String formatDanmakuForAudioPlay(XiaohongshuBrowserDanmakuInfo msg) {
        return formatCustomDanmaku(msg, configUtil.getDanmakuAudioPlayFormat());
    }

    /**
     * Both overloads fill the placeholders userName, userId and content through
     * DanmakuService.replaceTemplate. This one uses getDanmakuFormat and the other takes the
     * template as an argument; a null username or userId goes into the map as null.
     */
    private String formatCustomDanmaku(XiaohongshuBrowserDanmakuInfo xiaohongshuBrowserDanmakuInfo) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", xiaohongshuBrowserDanmakuInfo.getUsername());
        paramMap.put("userId", xiaohongshuBrowserDanmakuInfo.getUserId());
        paramMap.put("content", xiaohongshuBrowserDanmakuInfo.getContent());
        return DanmakuService.replaceTemplate(configUtil.getDanmakuFormat(), paramMap);
    }

    private String formatCustomDanmaku(XiaohongshuBrowserDanmakuInfo xiaohongshuBrowserDanmakuInfo, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", xiaohongshuBrowserDanmakuInfo.getUsername());
        paramMap.put("userId", xiaohongshuBrowserDanmakuInfo.getUserId());
        paramMap.put("content", xiaohongshuBrowserDanmakuInfo.getContent());
        return DanmakuService.replaceTemplate(format, paramMap);
    }

    /**
     * CC chat line. In custom mode it reuses the main custom template, so main and CC lines are
     * the same; in fixed mode only the user name and content are filled, with no time.
     */
    private String formatDanmakuMsgCC(XiaohongshuBrowserDanmakuInfo xiaohongshuBrowserDanmakuInfo) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomDanmaku(xiaohongshuBrowserDanmakuInfo);
        }
        return ("").formatted(xiaohongshuBrowserDanmakuInfo.getUsername(), xiaohongshuBrowserDanmakuInfo.getContent());
    }

    /**
     * Gift audio lines always use the gift audio-play template, regardless of the custom-output
     * setting.
     */
    private String formatGiftForAudioPlay(XiaohongshuBrowserDanmakuInfo xiaohongshuBrowserDanmakuInfo) {
        return formatCustomGift(xiaohongshuBrowserDanmakuInfo, configUtil.getDanmakuGiftAudioPlayFormat());
    }

    /**
     * Gift placeholders are userName, userId, giftCount and giftName. giftCount is the Integer the
     * caller set, which is null when a platform's count field was absent.
     */
    private String formatCustomGift(XiaohongshuBrowserDanmakuInfo msg) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUserId());
        paramMap.put("giftCount", msg.getGiftCount());
        paramMap.put("giftName", msg.getGiftName());
        return DanmakuService.replaceTemplate(configUtil.getDanmakuGiftFormat(), paramMap);
    }

    private String formatCustomGift(XiaohongshuBrowserDanmakuInfo xiaohongshuBrowserDanmakuInfo, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", xiaohongshuBrowserDanmakuInfo.getUsername());
        paramMap.put("userId", xiaohongshuBrowserDanmakuInfo.getUserId());
        paramMap.put("giftCount", xiaohongshuBrowserDanmakuInfo.getGiftCount());
        paramMap.put("giftName", xiaohongshuBrowserDanmakuInfo.getGiftName());
        return DanmakuService.replaceTemplate(format, paramMap);
    }

    /**
     * Fixed gift line arguments, in order: time, user name, user id, gift name, count.
     */
    private String formatGiftMsg(XiaohongshuBrowserDanmakuInfo msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomGift(msg);
        }
        String dateTime = DateUtil.format(new Date(), "");
        return ("").formatted(dateTime, msg.getUsername(), msg.getUserId(), msg.getGiftName(), msg.getGiftCount());
    }

    /**
     * CC gift line: custom mode reuses the main gift template, and fixed mode fills user name,
     * gift name and count without a time.
     */
    private String formatGiftMsgCC(XiaohongshuBrowserDanmakuInfo msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomGift(msg);
        }
        return ("").formatted(msg.getUsername(), msg.getGiftName(), msg.getGiftCount());
    }

    /**
     * Like placeholders are only userName and userId; the overload below takes the template
     * instead of reading getDanmakuLikeFormat.
     */
    private String formatCustomLikeMsg(XiaohongshuBrowserDanmakuInfo msg) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUserId());
        return DanmakuService.replaceTemplate(configUtil.getDanmakuLikeFormat(), paramMap);
    }

    private String formatCustomLikeMsg(XiaohongshuBrowserDanmakuInfo msg, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUserId());
        return DanmakuService.replaceTemplate(format, paramMap);
    }

    /**
     * Fixed like line arguments, in order: time, user name, user id.
     */
    private String formatLikeMsg(XiaohongshuBrowserDanmakuInfo msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomLikeMsg(msg);
        }
        String dateTime = DateUtil.format(new Date(), "");
        return ("").formatted(dateTime, msg.getUsername(), msg.getUserId());
    }

    /**
     * CC like line: custom mode reuses the main like template, and fixed mode fills only the user
     * name.
     */
    private String formatLikeMsgCC(XiaohongshuBrowserDanmakuInfo msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomLikeMsg(msg);
        }
        return ("").formatted(msg.getUsername());
    }

    /**
     * Like audio lines always use the like audio-play template.
     */
    private String formatLikeMsgForAudioPlay(XiaohongshuBrowserDanmakuInfo msg) {
        return formatCustomLikeMsg(msg, configUtil.getDanmakuLikeAudioPlayFormat());
    }

    private String formatCustomSuperMsg(SuperChatMessageMsg msg) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUid());
        paramMap.put("badgeLevel", msg.getBadgeLevel());
        paramMap.put("badgeName", msg.getBadgeName());
        paramMap.put("content", msg.getContent());
        return DanmakuService.replaceTemplate(configUtil.getDanmakuLikeFormat(), paramMap);
    }

    /**
     * Entry placeholders are userName and userId; this overload reads getDanmakuEnterRoomFormat,
     * and the next one takes the template as an argument.
     */
    private String formatCustomEnterRoomMsg(XiaohongshuBrowserDanmakuInfo msg) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUserId());
        return DanmakuService.replaceTemplate(configUtil.getDanmakuEnterRoomFormat(), paramMap);
    }

    private String formatCustomEnterRoomMsg(XiaohongshuBrowserDanmakuInfo msg, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", msg.getUsername());
        paramMap.put("userId", msg.getUserId());
        return DanmakuService.replaceTemplate(format, paramMap);
    }

    /**
     * Fixed entry line arguments, in order: time, user name, user id.
     */
    private String formatEnterRoomMsg(XiaohongshuBrowserDanmakuInfo msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomEnterRoomMsg(msg);
        }
        String dateTime = DateUtil.format(new Date(), "");
        return ("").formatted(dateTime, msg.getUsername(), msg.getUserId());
    }

    /**
     * CC entry line: custom mode reuses the main entry template, and fixed mode fills only the
     * user name.
     */
    private String formatEnterRoomMsgCC(XiaohongshuBrowserDanmakuInfo msg) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomEnterRoomMsg(msg);
        }
        return ("").formatted(msg.getUsername());
    }

    /**
     * Entry audio lines always use the enter-room audio-play template.
     */
    private String formatEnterRoomMsgForPlayAudio(XiaohongshuBrowserDanmakuInfo msg) {
        return formatCustomEnterRoomMsg(msg, configUtil.getDanmakuEnterRoomAudioPlayFormat());
    }

    /**
     * 按平台初始化共享浏览器
     *
     * @param platform 平台标识
     */
    public void initWithUserDataDir(String platform) {
        // Performs the same first step as the extract methods, without connecting, registering
        // listeners or navigating.
        initSharedBrowser(platform);
    }

    /**
     * 关闭共享浏览器
     */
    public static void shutdownSharedBrowser() {
        // Static entry point that delegates to shutdownSharedBrowserStatic and needs no instance.
        shutdownSharedBrowserStatic();
    }

    /**
     * Runs the superclass close first, then drops the browser connection and disposes of the
     * exclusive browser; disconnect() below performs only the middle step.
     */
    @Override
    public void close() throws IOException {
        super.close();
        disconnectBrowser();
        disposeExclusiveBrowserUnsafe();
    }

    public void disconnect() {
        disconnectBrowser();
    }

}
