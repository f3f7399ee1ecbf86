/*
 * Normalizes an extraction result in place, and does nothing when the audio list is empty. Each
 * video entry whose audio URL is marked "none" is split into one copy per separate audio track.
 * The copies and the audio entries are appended to the video list, which is then sorted by pixel
 * area or quality rank. A single pass then drops empty, duplicate and youtube Q144P entries,
 * relabels image, audio, playlist and text entries with running numbers, and passes both URLs
 * through DownloadUtil.addProtocol. The comparator stores a quality enum on each item it compares,
 * and the later pass reuses it.
 */
package com.obdavex.client.util;

import cn.hutool.core.collection.CollUtil;
import cn.hutool.core.util.ObjectUtil;
import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.FileExtEnum;
import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoContainerEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.utils.DownloadUtil;
import com.obdavex.common.utils.KeyUtil;
import com.obdavex.common.utils.M3u8Util;
import com.obdavex.common.utils.MyUrlUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtractResultUtil {
    /**
     * Same as the two-argument form with keepLanguageAndCodec false: duplicates are keyed by
     * quality and language only, and youtube English entries are sorted first.
     */
    public static void repackageAudioExtractResult(VideoInfo videoInfo) {
        repackageAudioExtractResult(videoInfo, false);
    }

    public static void repackageAudioExtractResult(VideoInfo videoInfo, boolean keepLanguageAndCodec) {
        if (CollUtil.isNotEmpty(videoInfo.getAudioInfoItemList())) {
            List<VideoInfoItem> newVideoList = new ArrayList<>();
            // valueOf throws IllegalArgumentException if the stored host name matches no constant.
            VideoHostEnum videoHostEnum = VideoHostEnum.valueOf(videoInfo.getVideoHostEnum());
            List<VideoInfoItem> videoInfoItemList = videoInfo.getVideoInfoItemList();
            List<VideoInfoItem> audioList = videoInfo.getAudioInfoItemList();
            // An explicit iterator lets split entries be removed while looping; their copies are
            // collected in newVideoList and added only after the loop.
            Iterator<VideoInfoItem> iterator = videoInfoItemList.iterator();
            while (iterator.hasNext()) {
                VideoInfoItem videoInfoItem = iterator.next();
                // The extension is changed before copying, so every copy inherits mp4.
                if ("webm".equals(videoInfoItem.getFileExt())) {
                    videoInfoItem.setFileExt("mp4");
                }
                //分离的音视频，则构建为单独的记录
                if ("none".equals(videoInfoItem.getAudioUrl()) || "https://none".equals(videoInfoItem.getAudioUrl())) {
                    // Example: one video-only entry and three audio tracks yield three copies,
                    // each using one track's baseUrl as its audioUrl and taking the track's
                    // language unless it is "default".
                    for (VideoInfoItem audioItem : audioList) {
                        VideoInfoItem videoItemCopy = ObjectUtil.clone(videoInfoItem);
                        videoItemCopy.setAudioUrl(audioItem.getBaseUrl());
                        if (!"default".equals(audioItem.getLanguage())) {
                            videoItemCopy.setLanguage(audioItem.getLanguage());
                        }
                        newVideoList.add(videoItemCopy);
                    }
                    // The original video-only entry is removed, so only its copies, which carry an
                    // audio URL, remain.
                    iterator.remove();
                }

            }
            videoInfoItemList.addAll(newVideoList);
            // The audio entries also join the list, so they can be picked on their own.
            videoInfoItemList.addAll(audioList);

            // A negative result puts o1 first; items lacking a quality enum get one from
            // getMatchQualityEnumV3 on their quality text, cached on the item.
            videoInfo.getVideoInfoItemList().sort(new Comparator<VideoInfoItem>() {
                @Override
                public int compare(VideoInfoItem o1, VideoInfoItem o2) {
                    if (o1.getVideoQualityEnum() == null) {
                        VideoQualityEnum videoQualityEnum;
                        if (videoHostEnum.equals(VideoHostEnum.youtube)) {
                            videoQualityEnum = VideoQualityEnum.getMatchQualityEnumV3(o1.getQuality());
                        } else {
                            videoQualityEnum = VideoQualityEnum.getMatchQualityEnumV3(o1.getQuality());
                        }
                        o1.setVideoQualityEnum(videoQualityEnum);
                    }
                    if (o2.getVideoQualityEnum() == null) {
                        VideoQualityEnum videoQualityEnum;
                        if (videoHostEnum.equals(VideoHostEnum.youtube)) {
                            videoQualityEnum = VideoQualityEnum.getMatchQualityEnumV3(o2.getQuality());
                        } else {
                            videoQualityEnum = VideoQualityEnum.getMatchQualityEnumV3(o2.getQuality());
                        }
                        o2.setVideoQualityEnum(videoQualityEnum);
                    }
                    // For hosts other than cctv, ccdi and gcdsite, and only when both quality
                    // strings match the resolution pattern, the larger pixel area comes first:
                    // 1920x1080 (2073600) sorts ahead of 1280x720 (921600).
                    if (!Arrays.asList(VideoHostEnum.cctv, VideoHostEnum.ccdi, VideoHostEnum.gcdsite).contains(videoHostEnum)
                            && ReUtil.contains(M3u8Util.resolutionPattern, o1.getQuality()) && ReUtil.contains(M3u8Util.resolutionPattern, o2.getQuality())) {
                        int value = getResolutionValue(o2.getQuality()) - getResolutionValue(o1.getQuality());
                        if (value != 0) {
                            return value;
                        }
                        // With equal areas an entry with no size sorts before one with a size; two
                        // known sizes put the larger first.
                        if (o1.getSize() == null) {
                            return o2.getSize() == null ? 0 : -1;
                        } else if (o2.getSize() == null) {
                            return 1;
                        } else {
                            return Long.compare(o2.getSize(), o1.getSize());
                        }
                    } else {
                        // Otherwise the lower ordinal of forSort() comes first.
                        VideoQualityEnum videoQualityEnum = o1.getVideoQualityEnum().forSort();
                        VideoQualityEnum videoQualityEnum2 = o2.getVideoQualityEnum().forSort();
                        if (videoQualityEnum.ordinal() != videoQualityEnum2.ordinal()) {
                            return videoQualityEnum.ordinal() - videoQualityEnum2.ordinal();
                        }
                        // Outside youtube an entry without an audioUrl sorts first; for youtube
                        // the flags are inverted, so entries with an audioUrl sort first.
                        int audioFlag1 = o1.getAudioUrl() == null ? 0 : 1;
                        int audioFlag2 = o2.getAudioUrl() == null ? 0 : 1;
                        //youtube 时优先排没有独立音频的记录
                        if (VideoHostEnum.youtube.name().equals(videoInfo.getVideoHostEnum())) {
                            audioFlag1 = o1.getAudioUrl() == null ? 1 : 0;
                            audioFlag2 = o2.getAudioUrl() == null ? 1 : 0;
                        }

                        if (audioFlag1 != audioFlag2) {
                            return audioFlag1 - audioFlag2;
                        } else {
                            //央视加密的记录放在后面
                            if (o1.isCctvDecrypt() != o2.isCctvDecrypt()) {
                                return o1.isCctvDecrypt() ? 1 : -1;
                            }
                            boolean isO1English;
                            boolean isO2English;
                            // English-first ordering applies only to youtube and only when
                            // language and codec are not kept in the key.
                            if (!keepLanguageAndCodec) {
                                if (VideoHostEnum.youtube.name().equals(videoInfo.getVideoHostEnum())) {
                                    isO1English = o1.getLanguage() != null && "英语".equals(o1.getLanguage());
                                    isO2English = o2.getLanguage() != null && "英语".equals(o2.getLanguage());
                                    if (isO1English && !isO2English) {
                                        return -1;
                                    } else if (!isO1English && isO2English) {
                                        return 1;
                                    }
                                }
                            }
                            // The final tie-break is the ordinal of the container matched from
                            // each baseUrl.
                            VideoContainerEnum videoContainerEnum = VideoContainerEnum.getMatchContainer(o1.getBaseUrl());
                            VideoContainerEnum videoContainerEnum2 = VideoContainerEnum.getMatchContainer(o2.getBaseUrl());
                            return videoContainerEnum.ordinal() - videoContainerEnum2.ordinal();
                        }
                    }

                }
            });
            Iterator<VideoInfoItem> videoInfoItemIterator = videoInfo.getVideoInfoItemList().iterator();
            // Holds the kept entry for each key; because the list is already sorted, the first
            // entry stored for a key is the best-ranked one.
            Map<String, VideoInfoItem> qualityMap = new LinkedHashMap<>();
            // Running counters for the image, audio and playlist labels, each starting at 1.
            int picIndex = 1, audioIndex = 1, videoIndex = 1;
            while (videoInfoItemIterator.hasNext()) {
                VideoInfoItem videoInfoItem = videoInfoItemIterator.next();
                // Entries with no URL, no m3u8 content and no text content have nothing to
                // download, so they are dropped.
                if (StrUtil.isBlank(videoInfoItem.getBaseUrl()) && StrUtil.isBlank(videoInfoItem.getM3u8Content()) && StrUtil.isBlank(videoInfoItem.getTextContent())) {
                    videoInfoItemIterator.remove();
                    continue;
                }
                // The comparator may never have run on an item, for example when the list holds
                // one entry, so its enum can still be null here.
                if (videoInfoItem.getQuality() == null && videoInfoItem.getVideoQualityEnum() == null) {
                    videoInfoItem.setQuality("未知");
                }
                VideoQualityEnum videoQualityEnum = videoInfoItem.getVideoQualityEnum();
                if (videoQualityEnum == null) {
                    videoQualityEnum = VideoQualityEnum.getMatchQualityEnumV3(videoInfoItem.getQuality());
                    videoInfoItem.setVideoQualityEnum(videoQualityEnum);
                }
                if (VideoQualityEnum.Q144P.equals(videoQualityEnum) && videoHostEnum.equals(VideoHostEnum.youtube)) {
                    videoInfoItemIterator.remove();
                    continue;
                }

                // Quality name and language, plus codec when keepLanguageAndCodec is true, joined
                // through KeyUtil with an underscore separator.
                String key = keepLanguageAndCodec ? KeyUtil.constructKey("_", videoQualityEnum.name(), videoInfoItem.getLanguage(), videoInfoItem.getCodec()) : KeyUtil.constructKey("_", videoQualityEnum.name(), videoInfoItem.getLanguage());
                VideoInfoItem srcVideoInfoItem = qualityMap.get(key);
                //清晰度类条目（序号不超过默认清晰度）
                if (videoQualityEnum.ordinal() <= VideoQualityEnum.QDEFAULT.ordinal()) {
                    //youtube 同键的重复条目不保留
                    if (VideoHostEnum.youtube.name().equals(videoInfo.getVideoHostEnum()) && srcVideoInfoItem != null) {
                        // For youtube any later entry with an existing key is dropped, keeping the
                        // higher-ranked one already in the map.
                        videoInfoItemIterator.remove();
                    } else if (srcVideoInfoItem != null && (srcVideoInfoItem.getAudioUrl() == null || videoInfoItem.getAudioUrl() != null) && srcVideoInfoItem.getVideoQualityEnum().equals(videoInfoItem.getVideoQualityEnum())) {
                        // For other hosts a later entry with the same quality enum is dropped
                        // unless the kept one has an audioUrl and this one has none; in that case
                        // it survives and replaces the map entry.
                        videoInfoItemIterator.remove();
                    } else {
                        // Replacing the map entry means later same-key entries are compared
                        // against this newest kept entry.
                        qualityMap.put(key, videoInfoItem);
                    }
                } else {
                    // Ordinals above QDEFAULT are non-resolution kinds; the URL's extension is
                    // applied only when its file type matches the kind.
                    String url = videoInfoItem.getBaseUrl();
                    String ext = MyUrlUtil.getFileExtensionFromUrl(url);
                    FileExtEnum fileExtEnum = null;
                    if (ext != null) {
                        fileExtEnum = FileExtEnum.getMatchExt(ext);
                    }
                    if (videoQualityEnum.equals(VideoQualityEnum.IMG)) {
                        // Example: three image entries become numbered 1, 2 and 3 in sorted order.
                        videoInfoItem.setQuality("图片(%d)".formatted(picIndex++));
                        if (fileExtEnum != null && fileExtEnum.getFileTypeEnum().equals(FileTypeEnum.image)) {
                            videoInfoItem.setFileExt(fileExtEnum.getExt());
                        }
                    } else if (videoQualityEnum.equals(VideoQualityEnum.MP3)) {
                        // The first audio entry gets the plain label and the second gets "(2)";
                        // audioIndex still advances after the first.
                        if (audioIndex == 1) {
                            videoInfoItem.setQuality("音频");
                        } else {
                            videoInfoItem.setQuality("音频(%d)".formatted(audioIndex));
                        }
                        audioIndex++;
                        if (fileExtEnum != null && fileExtEnum.getFileTypeEnum().equals(FileTypeEnum.audio)) {
                            videoInfoItem.setFileExt(fileExtEnum.getExt());
                        }
                    } else if (videoQualityEnum.equals(VideoQualityEnum.PLAYLIST)) {
                        videoInfoItem.setQuality("视频(%d)".formatted(videoIndex++));
                        if (fileExtEnum != null && fileExtEnum.getFileTypeEnum().equals(FileTypeEnum.video)) {
                            videoInfoItem.setFileExt(fileExtEnum.getExt());
                        }
                    } else if (videoQualityEnum.equals(VideoQualityEnum.TEXT)) {
                        videoInfoItem.setQuality("文本");
                    } else if (videoQualityEnum.equals(VideoQualityEnum.MARKDOWN)) {
                        videoInfoItem.setQuality("markdown文本");
                    }
                }
                // Reached by every entry not skipped by continue, including one just removed as a
                // duplicate.
                String baseUrl = DownloadUtil.addProtocol(videoInfoItem.getBaseUrl());
                String audioUrl = DownloadUtil.addProtocol(videoInfoItem.getAudioUrl());
                videoInfoItem.setBaseUrl(baseUrl).setAudioUrl(audioUrl);
            }
        }
    }

    /**
     * Multiplies capture groups 1 and 2 of M3u8Util.resolutionPattern; for groups 1280 and 720 it
     * returns 921600. Integer.parseInt throws if either group is absent, so callers check the
     * pattern first.
     */
    public static int getResolutionValue(String quality) {
        String width = ReUtil.getGroup1(M3u8Util.resolutionPattern, quality);
        String height = ReUtil.get(M3u8Util.resolutionPattern, quality, 2);
        return Integer.parseInt(width) * Integer.parseInt(height);
    }

}
