/*
 * Shared string keys and messages: names of system properties and settings read across the client,
 * plus the text and pattern used to spot the region-blocked video message.
 */
package com.obdavex.client.constants;

import java.util.regex.Pattern;

public interface Constants {
    String CHARSET = "charset";
    String NOT_SUPPORT_REGION = "not made this video available in your country";
    /**
     * Looser than NOT_SUPPORT_REGION: any text may sit between not, video and available in your
     * country.
     */
    Pattern NOT_SUPPORT_REGION_PATTERN = Pattern.compile("not.*video.*available in your country");
    String FORMALA_VIDEO = "普通视频";
    String YOUKU_CCODE = "ccode";
    String RESOURCE_DIR = "resource.dir";
    String BILI_BANGUMI_SUPPORT = "video.support.bilibilibangumi";
    String PROXY = "proxy";
    String PROXY_ADDRESS = "proxyAddress";
    String PROXY_PORT = "proxyPort";
    String PROXY_TYPE = "proxyType";
    String PROXY_USERNAME = "proxyUsername";
    String PROXY_PASSWORD = "proxyPassword";

    String APP_VERSION = "app.version";
    String APP_NAME = "app.name";
    /**
     * HostContainer reads this key and the next one as system properties holding JSON arrays of
     * host strings.
     */
    String CLIENT_LIST = "client.list";
    String UPDATE_CLIENT_LIST = "update.client.list";
    String VERSION_INDEX = "version.index";

}
