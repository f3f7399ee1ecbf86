/*
 * Describes one downloadable item and builds its display label from the raw quality text, the
 * parsed tier and the language.
 */
package com.obdavex.common.model;

import cn.hutool.core.util.StrUtil;
import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.Serializable;

/**
 * 一个可下载条目：某清晰度的视频、图片、文本或音频
 */
@Data
@Accessors(chain = true)
public class VideoInfoItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private VideoQualityEnum videoQualityEnum;
    private String quality;
    private String baseUrl;
    /**
     * 独立音频地址，"none" 表示需要另配音轨
     */
    private String audioUrl;
    private String codec;
    private String language;
    private String fileExt;
    private FileTypeEnum fileTypeEnum;
    private boolean hlsType;
    private boolean dashType;
    /**
     * 字节数，未知时为null
     */
    private Long size;
    private boolean passTest;
    private boolean needServerDownload;
    private boolean live;
    private boolean cctvDecrypt;
    private String textContent;
    private String m3u8Content;

    /**
     * 显示用清晰度：清晰度文字（空或未识别时用枚举描述），有语言时加上语言
     */
    public String getDisplayQuality() {
        String display = quality;
        // The enum description replaces the text when the text is blank or unrecognised, so 'xyz'
        // with QNOTREGONIZE shows '未知清晰度'; with a null enum, the raw text (possibly null) is kept.
        if (videoQualityEnum != null && (StrUtil.isBlank(display) || videoQualityEnum == VideoQualityEnum.QNOTREGONIZE)) {
            display = videoQualityEnum.getDescription();
        }
        // Language 'default' is never appended; otherwise '1080P' with 'en' becomes '1080P_en',
        // and a null label stays null.
        if (StrUtil.isNotBlank(language) && !"default".equals(language) && display != null) {
            display = display + "_" + language;
        }
        return display;
    }
}
