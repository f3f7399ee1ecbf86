/*
 * String constants for the message kinds exchanged with the recording engine process, from
 * readiness and start/stop to events, heartbeats and errors.
 */
package com.obdavex.client.tiktok.protocol;

/**
 * 录制引擎进程间消息类型。
 */
public final class MessageType {

    public static final String READY = "READY";
    public static final String START = "START";
    public static final String STOP = "STOP";
    public static final String EVENT = "EVENT";
    public static final String HEARTBEAT = "HEARTBEAT";
    public static final String ERROR = "ERROR";

    private MessageType() {
    }
}
