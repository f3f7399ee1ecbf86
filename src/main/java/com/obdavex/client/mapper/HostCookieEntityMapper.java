/*
 * MyBatis mapper for HostCookieEntity records, with count, delete, insert, select and update by
 * Integer primary key or by HostCookieEntityExample criteria.
 */
package com.obdavex.client.mapper;

import com.obdavex.client.model.HostCookieEntity;
import com.obdavex.client.model.HostCookieEntityExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface HostCookieEntityMapper {
    long countByExample(HostCookieEntityExample example);

    int deleteByExample(HostCookieEntityExample example);

    int deleteByPrimaryKey(Integer id);

    int insert(HostCookieEntity record);

    int insertSelective(HostCookieEntity record);

    List<HostCookieEntity> selectByExample(HostCookieEntityExample example);

    HostCookieEntity selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") HostCookieEntity record, @Param("example") HostCookieEntityExample example);

    int updateByExample(@Param("record") HostCookieEntity record, @Param("example") HostCookieEntityExample example);

    int updateByPrimaryKeySelective(HostCookieEntity record);

    int updateByPrimaryKey(HostCookieEntity record);
}
