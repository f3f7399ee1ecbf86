/*
 * Turns titles and naming templates into names usable for files and folders, and adds small
 * helpers for directories and extensions. replaceFileNameFormat fills a template's placeholders
 * from a VideoInfo, an optional VideoInfoItem and a time. It cleans each value with sanitizeName
 * as a single name, then cleans the whole result again in path mode, so slashes written in the
 * template become folder levels. sanitizeName relies on cutToBytes to keep every name within
 * MAX_NAME_BYTES of UTF-8. All members are static and no mutable state is shared.
 */
package com.obdavex.common.utils;

import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoInfoItem;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 本项目的文件工具：文件名清理、命名模板、临时目录、扩展名
 */
public class FileUtil {

    /**
     * 旧的文件名清理规则要删去的字符
     */
    public static final Pattern delSpecialCharPattern = Pattern.compile("[?？,，.。\\|:：、\\\\\\/*《》<> \n\t]");

    /**
     * Characters refused in Windows file names plus ASCII control characters; newlines and tabs
     * therefore become "_" before any whitespace is collapsed.
     */
    private static final Pattern ILLEGAL_NAME_CHARS = Pattern.compile("[\\\\/:*?\"<>|\\p{Cntrl}]");

    /**
     * Matched against the lower-cased name, so "CON", "Com1.txt" and "lpt9.log" are all caught,
     * with or without an extension.
     */
    private static final Pattern WINDOWS_RESERVED = Pattern.compile("^(con|prn|aux|nul|com[1-9]|lpt[1-9])(\\..*)?$");

    /**
     * A placeholder is a run of word characters in braces, so "{MM}" and "{parentTitle}" match,
     * while "{a-b}" is left as plain text.
     */
    private static final Pattern TEMPLATE_KEY = Pattern.compile("\\{(\\w+)}");

    /**
     * 文件名最多的 UTF-8 字节数（常见文件系统上限 255，留出扩展名和序号的位置）
     */
    private static final int MAX_NAME_BYTES = 200;

    /**
     * 清理成可用的文件名：系统不允许的字符换成 "_"，空白合并，去掉首尾的点和空白，
     * 避开 Windows 保留名，按字节截断。keepSeparator 为 true 时保留 "/" 作为目录分隔。
     */
    public static String sanitizeName(String name, boolean keepSeparator) {
        // A null name gets a fixed fallback instead of throwing, and the same fallback is used
        // whenever cleaning leaves nothing.
        if (name == null) {
            return "unnamed";
        }
        // Path mode splits on both "/" and "\", drops empty segments and cleans each segment on
        // its own, so "a//b\c" becomes "a/b/c". A ".." segment loses its dots and turns into
        // "unnamed", so it is never kept as a parent reference.
        if (keepSeparator) {
            StringBuilder sb = new StringBuilder();
            for (String part : name.split("[/\\\\]")) {
                if (part.isBlank()) {
                    continue;
                }
                if (sb.length() > 0) {
                    sb.append('/');
                }
                sb.append(sanitizeName(part, false));
            }
            return sb.length() == 0 ? "unnamed" : sb.toString();
        }
        // Worked example: "  a:b?  c.  " becomes "  a_b_  c.  ", then " a_b_ c. " after collapsing
        // whitespace, then "a_b_ c" after trimming dots and spaces at both ends.
        String result = ILLEGAL_NAME_CHARS.matcher(name).replaceAll("_");
        result = result.replaceAll("\\s+", " ");
        result = result.replaceAll("^[. ]+|[. ]+$", "");
        // Trailing dots and spaces are trimmed again because the byte cut can leave a name ending
        // in them.
        result = cutToBytes(result, MAX_NAME_BYTES).replaceAll("[. ]+$", "");
        // A reserved name gets a leading underscore, so "CON.txt" becomes "_CON.txt"; this runs on
        // every platform.
        if (WINDOWS_RESERVED.matcher(result.toLowerCase(Locale.ROOT)).matches()) {
            result = "_" + result;
        }
        return result.isEmpty() ? "unnamed" : result;
    }

    /**
     * Cuts by whole code points, so a multi-byte character or a surrogate pair is never split.
     * With a 200-byte limit and three-byte Chinese characters, 66 characters fit (198 bytes) and
     * the 67th would reach 201, so the loop stops there.
     */
    private static String cutToBytes(String text, int maxBytes) {
        if (text.getBytes(StandardCharsets.UTF_8).length <= maxBytes) {
            return text;
        }
        StringBuilder sb = new StringBuilder();
        int bytes = 0;
        for (int i = 0; i < text.length(); ) {
            int cp = text.codePointAt(i);
            int len = new String(Character.toChars(cp)).getBytes(StandardCharsets.UTF_8).length;
            if (bytes + len > maxBytes) {
                break;
            }
            sb.appendCodePoint(cp);
            bytes += len;
            i += Character.charCount(cp);
        }
        return sb.toString();
    }

    /**
     * 按模板生成文件名或目录。占位符：{title} {author} {vid} {host} {quality} {parentTitle}
     * {date}(yyyy-MM-dd) {time}(HH-mm-ss) {yyyy} {MM} {dd} {HH} {mm} {ss}；
     * 未知占位符原样保留，每个值都按文件名清理，模板里的 "/" 作为目录分隔保留。
     */
    public static String replaceFileNameFormat(String format, VideoInfo videoInfo, VideoInfoItem videoInfoItem,
                                               LocalDateTime time) {
        // A missing template falls back to the cleaned display title, and no time value is needed.
        if (format == null || format.isBlank()) {
            return sanitizeName(videoInfo.getDisplayTitle(), false);
        }
        if (time == null) {
            time = LocalDateTime.now();
        }
        // Every value is cleaned as a single name, so a "/" inside a title or author becomes "_"
        // and cannot add a folder level. A null or blank value becomes an empty string.
        Map<String, String> values = new LinkedHashMap<>();
        values.put("title", videoInfo.getDisplayTitle());
        values.put("author", videoInfo.getAuthor());
        values.put("vid", videoInfo.getVid());
        values.put("host", videoInfo.getVideoHostEnum());
        values.put("parentTitle", videoInfo.getParentTitle());
        values.put("quality", videoInfoItem == null ? null : videoInfoItem.getDisplayQuality());
        values.put("date", time.format(DateTimeFormatter.ofPattern("yyyy-MM-dd")));
        values.put("time", time.format(DateTimeFormatter.ofPattern("HH-mm-ss")));
        // Each of these keys is also its own DateTimeFormatter pattern, so "{HH}" yields the
        // two-digit hour of the given time.
        for (String key : new String[]{"yyyy", "MM", "dd", "HH", "mm", "ss"}) {
            values.put(key, time.format(DateTimeFormatter.ofPattern(key)));
        }
        Matcher matcher = TEMPLATE_KEY.matcher(format);
        StringBuilder sb = new StringBuilder();
        while (matcher.find()) {
            String key = matcher.group(1);
            String replacement;
            if (values.containsKey(key)) {
                String value = values.get(key);
                replacement = value == null || value.isBlank() ? "" : sanitizeName(value, false);
            } else {
                // An unknown placeholder such as "{foo}" is copied back unchanged; braces are not
                // illegal characters, so it remains in the final name.
                replacement = matcher.group();
            }
            // quoteReplacement is needed because a value holding "$" or "\" would otherwise be
            // read as a group reference or an escape by appendReplacement.
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        // Example: template "{author}/{date}_{title}" with author "A/B" and title "x" gives folder
        // "A_B" holding "<yyyy-MM-dd>_x". A template that cleans down to nothing becomes
        // "unnamed".
        return sanitizeName(sb.toString(), true);
    }

    /**
     * mkdirs also creates any missing parent folders; its boolean result is not checked.
     */
    public static void sureDirCreated(String dir) {
        File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    public static String getAbsolutePath(String dir, String name) {
        return new File(dir, name).getAbsolutePath();
    }

    /**
     * 程序自己的临时目录（系统临时目录下的 obdavex），不存在时创建
     */
    public static String getProjectTempDir() {
        // The folder sits under java.io.tmpdir and is created with its parents on first use. The
        // absolute path is returned even if creation did not succeed.
        File dir = new File(System.getProperty("java.io.tmpdir"), "obdavex");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    /**
     * 扩展名（不含点），没有时为空串
     */
    public static String getFileExtension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        // Requiring index > 0 means a leading-dot name such as ".bashrc" has no extension. "a."
        // yields an empty string, and "a.tar.gz" yields "gz".
        return index > 0 ? name.substring(index + 1) : "";
    }

    /**
     * Keeps everything before the last dot, so "a.tar.gz" gives "a.tar" and ".bashrc" is returned
     * whole.
     */
    public static String getFileNameWithoutExtension(File file) {
        String name = file.getName();
        int index = name.lastIndexOf('.');
        return index > 0 ? name.substring(0, index) : name;
    }
}
