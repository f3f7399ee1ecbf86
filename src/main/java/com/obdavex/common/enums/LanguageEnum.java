/*
 * Resolves a subtitle language code or name to one of four languages by trying each pattern in
 * declaration order and returning the first that matches anywhere in the trimmed text.
 */
package com.obdavex.common.enums;

import cn.hutool.core.util.ReUtil;

/**
 * 字幕语言：pattern 匹配语言代码或名称，desc 为显示名
 */
public enum LanguageEnum {
    /**
     * Codes are anchored and may carry a suffix after - or _, such as zh-Hans or en_US; the name
     * alternatives are unanchored, so 'Simplified Chinese' also matches.
     */
    cn("(?i)^(zh|cn|chi|zho|chs|cht)([-_].*)?$|中文|汉语|chinese", "中文"),
    en("(?i)^(en|eng)([-_].*)?$|英语|english", "英语"),
    ja("(?i)^(ja|jp|jpn)([-_].*)?$|日语|japanese", "日语"),
    ko("(?i)^(ko|kor)([-_].*)?$|韩语|korean", "韩语");

    private final String pattern;
    private final String desc;

    LanguageEnum(String pattern, String desc) {
        this.pattern = pattern;
        this.desc = desc;
    }

    public String getPattern() {
        return pattern;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * 按语言代码或名称匹配，匹配不到返回null
     */
    public static LanguageEnum getMatchLange(String lang) {
        if (lang == null) {
            return null;
        }
        for (LanguageEnum languageEnum : values()) {
            if (ReUtil.contains(languageEnum.pattern, lang.trim())) {
                return languageEnum;
            }
        }
        return null;
    }
}
