/*
 * Holds one static flag per VideoHostEnum host telling whether extraction runs locally.
 */
package com.obdavex.client.container;

import com.obdavex.common.enums.VideoHostEnum;

import java.util.HashMap;
import java.util.Map;

public class ExtractInfoContainer {
    static Map<VideoHostEnum,Boolean> useLocalExtractMap = new HashMap<>();

    public static void setUseLocalExtract(VideoHostEnum key,boolean useLocalExtract){
        useLocalExtractMap.put(key,useLocalExtract);
    }

    /**
     * Returns null, not false, for a host never set, so unboxing the result directly would throw a
     * NullPointerException.
     */
    public static Boolean getUseLocalExtract(VideoHostEnum key){
        return useLocalExtractMap.get(key);
    }
}
