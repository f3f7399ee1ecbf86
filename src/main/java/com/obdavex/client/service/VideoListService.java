/*
 * Stores video lists as JSON in a table through a MyBatis mapper, one row per host and vid.
 * insertOrUpdate looks for an existing row by host enum name and list id. If it finds one it
 * reuses that row's primary key; otherwise it inserts a new row. getVideoList reads the JSON back
 * with Jackson, and removeInvalidData prunes rows older than two days.
 */
package com.obdavex.client.service;

import cn.hutool.core.date.LocalDateTimeUtil;
import cn.hutool.json.JSONUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdavex.client.mapper.VideoListEntityMapper;
import com.obdavex.client.model.VideoListEntity;
import com.obdavex.client.model.VideoListEntityExample;
import com.obdavex.client.util.JacksonUtil;
import com.obdavex.client.util.MybatisUtil;
import com.obdavex.common.model.VideoList;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

public class VideoListService {
    /**
     * The mapper is taken from one SqlSession when the singleton is built, and all calls share it.
     */
    private final VideoListEntityMapper videoListEntityMapper = MybatisUtil.getSqlSession().getMapper(VideoListEntityMapper.class);

    private final ObjectMapper objectMapper = JacksonUtil.getObjectMapper();
    public static VideoListService INSTANCE = new VideoListService();

    private VideoListService() {

    }

    /**
     * Returns null when no row matches. Otherwise the stored content is parsed as a whole
     * VideoList.
     */
    public VideoList getVideoList(String host, String vid) throws JsonProcessingException {
        VideoListEntity videoListEntity = getVideoListEntity(host, vid);
        if (videoListEntity == null) {
            return null;
        }
        return objectMapper.readValue(videoListEntity.getContent(), VideoList.class);
    }

    /**
     * If several rows share a host and vid, only the first one the mapper returns is used.
     */
    public VideoListEntity getVideoListEntity(String host, String vid) throws JsonProcessingException {
        VideoListEntityExample videoListEntityExample = new VideoListEntityExample();
        videoListEntityExample.createCriteria().andHostEqualTo(host).andVidEqualTo(vid);
        List<VideoListEntity> videoListEntityList = videoListEntityMapper.selectByExample(videoListEntityExample);
        if (videoListEntityList.isEmpty()) {
            return null;
        }
        return videoListEntityList.get(0);
    }

    public void insertOrUpdate(VideoList videoList) throws JsonProcessingException {
        // The lookup key must match what transObjectToEntity stores: the enum name as host and the
        // list id as vid.
        VideoListEntity oldVideoListEntity = getVideoListEntity(videoList.getVideoHostEnum().name(), videoList.getId());
        VideoListEntity videoListEntity = transObjectToEntity(videoList);
        if(oldVideoListEntity == null){
            // 新增
            videoListEntityMapper.insert(videoListEntity);
        }else{
            // 更新
            videoListEntity.setId(oldVideoListEntity.getId());
            videoListEntityMapper.updateByPrimaryKey(videoListEntity);
        }
    }
    public int delete(Integer id){
        return videoListEntityMapper.deleteByPrimaryKey(id);
    }

    private VideoListEntity transObjectToEntity(VideoList videoList) throws JsonProcessingException {
        VideoListEntity videoListEntity = new VideoListEntity();
        videoListEntity.setGroupId(videoList.getTitle());
        videoListEntity.setVid(videoList.getId());
        videoListEntity.setHost(videoList.getVideoHostEnum().name());
        // listOrder is always 0, and endCursor is filled from the list's start cursor.
        videoListEntity.setHasMore(videoList.getHasMore()?1:0);
        videoListEntity.setListOrder(0);
        // Written with Hutool's JSON but read back with Jackson in getVideoList, so both libraries
        // must agree on the VideoList field names.
        String content = JSONUtil.toJsonStr(videoList);
        videoListEntity.setContent(content);
        videoListEntity.setEndCursor(videoList.getStartCursor());
        // Stored as LocalDateTime text; removeInvalidData compares against the same text form.
        videoListEntity.setCreateTime(LocalDateTimeUtil.now().toString());
        return videoListEntity;
    }

    public int removeInvalidData(){
        VideoListEntityExample videoListEntityExample = new VideoListEntityExample();
        // Rows whose createTime string compares below the current time minus two days are deleted;
        // the return value is the number of rows removed.
        videoListEntityExample.createCriteria().andCreateTimeLessThan(LocalDateTimeUtil.offset(LocalDateTime.now(), -2, ChronoUnit.DAYS).toString());
        return videoListEntityMapper.deleteByExample(videoListEntityExample);
    }
}
