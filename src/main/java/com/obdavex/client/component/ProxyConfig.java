/*
 * Turns the proxy settings from ConfigUtil into JVM-wide state: system properties for address,
 * port and type, a default Authenticator for proxy credentials, and the java.net.useSystemProxies
 * flag. setProxy reads the settings each time it is called.
 */
package com.obdavex.client.component;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.util.ConfigUtil;

import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.Proxy;

public class ProxyConfig {

    private static final String USE_SYSTEM_PROXY_KEY = "java.net.useSystemProxies";

    public static void setProxy() {

        ConfigUtil configUtil = ConfigUtil.getInstance();
        if (configUtil.isHttpUseProxy()) {
            boolean setProxy = false;
            String address = configUtil.getHttpProxyHost();
            String port = configUtil.getHttpProxyPort();
            if (StrUtil.isNotBlank(address)
                    && StrUtil.isNotBlank(port)) {
                System.setProperty("proxyAddress", StrUtil.trim(address));
                System.setProperty("proxyPort", StrUtil.trim(port));
                // Proxy.Type order is DIRECT, HTTP, SOCKS, so the stored type is shifted by one: 0
                // gives HTTP, 1 gives SOCKS, and 2 or more is out of range.
                System.setProperty("proxyType", Proxy.Type.values()[configUtil.getProxyType() + 1].name());
                setProxy = true;
            }
            String username = configUtil.getHttpProxyUserName();
            String password= configUtil.getHttpProxyPassword();
            // Credentials are installed only when a proxy address and port were set and both
            // username and password are non-blank.
            if (setProxy && StrUtil.isNotBlank(username)
                    && StrUtil.isNotBlank(password)) {
                setProxyAuth(StrUtil.trim(username), StrUtil.trim(password));
            }

            // An empty value reads as false, so the OS proxy settings are not used while the
            // configured proxy is active.
            System.setProperty(USE_SYSTEM_PROXY_KEY, "");
        } else {
            System.setProperty(USE_SYSTEM_PROXY_KEY, "true");
        }
    }


    /**
     * Only address and port are blanked; proxyType and any installed Authenticator stay in place.
     */
    public static void clearProxy() {
        System.setProperty("proxyAddress", "");
        System.setProperty("proxyPort", "");
    }

    private static void setProxyAuth(String userName, String password) {
        Authenticator.setDefault(
                new Authenticator() {
                    @Override
                    protected PasswordAuthentication getPasswordAuthentication() {
                        // Credentials are handed out only for proxy challenges, so servers asking
                        // for login never receive the proxy password.
                        if (getRequestorType().equals(RequestorType.PROXY)) {
                            return new PasswordAuthentication(userName, password.toCharArray());
                        } else {
                            return super.getPasswordAuthentication();
                        }
                    }
                }
        );
    }

}
