/*
 * Message kinds: disk_low, download, test and inner_fail.
 */
package com.obdavex.client.enums;

public enum MessageTypeEnum {
    disk_low,download,test,inner_fail;
}
