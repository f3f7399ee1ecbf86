/*
 * Theme choices, each holding a display theme name.
 */
package com.obdavex.client.enums;

public enum ThemeEnum {
    light("Flat Light"),dark("Flat Dark");

    String name;

    ThemeEnum(String theme){
        this.name = theme;
    }

    public String getName() {
        return name;
    }

    /**
     * Matches on the exact theme name, not the enum name, so getMatch("dark") falls back to light.
     * Any unmatched input, null included, also falls back to light.
     */
    public static ThemeEnum getMatch(String name){
        for(ThemeEnum themeEnum:ThemeEnum.values()){
            if(themeEnum.getName().equals(name)){
                return themeEnum;
            }
        }

        return light;
    }
}
