package com.obdavex.client.model;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * 设备指纹校验响应
 */
@Data
@Builder
@NoArgsConstructor
@AllArgsConstructor
public class DeviceFingerprintVerifyResponse {
    /**
     * 校验是否通过
     */
    private boolean passed;
    /**
     * 设备指纹ID
     */
    private String fingerprintId;
    /**
     * 提示信息
     */
    private String message;
}
