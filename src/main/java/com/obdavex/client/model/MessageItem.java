/*
 * One notification: title, content, type and creation time, plus the unVisit flag, which starts
 * true.
 */
package com.obdavex.client.model;

import cn.hutool.core.date.DateUtil;
import com.obdavex.client.enums.MessageTypeEnum;
import lombok.Data;
import lombok.experimental.Accessors;

import java.util.Date;

/**
 * One notification; unVisit stays true until the window has shown it.
 */
@Data
@Accessors(chain = true)
public class MessageItem {
    private String title;
    private String content;
    private MessageTypeEnum type;
    private Date createTime;
    private boolean unVisit = true;

    /**
     * Display text in the form "[yyyy-MM-dd HH:mm:ss] title", then a newline and the content.
     */
    public String toPlay() {
        return "[" + DateUtil.formatDateTime(createTime) + "] " + title + "\n" + content;
    }
}
