/*
 * Holds everything one parse produces and derives the names used when saving. addVideoItem appends
 * an item and selects the first one added, and getSelectedVideoInfoItem still falls back to the
 * first item when nothing is selected. The selected item decides getFileExt. getDestFullFileName
 * combines getFileExt with getDownloadName and getDestDir, the last two reading the download
 * config. subVideoInfoList nests further results of the same type, while audioInfoItemList and
 * subVideoInfoList start null.
 */
package com.obdavex.common.model;

import cn.hutool.core.util.StrUtil;
import com.obdavex.common.enums.VideoStatusEnum;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一次解析的结果：可下载的条目（各清晰度、图片、文本、音频）、附加视频及下载配置
 */
@Data
@Accessors(chain = true)
public class VideoInfo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private String vid;
    private String srcVid;
    private String title;
    private String displayTitle;
    private String srcTitle;
    private String parentTitle;
    private String author;
    /**
     * VideoHostEnum 的名称
     */
    private String videoHostEnum;
    private String coverUrl;
    private String fileExt;
    /**
     * The list starts empty, but the setter may replace it with null; hasItem and addVideoItem
     * both tolerate that.
     */
    private List<VideoInfoItem> videoInfoItemList = new ArrayList<>();
    private VideoInfoItem selectedVideoInfoItem;
    /**
     * 独立的音轨，由 ExtractResultUtil 与视频条目组合
     */
    private List<VideoInfoItem> audioInfoItemList;
    private List<VideoInfo> subVideoInfoList;
    private DownloadConfig downloadConfig;
    private String downloadName;
    private String message;
    private String infoMessage;
    private String extractLog;
    private VideoStatusEnum status;
    private boolean vr;
    private String youtubeClient;
    private boolean bilibiliUseNotEncrytLink;
    private boolean useNewXiaohongshuParser;
    private String ytdlpParam;

    /**
     * 没有单独设置显示标题时用标题
     */
    public String getDisplayTitle() {
        return StrUtil.isNotBlank(displayTitle) ? displayTitle : title;
    }

    /**
     * 选中的条目，未选中时为第一个条目
     */
    public VideoInfoItem getSelectedVideoInfoItem() {
        // The fallback is not stored, so it follows whatever is first in the list at each call;
        // setting selectedVideoInfoItem fixes the choice.
        if (selectedVideoInfoItem == null && hasItem()) {
            return videoInfoItemList.get(0);
        }
        return selectedVideoInfoItem;
    }

    public boolean hasItem() {
        return videoInfoItemList != null && !videoInfoItemList.isEmpty();
    }

    /**
     * 添加条目；尚未选中条目时选中它
     */
    public VideoInfo addVideoItem(VideoInfoItem videoInfoItem) {
        if (videoInfoItemList == null) {
            videoInfoItemList = new ArrayList<>();
        }
        // Selection happens only while nothing is selected, so items added later never replace the
        // first one; a caller wanting another item has to set it explicitly.
        videoInfoItemList.add(videoInfoItem);
        if (selectedVideoInfoItem == null) {
            selectedVideoInfoItem = videoInfoItem;
        }
        return this;
    }

    /**
     * 确保有下载配置
     */
    public DownloadConfig checkDownloadConfig() {
        // The created config is stored, so fields set on the returned object are kept.
        if (downloadConfig == null) {
            downloadConfig = new DownloadConfig();
        }
        return downloadConfig;
    }

    /**
     * 下载名：显式设置的，否则下载配置里的，否则 vid
     */
    public String getDownloadName() {
        // With a blank own name and no config name, vid 'abc' gives 'abc'; if vid is null too, the
        // result is null.
        if (StrUtil.isNotBlank(downloadName)) {
            return downloadName;
        }
        if (downloadConfig != null && StrUtil.isNotBlank(downloadConfig.getDownloadName())) {
            return downloadConfig.getDownloadName();
        }
        return vid;
    }

    /**
     * 扩展名：选中条目的，否则自身的
     */
    public String getFileExt() {
        // A blank item extension falls back to fileExt, which may itself be null.
        VideoInfoItem selected = getSelectedVideoInfoItem();
        if (selected != null && StrUtil.isNotBlank(selected.getFileExt())) {
            return selected.getFileExt();
        }
        return fileExt;
    }

    /**
     * 保存目录（来自下载配置），未设置时为null
     */
    public String getDestDir() {
        return downloadConfig == null ? null : downloadConfig.getDestDir();
    }

    /**
     * 保存目录下的 下载名.扩展名
     */
    public String getDestFullFileName() {
        // Name 'clip', extension 'mp4' and directory '/tmp/out' give '/tmp/out/clip.mp4' on Unix;
        // a blank extension drops the dot, a null directory returns just the name, and a null name
        // is written as 'null'.
        String fileName = StrUtil.isBlank(getFileExt()) ? getDownloadName() : getDownloadName() + "." + getFileExt();
        String destDir = getDestDir();
        return destDir == null ? fileName : destDir + File.separator + fileName;
    }
}
