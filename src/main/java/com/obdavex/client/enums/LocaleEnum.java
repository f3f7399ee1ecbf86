/*
 * Maps the two supported language choices, zh and en, to their java.util.Locale constants.
 */
package com.obdavex.client.enums;

import java.util.Locale;

public enum LocaleEnum {
    zh(Locale.CHINESE),en(Locale.ENGLISH);
    Locale locale;

    LocaleEnum(Locale locale){
        this.locale = locale;
    }

    public Locale getLocale() {
        return locale;
    }
}
