/*
 * Singleton in-process facade over AppContext that owns the sph proxy lifecycle. ensureInitialized
 * builds an AppConfig from the configured save directory and port, initializes AppContext, and
 * wires in the membership gate, EventBus listeners, download sync, the download layout, a UI log
 * appender and a shutdown hook. start adds a VIP check, a download-directory sync and an optional
 * port change, and stop and shutdown tear the proxy down. The running flag and port are updated
 * both by these calls and by proxy events, and every tip is logged and sent to the registered
 * listeners. Most public operations call ensureInitialized first, so callers need no call order;
 * the status queries isSystemProxyOn and refreshRunningState never initialize and return false
 * until AppContext exists.
 */
package com.obdavex.client.channels;

import ch.qos.logback.classic.LoggerContext;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.util.ConfigUtil;
import com.obdavex.sph.AppContext;
import com.obdavex.sph.config.AppConfig;
import com.obdavex.sph.util.EventBus;
import com.obdavex.sph.util.UiLogAppender;

import java.io.File;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 飞鱼代理服务 —— {@link AppContext} 的进程内门面。
 *
 * <p>sph 代理的下载目录与分目录规则由 {@link AppConfig} +
 * {@link ObdavexSphDownloadLayout} 统一接管，与飞鱼其它下载任务共用同一套
 * {@link com.obdavex.common.model.VideoInfo} 分目录规则。
 */
public class ChannelsProxyService {

    private static final Logger log = LoggerFactory.getLogger(ChannelsProxyService.class);
    /**
     * Used until a loaded config supplies a port; it is also the default passed to
     * AppConfig.loadForObdavex on first initialization.
     */
    public static final int DEFAULT_PORT = 2025;

    private static final ChannelsProxyService INSTANCE = new ChannelsProxyService();

    /**
     * Mirror of the proxy state, written by start, stop, shutdown, refreshRunningState and proxy
     * events, so it can briefly differ from the server itself.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Volatile because it is written under this object's monitor and also from EventBus callbacks,
     * while getPort reads it without locking.
     */
    private volatile int port = DEFAULT_PORT;
    /**
     * Copy-on-write so emitTip can iterate while listeners are added or removed on other threads.
     */
    private final List<Consumer<String>> tipListeners = new CopyOnWriteArrayList<>();
    /**
     * Cleared by shutdown, so the next ensureInitialized runs the full setup again.
     */
    private final AtomicBoolean inited = new AtomicBoolean(false);
    /**
     * Stays true after shutdown, so the appender is attached at most once per process even when
     * setup reruns.
     */
    private final AtomicBoolean logAppenderAttached = new AtomicBoolean(false);
    private final AtomicBoolean shutdownHookRegistered = new AtomicBoolean(false);

    public static ChannelsProxyService getInstance() {
        return INSTANCE;
    }

    /**
     * Null is ignored; adding the same listener twice makes it receive each tip twice.
     */
    public void addTipListener(Consumer<String> listener) {
        if (listener != null) {
            tipListeners.add(listener);
        }
    }

    public void removeTipListener(Consumer<String> listener) {
        tipListeners.remove(listener);
    }

    // ========== 初始化 ==========

    public synchronized void ensureInitialized() {
        // The fast path needs both this flag and a live AppContext; it still refreshes the
        // download directory so a changed save path in ConfigUtil takes effect.
        if (inited.get() && AppContext.isInitialized()) {
            syncDownloadDir();
            return;
        }

        File downloadDir = resolveObdavexSaveDir();
        AppConfig config = AppConfig.loadForObdavex(downloadDir.getAbsolutePath(), port);

        AppContext.ensureInit(config);

        ChannelsMembership.registerGate();
        // The loaded config may carry a saved port that differs from the one passed in, so the
        // field is re-read from it.
        port = config.getPort();

        // Keeps running and port in step with proxy status events, which may arrive on other
        // threads.
        EventBus.INSTANCE.onProxy(status -> {
            running.set(status.running());
            port = status.port();
        });
        EventBus.INSTANCE.onTip(tip -> emitTip(tip.message()));

        WxChannelDownloadSync.getInstance().attachSph();
        // 切到飞鱼风格分目录（支持用户自定义命名模板 + 封面）
        AppContext.get().downloadEngine().setLayoutResolver(new ObdavexSphDownloadLayout());
        attachUiLogAppender();
        registerShutdownHook();

        // Set last, so an exception in any earlier step leaves it false and the next call retries
        // the whole setup.
        inited.set(true);
        emitTip("视频号模块已就绪，下载目录: " + downloadDir.getAbsolutePath());
    }

    // ========== 启停（进程内） ==========

    public synchronized void start(int listenPort) {
        // Checked before any initialization, so for a non-member nothing is set up or started and
        // only a tip is emitted.
        if (!ChannelsMembership.isVip()) {
            emitTip("视频号下载仅限会员使用，请开通会员后重试");
            return;
        }
        ensureInitialized();
        syncDownloadDir();

        AppContext ctx = AppContext.get();
        // A positive port overrides the config and is persisted; zero or negative keeps the
        // configured port. While the proxy runs it keeps its port, so none is written.
        if (listenPort > 0 && !ctx.proxyServer().isRunning()) {
            ctx.config().setPort(listenPort);
            port= listenPort;
            ctx.config().write();
        }

        // Already running: only the flag is synced and the call returns, reporting the port in
        // use.
        if (ctx.proxyServer().isRunning()) {
            running.set(true);
            emitTip("代理已在运行，端口 " + ctx.config().getPort());
            return;
        }

        ctx.start();
        // Read back from the server rather than set to true, so the flag reflects whether the
        // start actually took effect.
        running.set(ctx.proxyServer().isRunning());
        port = ctx.config().getPort();
        emitTip("代理已启动 127.0.0.1:" + port + "，请打开视频号页面，下载进度见飞鱼主列表");
    }

    /**
     * Before initialization only the flag is cleared. On a failed stop, two tips are emitted: the
     * failure message first, then the stopped message.
     */
    public synchronized void stop() {
        if (!AppContext.isInitialized()) {
            running.set(false);
            return;
        }
        try {
            AppContext.get().proxyServer().stop();
        } catch (Exception e) {
            log.warn("stop sph proxy fail", e);
            emitTip("停止失败: " + e.getMessage());
        } finally {
            running.set(false);
            emitTip("已停止视频号代理");
        }
    }

    /**
     * Download sync is stopped even when AppContext was never initialized. No tip is emitted, and
     * clearing inited forces a full setup on the next use.
     */
    public synchronized void shutdown() {
        WxChannelDownloadSync.getInstance().stop();
        if (!AppContext.isInitialized()) {
            running.set(false);
            return;
        }
        try {
            AppContext.get().shutdown();
        } catch (Exception e) {
            log.warn("shutdown sph fail", e);
        } finally {
            running.set(false);
            inited.set(false);
        }
    }

    /**
     * 进程退出时的兜底：保证 sph 代理被停止。
     */
    private void registerShutdownHook() {
        // compareAndSet ensures a single hook thread is added, however often setup reruns.
        if (!shutdownHookRegistered.compareAndSet(false, true)) {
            return;
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                // Only stops the proxy server; errors are logged and never rethrown during JVM
                // exit.
                if (AppContext.isInitialized()) {
                    AppContext.get().proxyServer().stop();
                }
            } catch (Throwable t) {
                log.warn("shutdown hook stop sph proxy fail", t);
            }
        }, "sph-proxy-shutdown"));
    }

    // ========== 状态 ==========

    public boolean refreshRunningState() {
        // Does not initialize; before initialization it reports false and clears the flag.
        boolean alive = AppContext.isInitialized() && AppContext.get().proxyServer().isRunning();
        running.set(alive);
        return alive;
    }

    public boolean isCertInstalled() {
        ensureInitialized();
        // Counts as installed when either the certificate manager or the proxy server reports it.
        return AppContext.get().certManager().isInstalled()
                || AppContext.get().proxyServer().isCertInstalled();
    }

    public boolean installCert() {
        ensureInitialized();
        boolean ok = AppContext.get().proxyServer().installCert();
        // The result is returned and also reported to listeners as a tip.
        emitTip(ok ? "证书安装成功" : "证书安装失败，请查看日志或手动安装导出的证书");
        return ok;
    }

    public Path exportCert() {
        ensureInitialized();
        return AppContext.get().certManager().exportCertificate();
    }

    public boolean isSystemProxyOn() {
        return AppContext.isInitialized() && AppContext.get().proxyServer().isSystemProxyOn();
    }

    public void setSystemProxyEnabled(boolean enabled) {
        ensureInitialized();
        AppContext.get().proxyServer().setSystemProxyEnabled(enabled);
        emitTip(enabled ? "已开启系统代理" : "已关闭系统代理");
    }

    // ========== 路径解析（进程内，统一框架） ==========

    /** 用户选择的下载根目录（sph 下载目录）。 */
    public File resolveDownloadDir() {
        // Once initialized, the config's directory is used, which syncDownloadDir keeps equal to
        // the save path; otherwise the path is computed from ConfigUtil and the directory is
        // created.
        if (AppContext.isInitialized()) {
            return AppContext.get().config().resolveDownloadDir().toFile();
        }
        return resolveObdavexSaveDir();
    }

    /** 日志根目录，与下载目录相同。 */
    public File resolveLogBaseDir() {
        return resolveDownloadDir();
    }

    /** 无外部二进制，始终返回 null。 */
    public File resolveWxChannelBinary() {
        return null;
    }

    // ========== 私有 ==========

    private void syncDownloadDir() {
        // No-op before initialization, since there is no config to update yet.
        if (!AppContext.isInitialized()) {
            return;
        }
        File downloadDir = resolveObdavexSaveDir();
        AppContext.get().config().setDownloadDir(downloadDir.getAbsolutePath());
    }

    private void attachUiLogAppender() {
        if (!logAppenderAttached.compareAndSet(false, true)) {
            return;
        }
        try {
            // The cast throws if SLF4J is not backed by logback; that exception is logged at debug
            // level, and because the flag is already set, no retry happens.
            LoggerContext context = (LoggerContext) LoggerFactory.getILoggerFactory();
            UiLogAppender appender = new UiLogAppender();
            appender.setContext(context);
            appender.setName("sph-ui");
            appender.start();

            // One appender instance serves both the sph package logger and this package's logger.
            ch.qos.logback.classic.Logger sphLogger = context.getLogger("com.obdavex.sph");
            sphLogger.addAppender(appender);

            ch.qos.logback.classic.Logger clientLogger = context.getLogger("com.obdavex.client.channels");
            clientLogger.addAppender(appender);
        } catch (Exception e) {
            log.debug("attach UiLogAppender fail: {}", e.getMessage());
        }
    }

    /**
     * A blank save path falls back to the user's home directory plus Downloads, e.g.
     * /home/u/Downloads. The mkdirs result is ignored, and the returned file is always absolute.
     */
    private static File resolveObdavexSaveDir() {
        String path = ConfigUtil.getInstance().getSaveFilePath();
        if (StrUtil.isBlank(path)) {
            path = System.getProperty("user.home") + File.separator + "Downloads";
        }
        File dir = new File(path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsoluteFile();
    }

    private void emitTip(String msg) {
        log.info("[obdavex-sph] {}", msg);
        // Each listener is isolated, so one that throws neither blocks later listeners nor reaches
        // the caller.
        for (Consumer<String> listener : tipListeners) {
            try {
                listener.accept(msg);
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Returns the live flag, so callers can both read it and change it.
     */
    public AtomicBoolean getRunning() {
        return running;
    }

    public int getPort() {
        return port;
    }
}
