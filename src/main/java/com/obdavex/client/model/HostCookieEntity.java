/*
 * Row of host_cookie: stored cookie content per host.
 */
package com.obdavex.client.model;

import lombok.Data;

/**
 * host_cookie 表
 */
@Data
public class HostCookieEntity {
    private Integer id;
    private String host;
    private String content;
    private String createTime;
}
