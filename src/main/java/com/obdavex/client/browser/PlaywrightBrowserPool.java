/*
 * Keeps a fixed number of slots, each with its own Playwright and a persistent context in its own
 * profile directory. borrow blocks on a queue of free slot numbers and opens or reopens the slot's
 * session when it is missing or unusable. returnSession puts the number back; invalidate closes
 * the session first, so the next borrow of that slot launches a fresh one. The session's borrowed
 * flag turns a second return of the same borrow into a no-op, so no slot number is queued twice
 * and numActive stays in step.
 */
package com.obdavex.client.browser;

import com.microsoft.playwright.Playwright;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.browser.BrowserEngineType;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import lombok.extern.slf4j.Slf4j;

/**
 * 浏览器池：设置里的格数，每格一个持久化上下文，用到时才启动。
 * borrow 等到有空格为止；归还的格留着上下文给下次，作废的格关掉，下次借出时重启。
 */
@Slf4j
public class PlaywrightBrowserPool {
    private static PlaywrightBrowserPool INSTANCE;

    private final BlockingQueue<Integer> freeSlots = new LinkedBlockingQueue<>();
    private final Map<Integer, PooledBrowserSession> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger numActive = new AtomicInteger();

    public static synchronized PlaywrightBrowserPool getInstance() {
        if (INSTANCE == null) {
            // The size is read from the settings once, when the instance is first created; zero or
            // a negative value becomes one slot.
            INSTANCE = new PlaywrightBrowserPool(Math.max(1, ConfigUtil.getInstance().getBrowserPoolSize()));
        }
        return INSTANCE;
    }

    private PlaywrightBrowserPool(int size) {
        for (int i = 0; i < size; i++) {
            freeSlots.add(i);
        }
    }

    public PooledBrowserSession borrow() {
        int slot;
        try {
            // Waits with no timeout until some slot is returned.
            slot = freeSlots.take();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("等待浏览器池被中断", e);
        }
        try {
            PooledBrowserSession session = sessions.get(slot);
            // A stale session is closed before it is replaced, so its context and Playwright are
            // released.
            if (session == null || !session.isUsable()) {
                if (session != null) {
                    session.close();
                }
                session = open(slot);
                sessions.put(slot, session);
            }
            session.borrowed.set(true);
            numActive.incrementAndGet();
            return session;
        } catch (RuntimeException e) {
            // When the launch fails, the slot number goes back to the queue so the pool does not
            // shrink; the exception still reaches the caller.
            freeSlots.add(slot);
            throw e;
        }
    }

    public void returnSession(PooledBrowserSession session) {
        if (session.borrowed.compareAndSet(true, false)) {
            numActive.decrementAndGet();
            freeSlots.add(session.getSlotId());
        }
    }

    /**
     * The slot's context is closed; the next borrow of the slot launches a new one.
     */
    public void invalidate(PooledBrowserSession session) {
        // The two-argument remove drops the entry only while it still maps to this session, so an
        // old handle cannot remove a newer session of the same slot.
        sessions.remove(session.getSlotId(), session);
        session.close();
        returnSession(session);
    }

    public void shutdown() {
        sessions.values().forEach(PooledBrowserSession::close);
        sessions.clear();
    }

    public int getNumActive() {
        return numActive.get();
    }

    private PooledBrowserSession open(int slot) {
        BrowserEngineType engine = ConfigUtil.getInstance().getBrowserEngineType();
        // Each slot gets its own profile, for example the engine's profile path plus "-pool-2" for
        // slot 2, so no two slots share one directory.
        Path dir = Paths.get(BrowserLaunchHelper.getUserDataDirPath(engine) + "-pool-" + slot);
        Playwright playwright = BrowserLaunchHelper.createPlaywright();
        try {
            PooledBrowserSession session = new PooledBrowserSession(slot, dir.toString(), playwright,
                    BrowserLaunchHelper.launchPersistentContext(playwright, engine, dir));
            BrowserLaunchHelper.applyAutomationDisguise(session.getContext());
            log.info("浏览器池启动 slot={}, dir={}", slot, dir);
            return session;
        } catch (RuntimeException e) {
            // The Playwright is closed here because no session was built to own it.
            playwright.close();
            throw e;
        }
    }
}
