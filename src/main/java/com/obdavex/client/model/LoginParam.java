package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Body of /api/auth/login; the password is RSA-encrypted with the backend's public key.
 */
@Data
@Accessors(chain = true)
public class LoginParam {
    private String username;
    private String mac;
    private String deviceName;
    private String fingerprintId;
    private String deviceId;
    private String password;
}
