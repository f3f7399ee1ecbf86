package com.obdavex.client.model;

import java.time.LocalDateTime;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * One recording session of a live room, as kept in the room's history JSON.
 */
@Data
@Accessors(chain = true)
public class LiveRecordHistoryEntry {
    private LocalDateTime startTime;
    private LocalDateTime stopTime;
    private long durationSeconds;
    private String title;
    private String saveDir;
}
