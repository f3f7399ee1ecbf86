/*
 * Wraps one tab of the shared remote context. ensurePage opens a tab lazily and opens a new one
 * once the tab is closed. Every navigation, script and listener method goes through ensurePage, so
 * listeners attach to whichever tab is current at call time. After closePage, listeners placed on
 * the old tab do not carry over and must be added again. onCapturedResponse returns its listener
 * so offResponse can detach it from the current tab.
 */
package com.obdavex.client.browser;

import cn.hutool.core.util.ReUtil;

import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Response;
import com.obdavex.common.browser.CapturedNetworkResponse;

import java.util.function.Consumer;

/**
 * 远程浏览器里的一个标签页；监听挂在当前标签页上，closePage 后下次用到时开新标签页
 */
public class RemoteBrowserSession {
    private final BrowserContext context;
    /**
     * Null until first use and again after closePage; access goes through this object's monitor.
     */
    private Page page;

    RemoteBrowserSession(BrowserContext context) {
        this.context = context;
    }

    public synchronized Page ensurePage() {
        // Also replaces a tab that was closed from outside this class.
        if (page == null || page.isClosed()) {
            page = context.newPage();
        }
        return page;
    }

    public synchronized void closePage() {
        if (page != null) {
            try {
                // Close errors are ignored, and the field is cleared either way, so the next call
                // opens a new tab.
                page.close();
            } catch (Exception ignored) {
            }
            page = null;
        }
    }

    /**
     * Text frames the page's WebSockets receive.
     */
    public void listenWebSocketFrames(Consumer<String> handler) {
        // Registers on each WebSocket the current tab opens; frames whose text is null are
        // skipped.
        ensurePage().onWebSocket(ws -> ws.onFrameReceived(frame -> {
            String text = frame.text();
            if (text != null) {
                handler.accept(text);
            }
        }));
    }

    /**
     * Responses whose address contains a match of the regex; the body is null when it can't be read.
     * Gives back the listener put on the page, for offResponse.
     */
    public Consumer<Response> onCapturedResponse(String urlRegex, Consumer<CapturedNetworkResponse> handler) {
        Consumer<Response> listener = response -> {
            // ReUtil.contains looks for a match anywhere in the address, so "/api/feed" matches
            // "/v1/api/feed?p=2" without anchors or ".*".
            if (!ReUtil.contains(urlRegex, response.url())) {
                return;
            }
            handler.accept(new CapturedNetworkResponse()
                    .setUrl(response.url())
                    .setStatus(response.status())
                    .setHeaders(response.headers())
                    .setBody(bodyOf(response))
                    .setCapturedAt(System.currentTimeMillis()));
        };
        ensurePage().onResponse(listener);
        return listener;
    }

    public synchronized void offResponse(Consumer<Response> listener) {
        if (page != null) {
            // Removes the listener from the current tab only; without a tab it does nothing.
            page.offResponse(listener);
        }
    }

    /**
     * Bodies of the matching responses that can be read.
     */
    public Consumer<Response> onResponse(String urlRegex, Consumer<String> handler) {
        return onCapturedResponse(urlRegex, captured -> {
            // Matches whose body could not be read are dropped.
            if (captured.getBody() != null) {
                handler.accept(captured.getBody());
            }
        });
    }

    public void navigate(String url, int timeoutMs) {
        ensurePage().navigate(url, new Page.NavigateOptions().setTimeout(timeoutMs));
    }

    public void click(String selector) {
        ensurePage().click(selector);
    }

    public void addInitScript(String script) {
        ensurePage().addInitScript(script);
    }

    public Object evaluate(String expression) {
        return ensurePage().evaluate(expression);
    }

    public String content() {
        return ensurePage().content();
    }

    public void waitForTimeout(long ms) {
        ensurePage().waitForTimeout(ms);
    }

    private static String bodyOf(Response response) {
        try {
            return response.text();
        } catch (Exception e) {
            return null;
        }
    }
}
