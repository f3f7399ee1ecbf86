/*
 * Reads file extensions from links and normalises links taken from HTML. getFileExtensionFromUrl
 * takes the path part of the URI, falling back to cutting at "?" or "#" when the link does not
 * parse, and then looks at the last path segment. extractExtOrDefault adds a fallback value, and
 * transToSrcUrl unescapes "&amp;" before handing the link to DownloadUtil.addProtocol.
 */
package com.obdavex.common.utils;

import java.net.URI;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MyUrlUtil {

    /**
     * An extension is 1 to 8 ASCII letters or digits after the final dot; longer or
     * non-alphanumeric endings give no extension.
     */
    private static final Pattern EXT_PATTERN = Pattern.compile("\\.([A-Za-z0-9]{1,8})$");

    /**
     * 链接路径里的文件扩展名（不含点），没有时为 null
     */
    public static String getFileExtensionFromUrl(String url) {
        if (url == null) {
            return null;
        }
        String path = url;
        try {
            // Parsing the URI drops the query and fragment, so "…/v/a.MP4?x=1" yields "mp4". An
            // opaque URI has no path, in which case the whole link is examined.
            String uriPath = URI.create(url.trim().replace(" ", "%20")).getPath();
            if (uriPath != null) {
                path = uriPath;
            }
        } catch (Exception e) {
            int end = indexOfAny(url, '?', '#');
            path = end >= 0 ? url.substring(0, end) : url;
        }
        // A link ending in "/" leaves an empty last segment and therefore returns null.
        String name = path.substring(path.lastIndexOf('/') + 1);
        Matcher matcher = EXT_PATTERN.matcher(name);
        if (matcher.find()) {
            return matcher.group(1).toLowerCase();
        }
        return null;
    }

    public static String extractExtOrDefault(String url, String defaultExt) {
        String ext = getFileExtensionFromUrl(url);
        return ext == null ? defaultExt : ext;
    }

    /**
     * 页面里的链接转成可直接访问的地址：补协议，还原 html 转义的 &amp;
     */
    public static String transToSrcUrl(String url) {
        if (url == null) {
            return null;
        }
        return DownloadUtil.addProtocol(url.replace("&amp;", "&"));
    }

    /**
     * Returns the smallest index of any listed character, or -1 if none occurs; "a#b?c" gives 1.
     */
    private static int indexOfAny(String text, char... chars) {
        int index = -1;
        for (char c : chars) {
            int i = text.indexOf(c);
            if (i >= 0 && (index < 0 || i < index)) {
                index = i;
            }
        }
        return index;
    }
}
