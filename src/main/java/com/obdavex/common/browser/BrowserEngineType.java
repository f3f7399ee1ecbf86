/*
 * Two engines, each with a fixed config string. getStorageKey prefixes that string, so CHROME
 * gives "playwright-chrome".
 */
package com.obdavex.common.browser;

/**
 * 本机浏览器：chromium 按设置里的可执行文件启动，chrome 用已安装的 Google Chrome
 */
public enum BrowserEngineType {
    CHROMIUM("chromium"), CHROME("chrome");

    private final String configValue;

    BrowserEngineType(String configValue) {
        this.configValue = configValue;
    }

    public String getConfigValue() {
        return configValue;
    }

    /**
     * 用户数据目录与共享上下文的键
     */
    public String getStorageKey() {
        return "playwright-" + configValue;
    }
}
