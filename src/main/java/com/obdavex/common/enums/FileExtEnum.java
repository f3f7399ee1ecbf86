/*
 * Maps file extensions and other format names to a FileTypeEnum category. getMatchExt normalizes
 * its input, then scans the constants in declaration order and returns the first whose ext or any
 * alias equals it. "7z" is not a valid identifier, so the constant _7z holds ext "7z": lookups by
 * "7z" succeed, while valueOf needs "_7z".
 */
package com.obdavex.common.enums;

import java.util.Locale;

/**
 * 已知扩展名及其文件类型；aliases 为 ffprobe 给出的格式名等别名
 */
public enum FileExtEnum {
    mp4("mp4", FileTypeEnum.video), flv("flv", FileTypeEnum.video), mkv("mkv", FileTypeEnum.video, "matroska"),
    webm("webm", FileTypeEnum.video), mov("mov", FileTypeEnum.video), avi("avi", FileTypeEnum.video),
    ts("ts", FileTypeEnum.video, "mpegts"), m4v("m4v", FileTypeEnum.video), wmv("wmv", FileTypeEnum.video),
    m3u8("m3u8", FileTypeEnum.video), mpd("mpd", FileTypeEnum.video),
    mp3("mp3", FileTypeEnum.audio), m4a("m4a", FileTypeEnum.audio), aac("aac", FileTypeEnum.audio),
    wav("wav", FileTypeEnum.audio), flac("flac", FileTypeEnum.audio), ogg("ogg", FileTypeEnum.audio, "vorbis"),
    opus("opus", FileTypeEnum.audio), wma("wma", FileTypeEnum.audio, "wmav2"),
    jpg("jpg", FileTypeEnum.image, "jpeg", "mjpeg"), png("png", FileTypeEnum.image), gif("gif", FileTypeEnum.image),
    webp("webp", FileTypeEnum.image), bmp("bmp", FileTypeEnum.image), heic("heic", FileTypeEnum.image),
    avif("avif", FileTypeEnum.image),
    txt("txt", FileTypeEnum.text), srt("srt", FileTypeEnum.text, "subrip"), vtt("vtt", FileTypeEnum.text, "webvtt"),
    ass("ass", FileTypeEnum.text), md("md", FileTypeEnum.text), html("html", FileTypeEnum.text, "htm"),
    xml("xml", FileTypeEnum.text), json("json", FileTypeEnum.text),
    zip("zip", FileTypeEnum.file), rar("rar", FileTypeEnum.file), _7z("7z", FileTypeEnum.file),
    pdf("pdf", FileTypeEnum.file), apk("apk", FileTypeEnum.file), exe("exe", FileTypeEnum.file);

    private final String ext;
    private final FileTypeEnum fileTypeEnum;
    private final String[] aliases;

    /**
     * Constants declared without aliases get an empty array, so the alias loop skips them.
     */
    FileExtEnum(String ext, FileTypeEnum fileTypeEnum, String... aliases) {
        this.ext = ext;
        this.fileTypeEnum = fileTypeEnum;
        this.aliases = aliases;
    }

    /**
     * 不带点的扩展名
     */
    public String getExt() {
        return ext;
    }

    public FileTypeEnum getFileTypeEnum() {
        return fileTypeEnum;
    }

    /**
     * 按扩展名或格式名（忽略大小写，可带点）匹配，匹配不到返回null
     */
    public static FileExtEnum getMatchExt(String ext) {
        if (ext == null) {
            return null;
        }
        // For " .MKV ", trimming and lower-casing give ".mkv", which the next step turns into
        // "mkv", matching mkv. "matroska" reaches mkv through its alias.
        String value = ext.trim().toLowerCase(Locale.ROOT);
        // Only one leading dot is removed: "..mp4" becomes ".mp4" and matches nothing.
        if (value.startsWith(".")) {
            value = value.substring(1);
        }
        // The first match wins. No shown alias repeats another constant's ext, but a duplicate
        // would resolve to the earlier constant.
        for (FileExtEnum fileExtEnum : values()) {
            if (fileExtEnum.ext.equals(value)) {
                return fileExtEnum;
            }
            for (String alias : fileExtEnum.aliases) {
                if (alias.equals(value)) {
                    return fileExtEnum;
                }
            }
        }
        // Also reached for blank input, because "" matches no ext or alias.
        return null;
    }
}
