/*
 * Ranks quality tiers by declaration order and turns free-form quality text into a tier. The
 * parser tries, in order: an exact name or description match; origin, HDR and 4K/2K keywords;
 * words for non-video resources; a numeric WxH or height with an optional frame rate; Chinese tier
 * words; and default. Anything left over becomes QNOTREGONIZE. forSort merges frame-rate variants
 * so callers can break ties on other fields.
 */
package com.obdavex.common.enums;

import cn.hutool.core.util.ReUtil;
import cn.hutool.core.util.StrUtil;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 清晰度。顺序即优劣：越靠前越好；QDEFAULT 及之前为视频清晰度，之后为图片、文本、音频等附加资源。
 * 名称只是标签：Q4K 为 2160 行及以上，Q2160 为 2K（1440 行），Q320P 为 360 行一档。
 */
public enum VideoQualityEnum {
    ORIGIN("原画"), k2QHDR("HDR"), Q4K("4K"), Q2160("2K"), Q1080P60("1080P60"), Q1080P("1080P"),
    Q720P60("720P60"), Q720P("720P"), Q480P("480P"), Q320P("360P"), Q240P("240P"), Q144P("144P"),
    QNOTREGONIZE("未知清晰度"), QDEFAULT("默认清晰度"),
    IMG("图片"), TEXT("文本"), MARKDOWN("markdown文本"), MP3("音频"), SUBTITLE("字幕"), PLAYLIST("视频");

    /**
     * Matches a width and height of 2 to 5 digits joined by x, × or *, with optional spaces, such
     * as '1920 x 1080'.
     */
    private static final Pattern RESOLUTION_PATTERN = Pattern.compile("(\\d{2,5})\\s*[x×*]\\s*(\\d{2,5})");
    /**
     * Matches a standalone height of 3 or 4 digits with an optional p or i; the lookarounds reject
     * bitrates such as '1500k' and parts of longer numbers.
     */
    private static final Pattern HEIGHT_PATTERN = Pattern.compile("(?<!\\d)(\\d{3,4})\\s*[pi]?(?![\\dk])");
    private static final Pattern FPS_PATTERN = Pattern.compile("(?:p|@|_|\\s|fps\\s*)(\\d{2,3})(?!\\d)|(\\d{2,3})\\s*fps");

    private final String description;

    VideoQualityEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    /**
     * 请求服务器下载时的清晰度参数
     */
    public String getQuality() {
        // The constant name is the value sent to the server, so renaming a constant changes what
        // the server receives.
        return name();
    }

    /**
     * 排序用的档位：同一分辨率不同帧率、未识别与默认视为同档，再由调用方按编码等细分
     */
    public VideoQualityEnum forSort() {
        return switch (this) {
            case Q1080P -> Q1080P60;
            case Q720P -> Q720P60;
            case QNOTREGONIZE -> QDEFAULT;
            default -> this;
        };
    }

    /**
     * 从清晰度文字（如 "1080p60"、"1920x1080"、"超清"、"音频"）识别档位，识别不了返回 QNOTREGONIZE，从不返回null
     */
    public static VideoQualityEnum getMatchQualityEnumV3(String quality) {
        if (StrUtil.isBlank(quality)) {
            return QNOTREGONIZE;
        }
        String q = quality.trim().toLowerCase(Locale.ROOT);
        for (VideoQualityEnum videoQualityEnum : values()) {
            if (videoQualityEnum.name().equalsIgnoreCase(q) || videoQualityEnum.description.equalsIgnoreCase(q)) {
                return videoQualityEnum;
            }
        }
        // These keywords are checked before resource words and sizes, so '4k hdr' yields k2QHDR
        // and 'hdr audio' is not MP3.
        if (q.contains("原画") || q.contains("origin")) {
            return ORIGIN;
        }
        if (q.contains("hdr")) {
            return k2QHDR;
        }
        // The lookarounds keep '14k' and '4kbps' from matching; '8k' also maps to Q4K.
        if (ReUtil.contains("(?<!\\d)[48]k(?![a-z])", q)) {
            return Q4K;
        }
        if (ReUtil.contains("(?<!\\d)2k(?![a-z])", q)) {
            return Q2160;
        }
        // Resource words come before size parsing, so 'mp3 320' is MP3 rather than a 320-line
        // video.
        if (q.contains("音频") || q.contains("audio") || q.contains("mp3") || q.contains("m4a")) {
            return MP3;
        } else if (q.contains("图片") || q.contains("封面") || q.contains("image")) {
            return IMG;
        } else if (q.contains("字幕") || q.contains("subtitle")) {
            return SUBTITLE;
        } else if (q.contains("markdown")) {
            return MARKDOWN;
        } else if (q.contains("文本") || q.contains("text")) {
            return TEXT;
        }
        Integer height = null;
        // A WxH pair wins over a bare height; without one, the first standalone number is used, so
        // '720 hd' gives 720.
        String w = ReUtil.getGroup1(RESOLUTION_PATTERN, q);
        if (w != null) {
            // 竖屏视频取短边
            height = Math.min(Integer.parseInt(w), Integer.parseInt(ReUtil.get(RESOLUTION_PATTERN, q, 2)));
        } else {
            String h = ReUtil.getGroup1(HEIGHT_PATTERN, q);
            if (h != null) {
                height = Integer.parseInt(h);
            }
        }
        if (height != null && height >= 100) {
            boolean highFps = false;
            // The size text is removed before looking for a frame rate: '1920x1080@60' leaves
            // '@60' and becomes Q1080P60, while '1920x1080' leaves nothing and stays Q1080P.
            String rest = w != null ? ReUtil.delFirst(RESOLUTION_PATTERN, q) : q.replaceFirst(String.valueOf(height), "");
            Matcher matcher = FPS_PATTERN.matcher(rest);
            if (matcher.find()) {
                String fps = matcher.group(1) != null ? matcher.group(1) : matcher.group(2);
                // A rate of 48 or more counts as high, so 50 or 60 picks a P60 tier and 30 does
                // not; only the 1080 and 720 bands use this.
                highFps = Integer.parseInt(fps) >= 48;
            }
            // Height bands are 2160+ Q4K, 1440+ Q2160, 1080+, 720+, 480+, 300+ Q320P, 200+ Q240P,
            // and Q144P below that; 1280x720 gives Q720P.
            if (height >= 2160) {
                return Q4K;
            } else if (height >= 1440) {
                return Q2160;
            } else if (height >= 1080) {
                return highFps ? Q1080P60 : Q1080P;
            } else if (height >= 720) {
                return highFps ? Q720P60 : Q720P;
            } else if (height >= 480) {
                return Q480P;
            } else if (height >= 300) {
                return Q320P;
            } else if (height >= 200) {
                return Q240P;
            }
            return Q144P;
        }
        // Tier words are reached only when no usable size was found, so '超清 1080p' becomes Q1080P,
        // not Q720P.
        if (q.contains("蓝光")) {
            return Q1080P;
        } else if (q.contains("超清")) {
            return Q720P;
        } else if (q.contains("高清")) {
            return Q480P;
        } else if (q.contains("标清")) {
            return Q320P;
        } else if (q.contains("流畅")) {
            return Q240P;
        }
        if (q.contains("默认") || q.contains("default")) {
            return QDEFAULT;
        }
        return QNOTREGONIZE;
    }
}
