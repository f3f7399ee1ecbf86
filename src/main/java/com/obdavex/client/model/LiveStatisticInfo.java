/*
 * Four int counters that start at zero, with Lombok accessors and chainable setters.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LiveStatisticInfo {

    int normalRecordCount = 0;
    int normalRecordLiveCount = 0;
    int danmakuRecordCount = 0;
    int danmakuRecordLiveCount = 0;

}
