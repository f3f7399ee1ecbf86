package com.obdavex.client.model;

import lombok.Data;

/**
 * Data of a successful login or token refresh.
 */
@Data
public class AuthenticationResponse {
    private String token;
}
