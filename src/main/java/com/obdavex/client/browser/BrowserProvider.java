/*
 * Hands out one remote tab session per platform key, all sharing a single remote context.
 * getOrCreateRemoteSession holds this object's monitor while it connects and then looks up or
 * creates the cached session. connectRemote keeps the connection while the browser reports it is
 * connected. Otherwise it reconnects and drops every cached session, so callers after a lost
 * connection get fresh sessions on the new context.
 */
package com.obdavex.client.browser;

import cn.hutool.core.util.StrUtil;

import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Playwright;
import com.obdavex.client.util.ConfigUtil;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.extern.slf4j.Slf4j;

/**
 * 本机或远程浏览器：设置里填了远程地址时用远程。
 * 远程浏览器连一次，一个上下文（CDP 连接时是浏览器已有的上下文，带着它的登录状态），每个平台一个会话。
 */
@Slf4j
public class BrowserProvider {
    private static final BrowserProvider INSTANCE = new BrowserProvider();
    private static final String DEFAULT_SESSION = "default";

    /**
     * Keyed by platform; it is emptied on each reconnect because its sessions hold the old
     * context.
     */
    private final Map<String, RemoteBrowserSession> remoteSessions = new ConcurrentHashMap<>();
    private Playwright playwright;
    private Browser browser;
    private BrowserContext context;

    public static BrowserProvider getInstance() {
        return INSTANCE;
    }

    public boolean isRemote() {
        return StrUtil.isNotBlank(ConfigUtil.getInstance().getRemoteBrowserUrl());
    }

    public RemoteBrowserSession getOrCreateRemoteSession() {
        return getOrCreateRemoteSession(DEFAULT_SESSION);
    }

    public synchronized RemoteBrowserSession getOrCreateRemoteSession(String platform) {
        connectRemote();
        // A null or blank platform maps to the default key, so "" and null share one session.
        return remoteSessions.computeIfAbsent(StrUtil.blankToDefault(platform, DEFAULT_SESSION),
                key -> new RemoteBrowserSession(context));
    }

    /**
     * http(s) addresses are browsers with a DevTools port; ws(s) addresses are Playwright servers.
     * A lost connection is made again, with new sessions.
     */
    private void connectRemote() {
        if (playwright == null) {
            playwright = BrowserLaunchHelper.createPlaywright();
        }
        // Locks on the Playwright, the lock the guarded context takes on each call, so a reconnect
        // never runs alongside a call on the old context.
        synchronized (playwright) {
            if (browser != null && browser.isConnected()) {
                return;
            }
            remoteSessions.clear();
            String url = ConfigUtil.getInstance().getRemoteBrowserUrl().trim();
            if (url.startsWith("http")) {
                browser = playwright.chromium().connectOverCDP(url);
                List<BrowserContext> contexts = browser.contexts();
                // Over CDP the browser's first existing context is reused so its login state comes
                // along; a browser with no context gets a new one.
                context = contexts.isEmpty() ? browser.newContext() : contexts.get(0);
            } else {
                browser = playwright.chromium().connect(url);
                context = browser.newContext();
            }
            // Wrapped so that each call on the context, and on the pages it returns, holds the
            // Playwright lock.
            context = BrowserLaunchHelper.guard(playwright, context);
            log.info("已连接远程浏览器 {}", url);
        }
        // Reached only after a new connection, because the connected case returns above; the pump
        // runs outside this lock and takes it per call through the guarded context.
        BrowserLaunchHelper.startEventPump(context, "remote");
    }
}
