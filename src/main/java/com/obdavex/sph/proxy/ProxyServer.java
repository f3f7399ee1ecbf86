package com.obdavex.sph.proxy;

import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;
import com.obdavex.sph.cert.CertManager;
import com.obdavex.sph.config.AppConfig;
import com.obdavex.sph.util.EventBus;
import com.github.monkeywie.proxyee.server.HttpProxyServer;
import com.github.monkeywie.proxyee.server.HttpProxyServerConfig;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import lombok.extern.slf4j.Slf4j;

/**
 * 视频号代理：proxyee 的 MITM 代理（解密 HTTPS），只监听 127.0.0.1
 */
@Slf4j
public class ProxyServer {

    private static final String HOST = "127.0.0.1";
    /**
     * Per-user registry key for the Windows proxy settings that setSystemProxyEnabled writes.
     */
    private static final String WIN_INTERNET_SETTINGS = "HKCU\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    private final AppConfig config;
    private final CertManager certManager;
    /**
     * Set only after startAsync has finished, and cleared by stop.
     */
    private volatile HttpProxyServer server;
    /**
     * Port of the last successful start; stop reports it in its ProxyStatus event.
     */
    private volatile int port;
    /**
     * Set only by installCert; it is never read back from the system trust store.
     */
    private volatile boolean certInstalled;
    private volatile boolean systemProxyOn;

    public ProxyServer(AppConfig config, CertManager certManager) {
        this.config = config;
        this.certManager = certManager;
    }

    public boolean isRunning() {
        return server != null;
    }

    /**
     * 启动失败（如端口被占用）时保持未运行并发出提示
     */
    public synchronized void start(int port) {
        // A second start while running is ignored, even with a different port.
        if (server != null) {
            return;
        }
        HttpProxyServerConfig config = new HttpProxyServerConfig();
        config.setHandleSsl(true);
        // Request line and headers may each be up to 16384 bytes.
        config.setMaxInitialLineLength(16384);
        config.setMaxHeaderSize(16384);
        HttpProxyServer proxy = new HttpProxyServer().serverConfig(config);
        try {
            // Waits up to 15 seconds for the bind; a timeout or a bind error goes to the catch.
            proxy.startAsync(HOST, port).toCompletableFuture().get(15, TimeUnit.SECONDS);
        } catch (Exception e) {
            log.warn("start sph proxy on {} fail", port, e);
            try {
                // Closing the half-started server frees its resources; an error from close is
                // ignored so the tip still goes out.
                proxy.close();
            } catch (Exception ignored) {
            }
            EventBus.INSTANCE.publishTip("代理启动失败（端口 " + port + "）: " + e.getMessage());
            return;
        }
        server = proxy;
        this.port = port;
        log.info("sph proxy listening on {}:{}", HOST, port);
        EventBus.INSTANCE.publishProxy(new EventBus.ProxyStatus(true, port));
    }

    /**
     * 停止时把由本代理打开的系统代理一并关闭
     */
    public synchronized void stop() {
        HttpProxyServer proxy = server;
        if (proxy == null) {
            return;
        }
        // A system proxy that this object did not turn on is left as it is.
        if (systemProxyOn) {
            setSystemProxyEnabled(false);
        }
        // Cleared before close so isRunning turns false at once.
        server = null;
        proxy.close();
        log.info("sph proxy stopped");
        EventBus.INSTANCE.publishProxy(new EventBus.ProxyStatus(false, port));
    }

    public boolean isCertInstalled() {
        return certInstalled;
    }

    /**
     * 装入当前用户的信任库：Windows 用 certutil，macOS 用 security；其它系统需手动安装导出的证书
     */
    public boolean installCert() {
        // The export runs first on every system, so on unsupported ones the file still exists for
        // manual import.
        Path cert = certManager.exportCertificate();
        try {
            if (OSinfo.isWindows()) {
                ProcessUtil.runCmd("certutil", "-user", "-addstore", "Root", cert.toString());
            } else if (OSinfo.isMacOS()) {
                ProcessUtil.runCmd("security", "add-trusted-cert", "-r", "trustRoot", "-k",
                        System.getProperty("user.home") + "/Library/Keychains/login.keychain-db", cert.toString());
            } else {
                log.warn("当前系统不支持自动安装证书，请手动导入: {}", cert);
                return false;
            }
            // Set only when the command returns without an exception; a thrown error leaves the
            // earlier value.
            certInstalled = true;
            return true;
        } catch (Exception e) {
            log.warn("install sph ca fail: {}", cert, e);
            return false;
        }
    }

    public boolean isSystemProxyOn() {
        return systemProxyOn;
    }

    /**
     * 指向运行中的端口（未运行时为配置的端口）。Windows 写注册表，macOS 用 networksetup，
     * Linux 桌面用 gsettings（GNOME）；失败时状态不变
     */
    public synchronized void setSystemProxyEnabled(boolean enabled) {
        // Running on 8888 uses 8888 even if the config says 9000; while stopped the config port is
        // used.
        String port = String.valueOf(server != null ? this.port : config.getPort());
        try {
            if (OSinfo.isWindows()) {
                // Disabling leaves the saved ProxyServer value in place and only clears
                // ProxyEnable.
                if (enabled) {
                    ProcessUtil.runCmd("reg", "add", WIN_INTERNET_SETTINGS, "/v", "ProxyServer", "/t", "REG_SZ", "/d",
                            "http=" + HOST + ":" + port + ";https=" + HOST + ":" + port, "/f");
                }
                ProcessUtil.runCmd("reg", "add", WIN_INTERNET_SETTINGS, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", enabled ? "1" : "0", "/f");
            } else if (OSinfo.isMacOS()) {
                String[] services = ProcessUtil.exec("networksetup -listallnetworkservices").split("\n");
                // 第一行是说明，带 * 的是已停用的服务
                for (String service : Arrays.stream(services).skip(1).map(String::trim)
                        .filter(s -> !s.isEmpty() && !s.startsWith("*")).toList()) {
                    if (enabled) {
                        ProcessUtil.runCmd("networksetup", "-setwebproxy", service, HOST, port);
                        ProcessUtil.runCmd("networksetup", "-setsecurewebproxy", service, HOST, port);
                    }
                    // State is switched on or off for each listed service that is not skipped
                    // above.
                    ProcessUtil.runCmd("networksetup", "-setwebproxystate", service, enabled ? "on" : "off");
                    ProcessUtil.runCmd("networksetup", "-setsecurewebproxystate", service, enabled ? "on" : "off");
                }
            } else {
                // Host and port are written for both the http and https schemas before the mode
                // changes to manual.
                if (enabled) {
                    for (String scheme : new String[]{"http", "https"}) {
                        ProcessUtil.runCmd("gsettings", "set", "org.gnome.system.proxy." + scheme, "host", HOST);
                        ProcessUtil.runCmd("gsettings", "set", "org.gnome.system.proxy." + scheme, "port", port);
                    }
                }
                ProcessUtil.runCmd("gsettings", "set", "org.gnome.system.proxy", "mode", enabled ? "manual" : "none");
            }
            // Reached only when every command returned, so a failure at any step leaves the flag
            // unchanged even if earlier commands already took effect.
            systemProxyOn = enabled;
        } catch (Exception e) {
            // The log tells the user to set the HTTP and HTTPS proxy by hand to this host and
            // port.
            log.warn("当前系统无法自动{}系统代理，请手动设置 HTTP/HTTPS 代理 {}:{}", enabled ? "开启" : "关闭", HOST, port, e);
        }
    }
}
