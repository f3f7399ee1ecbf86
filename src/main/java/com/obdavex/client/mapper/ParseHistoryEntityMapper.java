/*
 * MyBatis mapper for parse-history records. It covers filtered selection and counting through
 * ParseHistoryQuery, per-URL download status updates, and batch state changes for lists of URLs.
 */
package com.obdavex.client.mapper;

import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ParseHistoryEntityMapper {

    int insert(ParseHistoryEntity entity);

    /**
     * Returns a boxed Integer, so the result can be null and callers must check it before
     * unboxing.
     */
    Integer selectMaxId();

    int updateByPrimaryKey(ParseHistoryEntity entity);

    ParseHistoryEntity selectByPrimaryKey(Integer id);

    List<ParseHistoryEntity> selectByFilter(ParseHistoryQuery query);

    long countByFilter(ParseHistoryQuery query);

    List<ParseHistoryEntity> selectSuccessKeys();

    int updateDownloadStatusByUrl(@Param("videoUrl") String videoUrl, @Param("downloadStatus") String downloadStatus, @Param("downloadQuality") String downloadQuality);

    int updateDownloadFinish(@Param("videoUrl") String videoUrl, @Param("vid") String vid, @Param("downloadStatus") String downloadStatus, @Param("finishTime") String finishTime, @Param("downloadQuality") String downloadQuality);

    /**
     * Takes its URLs as a list under the name urls, letting the statement update all matching rows
     * in one call; completeInProgressByUrls below does the same.
     */
    int cancelInProgressByUrls(@Param("urls") List<String> urls, @Param("endTime") String endTime);

    int completeInProgressByUrls(@Param("urls") List<String> urls, @Param("parseResult") String parseResult, @Param("endTime") String endTime);

    int deleteByPrimaryKey(Integer id);

    int deleteAll();
}
