/*
 * Stores one cookie string per host in the database and reads it back. save replaces any rows for
 * the host with a single new row stamped with the current time, so lookups by host normally see
 * one row. Both getters return the first match, or null when none exists. The instance is created
 * eagerly when the class loads.
 */
package com.obdavex.client.service;

import cn.hutool.core.date.LocalDateTimeUtil;

import com.obdavex.client.mapper.HostCookieEntityMapper;
import com.obdavex.client.model.HostCookieEntity;
import com.obdavex.client.model.HostCookieEntityExample;
import com.obdavex.client.util.MybatisUtil;

import java.util.List;

public class HostCookieService {

    private final HostCookieEntityMapper hostCookieEntityMapper = MybatisUtil.getSqlSession().getMapper(HostCookieEntityMapper.class);

    private HostCookieService() {

    }

    /**
     * Public and assigned at class load, so no lazy null check is needed.
     */
    public static HostCookieService INSTANCE = new HostCookieService();

    /**
     * Only this getter is synchronized; the other methods run without the instance lock.
     */
    public synchronized String getCookie(String host) {
        HostCookieEntityExample hostCookieEntityExample = new HostCookieEntityExample();
        hostCookieEntityExample.createCriteria().andHostEqualTo(host);
        List<HostCookieEntity> hostCookieEntities = hostCookieEntityMapper.selectByExample(hostCookieEntityExample);
        if (hostCookieEntities.isEmpty()) {
            return null;
        }
        // When several rows match, the first one returned by the query wins.
        return hostCookieEntities.get(0).getContent();
    }

    public HostCookieEntity getCookieEntity(String host) {
        HostCookieEntityExample hostCookieEntityExample = new HostCookieEntityExample();
        hostCookieEntityExample.createCriteria().andHostEqualTo(host);
        List<HostCookieEntity> hostCookieEntities = hostCookieEntityMapper.selectByExample(hostCookieEntityExample);
        if (hostCookieEntities.isEmpty()) {
            return null;
        }
        return hostCookieEntities.get(0);
    }

    public void save(String host, String content) {
        HostCookieEntity hostCookieEntity = new HostCookieEntity();
        hostCookieEntity.setHost(host);
        hostCookieEntity.setContent(content);
        // The time is stored as the ISO text form of the current local date-time.
        hostCookieEntity.setCreateTime(LocalDateTimeUtil.now().toString());
        // 清除已存在的
        HostCookieEntityExample hostCookieEntityExample = new HostCookieEntityExample();
        hostCookieEntityExample.createCriteria().andHostEqualTo(host);
        // Deleting first keeps save from leaving more than one row for the host.
        hostCookieEntityMapper.deleteByExample(hostCookieEntityExample);
        // 重新插入
        hostCookieEntityMapper.insert(hostCookieEntity);
    }

    public List<HostCookieEntity> listAll() {
        return hostCookieEntityMapper.selectByExample(new HostCookieEntityExample());
    }

    public void clearAllCookie() {
        // With no criteria set, every stored cookie is removed.
        hostCookieEntityMapper.deleteByExample(new HostCookieEntityExample());
    }

    public void deleteCookieByHost(String host) {
        HostCookieEntityExample hostCookieEntityExample = new HostCookieEntityExample();
        hostCookieEntityExample.createCriteria().andHostEqualTo(host);
        hostCookieEntityMapper.deleteByExample(hostCookieEntityExample);
    }
}
