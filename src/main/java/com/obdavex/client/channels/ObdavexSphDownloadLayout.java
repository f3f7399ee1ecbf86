/*
 * Resolves directory and file names for sph downloads. It fills a temporary
 * VideoInfo/VideoInfoItem from the raw fields and runs ConfigUtil's path and file-name templates
 * through FileUtil.replaceFileNameFormat, falling back to the save root and a sanitized title.
 * resolveCover pairs the video's directory with a separately built cover file name. Settings are
 * read from ConfigUtil on every call, so changes apply to the next download.
 */
package com.obdavex.client.channels;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.KeyUtil;
import com.obdavex.sph.download.DownloadLayoutResolver;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDateTime;

/**
 * 视频号下载的文件命名布局，完全沿用飞鱼的 {@link FileUtil#replaceFileNameFormat} 规则：
 * <p>
 * <ul>
 *   <li>目录：配置「保存文件路径格式」且启用时按模板解析，否则落到下载根目录</li>
 *   <li>文件名：配置「保存文件名格式」且启用时按模板解析，否则使用「清理后的标题」</li>
 * </ul>
 * <p>
 * 视频号链路与飞鱼其它业务线共用 VideoInfo/VideoInfoItem 模型，因此 sph 下载期间会临时把当前条目
 * 填充到 VideoInfo 再交给 {@link FileUtil#replaceFileNameFormat} 解析，避免重复实现占位符逻辑。
 * <p>
 * 封面单独多组一次 layout（{@code cover=true}），文件名追加 {@code (封面)} 后缀，避免与视频同名覆盖。
 */
public final class ObdavexSphDownloadLayout implements DownloadLayoutResolver {

    @Override
    public Layout resolve(String videoId, String title, String author,
                          String resolution, String fileFormat, long durationMs) {
        return buildLayout(videoId, title, author, resolution, fileFormat, durationMs, false,
                LocalDateTime.now());
    }

    @Override
    public Layout resolveCover(String videoId, String title, String author,
                               String resolution, String fileFormat, long durationMs) {
        // One timestamp is shared by both builds, so time placeholders in the directory template
        // resolve identically.
        LocalDateTime fixedNow = LocalDateTime.now();
        // 目录取视频的 layout，文件名取封面的 layout，使封面落到视频同目录
        Layout video = buildLayout(videoId, title, author, resolution, fileFormat, durationMs, false, fixedNow);
        // The cover build gets a distinct vid and the cover flag, so its name gains the cover
        // suffix and a jpg extension.
        Layout cover = buildLayout(coverVid(videoId), title, author, resolution, fileFormat, durationMs, true, fixedNow);
        return new Layout(video.directory(), cover.fileName());
    }

    @Override
    public boolean shouldDownloadCover() {
        // Read on every call, so toggling the setting affects the next download.
        return ConfigUtil.getInstance().isDefaultDownloadCover();
    }

    private Layout buildLayout(String videoId, String title, String author,
                               String resolution, String fileFormat, long durationMs,
                               boolean cover, LocalDateTime now) {
        ConfigUtil configUtil = ConfigUtil.getInstance();
        // Same fallback as the proxy service's save directory; a template subpath may be appended
        // below.
        String destDir = configUtil.getSaveFilePath();
        if (StrUtil.isBlank(destDir)) {
            destDir = System.getProperty("user.home") + File.separator + "Downloads";
        }

        // A blank title becomes a fixed default, so templates and the fallback file name always
        // have a title.
        String originalTitle = StrUtil.blankToDefault(title, "视频号");

        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setVideoHostEnum(VideoHostEnum.weixin.name());
        videoInfo.setVid(StrUtil.blankToDefault(videoId, ""));
        videoInfo.setAuthor(StrUtil.blankToDefault(author, "未知"));
        // The cover title gets a suffix to avoid overwriting the video, and the parent title keeps
        // the unsuffixed original.
        if (cover) {
            videoInfo.setTitle(originalTitle + "(封面)");
            videoInfo.setDisplayTitle(originalTitle + "(封面)");
            videoInfo.setParentTitle(originalTitle);
        } else {
            videoInfo.setTitle(originalTitle);
            videoInfo.setDisplayTitle(originalTitle);
        }

        VideoInfoItem videoInfoItem = new VideoInfoItem();
        if (cover) {
            videoInfoItem.setVideoQualityEnum(VideoQualityEnum.IMG);
            videoInfoItem.setQuality("封面");
            videoInfoItem.setFileExt("jpg");
        } else {
            // The label is stored as the item's quality and later reused as the file-name suffix.
            String qualityLabel = qualityLabel(resolution, fileFormat);
            VideoQualityEnum qualityEnum = matchQualityEnum(fileFormat, qualityLabel);
            videoInfoItem.setVideoQualityEnum(qualityEnum);
            videoInfoItem.setQuality(qualityLabel);
            videoInfoItem.setFileExt("mp4");
            videoInfoItem.setCodec(StrUtil.blankToDefault(fileFormat, ""));
        }
        videoInfo.addVideoItem(videoInfoItem);
        videoInfo.setSelectedVideoInfoItem(videoInfoItem);

        // 解析保存目录格式
        if (configUtil.isOpenFilePathFormat()) {
            String path = FileUtil.replaceFileNameFormat(configUtil.getFilePathFormat(), videoInfo,
                    videoInfoItem, now);
            if (StrUtil.isNotBlank(path)) {
                // The template result is treated as a path under the root, e.g. root /d and
                // template result a/b give /d/a/b; a blank result keeps the root.
                destDir = new File(destDir, path).getAbsolutePath();
            }
        }
        // Only video builds create the directory; resolveCover reuses the video's directory, which
        // its own video build has already created.
        if (!cover) {
            FileUtil.sureDirCreated(destDir);
        }

        // 解析保存文件名格式
        String filename;
        if (configUtil.isOpenFileNameFormat()) {
            filename = FileUtil.replaceFileNameFormat(configUtil.getFileNameFormat(), videoInfo,
                    videoInfoItem, now);
        } else {
            filename = videoInfo.getDisplayTitle();
            // The config selects the sanitizer: sanitizeName, or removal of delSpecialCharPattern
            // matches plus truncation to 100 characters.
            if (configUtil.isUseNewFileNameSanitize()) {
                filename = FileUtil.sanitizeName(filename, false);
            } else {
                filename = ReUtil.delAll(FileUtil.delSpecialCharPattern, filename);
                if (filename != null && filename.length() > 100) {
                    filename = filename.substring(0, 100);
                }
            }
        }

        // Sanitizing can empty the name, so fixed fallbacks keep it non-blank.
        if (StrUtil.isBlank(filename)) {
            filename = cover ? "cover" : "video";
        }
        // 非自定义格式时在标题后附加档位标签，避免多档位互相覆盖
        if (!cover && !configUtil.isOpenFileNameFormat()) {
            String qualityLabel = qualityLabel(resolution, fileFormat);
            // Example: title abc with resolution 1080p and a non-blank format gives abc_1080p; the
            // contains check prevents appending a label the name already holds.
            if (StrUtil.isNotBlank(qualityLabel) && !filename.contains(qualityLabel)) {
                filename = filename + "_" + qualityLabel;
            }
        }
        String ext = cover ? "jpg" : "mp4";
        // The extension check ignores case, so a name already ending in .MP4 is left as is.
        if (!filename.toLowerCase().endsWith("." + ext)) {
            filename = KeyUtil.constructKey(".", filename, ext);
        }

        return new Layout(Path.of(destDir), filename);
    }

    /** 视频号档位标签（写入条目的 quality，并用作内置去重后缀）。 */
    private static String qualityLabel(String resolution, String fileFormat) {
        // Blank format: no resolution gives the original-quality label, and 720p gives that label
        // plus _720p. With a format, the label is the resolution, or the format itself when the
        // resolution is blank.
        if (StrUtil.isBlank(fileFormat)) {
            return StrUtil.isBlank(resolution) ? "原画" : "原画_" + resolution;
        }
        return StrUtil.blankToDefault(resolution, fileFormat);
    }

    private static VideoQualityEnum matchQualityEnum(String fileFormat, String qualityLabel) {
        // A blank format means the original stream; otherwise the label is matched, and no match
        // maps to QNOTREGONIZE.
        if (StrUtil.isBlank(fileFormat)) {
            return VideoQualityEnum.ORIGIN;
        }
        VideoQualityEnum matched = VideoQualityEnum.getMatchQualityEnumV3(qualityLabel);
        return matched != null ? matched : VideoQualityEnum.QNOTREGONIZE;
    }

    /** 封面 vid：非空且尚无 {@code _cover} 后缀时追加该后缀。 */
    private static String coverVid(String videoId) {
        // Blank ids, null included, are returned unchanged, and an already suffixed id is not
        // suffixed twice.
        if (StrUtil.isBlank(videoId) || videoId.endsWith("_cover")) {
            return videoId;
        }
        return videoId + "_cover";
    }
}
