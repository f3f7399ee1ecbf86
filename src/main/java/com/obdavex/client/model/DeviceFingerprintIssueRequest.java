package com.obdavex.client.model;

import java.util.Map;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备指纹签发请求
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceFingerprintIssueRequest {
    /**
     * 机器信息
     */
    private Map<String, Object> machineInfo;
}
