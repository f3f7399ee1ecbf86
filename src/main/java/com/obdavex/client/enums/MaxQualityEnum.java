/*
 * Quality-cap choices, each tied to the VideoQualityEnum constant that marks the highest quality
 * it allows.
 */
package com.obdavex.client.enums;

import com.obdavex.common.enums.VideoQualityEnum;

public enum MaxQualityEnum {
    /**
     * The mapped constant, not the option name, decides the cap; P360, for example, maps to Q320P.
     */
    bestQuality(VideoQualityEnum.ORIGIN),khdr(VideoQualityEnum.k2QHDR),k4(VideoQualityEnum.Q4K),k2(VideoQualityEnum.Q2160),P1080(VideoQualityEnum.Q1080P60),P720(VideoQualityEnum.Q720P60),P480(VideoQualityEnum.Q480P),P360(VideoQualityEnum.Q320P);
    VideoQualityEnum maxVideoQualityEnum;

    MaxQualityEnum(VideoQualityEnum videoQualityEnum){
        this.maxVideoQualityEnum = videoQualityEnum;
    }

    public VideoQualityEnum getMaxVideoQualityEnum(){
        return maxVideoQualityEnum;
    }
}
