package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Body of /api/auth/findBackPassword; the new password is RSA-encrypted in place before sending.
 */
@Data
@Accessors(chain = true)
public class FindPasswordRequest {
    private String username;
    private String newPassword;
    private String verCode;
}
