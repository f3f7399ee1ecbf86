/*
 * Turns stored download rows into DownloaderItem objects and writes items back as rows. Reading
 * parses each row's video info JSON with Jackson and restores the status enum from its stored
 * name. It attaches a file only when one named after the title sits beside the video's destination
 * file. Writing goes through transToEntity, which stores the video info as JSON text and the
 * status as the enum name, so reading can restore both. Deletes, updates and inserts run inside
 * the shared MybatisUtil.DB_LOCK monitor while the read does not, and updating an item without an
 * id becomes an insert that assigns one.
 */
package com.obdavex.client.service;

import cn.hutool.json.JSONUtil;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obdavex.client.mapper.DownloaderItemEntityMapper;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.DownloaderItemEntity;
import com.obdavex.client.model.DownloaderItemEntityExample;
import com.obdavex.client.util.JacksonUtil;
import com.obdavex.client.util.MybatisUtil;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.VideoInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloaderItemService {
    private final DownloaderItemEntityMapper downloaderItemEntityMapper = MybatisUtil.getSqlSession().getMapper(DownloaderItemEntityMapper.class);
    private final ObjectMapper objectMapper = JacksonUtil.getObjectMapper();

    private DownloaderItemService() {

    }

    private static DownloaderItemService INSTANCE;

    public synchronized static DownloaderItemService getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new DownloaderItemService();
        }
        return INSTANCE;
    }

    public List<DownloaderItem> getAllDownloaderItem() {
        List<DownloaderItemEntity> downloaderItemEntityList = downloaderItemEntityMapper.selectByExample(new DownloaderItemEntityExample());
        List<DownloaderItem> downloaderItems = new ArrayList<>();
        for (DownloaderItemEntity downloaderItemEntity : downloaderItemEntityList) {
            DownloaderItem downloaderItem = new DownloaderItem();
            // The item is added before its JSON is parsed, so a row whose video info fails to
            // parse still appears in the list with none of its fields set.
            downloaderItems.add(downloaderItem);
            VideoInfo videoInfo;
            try {
                videoInfo = objectMapper.readValue(downloaderItemEntity.getVideoInfo(), VideoInfo.class);
            } catch (JsonProcessingException e) {
                continue;
            }
            // A status text that matches no DownloadStatusEnum constant makes valueOf throw out of
            // this method. The row's update time becomes the item's create time, and transToEntity
            // writes it back as update time, so the value survives a round trip.
            downloaderItem.setTitle(downloaderItemEntity.getTitle()).setVideoInfo(videoInfo)
                    .setSize(downloaderItemEntity.getFileSize()).setDownloadStatusEnum(DownloadStatusEnum.valueOf(downloaderItemEntity.getStatus()))
                    .setCreateTime(downloaderItemEntity.getUpdateTime()).setId(downloaderItemEntity.getId());
            String filePath = videoInfo.getDestFullFileName();
            File file = new File(filePath);
            String parentDir = file.getParent();
            // For a destination of /videos/a.mp4 and a title of Clip.mp4, the file looked for is
            // /videos/Clip.mp4.
            String destFilePath = parentDir + File.separator + downloaderItem.getTitle();
            File destFile = new File(destFilePath);
            if (destFile.exists()) {
                downloaderItem.setFile(destFile);
            }
        }
        return downloaderItems;
    }

    public void delete(DownloaderItem downloaderItem) {
        // Without an id there is no primary key to delete by, so nothing happens.
        if (downloaderItem == null || downloaderItem.getId() == null) {
            return;
        }
        synchronized (MybatisUtil.DB_LOCK) {
            downloaderItemEntityMapper.deleteByPrimaryKey(downloaderItem.getId());
        }
    }

    public void update(DownloaderItem downloaderItem) {
        if (downloaderItem == null) {
            return;
        }
        // An item that was never stored has no id, so it is inserted instead.
        if (downloaderItem.getId() == null) {
            this.insert(downloaderItem);
            return;
        }
        DownloaderItemEntity downloaderItemEntity = this.transToEntity(downloaderItem);
        synchronized (MybatisUtil.DB_LOCK) {
            downloaderItemEntityMapper.updateByPrimaryKey(downloaderItemEntity);
        }
    }

    private DownloaderItemEntity transToEntity(DownloaderItem downloaderItem) {
        DownloaderItemEntity downloaderItemEntity = new DownloaderItemEntity();
        downloaderItemEntity.setId(downloaderItem.getId());
        downloaderItemEntity.setTitle(downloaderItem.getTitle());
        // Serialized with Hutool here but parsed with Jackson on read.
        downloaderItemEntity.setVideoInfo(JSONUtil.toJsonStr(downloaderItem.getVideoInfo()));
        downloaderItemEntity.setStatus(downloaderItem.getDownloadStatusEnum().name());
        downloaderItemEntity.setFileSize(downloaderItem.getSize());
        downloaderItemEntity.setUpdateTime(downloaderItem.getCreateTime());
        return downloaderItemEntity;
    }

    /**
     * Static, so the id sequence is shared by every caller in the process.
     */
    private static final AtomicInteger lastId = new AtomicInteger();

    /**
     * When the id is absent, it is filled in from the current time before the row is written,
     * moved past the last id given so rows inserted in the same millisecond do not clash.
     */
    public void insert(DownloaderItem downloaderItem) {
        if (downloaderItem.getId() == null) {
            // The cast keeps only the low 32 bits of the millisecond clock. Example: if the last
            // id was 500 and now is 500 or 498, the new id is 501; if now is 650, the new id is
            // 650. The update is atomic, so two calls in the same millisecond get consecutive ids.
            int now = (int) System.currentTimeMillis();
            downloaderItem.setId(lastId.updateAndGet(last -> last != 0 && now - last <= 0 ? last + 1 : now));
        }
        DownloaderItemEntity downloaderItemEntity = this.transToEntity(downloaderItem);
        synchronized (MybatisUtil.DB_LOCK) {
            downloaderItemEntityMapper.insert(downloaderItemEntity);
        }
    }
}
