/*
 * Lombok generates getters, chainable setters, equals, hashCode and toString for a user's name,
 * scores, level, share fields and VIP expiry text.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class UserInfo {
    private String username;
    private Integer shareScore;
    private Integer todayScore;
    private String userLevel;
    private String shareId;
    private String shareScoreLabel;
    private String vipExpireTime;
}
