package com.obdavex.client.browser;

import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.client.util.SystemUtil;
import com.obdavex.common.browser.BrowserEngineType;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import lombok.extern.slf4j.Slf4j;

/**
 * 启动本机浏览器（无头，持久化用户目录）。
 * Playwright for Java lets one thread call it at a time and hands out events only while a thread
 * is inside one of its calls: the contexts given out here take the Playwright's lock on every
 * call, and a daemon thread keeps the events (responses, WebSocket frames) coming between calls.
 */
@Slf4j
public class BrowserLaunchHelper {

    private static final List<String> ARGS = List.of("--no-sandbox", "--disable-gpu",
            "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run");

    private BrowserLaunchHelper() {
    }

    /**
     * Playwright without its own browser download: the browser comes from the settings.
     */
    public static Playwright createPlaywright() {
        return Playwright.create(new Playwright.CreateOptions().setEnv(Map.of("PLAYWRIGHT_SKIP_BROWSER_DOWNLOAD", "1")));
    }

    public static BrowserContext launchPersistentContext(Playwright playwright, BrowserEngineType engine, String platform) {
        log.info("启动浏览器 engine={}, platform={}", engine.getConfigValue(), platform);
        return launchPersistentContext(playwright, engine, Paths.get(getUserDataDirPath(engine)));
    }

    static BrowserContext launchPersistentContext(Playwright playwright, BrowserEngineType engine, Path userDataDir) {
        BrowserType.LaunchPersistentContextOptions options = new BrowserType.LaunchPersistentContextOptions()
                .setHeadless(true)
                .setArgs(ARGS);
        if (engine == BrowserEngineType.CHROME) {
            options.setChannel("chrome");
        } else {
            options.setExecutablePath(Paths.get(ConfigUtil.getInstance().getBrowserExecutablePath()));
        }
        BrowserContext context;
        synchronized (playwright) {
            context = guard(playwright, playwright.chromium().launchPersistentContext(userDataDir, options));
        }
        startEventPump(context, userDataDir.getFileName().toString());
        return context;
    }

    /**
     * Hides navigator.webdriver from the pages of the context.
     */
    public static void applyAutomationDisguise(BrowserContext context) {
        context.addInitScript("Object.defineProperty(navigator, 'webdriver', {get: () => undefined});");
    }

    public static String getUserDataDirPath(BrowserEngineType engine) {
        return SystemUtil.CONFIG_HOME + File.separator + "browser" + File.separator + engine.getStorageKey();
    }

    /**
     * The context (and the pages it gives) as a view whose every call holds the lock.
     */
    static BrowserContext guard(Object lock, BrowserContext context) {
        return (BrowserContext) guard(lock, context, BrowserContext.class);
    }

    private static Object guard(Object lock, Object target, Class<?> type) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            if (method.getDeclaringClass() == Object.class) {
                return switch (method.getName()) {
                    case "equals" -> proxy == args[0];
                    case "hashCode" -> System.identityHashCode(proxy);
                    default -> method.invoke(target, args);
                };
            }
            Object result;
            synchronized (lock) {
                try {
                    result = method.invoke(target, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
            if (result instanceof Page page) {
                return guard(lock, page, Page.class);
            }
            if (result instanceof BrowserContext browserContext) {
                return guard(lock, browserContext, BrowserContext.class);
            }
            if (result instanceof List<?> list && !list.isEmpty() && list.get(0) instanceof Page) {
                return list.stream().map(page -> guard(lock, page, Page.class)).toList();
            }
            return result;
        });
    }

    /**
     * Delivers the context's events in slices of 100 ms until it or its Playwright is closed.
     */
    static void startEventPump(BrowserContext context, String name) {
        AtomicBoolean closed = new AtomicBoolean(false);
        context.onClose(c -> closed.set(true));
        Thread pump = new Thread(() -> {
            try {
                while (!closed.get()) {
                    long until = System.currentTimeMillis() + 100;
                    context.waitForCondition(() -> closed.get() || System.currentTimeMillis() >= until);
                    Thread.sleep(20);
                }
            } catch (Exception e) {
                log.debug("浏览器事件线程结束 {}: {}", name, e.getMessage());
            }
        }, "playwright-events-" + name);
        pump.setDaemon(true);
        pump.start();
    }
}
