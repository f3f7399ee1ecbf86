/*
 * Data holder for disk, CPU, network and task figures; Lombok generates accessors, equals and
 * hashCode.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * 监控实体类 统一数据类
 */
@Data
@EqualsAndHashCode
public class MonitorEntity {

    private String diskSize;
    private String availDisk;
    private long availDiskSize;
    private Double cpuUtil;
    private Double netUse;
    private int runningTask;
    private int totalTask;
}
