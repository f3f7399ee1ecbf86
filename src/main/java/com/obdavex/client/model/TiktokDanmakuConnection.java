/*
 * Bridges a TikTok live room to the danmaku recording queues. tiktokExtract resolves a uniqueId,
 * opens a session on the shared TiktokRecorderClient and registers onRecorderMessage as its
 * callback. Each comment, gift, like or join event is counted on the statistics queue and, when
 * its record flag is set, formatted three ways for the main, CC and audio-play queues. An error
 * before the CONNECTED event marks the download item failed and closes the connection, while
 * LIVE_ENDED or DISCONNECTED close without that mark. close, disconnect and the asynchronous close
 * all pass through stopRecorder, whose flag lets the remote session be stopped at most once.
 */
package com.obdavex.client.model;

import cn.hutool.core.date.DateUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.json.JSONObject;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.service.DanmakuService;
import com.obdavex.client.tiktok.TiktokRecorderClient;
import com.obdavex.client.tiktok.TiktokUniqueIdResolver;
import com.obdavex.client.tiktok.protocol.EventType;
import com.obdavex.client.tiktok.protocol.MessageType;
import com.obdavex.client.tiktok.protocol.RecorderMessage;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DanmakuType;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.DanmakuStatisticSingleItem;

import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TiktokDanmakuConnection extends LiveDanmakuConnection {

    /**
     * Output style and templates are read from this singleton on every formatted message rather
     * than held per connection.
     */
    static ConfigUtil configUtil = ConfigUtil.getInstance();

    private static final Logger log = LoggerFactory.getLogger(TiktokDanmakuConnection.class);

    /**
     * Set true only by the CONNECTED event; while it is false, a recorder error fails the download
     * item and closes the connection.
     */
    private final AtomicBoolean connected = new AtomicBoolean(false);
    /**
     * Flipped once by stopRecorder, so the remote stop is attempted a single time however many
     * close paths run.
     */
    private final AtomicBoolean recorderStopped = new AtomicBoolean(false);
    /**
     * Random per tiktokExtract call and null before it, in which case stopRecorder sends no stop
     * request.
     */
    private String sessionId;
    /**
     * Called when CONNECTED arrives; its return value is ignored.
     */
    private Supplier<?> successSupplier;

    /**
     * Only sets up the base connection; no recorder session exists until tiktokExtract is called.
     */
    public TiktokDanmakuConnection(UrlParseParam urlParseParam, LiveDanmakuRecordConfig liveDanmakuRecordConfig) throws IOException {
        super(urlParseParam, liveDanmakuRecordConfig, null);
    }

    /**
     * Must run after construction to start recording. successSupplier and sessionId are assigned
     * before startSession, so a CONNECTED callback that arrives during that call can already use
     * them.
     */
    public void tiktokExtract(String url, LiveDanmakuRecordConfig liveDanmakuRecordConfig, Supplier<?> successSupplier) {
        this.successSupplier = successSupplier;
        this.sessionId = UUID.randomUUID().toString();
        // Author and vid fall back to null when there is no downloader item or video info; the
        // room id goes to the resolver and again into the start message.
        String uniqueId = TiktokUniqueIdResolver.resolve(
                url,
                getDownloaderItem() != null && getDownloaderItem().getVideoInfo() != null ? getDownloaderItem().getVideoInfo().getAuthor() : null,
                getDownloaderItem() != null && getDownloaderItem().getVideoInfo() != null ? getDownloaderItem().getVideoInfo().getVid() : null,
                liveDanmakuRecordConfig.getRoomId()
        );
        // A blank result aborts before any session request is sent, though sessionId is already
        // set, so a later close still issues stopSession for it.
        if (StrUtil.isBlank(uniqueId)) {
            throw new IllegalArgumentException("无法从 TikTok 链接解析 uniqueId");
        }
        String roomId = liveDanmakuRecordConfig.getRoomId();
        RecorderMessage start = RecorderMessage.start(
                sessionId,
                uniqueId,
                roomId,
                url,
                liveDanmakuRecordConfig.getCookie(),
                liveDanmakuRecordConfig.isRecordDanmaku(),
                liveDanmakuRecordConfig.isRecordGift(),
                liveDanmakuRecordConfig.isRecordLike(),
                liveDanmakuRecordConfig.isRecordClientComeIn()
        );
        try {
            TiktokRecorderClient.getInstance().startSession(start, this::onRecorderMessage);
        } catch (Exception e) {
            // Stopping here sets recorderStopped, so a later close does not repeat the stop; the
            // failure is then rethrown unchecked with its cause attached.
            stopRecorder();
            throw new RuntimeException("启动 TikTok 弹幕录制失败: " + e.getMessage(), e);
        }
    }

    /**
     * Unchecked variant of close for callers that cannot handle IOException.
     */
    public void disconnect() {
        try {
            close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() throws IOException {
        // The remote session is stopped before the base connection closes, and a stop failure is
        // only logged, so super.close still runs.
        stopRecorder();
        super.close();
    }

    private void stopRecorder() {
        // compareAndSet lets only the first caller through; if disconnect and an asynchronous
        // close race, at most one stopSession is sent.
        if (!recorderStopped.compareAndSet(false, true)) {
            return;
        }
        if (sessionId != null) {
            try {
                TiktokRecorderClient.getInstance().stopSession(sessionId);
            } catch (Exception e) {
                log.warn("stop tiktok session fail, session={}", sessionId, e);
            }
        }
    }

    /**
     * Recorder callback. An error, detected by either message type or event type, goes to the main
     * queue with "unknown" when no text is given. It closes the connection only before CONNECTED,
     * so an error after connection leaves the session running. Any other non-event message, or one
     * without an event type, is dropped.
     */
    private void onRecorderMessage(RecorderMessage message) {
        if (message == null) {
            return;
        }
        if (MessageType.ERROR.equals(message.type) || EventType.ERROR.equals(message.eventType)) {
            log.warn("tiktok recorder error: {}", message.errorMessage);
            getLiveDanmakuRecordConfig().getMsgQueen().add("TikTok弹幕错误: " + StrUtil.blankToDefault(message.errorMessage, "unknown"));
            if (!connected.get()) {
                markFailAndClose();
            }
            return;
        }
        if (!MessageType.EVENT.equals(message.type) || message.eventType == null) {
            return;
        }

        switch (message.eventType) {
            case EventType.CONNECTED: {
                connected.set(true);
                if (successSupplier != null) {
                    successSupplier.get();
                }
                break;
            }
            case EventType.COMMENT: {
                handleComment(message);
                break;
            }
            case EventType.GIFT: {
                handleGift(message);
                break;
            }
            case EventType.LIKE: {
                handleLike(message);
                break;
            }
            case EventType.JOIN: {
                handleJoin(message);
                break;
            }
            // End of live and disconnect both close asynchronously without marking the item FAIL,
            // unlike an error before connection.
            case EventType.LIVE_ENDED:
            case EventType.DISCONNECTED: {
                closeAsync();
                break;
            }
            default:
                break;
        }
    }

    /**
     * The statistics item is queued before the record flag is checked, so counts include comments
     * that are not written out. When recorded, the same comment goes to the main, CC and
     * audio-play queues in that order.
     */
    private void handleComment(RecorderMessage message) {
        BlockingQueue<DanmakuStatisticSingleItem> stats = getLiveDanmakuRecordConfig().getMsgQueenForStatistics();
        stats.add(new DanmakuStatisticSingleItem(DanmakuType.danmaku));
        if (!getLiveDanmakuRecordConfig().isRecordDanmaku()) {
            return;
        }
        getLiveDanmakuRecordConfig().getMsgQueen().add(formatDanmakuMsg(message.userName, message.userId, message.content));
        getLiveDanmakuRecordConfig().getMsgQueenForCC().add(formatDanmakuMsgCC(message.userName, message.content));
        getLiveDanmakuRecordConfig().getMsgQueenForAudioPlay().add(formatDanmakuForAudioPlay(message.userName, message.userId, message.content));
    }

    private void handleGift(RecorderMessage message) {
        // A missing name becomes "gift", and a count that is null or below 1 becomes 1, so
        // giftCount 0 is logged as 1 while 5 stays 5; the statistics entry carries {giftName:
        // count}.
        String giftName = StrUtil.blankToDefault(message.giftName, "gift");
        int count = message.giftCount == null || message.giftCount < 1 ? 1 : message.giftCount;
        JSONObject giftData = new JSONObject();
        giftData.put(giftName, count);
        getLiveDanmakuRecordConfig().getMsgQueenForStatistics().add(new DanmakuStatisticSingleItem(DanmakuType.gift, giftData));
        if (!getLiveDanmakuRecordConfig().isRecordGift()) {
            return;
        }
        getLiveDanmakuRecordConfig().getMsgQueen().add(formatGiftMsg(message.userName, message.userId, giftName, count));
        getLiveDanmakuRecordConfig().getMsgQueenForCC().add(formatGiftMsgCC(message.userName, giftName, count));
        getLiveDanmakuRecordConfig().getMsgQueenForAudioPlay().add(formatGiftForAudioPlay(message.userName, message.userId, giftName, count));
    }

    /**
     * Likes and joins follow the comment pattern: they are always counted, and are written to the
     * three queues only when their own record flag is set.
     */
    private void handleLike(RecorderMessage message) {
        getLiveDanmakuRecordConfig().getMsgQueenForStatistics().add(new DanmakuStatisticSingleItem(DanmakuType.like));
        if (!getLiveDanmakuRecordConfig().isRecordLike()) {
            return;
        }
        getLiveDanmakuRecordConfig().getMsgQueen().add(formatLikeMsg(message.userName, message.userId));
        getLiveDanmakuRecordConfig().getMsgQueenForCC().add(formatLikeMsgCC(message.userName));
        getLiveDanmakuRecordConfig().getMsgQueenForAudioPlay().add(formatLikeMsgForAudioPlay(message.userName, message.userId));
    }

    private void handleJoin(RecorderMessage message) {
        getLiveDanmakuRecordConfig().getMsgQueenForStatistics().add(new DanmakuStatisticSingleItem(DanmakuType.enter));
        if (!getLiveDanmakuRecordConfig().isRecordClientComeIn()) {
            return;
        }
        getLiveDanmakuRecordConfig().getMsgQueen().add(formatEnterRoomMsg(message.userName, message.userId));
        getLiveDanmakuRecordConfig().getMsgQueenForCC().add(formatEnterRoomMsgCC(message.userName));
        getLiveDanmakuRecordConfig().getMsgQueenForAudioPlay().add(formatEnterRoomMsgForPlayAudio(message.userName, message.userId));
    }

    /**
     * Used only for errors before CONNECTED; the item's status becomes FAIL before the close is
     * scheduled.
     */
    private void markFailAndClose() {
        if (getDownloaderItem() != null) {
            getDownloaderItem().setDownloadStatusEnum(DownloadStatusEnum.FAIL);
        }
        closeAsync();
    }

    /**
     * Runs close on the wait executor so the recorder callback returns without waiting for
     * stopSession and the base close; an IOException there is only logged.
     */
    private void closeAsync() {
        GlobalExecutor.getWaitExecutor().execute(() -> {
            try {
                close();
            } catch (IOException e) {
                log.warn("close tiktok danmaku fail", e);
            }
        });
    }

    /**
     * With custom output on, the danmaku template replaces the fixed layout. Otherwise a timestamp
     * in the pattern day, hour, then minutes:seconds prefixes the sender name, the id in
     * parentheses and the text.
     */
    private String formatDanmakuMsg(String userName, String userId, String content) {
        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomDanmaku(userName, userId, content);
        }
        return "%s 收到弹幕 %s(%s)：%s".formatted(dateTime, blank(userName), blank(userId), blank(content));
    }

    /**
     * The audio-play text always uses its own template, whether or not custom output is enabled.
     */
    private String formatDanmakuForAudioPlay(String userName, String userId, String content) {
        return formatCustomDanmaku(userName, userId, content, configUtil.getDanmakuAudioPlayFormat());
    }

    private String formatCustomDanmaku(String userName, String userId, String content) {
        return formatCustomDanmaku(userName, userId, content, configUtil.getDanmakuFormat());
    }

    /**
     * The template keys are userName, userId and content, and each null is turned into an empty
     * string before substitution.
     */
    private String formatCustomDanmaku(String userName, String userId, String content, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", blank(userName));
        paramMap.put("userId", blank(userId));
        paramMap.put("content", blank(content));
        return DanmakuService.replaceTemplate(format, paramMap);
    }

    /**
     * CC lines carry no id: the custom path passes a null userId, which becomes empty, and the
     * fixed path prints name:content.
     */
    private String formatDanmakuMsgCC(String userName, String content) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomDanmaku(userName, null, content);
        }
        return "%s:%s".formatted(blank(userName), blank(content));
    }

    private String formatGiftForAudioPlay(String userName, String userId, String giftName, int count) {
        return formatCustomGift(userName, userId, giftName, count, configUtil.getDanmakuGiftAudioPlayFormat());
    }

    private String formatCustomGift(String userName, String userId, String giftName, int count) {
        return formatCustomGift(userName, userId, giftName, count, configUtil.getDanmakuGiftFormat());
    }

    /**
     * giftCount goes in as an int and giftName without blank(), since handleGift already replaced
     * a blank name with "gift".
     */
    private String formatCustomGift(String userName, String userId, String giftName, int count, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", blank(userName));
        paramMap.put("userId", blank(userId));
        paramMap.put("giftCount", count);
        paramMap.put("giftName", giftName);
        return DanmakuService.replaceTemplate(format, paramMap);
    }

    private String formatGiftMsg(String userName, String userId, String giftName, int count) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomGift(userName, userId, giftName, count);
        }
        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        // For user A with id 7 sending 3 of Rose, the fixed layout ends in "A(7) Rosex3" after the
        // timestamp.
        return "%s 收到礼物 %s(%s) %sx%s".formatted(dateTime, blank(userName), blank(userId), giftName, count);
    }

    private String formatGiftMsgCC(String userName, String giftName, int count) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomGift(userName, null, giftName, count);
        }
        return "%s:%sx%s".formatted(blank(userName), giftName, count);
    }

    private String formatCustomLikeMsg(String userName, String userId) {
        return formatCustomLikeMsg(userName, userId, configUtil.getDanmakuLikeFormat());
    }

    /**
     * Like templates receive only userName and userId.
     */
    private String formatCustomLikeMsg(String userName, String userId, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", blank(userName));
        paramMap.put("userId", blank(userId));
        return DanmakuService.replaceTemplate(format, paramMap);
    }

    private String formatLikeMsg(String userName, String userId) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomLikeMsg(userName, userId);
        }
        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        return "%s 收到点赞 %s(%s)".formatted(dateTime, blank(userName), blank(userId));
    }

    private String formatLikeMsgCC(String userName) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomLikeMsg(userName, null);
        }
        return "%s点赞".formatted(blank(userName));
    }

    private String formatLikeMsgForAudioPlay(String userName, String userId) {
        return formatCustomLikeMsg(userName, userId, configUtil.getDanmakuLikeAudioPlayFormat());
    }

    private String formatCustomEnterRoomMsg(String userName, String userId) {
        return formatCustomEnterRoomMsg(userName, userId, configUtil.getDanmakuEnterRoomFormat());
    }

    /**
     * Uses the same two-key map as the like template, read from the enter-room format.
     */
    private String formatCustomEnterRoomMsg(String userName, String userId, String format) {
        Map<String, Object> paramMap = new HashMap<>();
        paramMap.put("userName", blank(userName));
        paramMap.put("userId", blank(userId));
        return DanmakuService.replaceTemplate(format, paramMap);
    }

    private String formatEnterRoomMsg(String userName, String userId) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomEnterRoomMsg(userName, userId);
        }
        String dateTime = DateUtil.format(new Date(), "dd日HH时 mm:ss");
        return "%s %s(%s) 进入直播间".formatted(dateTime, blank(userName), blank(userId));
    }

    private String formatEnterRoomMsgCC(String userName) {
        if (configUtil.isCustomDanmakuOutput()) {
            return formatCustomEnterRoomMsg(userName, null);
        }
        return "%s进入直播间".formatted(blank(userName));
    }

    /**
     * Audio text for entries always uses the enter-room audio template, regardless of custom
     * output.
     */
    private String formatEnterRoomMsgForPlayAudio(String userName, String userId) {
        return formatCustomEnterRoomMsg(userName, userId, configUtil.getDanmakuEnterRoomAudioPlayFormat());
    }

    /**
     * Null-to-empty guard used for the user fields, so messages never show "null" for a missing
     * name, id or content.
     */
    private static String blank(String value) {
        return value == null ? "" : value;
    }
}
