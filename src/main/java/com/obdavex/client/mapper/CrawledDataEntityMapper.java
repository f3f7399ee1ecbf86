/*
 * MyBatis mapper for CrawledDataEntity records. It counts, deletes, inserts, selects and updates
 * them either by Integer primary key or by a CrawledDataEntityExample that carries the match
 * criteria.
 */
package com.obdavex.client.mapper;

import com.obdavex.client.model.CrawledDataEntity;
import com.obdavex.client.model.CrawledDataEntityExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface CrawledDataEntityMapper {
    long countByExample(CrawledDataEntityExample example);

    int deleteByExample(CrawledDataEntityExample example);

    int deleteByPrimaryKey(Integer id);

    int insert(CrawledDataEntity record);

    int insertSelective(CrawledDataEntity record);

    List<CrawledDataEntity> selectByExample(CrawledDataEntityExample example);

    List<CrawledDataEntity> selectPageByExample(CrawledDataEntityExample example);

    CrawledDataEntity selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") CrawledDataEntity record, @Param("example") CrawledDataEntityExample example);

    int updateByExample(@Param("record") CrawledDataEntity record, @Param("example") CrawledDataEntityExample example);

    int updateByPrimaryKeySelective(CrawledDataEntity record);

    int updateByPrimaryKey(CrawledDataEntity record);
}
