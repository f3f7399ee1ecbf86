package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * Body of /api/auth/register; the password is RSA-encrypted in place before sending.
 */
@Data
@Accessors(chain = true)
public class RegisterRequest {
    private String username;
    private String password;
    private String verCode;
}
