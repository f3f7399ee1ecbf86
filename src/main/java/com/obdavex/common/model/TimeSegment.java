/*
 * toString joins the two times with a dash, giving 00:01:00-00:02:30; unset times print as null.
 */
package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 剪切的一段：开始与结束时间（HH:mm:ss）
 */
@Data
@Accessors(chain = true)
public class TimeSegment {
    private String startTime;
    private String endTime;

    @Override
    public String toString() {
        return startTime + "-" + endTime;
    }
}
