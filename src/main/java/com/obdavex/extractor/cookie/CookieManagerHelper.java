/*
 * Keeps one cookie string per VideoHostEnum in a static concurrent map and hands it out as
 * Netscape cookie-file text. setCookie stores the trimmed raw text, or removes the entry on blank
 * input. getCookie resolves a host name to the enum and returns Netscape input as is, apart from
 * ensuring a trailing newline. Any other input is read as "name=value; ..." pairs and rebuilt as
 * tab-separated Netscape rows under a fixed header.
 */
package com.obdavex.extractor.cookie;

import cn.hutool.core.util.StrUtil;

import com.obdavex.common.enums.VideoHostEnum;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 各网站当前使用的 cookie。保存的是用户提供的原文("a=1; b=2" 或 Netscape cookie 文件内容),
 * 取出时统一为 Netscape cookie 文件文本(供 yt-dlp 等工具使用)。
 */
public class CookieManagerHelper {

    private static final String NETSCAPE_HEADER = "# Netscape HTTP Cookie File";

    /**
     * Shared by all threads; a null key is never stored because setCookie returns early on a null
     * host.
     */
    private static final Map<VideoHostEnum, String> cookieMap = new ConcurrentHashMap<>();

    private CookieManagerHelper() {
    }

    public static void setCookie(VideoHostEnum videoHostEnum, String cookie) {
        if (videoHostEnum == null) {
            return;
        }
        // Setting a blank cookie clears the site's entry, after which getCookie returns null.
        if (StrUtil.isBlank(cookie)) {
            cookieMap.remove(videoHostEnum);
        } else {
            cookieMap.put(videoHostEnum, cookie.trim());
        }
    }

    /**
     * @param host VideoHostEnum 的名称
     * @return Netscape cookie 文件文本, 该网站没有 cookie 时为 null
     */
    public static String getCookie(String host) {
        VideoHostEnum videoHostEnum = VideoHostEnum.match(host);
        if (videoHostEnum == null) {
            return null;
        }
        String cookie = cookieMap.get(videoHostEnum);
        if (StrUtil.isBlank(cookie)) {
            return null;
        }
        if (isNetscape(cookie)) {
            // Makes sure the text ends with a newline, which the built form also always does.
            return cookie.endsWith("\n") ? cookie : cookie + "\n";
        }
        // 网站的一级域名按 "<名称>.com" 取, 如 youtube -> .youtube.com
        String domain = "." + StrUtil.removeSuffix(videoHostEnum.name(), "_live") + ".com";
        StringBuilder builder = new StringBuilder(NETSCAPE_HEADER).append("\n");
        // Example: "a=1; b=2" gives two rows, named a and b; the split happens at the first '=',
        // so a value may itself contain '='.
        for (String pair : cookie.split(";")) {
            int index = pair.indexOf('=');
            // Skips a pair with no '=' or with '=' as its first character.
            if (index <= 0) {
                continue;
            }
            String name = pair.substring(0, index).trim();
            String value = pair.substring(index + 1).trim();
            // Catches a name that is only spaces, such as " =x", which passes the index check.
            if (name.isEmpty()) {
                continue;
            }
            // The seven fields are domain, subdomain flag TRUE, path "/", secure FALSE, expiry 0,
            // name and value.
            builder.append(String.join("\t", domain, "TRUE", "/", "FALSE", "0", name, value)).append("\n");
        }
        return builder.toString();
    }

    private static boolean isNetscape(String cookie) {
        // Without a known header, the text counts as Netscape only if its first non-blank,
        // non-comment line has exactly seven tab-separated fields; "a=1; b=2" has one.
        if (cookie.startsWith("# Netscape") || cookie.startsWith("# HTTP Cookie File")) {
            return true;
        }
        for (String line : cookie.split("\n")) {
            if (StrUtil.isNotBlank(line) && !line.startsWith("#")) {
                return line.split("\t").length == 7;
            }
        }
        return false;
    }
}
