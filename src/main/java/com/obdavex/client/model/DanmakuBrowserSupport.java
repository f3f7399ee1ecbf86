/*
 * Gives danmaku connections one set of browser operations that run either in a local Playwright
 * browser or in a remote browser session, chosen on every call by BrowserProvider. Local mode
 * keeps one Playwright instance and one persistent context per storage key in static state shared
 * by all instances and guarded by browserLock, while each instance keeps its own page. Callers run
 * initSharedBrowser first, then connect or any operation (which opens the page on demand), and
 * disconnectBrowser at the end. shutdownSharedBrowserStatic tears down the shared state for every
 * instance. WebSocket frames reach handlers as CDP-shaped JSON and HTTP responses reach them as
 * HttpResponseView.
 */
package com.obdavex.client.model;

import com.fasterxml.jackson.databind.JsonNode;
import com.obdavex.client.browser.BrowserLaunchHelper;
import com.obdavex.client.browser.BrowserProvider;
import com.obdavex.client.browser.RemoteBrowserSession;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.browser.BrowserEngineType;
import com.obdavex.common.browser.CapturedNetworkResponse;
import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.microsoft.playwright.Response;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tech.ordinaryroad.live.chat.client.commons.base.exception.BaseException;

/**
 * 弹幕浏览器层：本机 Playwright 与远程浏览器二选一。
 */
abstract class DanmakuBrowserSupport extends LiveDanmakuConnection {

    private static final Logger log = LoggerFactory.getLogger(DanmakuBrowserSupport.class);

    private static volatile Playwright sharedPlaywright;
    /**
     * Keyed by contextStorageKey, which depends only on the configured engine, so all platforms on
     * the same engine share one context.
     */
    private static final Map<String, BrowserContext> sharedPersistentContexts = new ConcurrentHashMap<>();
    private static final Object browserLock = new Object();

    protected final ConfigUtil configUtil = ConfigUtil.getInstance();

    /**
     * Either a context taken from sharedPersistentContexts or one owned by this instance alone;
     * isManagedSharedContext tells the two apart when closing.
     */
    protected BrowserContext browserContext;
    protected Page page;
    /** 远程浏览器会话 */
    protected RemoteBrowserSession remoteSession;
    protected String currentPlatform;
    /** 独立（非共享）的 Playwright 浏览器实例 */
    protected Browser playwrightBrowser;

    DanmakuBrowserSupport(UrlParseParam urlParseParam, LiveDanmakuRecordConfig liveDanmakuRecordConfig)
            throws IOException {
        super(urlParseParam, liveDanmakuRecordConfig, null);
    }

    DanmakuBrowserSupport() {
    }

    protected static JsonNode wrapWsPayloadAsCdpRoot(String payloadData) {
        return BrowserDanmakuConnectionWithPlayWright.wrapWsPayloadAsCdpRootStatic(payloadData);
    }

    protected boolean isRemoteBrowser() {
        return BrowserProvider.getInstance().isRemote();
    }

    /**
     * The platform argument is ignored, because the key comes only from the configured browser
     * engine.
     */
    protected String contextStorageKey(String platform) {
        return configUtil.getBrowserEngineType().getStorageKey();
    }

    /**
     * Uses containsValue, which scans all shared contexts. A true result means the context belongs
     * to the shared map, so one instance must detach it and never close it.
     */
    protected boolean isManagedSharedContext(BrowserContext ctx) {
        return ctx != null && sharedPersistentContexts.containsValue(ctx);
    }

    /**
     * Remote frames arrive as payload strings. Local frames are taken from every WebSocket the
     * page opens. Frames whose text is null are skipped, and exceptions from the handler are
     * swallowed so that one bad frame does not stop the listener.
     */
    protected void listenWebSocketFrames(Consumer<JsonNode> handler) {
        if (isRemoteBrowser()) {
            ensureRemoteSession();
            remoteSession.listenWebSocketFrames(payload ->
                    handler.accept(wrapWsPayloadAsCdpRoot(payload)));
            return;
        }
        ensureLocalPage();
        page.onWebSocket(ws -> ws.onFrameReceived(frame -> {
            try {
                String text = frame.text();
                if (text == null) {
                    return;
                }
                handler.accept(wrapWsPayloadAsCdpRoot(text));
            } catch (Exception ignored) {
            }
        }));
    }

    protected void registerHttpListener(Consumer<HttpResponseView> handler) {
        if (isRemoteBrowser()) {
            ensureRemoteSession();
            // The pattern ".*" captures every response, which leaves all filtering by URL to the
            // handler.
            remoteSession.onCapturedResponse(".*", captured -> handler.accept(adapt(captured)));
            return;
        }
        ensureLocalPage();
        page.onResponse(response -> handler.accept(adapt(response)));
    }

    protected void navigateTo(String url, int timeoutMs) {
        if (isRemoteBrowser()) {
            ensureRemoteSession();
            remoteSession.navigate(url, timeoutMs);
            return;
        }
        ensureLocalPage();
        page.navigate(url, new Page.NavigateOptions().setTimeout(timeoutMs));
    }

    protected void clickSelector(String selector) {
        if (isRemoteBrowser()) {
            ensureRemoteSession();
            remoteSession.click(selector);
            return;
        }
        ensureLocalPage();
        page.click(selector);
    }

    /**
     * In local mode browserContext must already be set by initSharedBrowser, or the script is
     * silently dropped. The script then runs in later-loaded pages before the page's own scripts,
     * so hooks have to be added before navigateTo.
     */
    protected void addPageInitScript(String script) {
        if (isRemoteBrowser()) {
            ensureRemoteSession();
            remoteSession.addInitScript(script);
            return;
        }
        if (browserContext != null) {
            browserContext.addInitScript(script);
        }
    }

    protected Object evaluateScript(String expression) {
        if (isRemoteBrowser()) {
            ensureRemoteSession();
            return remoteSession.evaluate(expression);
        }
        ensureLocalPage();
        return page.evaluate(expression);
    }

    /**
     * Remote mode only fetches or creates the session for the platform. Local mode first releases
     * what this instance held, then uses double-checked locking: a lock-free lookup, then a
     * re-check under browserLock, so only one thread launches a context for a key. A context whose
     * pages() call throws is closed and replaced. The Playwright instance is created on first need
     * only. Failures are logged and rethrown as BaseException.
     */
    protected void initSharedBrowser(String platform) {
        currentPlatform = platform;
        if (isRemoteBrowser()) {
            remoteSession = BrowserProvider.getInstance().getOrCreateRemoteSession(platform);
            return;
        }

        disposeExclusiveBrowserUnsafe();
        String key = contextStorageKey(platform);
        BrowserEngineType engine = configUtil.getBrowserEngineType();

        try {
            BrowserContext ctx = sharedPersistentContexts.get(key);
            if (!isContextUsable(ctx)) {
                synchronized (browserLock) {
                    ctx = sharedPersistentContexts.get(key);
                    if (!isContextUsable(ctx)) {
                        closeContextQuietly(ctx);
                        if (sharedPlaywright == null) {
                            sharedPlaywright = BrowserLaunchHelper.createPlaywright();
                        }
                        ctx = BrowserLaunchHelper.launchPersistentContext(sharedPlaywright, engine, platform);
                        BrowserLaunchHelper.applyAutomationDisguise(ctx);
                        sharedPersistentContexts.put(key, ctx);
                        log.info("弹幕共享浏览器已启动，engine={}, platform={}, dir={}",
                                engine.getConfigValue(), platform, BrowserLaunchHelper.getUserDataDirPath(engine));
                    }
                }
            }
            this.browserContext = ctx;
        } catch (Exception e) {
            log.error("启动共享浏览器失败，platform={}", platform, e);
            throw new BaseException("初始化共享浏览器失败: " + e.getMessage(), e);
        }
    }

    /**
     * Returns at once if this instance already has a page. With no tabs, or with more than one
     * tab, it opens a new page. A single tab is reused only if its URL is null, empty or
     * about:blank; a tab already showing a site is left alone.
     */
    protected void connect() {
        if (isRemoteBrowser()) {
            ensureRemoteSession();
            remoteSession.ensurePage();
            return;
        }
        if (page != null) {
            return;
        }
        if (browserContext == null) {
            throw new BaseException("browserContext 未初始化，请先 initSharedBrowser");
        }

        try {
            List<Page> pages = browserContext.pages();
            if (pages.isEmpty()) {
                page = browserContext.newPage();
            } else if (pages.size() == 1) {
                String firstUrl = pages.get(0).url();
                if (firstUrl == null || firstUrl.isEmpty() || "about:blank".equals(firstUrl)) {
                    page = pages.get(0);
                } else {
                    page = browserContext.newPage();
                }
            } else {
                page = browserContext.newPage();
            }
            log.info("弹幕浏览器创建/复用标签页，platform={}", currentPlatform);
        } catch (Exception e) {
            throw new BaseException("创建页面失败: " + e.getMessage(), e);
        }
    }

    /**
     * Remote mode closes the session's page and drops the reference; ensureRemoteSession can
     * recreate it later. Local mode closes this instance's page. A shared context is only detached
     * so that other instances keep using it, while a non-shared context is disposed.
     */
    protected void disconnectBrowser() {
        if (isRemoteBrowser()) {
            if (remoteSession != null) {
                remoteSession.closePage();
            }
            remoteSession = null;
            return;
        }
        if (page != null) {
            try {
                page.close();
            } catch (Exception e) {
                log.debug("关闭页面失败: {}", e.getMessage());
            }
            page = null;
        }
        if (isManagedSharedContext(browserContext)) {
            browserContext = null;
        } else {
            disposeExclusiveBrowserUnsafe();
        }
    }

    /**
     * Closes the page, closes the context only when it is not shared, and closes the standalone
     * browser, ignoring every close error. It always nulls browserContext. It takes no lock, so
     * only the owning instance may call it.
     */
    protected void disposeExclusiveBrowserUnsafe() {
        if (page != null) {
            try {
                page.close();
            } catch (Exception ignored) {
            }
            page = null;
        }
        if (browserContext != null && !isManagedSharedContext(browserContext)) {
            try {
                browserContext.close();
            } catch (Exception ignored) {
            }
        }
        browserContext = null;
        if (playwrightBrowser != null) {
            try {
                playwrightBrowser.close();
            } catch (Exception ignored) {
            }
            playwrightBrowser = null;
        }
    }

    /**
     * Runs under browserLock so that no initSharedBrowser launch can interleave. Instances still
     * holding these contexts or their pages are not told, so this belongs at application shutdown.
     */
    protected static void shutdownSharedBrowserStatic() {
        synchronized (browserLock) {
            sharedPersistentContexts.values().forEach(DanmakuBrowserSupport::closeContextQuietly);
            sharedPersistentContexts.clear();
            if (sharedPlaywright != null) {
                try {
                    sharedPlaywright.close();
                } catch (Exception e) {
                    log.warn("关闭共享 Playwright 失败", e);
                }
                sharedPlaywright = null;
            }
        }
    }

    /**
     * For example, 2 minutes gives 120000 ms; the int cast overflows above 35791 minutes.
     */
    protected static int navTimeoutMs(int minutes) {
        return (int) TimeUnit.MINUTES.toMillis(minutes);
    }

    /**
     * Recreates the session after disconnectBrowser nulled it, but only once currentPlatform is
     * known; before initSharedBrowser it stays null.
     */
    private void ensureRemoteSession() {
        if (remoteSession == null && currentPlatform != null) {
            remoteSession = BrowserProvider.getInstance().getOrCreateRemoteSession(currentPlatform);
        }
    }

    /**
     * Every local operation goes through this, so each one inherits connect's need for an
     * initialized browserContext.
     */
    private void ensureLocalPage() {
        if (page == null) {
            connect();
        }
    }

    /**
     * Tests whether the context is alive by calling pages(); any exception counts as closed or
     * broken.
     */
    private static boolean isContextUsable(BrowserContext ctx) {
        if (ctx == null) {
            return false;
        }
        try {
            ctx.pages();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static void closeContextQuietly(BrowserContext ctx) {
        if (ctx != null) {
            try {
                ctx.close();
            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Playwright reports header names in lower case, so the name is lowered before lookup. A
     * missing header gives an empty string, and a body that cannot be read gives null.
     */
    private static HttpResponseView adapt(Response response) {
        return new HttpResponseView() {
            @Override
            public String url() {
                return response.url();
            }

            @Override
            public String text() {
                try {
                    return response.text();
                } catch (Exception e) {
                    return null;
                }
            }

            @Override
            public String header(String name) {
                return response.headers().getOrDefault(name.toLowerCase(Locale.ROOT), "");
            }
        };
    }

    /**
     * Captured headers are tried with the exact name, then in lower case, then fall back to an
     * empty string; a null header map also gives an empty string.
     */
    private static HttpResponseView adapt(CapturedNetworkResponse response) {
        return new HttpResponseView() {
            @Override
            public String url() {
                return response.getUrl();
            }

            @Override
            public String text() {
                return response.getBody();
            }

            @Override
            public String header(String name) {
                Map<String, String> headers = response.getHeaders();
                if (headers == null) {
                    return "";
                }
                return headers.getOrDefault(name, headers.getOrDefault(name.toLowerCase(Locale.ROOT), ""));
            }
        };
    }

    /**
     * A single view over local and captured responses, so HTTP handlers work the same in both
     * browser modes.
     */
    protected interface HttpResponseView {
        String url();

        String text();

        String header(String name);
    }
}
