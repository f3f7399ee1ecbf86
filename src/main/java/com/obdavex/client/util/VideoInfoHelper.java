/*
 * Derives where a video's download goes: a group folder named from platform, author and video ID
 * under the configured save path. The download name is stamped with a minute-resolution timestamp.
 */
package com.obdavex.client.util;

import cn.hutool.core.date.DateUtil;

import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.KeyUtil;

import java.io.File;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class VideoInfoHelper {

    public static String createLiveName(VideoInfo videoInfo) {
        VideoHostEnum videoHostEnum = VideoHostEnum.not_known;
        try {
            // valueOf throws on null or an unknown name, leaving not_known in place.
            videoHostEnum = VideoHostEnum.valueOf(videoInfo.getVideoHostEnum());

        } catch (Exception e) {

        }
        if (videoInfo.getVideoHostEnum() == null) { // 无平台信息时只用作者名
            return videoInfo.getAuthor();
        } else {

            return KeyUtil.constructKey("-", videoHostEnum.getDesc(), videoInfo.getAuthor(), videoInfo.getVid());
        }
    }

    public static synchronized String createAndGetDestDir(VideoInfo videoInfo) {
        // The timestamp has minute resolution, so two calls within the same minute produce the
        // same name.
        String newDownloadName = videoInfo.getDisplayTitle() + "_" + DateUtil.format(new Date(), DateTimeFormatter.ofPattern("yyyyMMddHHmm"));
        videoInfo.setDownloadName(newDownloadName);
        String destDir = videoInfo.getDestDir();
        if (destDir == null) {
            destDir = ConfigUtil.getInstance().getSaveFilePath();
        }
        String groupName = createLiveName(videoInfo);
        // createLiveName returns the author when the platform is null, which may itself be null.
        // In that case no folder is created and the download config is left unchanged.
        if (groupName != null) {
            destDir += File.separator + groupName;
            FileUtil.sureDirCreated(destDir);
            videoInfo.getDownloadConfig().setDestDir(destDir);
        }

        return destDir;
    }
}
