/*
 * Chainable data holder pairing a login URL with a stream exchange; Lombok generates the
 * accessors.
 */
package com.obdavex.client.upload;

import com.obdavex.common.stream.StreamExchange;
import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LoginInfo {
    String loginUrl;
    StreamExchange streamExchange;
}
