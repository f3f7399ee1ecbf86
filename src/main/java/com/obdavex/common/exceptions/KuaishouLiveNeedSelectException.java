/*
 * Has no message or data; catching this type is the whole signal.
 */
package com.obdavex.common.exceptions;

/**
 * 快手直播批量提取需选择类型
 */
public class KuaishouLiveNeedSelectException extends Exception {
    public KuaishouLiveNeedSelectException() {
        super();
    }
}
