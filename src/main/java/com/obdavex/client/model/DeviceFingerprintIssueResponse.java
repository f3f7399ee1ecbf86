package com.obdavex.client.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备指纹签发响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceFingerprintIssueResponse {
    /**
     * 设备指纹ID
     */
    private String fingerprintId;
    /**
     * 是否复用已存在的指纹
     */
    private boolean reused;
}
