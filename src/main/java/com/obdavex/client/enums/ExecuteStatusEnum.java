/*
 * States of an execution job, from waiting through running to success, failure or cancellation,
 * each with a Chinese label.
 */
package com.obdavex.client.enums;

public enum ExecuteStatusEnum {
    waiting("等待执行"),
    running("执行中"),
    finish("执行成功"),
    fail("执行失败"),
    cancel("取消执行");

    String desc;

    ExecuteStatusEnum(String desc) {
        this.desc = desc;
    }

    public String getDesc() {
        return desc;
    }
}
