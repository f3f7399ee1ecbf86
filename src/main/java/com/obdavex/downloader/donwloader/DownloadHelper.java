/*
 * Probes a URL to decide how it should be downloaded, and builds the objects needed to start a
 * download. parseUrlInfo makes one request and reads at most 512 bytes of the body. It classifies
 * the target as HLS, DASH, media, text or another file by the Content-Type, the first bytes, and
 * an extension taken from Content-Disposition or the final URL, and it also derives a base file
 * name. createVideoInfoByUrl wraps a direct link into a one-item VideoInfo, and
 * createDownloadContext ties that VideoInfo to a progress bar and a MediaDownloader.
 */
package com.obdavex.downloader.donwloader;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;

import com.obdavex.common.enums.FileExtEnum;
import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.DownloadConfig;
import com.obdavex.common.model.UrlInfo;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.FileUtil;
import com.obdavex.common.utils.M3u8Util;
import com.obdavex.common.utils.MyUrlUtil;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.progress.ProgressBar;
import com.obdavex.downloader.progress.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadHelper {

    private static final Logger log = LoggerFactory.getLogger(DownloadHelper.class);

    /**
     * Content types that mark the response as HLS whatever the body or the extension.
     */
    private static final List<String> HLS_CONTENT_TYPES = List.of("application/vnd.apple.mpegurl",
            "application/x-mpegurl", "audio/mpegurl", "audio/x-mpegurl");

    /**
     * Types outside text/ that still count as a page or data response rather than a file to save.
     */
    private static final List<String> TEXT_CONTENT_TYPES = List.of("application/json", "application/xml",
            "application/javascript", "application/xhtml+xml");

    /**
     * Maps the MIME subtypes whose name differs from the usual file extension; any other subtype
     * is used as the extension directly, e.g. video/webm gives webm.
     */
    private static final Map<String, String> SUBTYPE_EXT = Map.ofEntries(
            Map.entry("mpeg", "mp3"), Map.entry("x-m4a", "m4a"), Map.entry("x-flv", "flv"),
            Map.entry("quicktime", "mov"), Map.entry("mp2t", "ts"), Map.entry("jpeg", "jpg"),
            Map.entry("x-matroska", "mkv"), Map.entry("x-msvideo", "avi"), Map.entry("x-wav", "wav"));

    /**
     * The RFC 5987 form filename*=UTF-8''name, tried before the plain form; its value is
     * percent-decoded.
     */
    private static final Pattern DISPOSITION_NAME_STAR = Pattern.compile("filename\\*=(?:UTF-8|utf-8)''([^;]+)");

    /**
     * The plain filename=, quoted or not; the value ends at the first quote or semicolon.
     */
    private static final Pattern DISPOSITION_NAME = Pattern.compile("filename=\"?([^\";]+)\"?");

    /**
     * 请求链接，看它是媒体文件、播放列表、其他文件还是网页（网页为 FileTypeEnum.text）。
     * 服务器拒绝（401/403/405/429）时返回 null，调用者可以换请求头再试；其他错误码和连接失败抛 IOException。
     */
    public static UrlInfo parseUrlInfo(String url, Map<String, String> headers) throws IOException {
        // Timeouts of 15 s to connect and 20 s to read bound how long a probe of an unresponsive
        // server can block.
        RequestParam requestParam = RequestParam.newInstance(url)
                .setHeaders(headers)
                .setConnectTimeout(15000)
                .setReadTimeout(20000);
        HttpURLConnection connection = NetService.connect(requestParam);
        try {
            int code = connection.getResponseCode();
            if (code == 401 || code == 403 || code == 405 || code == 429) {
                log.info("url refused with {}: {}", code, url);
                return null;
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code + " " + url);
            }
            // The URL the connection ended at, which differs from url when redirects were
            // followed; the name, the extension and UrlInfo.destUrl are taken from it.
            String destUrl = connection.getURL().toString();
            // Parameters are dropped and the case is folded, e.g. 'Video/MP4; codecs=avc1' becomes
            // 'video/mp4'; a missing header becomes an empty string, so the checks below never see
            // null.
            String contentType = connection.getContentType() == null ? ""
                    : connection.getContentType().split(";")[0].trim().toLowerCase(Locale.ROOT);
            // The first bytes reveal an m3u8 header or an <MPD tag even when the server sends a
            // generic type such as text/plain.
            String head = readHead(connection);
            String dispositionName = dispositionName(connection.getHeaderField("Content-Disposition"));
            // The leading slash makes the URL helper read the bare file name as a path; an
            // extension in the disposition name wins over the URL's.
            String ext = dispositionName != null ? MyUrlUtil.getFileExtensionFromUrl("/" + dispositionName) : null;
            if (ext == null) {
                ext = MyUrlUtil.getFileExtensionFromUrl(destUrl);
            }

            UrlInfo urlInfo = new UrlInfo().setDestUrl(destUrl).setFileName(fileName(dispositionName, destUrl));
            String subtype = contentType.contains("/") ? contentType.substring(contentType.indexOf('/') + 1) : "";
            if (HLS_CONTENT_TYPES.contains(contentType) || M3u8Util.isM3u8Content(head)) {
                return urlInfo.setHlsType(true).setFileTypeEnum(FileTypeEnum.video).setFileExt("mp4");
            }
            if ("application/dash+xml".equals(contentType) || head.contains("<MPD")) {
                return urlInfo.setDashType(true).setFileTypeEnum(FileTypeEnum.video).setFileExt("mp4");
            }
            // The extension is kept only when FileExtEnum maps it to the same kind as the
            // Content-Type; otherwise the subtype decides, e.g. video/x-matroska on a URL with no
            // known video extension yields mkv.
            if (contentType.startsWith("video/") || contentType.startsWith("audio/") || contentType.startsWith("image/")) {
                FileTypeEnum fileTypeEnum = contentType.startsWith("video/") ? FileTypeEnum.video
                        : contentType.startsWith("audio/") ? FileTypeEnum.audio : FileTypeEnum.image;
                FileExtEnum byExt = FileExtEnum.getMatchExt(ext);
                if (byExt == null || byExt.getFileTypeEnum() != fileTypeEnum) {
                    ext = SUBTYPE_EXT.getOrDefault(subtype, subtype);
                    FileExtEnum bySubtype = FileExtEnum.getMatchExt(ext);
                    ext = bySubtype != null ? bySubtype.getExt() : ext;
                }
                return urlInfo.setFileTypeEnum(fileTypeEnum).setFileExt(ext);
            }
            if (contentType.startsWith("text/") || TEXT_CONTENT_TYPES.contains(contentType)) {
                return urlInfo.setFileTypeEnum(FileTypeEnum.text).setFileExt(StrUtil.blankToDefault(ext, "html"));
            }
            // 其他类型（如 application/octet-stream）按扩展名判断
            FileExtEnum fileExtEnum = FileExtEnum.getMatchExt(ext);
            if (fileExtEnum == FileExtEnum.m3u8) {
                return urlInfo.setHlsType(true).setFileTypeEnum(FileTypeEnum.video).setFileExt("mp4");
            }
            if (fileExtEnum == FileExtEnum.mpd) {
                return urlInfo.setDashType(true).setFileTypeEnum(FileTypeEnum.video).setFileExt("mp4");
            }
            if (fileExtEnum != null) {
                return urlInfo.setFileTypeEnum(fileExtEnum.getFileTypeEnum()).setFileExt(fileExtEnum.getExt());
            }
            // With neither a known type nor a known extension the result is a generic file, named
            // .bin when the URL gives no extension.
            return urlInfo.setFileTypeEnum(FileTypeEnum.file).setFileExt(StrUtil.blankToDefault(ext, "bin"));
        } finally {
            // Disconnects on every path, including the refused case that returns null and the
            // cases that throw.
            connection.disconnect();
        }
    }

    private static String readHead(HttpURLConnection connection) {
        // A failed read yields an empty head, so detection falls back to the headers and the
        // extension alone.
        try (InputStream inputStream = connection.getInputStream()) {
            return new String(inputStream.readNBytes(512), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return "";
        }
    }

    private static String dispositionName(String disposition) {
        if (disposition == null) {
            return null;
        }
        // Only the star form is decoded here, e.g. filename*=UTF-8''report%20v2.mp4 gives 'report
        // v2.mp4'.
        Matcher star = DISPOSITION_NAME_STAR.matcher(disposition);
        if (star.find()) {
            return URLUtil.decode(star.group(1).trim(), StandardCharsets.UTF_8);
        }
        Matcher plain = DISPOSITION_NAME.matcher(disposition);
        return plain.find() ? plain.group(1).trim() : null;
    }

    /**
     * 文件名（不含扩展名）：Content-Disposition 给出的，否则链接路径最后一段，否则主机名
     */
    private static String fileName(String dispositionName, String url) {
        String name = dispositionName;
        if (StrUtil.isBlank(name)) {
            try {
                String path = URI.create(url).getPath();
                name = path == null ? null : path.substring(path.lastIndexOf('/') + 1);
            } catch (Exception e) {
                name = null;
            }
        }
        if (StrUtil.isBlank(name)) {
            try {
                name = URI.create(url).getHost();
            } catch (Exception e) {
                name = "download";
            }
        }
        int dot = name.lastIndexOf('.');
        // dot > 0 leaves a name that only starts with a dot, such as .hidden, whole.
        if (dot > 0) {
            name = name.substring(0, dot);
        }
        // Percent escapes from the URL path are decoded before FileUtil.sanitizeName makes the
        // name usable on disk.
        return FileUtil.sanitizeName(URLUtil.decode(name, StandardCharsets.UTF_8), false);
    }

    /**
     * 直链的 VideoInfo：一个默认清晰度条目指向该链接
     */
    public static VideoInfo createVideoInfoByUrl(String url, String name) {
        VideoInfo videoInfo = new VideoInfo();
        // vid and title both take name, and the host type file marks the entry as a plain link.
        videoInfo.setUrl(url)
                .setVid(name)
                .setTitle(name)
                .setVideoHostEnum(VideoHostEnum.file.name());
        // An empty HashMap of headers lets callers add request headers later.
        videoInfo.setDownloadConfig(new DownloadConfig().setHeaders(new HashMap<>()));
        VideoInfoItem videoInfoItem = new VideoInfoItem()
                .setBaseUrl(url)
                .setVideoQualityEnum(VideoQualityEnum.QDEFAULT)
                .setQuality(VideoQualityEnum.QDEFAULT.getDescription())
                .setSize(0L);
        videoInfo.addVideoItem(videoInfoItem);
        // The item must also be selected, since MediaDownloader downloads only the selected item.
        videoInfo.setSelectedVideoInfoItem(videoInfoItem);
        return videoInfo;
    }

    /**
     * 下载上下文：进度条接到 progressListener，并配好下载器（之后即可暂停或取消）
     */
    public static DownloadContext createDownloadContext(VideoInfo videoInfo, ProgressListener progressListener) {
        DownloadContext downloadContext = new DownloadContext()
                .setVideoInfo(videoInfo)
                .setProgressListener(progressListener);
        // The bar starts with a total of 0; MediaDownloader raises it through addTotalSize as
        // sizes become known.
        ProgressBar progressBar = new ProgressBar(0L);
        progressBar.setProgressListener(progressListener);
        downloadContext.setProgressBar(progressBar);
        // Keeping the downloader in the context lets a controller call cancel or tempStop on it
        // before or while DownloadHelperV2 runs it.
        downloadContext.setDownloader(new MediaDownloader(downloadContext));
        return downloadContext;
    }
}
