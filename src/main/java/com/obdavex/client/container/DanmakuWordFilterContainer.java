/*
 * Holds danmaku word filters as regexes built from one comma-separated line: entries are trimmed,
 * blank ones skipped, and each is compiled, with invalid ones silently dropped. The shared
 * instance is built from config when the class loads. setWordFilterPattern replaces the whole
 * list, and isMatch reports whether any pattern occurs in the text.
 */
package com.obdavex.client.container;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.util.ConfigUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class DanmakuWordFilterContainer {

    private static final DanmakuWordFilterContainer INSTANCE = new DanmakuWordFilterContainer(ConfigUtil.getInstance().getDanmakuWordFilter());

    List<Pattern> patterns;

    public DanmakuWordFilterContainer(String line) {
        setWordFilterPattern(line);
    }


    public static DanmakuWordFilterContainer getInstance() {
        return INSTANCE;
    }

    public void setWordFilterPattern(String line) {
        patterns = new ArrayList<>();
        if (StrUtil.isBlank(line)) {
            return;
        }
        // Splitting on every comma means a regex cannot contain a comma.
        String[] pArr = line.split(",");
        for (String p : pArr) {
            p = StrUtil.trim(p);
            if (StrUtil.isBlank(p)) {
                continue;
            }
            try {
                Pattern pattern = Pattern.compile(p);
                patterns.add(pattern);
            } catch (Exception ignore) {
                //ignore
            }
        }
    }

    public boolean isMatch(String text) {
        for (Pattern pattern : patterns) {
            // find matches anywhere in the text, e.g. pattern "ab" matches "xaby"; with no
            // patterns the method returns false.
            if (pattern.matcher(text).find()) {
                return true;
            }
        }
        return false;
    }
}
