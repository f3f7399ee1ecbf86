/*
 * Holds a single recorder-protocol frame as public fields. The two factories fill only the fields
 * a START or STOP frame needs and leave all other fields null.
 */
package com.obdavex.client.tiktok.protocol;

/**
 * One frame of the recorder protocol, sent and received as JSON: START/STOP from the client,
 * READY/EVENT/ERROR from the recorder.
 */
public class RecorderMessage {

    /**
     * Selects the frame kind. The factories set it from MessageType constants, and the other
     * fields are read or filled according to it.
     */
    public String type;
    public String eventType;
    public String sessionId;
    public String uniqueId;
    public String roomId;
    public String url;
    public String cookie;
    /**
     * These flags are boxed so they can be null in frames that do not carry them. The start
     * factory autoboxes its primitive arguments, so in a START frame they are never null.
     */
    public Boolean recordDanmaku;
    public Boolean recordGift;
    public Boolean recordLike;
    public Boolean recordJoin;
    public String errorMessage;
    public String userName;
    public String userId;
    public String content;
    public String giftName;
    public Integer giftCount;

    public static RecorderMessage start(String sessionId, String uniqueId, String roomId, String url, String cookie,
                                        boolean recordDanmaku, boolean recordGift, boolean recordLike, boolean recordJoin) {
        RecorderMessage message = new RecorderMessage();
        message.type = MessageType.START;
        message.sessionId = sessionId;
        message.uniqueId = uniqueId;
        message.roomId = roomId;
        message.url = url;
        message.cookie = cookie;
        message.recordDanmaku = recordDanmaku;
        message.recordGift = recordGift;
        message.recordLike = recordLike;
        message.recordJoin = recordJoin;
        return message;
    }

    /**
     * Carries only the type and sessionId, so the session to stop is found by sessionId alone.
     */
    public static RecorderMessage stop(String sessionId) {
        RecorderMessage message = new RecorderMessage();
        message.type = MessageType.STOP;
        message.sessionId = sessionId;
        return message;
    }
}
