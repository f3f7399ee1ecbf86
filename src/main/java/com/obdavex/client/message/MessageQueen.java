/*
 * Keeps the 20 most recent notifications in memory, newest first, and forwards each new one
 * asynchronously to every registered sender. Senders are registered and cleared under the instance
 * lock, and each send works on a snapshot of that list. The UI side polls hasNewMessage or
 * getNewMessage, which hands back unvisited items once and marks them visited, or reads
 * getLatestMessage for a text dump.
 */
package com.obdavex.client.message;

import cn.hutool.core.date.DateUtil;

import com.obdavex.client.enums.MessageTypeEnum;
import com.obdavex.client.model.MessageItem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public class MessageQueen {
    private static MessageQueen INSTANCE;

    /**
     * Lazily creates the shared instance on first access.
     */
    public static MessageQueen getINSTANCE() {
        if (MessageQueen.INSTANCE == null) {
            MessageQueen.INSTANCE = new MessageQueen();
        }
        return MessageQueen.INSTANCE;
    }

    /**
     * Head holds the newest item; when the deque is full, the tail (oldest) is dropped.
     */
    Deque<MessageItem> messageQueen = new ArrayDeque<>();
    List<MessageSender> messageSenderList = new ArrayList<>();
    int maxCount = 20;
    /**
     * Set by add and reset by getNewMessage, so a poll only scans the queue after something
     * arrived.
     */
    boolean hasChange = false;
    /**
     * Time of the last accepted disk_low message, used to throttle repeats to one per hour.
     */
    Date lastLowDiskTime;

    /**
     * Keeps at most one sender per concrete class: any existing sender of the same class is
     * removed before the new one is added, so re-registering replaces rather than duplicates.
     */
    public synchronized void addSender(MessageSender messageSender) {
        Iterator<MessageSender> messageSenderIterator = messageSenderList.listIterator();
        while (messageSenderIterator.hasNext()) {
            MessageSender oldSender = messageSenderIterator.next();
            if (oldSender.getClass().getName().equals(messageSender.getClass().getName())) {
                messageSenderIterator.remove();
            }
        }
        messageSenderList.add(messageSender);
    }

    public synchronized void clearSender() {
        messageSenderList.clear();
    }

    public void add(MessageTypeEnum type, String title, String content) {
        MessageItem messageItem = new MessageItem();
        // String concatenation turns a null title or content into the text "null", so senders
        // never receive null strings.
        messageItem.setTitle("" + title).setContent("" + content).setType(type).setCreateTime(new Date());
        add(messageItem);
    }

    public void add(MessageItem messageItem) {
        if (MessageTypeEnum.disk_low.equals(messageItem.getType())) {
            // Example: a disk_low message accepted at minute 0 makes another at minute 30 return
            // here (not queued, not sent); one at minute 61 passes and resets the timer.
            if (lastLowDiskTime != null && !DateUtil.offsetHour(lastLowDiskTime, 1).isBefore(new Date())) {
                return;
            }
            lastLowDiskTime = new Date();
        }
        if (messageQueen.size() >= maxCount) {
            messageQueen.removeLast();
        }
        messageQueen.addFirst(messageItem);
        // Sending runs on the common fork-join pool so slow network calls never block the caller;
        // each sender's boolean result is ignored.
        CompletableFuture.runAsync(() -> {
            sendMessage(messageItem);
        });
        hasChange = true;
    }

    private void sendMessage(MessageItem messageItem) {
        List<MessageSender> senders;
        // Copying under the lock lets senders be cleared or replaced while this loop is still
        // sending.
        synchronized (this) {
            senders = new ArrayList<>(messageSenderList);
        }
        for (MessageSender sender : senders) {
            sender.send(messageItem);
        }
    }

    public String getLatestMessage() {
        if (messageQueen.isEmpty()) {
            return "";
        }
        StringBuilder stringBuilder = new StringBuilder();
        for (MessageItem message : messageQueen) {
            // Items are joined newest first, separated by a blank line.
            stringBuilder.append(message.toPlay()).append("\n\n");
        }
        return stringBuilder.toString();
    }

    /**
     * @return get new message, and set unVisit=false
     */
    public List<MessageItem> getNewMessage() {
        // Only items still marked unvisited are returned, and each is marked visited so a later
        // call will not return it again.
        if (hasChange) {
            hasChange = false;
            List<MessageItem> messageItemList = new ArrayList<>();
            for (MessageItem message : messageQueen) {
                if (message.isUnVisit()) {
                    message.setUnVisit(false);
                    messageItemList.add(message);
                }
            }
            return messageItemList;
        } else {
            return Collections.emptyList();
        }
    }

    public boolean hasNewMessage() {
        return hasChange;
    }
}
