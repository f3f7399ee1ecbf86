/*
 * Reads HLS playlists and turns the streams of a master playlist into quality entries on a
 * VideoInfo. parserMasterM3u8Content first checks the text with isM3u8Content and
 * isMasterPlaylist. parseVariants then scans the lines twice: once to map AUDIO media groups to
 * their URIs, and once to pair each #EXT-X-STREAM-INF tag with the next URI line. parseAttributes
 * splits tag attribute lists, and resolve turns relative URIs into absolute ones against the
 * playlist address.
 */
package com.obdavex.common.utils;

import com.obdavex.common.enums.FileTypeEnum;
import com.obdavex.common.enums.VideoQualityEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;

import java.net.URI;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HLS 播放列表（m3u8）解析
 */
public class M3u8Util {

    /**
     * 分辨率 "宽x高"，第 1 组为宽，第 2 组为高
     */
    public static final Pattern resolutionPattern = Pattern.compile("(\\d{2,5})[xX×*](\\d{2,5})");

    /**
     * A value is either a quoted string, which may contain commas, or everything up to the next
     * comma.
     */
    private static final Pattern ATTRIBUTE_PATTERN = Pattern.compile("([A-Z0-9-]+)=(\"[^\"]*\"|[^,]*)");

    /**
     * 主播放列表中的一路码流；audioUrl 为它 AUDIO 组的音频播放列表，没有时为 null
     */
    public record Variant(String url, long bandwidth, String resolution, String audioUrl) {
    }

    /**
     * Leading whitespace is ignored, so a BOM-free playlist with blank lines before #EXTM3U still
     * counts.
     */
    public static boolean isM3u8Content(String content) {
        return content != null && content.stripLeading().startsWith("#EXTM3U");
    }

    public static boolean isMasterPlaylist(String content) {
        return content != null && content.contains("#EXT-X-STREAM-INF");
    }

    /**
     * 读出主播放列表的各路码流，码率从高到低
     */
    public static List<Variant> parseVariants(String baseUrl, String content) {
        List<Variant> variants = new ArrayList<>();
        String[] lines = content.split("\\r?\\n");
        Map<String, String> audioGroups = new LinkedHashMap<>();
        // The first pass must finish before any variant is built, because an #EXT-X-MEDIA line may
        // come after the stream that refers to its group. putIfAbsent keeps the first URI seen for
        // each GROUP-ID.
        for (String line : lines) {
            if (line.trim().startsWith("#EXT-X-MEDIA:")) {
                Map<String, String> media = parseAttributes(line.substring(line.indexOf(':') + 1));
                if ("AUDIO".equals(media.get("TYPE")) && media.get("URI") != null) {
                    audioGroups.putIfAbsent(media.get("GROUP-ID"), resolve(baseUrl, media.get("URI")));
                }
            }
        }
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (!line.startsWith("#EXT-X-STREAM-INF:")) {
                continue;
            }
            Map<String, String> attributes = parseAttributes(line.substring(line.indexOf(':') + 1));
            // The URI is the next line that is neither blank nor a tag. Setting i to j makes the
            // outer loop continue after it, and a stream tag with no URI line after it adds
            // nothing.
            for (int j = i + 1; j < lines.length; j++) {
                String uri = lines[j].trim();
                if (uri.isEmpty() || uri.startsWith("#")) {
                    continue;
                }
                long bandwidth = 0;
                try {
                    // A missing or non-numeric BANDWIDTH is treated as 0, so such streams sort
                    // last.
                    bandwidth = Long.parseLong(attributes.getOrDefault("BANDWIDTH", "0"));
                } catch (NumberFormatException e) {
                    // 没有码率时按 0
                }
                variants.add(new Variant(resolve(baseUrl, uri), bandwidth, attributes.get("RESOLUTION"),
                        audioGroups.get(attributes.get("AUDIO"))));
                i = j;
                break;
            }
        }
        // Highest bandwidth comes first. List.sort is stable, so streams of equal bandwidth keep
        // their playlist order.
        variants.sort((a, b) -> Long.compare(b.bandwidth(), a.bandwidth()));
        return variants;
    }

    /**
     * 把主播放列表的每路码流作为一个清晰度条目加到 videoInfo；content 不是主播放列表时不做任何事
     */
    public static void parserMasterM3u8Content(VideoInfo videoInfo, String url, String content) {
        if (!isM3u8Content(content) || !isMasterPlaylist(content)) {
            return;
        }
        for (Variant variant : parseVariants(url, content)) {
            // The resolution is used as the quality label when present; otherwise the bandwidth
            // number is used, for example "1280000".
            String quality = variant.resolution() != null ? variant.resolution() : String.valueOf(variant.bandwidth());
            VideoInfoItem videoInfoItem = new VideoInfoItem()
                    .setBaseUrl(variant.url())
                    .setAudioUrl(variant.audioUrl())
                    .setQuality(quality)
                    .setVideoQualityEnum(VideoQualityEnum.getMatchQualityEnumV3(quality))
                    .setHlsType(true)
                    .setFileExt("mp4")
                    .setFileTypeEnum(FileTypeEnum.video)
                    .setSize(0L);
            videoInfo.addVideoItem(videoInfoItem);
        }
    }

    public static Map<String, String> parseAttributes(String text) {
        Map<String, String> attributes = new LinkedHashMap<>();
        Matcher matcher = ATTRIBUTE_PATTERN.matcher(text);
        while (matcher.find()) {
            String value = matcher.group(2);
            // Only surrounding quotes are removed: CODECS="avc1,mp4a" is stored as avc1,mp4a, and
            // BANDWIDTH=800000 as 800000.
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1);
            }
            attributes.put(matcher.group(1), value);
        }
        return attributes;
    }

    /**
     * 相对地址按播放列表地址补全
     */
    public static String resolve(String baseUrl, String uri) {
        // An absolute http or https URI, in any letter case, is returned as is; other URIs are
        // resolved with java.net.URI. For example, a base ending in "/a/master.m3u8" with
        // "720p/i.m3u8" gives ".../a/720p/i.m3u8".
        if (uri.matches("(?i)^https?://.*")) {
            return uri;
        }
        if (baseUrl == null) {
            return uri;
        }
        // Spaces are encoded first because URI.resolve rejects a raw space; a malformed base
        // throws IllegalArgumentException from URI.create.
        return URI.create(baseUrl).resolve(uri.replace(" ", "%20")).toString();
    }
}
