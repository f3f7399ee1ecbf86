/*
 * MyBatis mapper for DownloaderItemEntity records. It offers count, delete, insert, select and
 * update operations keyed by Integer primary key or by DownloaderItemEntityExample criteria.
 */
package com.obdavex.client.mapper;

import com.obdavex.client.model.DownloaderItemEntity;
import com.obdavex.client.model.DownloaderItemEntityExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface DownloaderItemEntityMapper {
    long countByExample(DownloaderItemEntityExample example);

    int deleteByExample(DownloaderItemEntityExample example);

    int deleteByPrimaryKey(Integer id);

    int insert(DownloaderItemEntity record);

    int insertSelective(DownloaderItemEntity record);

    List<DownloaderItemEntity> selectByExample(DownloaderItemEntityExample example);

    DownloaderItemEntity selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") DownloaderItemEntity record, @Param("example") DownloaderItemEntityExample example);

    int updateByExample(@Param("record") DownloaderItemEntity record, @Param("example") DownloaderItemEntityExample example);

    int updateByPrimaryKeySelective(DownloaderItemEntity record);

    int updateByPrimaryKey(DownloaderItemEntity record);
}
