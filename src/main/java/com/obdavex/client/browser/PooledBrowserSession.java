/*
 * One pool slot that owns its Playwright and context. It tracks whether the context has closed and
 * whether the slot is currently lent out; the borrowed flag is package-visible and set only by the
 * pool.
 */
package com.obdavex.client.browser;

import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Playwright;

import java.util.concurrent.atomic.AtomicBoolean;

import lombok.AccessLevel;
import lombok.Getter;

/**
 * 浏览器池的一格：自己的 Playwright 与持久化上下文，借出时只归一个线程用
 */
@Getter
public class PooledBrowserSession {
    private final int slotId;
    private final String userDataDir;
    private final BrowserContext context;
    @Getter(AccessLevel.NONE)
    private final Playwright playwright;
    @Getter(AccessLevel.NONE)
    private final AtomicBoolean closed = new AtomicBoolean(false);
    @Getter(AccessLevel.NONE)
    final AtomicBoolean borrowed = new AtomicBoolean(false);

    PooledBrowserSession(int slotId, String userDataDir, Playwright playwright, BrowserContext context) {
        this.slotId = slotId;
        this.userDataDir = userDataDir;
        this.playwright = playwright;
        this.context = context;
        // The close listener lets isUsable answer false without a browser call once the context
        // has closed.
        context.onClose(c -> closed.set(true));
    }

    public boolean isUsable() {
        if (closed.get()) {
            return false;
        }
        try {
            // Probe call: any exception it throws counts as unusable.
            context.pages();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    void close() {
        // Closes the context first, then its Playwright; each failure is swallowed, so one failing
        // close does not block the other and repeat calls throw nothing.
        try {
            context.close();
        } catch (Exception ignored) {
        }
        try {
            playwright.close();
        } catch (Exception ignored) {
        }
    }
}
