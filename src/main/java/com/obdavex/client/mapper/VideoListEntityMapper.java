/*
 * MyBatis mapper for VideoListEntity records, with count, delete, insert, select and update by
 * Integer primary key or by VideoListEntityExample criteria.
 */
package com.obdavex.client.mapper;

import com.obdavex.client.model.VideoListEntity;
import com.obdavex.client.model.VideoListEntityExample;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface VideoListEntityMapper {
    long countByExample(VideoListEntityExample example);

    int deleteByExample(VideoListEntityExample example);

    int deleteByPrimaryKey(Integer id);

    int insert(VideoListEntity record);

    int insertSelective(VideoListEntity record);

    List<VideoListEntity> selectByExample(VideoListEntityExample example);

    VideoListEntity selectByPrimaryKey(Integer id);

    int updateByExampleSelective(@Param("record") VideoListEntity record, @Param("example") VideoListEntityExample example);

    int updateByExample(@Param("record") VideoListEntity record, @Param("example") VideoListEntityExample example);

    int updateByPrimaryKeySelective(VideoListEntity record);

    int updateByPrimaryKey(VideoListEntity record);
}
