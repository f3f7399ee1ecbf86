/*
 * Outcome of probing one address: status code, connect and fetch times, a message and a status
 * category.
 */
package com.obdavex.client.model;

import lombok.Data;

/**
 * 网络测试结果
 */
@Data
public class TestNetworkResponse {

    private String url;

    private Integer code;

    private long connectTime;

    private long getPageTime;

    private String message;

    private ConnectStatus connectStatus;

    public enum ConnectStatus {
        success, Connect404, Connect403, ConnectRefuse, ConnectTimeout
    }
}
