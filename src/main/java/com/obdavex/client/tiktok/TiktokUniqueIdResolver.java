/*
 * Picks a TikTok unique id from several hints in fixed priority: the handle in the URL, then
 * roomId, then vid, then the tail of the author name, falling back to roomId or vid as given. A
 * value counts as a unique id only when it is non-blank and not made of digits alone.
 */
package com.obdavex.client.tiktok;

import cn.hutool.core.util.StrUtil;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TiktokUniqueIdResolver {

    private static final Pattern URL_UNIQUE_ID = Pattern.compile("tiktok\\.com/@([\\w\\-_.]+)", Pattern.CASE_INSENSITIVE);

    public static String resolve(String url, String author, String vid, String roomId) {
        String fromUrl = extractFromUrl(url);
        if (StrUtil.isNotBlank(fromUrl)) {
            return fromUrl;
        }
        if (isUniqueId(roomId)) {
            return roomId;
        }
        if (isUniqueId(vid)) {
            return vid;
        }
        String fromAuthor = extractFromAuthor(author);
        if (StrUtil.isNotBlank(fromAuthor)) {
            return fromAuthor;
        }
        // Reached only when neither hint passed isUniqueId; returns roomId unless blank, otherwise
        // vid, which may itself be blank or null.
        return StrUtil.blankToDefault(roomId, vid);
    }

    public static String extractFromUrl(String url) {
        if (StrUtil.isBlank(url)) {
            return null;
        }
        java.util.regex.Matcher matcher = URL_UNIQUE_ID.matcher(url);
        if (matcher.find()) {
            return matcher.group(1);
        }
        return null;
    }

    /** 取作者名中最后一个 - 之后的 uniqueId 片段 */
    private static String extractFromAuthor(String author) {
        if (StrUtil.isBlank(author) || !author.contains("-")) {
            return null;
        }
        // For "Shop - abc_1" this yields "abc_1"; for "Shop-12345" the all-digit tail is rejected
        // and null is returned.
        String maybe = author.substring(author.lastIndexOf('-') + 1).trim();
        if (isUniqueId(maybe)) {
            return maybe;
        }
        return null;
    }

    /**
     * "7123" fails as digits only, while "a7123" passes.
     */
    private static boolean isUniqueId(String value) {
        return StrUtil.isNotBlank(value) && !value.chars().allMatch(Character::isDigit);
    }
}
