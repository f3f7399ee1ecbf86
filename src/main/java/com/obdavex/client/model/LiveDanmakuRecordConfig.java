/*
 * Holds the settings for recording one live room's messages: flags for which kinds of message to
 * capture, the room id and host, a cookie, the output file name and directory, an int liveCheck
 * value and a start time. Lombok generates getters, setters that return this so calls can be
 * chained, equals, hashCode and toString.
 */
package com.obdavex.client.model;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.DanmakuStatisticSingleItem;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;
import java.time.LocalDateTime;
import java.util.concurrent.BlockingQueue;

@Data
@Accessors(chain = true)
public class LiveDanmakuRecordConfig implements Serializable {

    private boolean recordDanmaku;
    private boolean recordRoomState;
    private boolean recordClientComeIn;
    private boolean recordLike;
    private boolean recordGift;
    private String roomId;
    private VideoHostEnum videoHostEnum;
    private String cookie;
    private String filename;
    private String destDir;
    private int liveCheck;
    private LocalDateTime startTime;
    private boolean segmentTimeReset;

    /**
     * Java serialization skips these transient queues, so a deserialized copy has them null, and
     * they must be set again before use.
     */
    private transient BlockingQueue<String> msgQueen;
    private transient BlockingQueue<String> msgQueenForCC;
    private transient BlockingQueue<String> msgQueenForAudioPlay;
    private transient BlockingQueue<DanmakuStatisticSingleItem> msgQueenForStatistics;

    private String kuaishouWebSocketInfo;
    private String kuaishouRoomInfo;
}
