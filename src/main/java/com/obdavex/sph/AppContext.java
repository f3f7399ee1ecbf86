/*
 * Holds one process-wide set of the WeChat Channels module's objects: the config given to the
 * first ensureInit, plus a certificate manager, proxy server and download engine built from it,
 * with the certificate manager built before the proxy that takes it. ensureInit must run before
 * get, which throws until then. start opens the proxy only when MembershipGate is open. shutdown
 * stops the proxy and clears the instance so the next ensureInit builds a fresh set.
 */
package com.obdavex.sph;

import com.obdavex.sph.access.MembershipGate;
import com.obdavex.sph.cert.CertManager;
import com.obdavex.sph.config.AppConfig;
import com.obdavex.sph.download.DownloadEngine;
import com.obdavex.sph.proxy.ProxyServer;
import com.obdavex.sph.util.EventBus;

/**
 * 视频号模块的进程内上下文：配置、证书、代理与下载引擎，由 ensureInit 创建一次
 */
public final class AppContext {

    /**
     * Volatile because get and isInitialized read it without the class lock that ensureInit and
     * shutdown write it under.
     */
    private static volatile AppContext instance;

    private final AppConfig config;
    private final CertManager certManager;
    private final ProxyServer proxyServer;
    private final DownloadEngine downloadEngine;

    private AppContext(AppConfig config) {
        this.config = config;
        this.certManager = new CertManager();
        this.proxyServer = new ProxyServer(config, certManager);
        this.downloadEngine = new DownloadEngine(config);
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    /**
     * 已创建时保留原有上下文
     */
    public static synchronized AppContext ensureInit(AppConfig config) {
        // A later call with a different config gets the existing context, so the first config
        // stays in use.
        if (instance == null) {
            instance = new AppContext(config);
        }
        return instance;
    }

    public static AppContext get() {
        AppContext context = instance;
        if (context == null) {
            throw new IllegalStateException("sph AppContext not initialized");
        }
        return context;
    }

    public AppConfig config() {
        return config;
    }

    public CertManager certManager() {
        return certManager;
    }

    public ProxyServer proxyServer() {
        return proxyServer;
    }

    public DownloadEngine downloadEngine() {
        return downloadEngine;
    }

    /**
     * 在配置的端口启动代理；会员门关闭时不启动
     */
    public void start() {
        // A closed gate only publishes a tip and returns; the caller gets no return value telling
        // it the proxy did not start.
        if (!MembershipGate.isOpen()) {
            EventBus.INSTANCE.publishTip("视频号下载仅限会员使用，请开通会员后重试");
            return;
        }
        proxyServer.start(config.getPort());
    }

    /**
     * 停止代理并丢弃上下文，之后的 ensureInit 重新创建
     */
    public void shutdown() {
        proxyServer.stop();
        // Clearing only while the instance is still this object keeps an old context's shutdown
        // from dropping a context made by a later ensureInit.
        synchronized (AppContext.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }
}
