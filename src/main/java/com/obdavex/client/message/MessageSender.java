/*
 * Contract for one notification channel: send delivers a message and reports success as a boolean.
 */
package com.obdavex.client.message;

import com.obdavex.client.model.MessageItem;

public interface MessageSender {
    boolean send(MessageItem messageItem);
}
