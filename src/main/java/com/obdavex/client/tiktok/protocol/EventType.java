/*
 * String constants naming the kinds of events the recording engine reports, from comments, gifts,
 * likes and joins to connection changes, live end and errors; the private constructor prevents
 * instances.
 */
package com.obdavex.client.tiktok.protocol;

/**
 * 录制引擎上报的事件类型。
 */
public final class EventType {

    public static final String COMMENT = "COMMENT";
    public static final String GIFT = "GIFT";
    public static final String LIKE = "LIKE";
    public static final String JOIN = "JOIN";
    public static final String CONNECTED = "CONNECTED";
    public static final String DISCONNECTED = "DISCONNECTED";
    public static final String LIVE_ENDED = "LIVE_ENDED";
    public static final String ERROR = "ERROR";

    private EventType() {
    }
}
