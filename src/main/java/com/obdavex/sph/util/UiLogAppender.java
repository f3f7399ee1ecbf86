/*
 * Logback appender that formats each event as time, level and formatted message and hands that
 * line to every registered view. Views sit in a static list shared by all instances, and each is
 * called on the thread that logged.
 */
package com.obdavex.sph.util;

import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.AppenderBase;

import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

/**
 * 把视频号模块的日志行（"HH:mm:ss LEVEL 消息"）交给界面上的日志视图
 */
public class UiLogAppender extends AppenderBase<ILoggingEvent> {

    /**
     * Uses the system default time zone, so an event at 08:05:03 local time prints 08:05:03.
     */
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss").withZone(ZoneId.systemDefault());

    private static final List<Consumer<String>> VIEWS = new CopyOnWriteArrayList<>();

    public static void addView(Consumer<String> view) {
        VIEWS.add(view);
    }

    @Override
    protected void append(ILoggingEvent event) {
        String line = TIME.format(Instant.ofEpochMilli(event.getTimeStamp())) + " " + event.getLevel() + " " + event.getFormattedMessage();
        for (Consumer<String> view : VIEWS) {
            view.accept(line);
        }
    }
}
