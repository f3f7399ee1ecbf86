/*
 * Holds JavaScript that runs inside the browser to capture live danmaku on two kinds of page, each
 * as an install script plus a drain function. yyInitJs installs itself once per page, guarded by a
 * window flag. It then tries every 200 ms, for up to 60 s, to wrap the message and gift handlers
 * on the Danmu and EntGift objects of window.entapp. Each wrapper clones its first argument
 * (objects seen before are dropped, and a failed clone gives null), queues it as a msg entry and
 * still calls the original handler. Once the queue holds more than 6000 entries, the oldest 1200
 * are removed. yyGetQueenJs then returns and empties the whole queue in one splice, so each entry
 * is read only once.
 */
package com.obdavex.client.model;

// 弹幕都使用浏览器执行, 这里是在浏览器执行的js脚本代码
public interface BrowserScriptConstants {
    /**
     * 注入初始化js代码
     */
    String yyInitJs =
            """
                    (() => {
                      if (window.__yyDanmuHookInit) return;
                      window.__yyDanmuHookInit = true;
                      window.__yyDanmuStop = false;
                      window.__yyDanmuQueue = [];

                      const safeClone = (obj) => {
                        const seen = new WeakSet();
                        try {
                          return JSON.parse(JSON.stringify(obj, (k, v) => {
                            if (typeof v === "object" && v !== null) {
                              if (seen.has(v)) return undefined;
                              seen.add(v);
                            }
                            return v;
                          }));
                        } catch (e) {
                          return null;
                        }
                      };

                      const push = (kind, payload) => {
                        if (window.__yyDanmuStop) return;
                        try {
                          window.__yyDanmuQueue.push({ kind, payload });
                          if (window.__yyDanmuQueue.length > 6000) {
                            window.__yyDanmuQueue.splice(0, 1200);
                          }
                        } catch (e) {}
                      };

                      const wrapMethod = (obj, key, sourceName) => {
                        if (!obj || typeof obj[key] !== "function") return false;
                        const old = obj[key];
                        if (old.__yyDanmuWrapped) return true;

                        const wrapped = function(...args) {
                          const data = args && args.length ? safeClone(args[0]) : null;
                          push("msg", { source: sourceName, data });
                          try { return old.apply(this, args); } catch (e) {}
                        };
                        wrapped.__yyDanmuWrapped = true;
                        obj[key] = wrapped;
                        return true;
                      };

                      const install = () => {
                        const ent = window.entapp;
                        if (!ent || ent.__yyDanmuHooked) return false;
                        const d = ent.Danmu;
                        const g = ent.EntGift;
                        if (!d) return false;

                        let ok = false;
                        ok = wrapMethod(d, "onPubTextData", "onPubTextData") || ok;
                        ok = wrapMethod(d, "receiveMsg", "receiveMsg") || ok;
                        ok = wrapMethod(d, "startPushBulletData", "startPushBulletData") || ok;
                        ok = wrapMethod(d, "onPubGiftData", "onPubGiftData") || ok;
                        ok = wrapMethod(g, "onGiftDataCb", "onGiftDataCb") || ok;

                        if (ok) {
                          ent.__yyDanmuHooked = true;
                          push("log", "hook_installed");
                          return true;
                        }
                        return false;
                      };

                      const timer = setInterval(() => {
                        if (install()) clearInterval(timer);
                      }, 200);
                      setTimeout(() => clearInterval(timer), 60000);
                    })();
                    """;

    /**
     * 获取缓冲区弹幕数据
     */
    String yyGetQueenJs = """
                () => {
                     const q = window.__yyDanmuQueue || [];
                     if (!q.length) return [];
                     return q.splice(0, q.length);
                 }
                """;


    /**
     * Uses the same queue scheme for window.ccLink. Once ccLink._cfg exists, its onMessageAll
     * callback is replaced by one that queues each message as a JSON string and then calls any
     * earlier callback with the same arguments. Objects seen before are dropped from that string,
     * so circular references do not break it. A second wrap is prevented by __ccDanmuHooked on
     * ccLink itself rather than a marker on the function. Retries run every 200 ms and stop after
     * 30 s. Once the queue passes 5000 entries, the oldest 1000 are removed, and setting
     * __ccDanmuStop to true stops any further queuing.
     */
    String ccInitJs = """
            (() => {
                   if (window.__ccDanmuHookInit) return;
                   window.__ccDanmuHookInit = true;
                   window.__ccDanmuStop = false;
                   window.__ccDanmuQueue = [];

                   const safeStringify = (obj) => {
                     const seen = new WeakSet();
                     return JSON.stringify(obj, (k, v) => {
                       if (typeof v === "object" && v !== null) {
                         if (seen.has(v)) return undefined;
                         seen.add(v);
                       }
                       return v;
                     });
                   };

                   const push = (kind, payload) => {
                     if (window.__ccDanmuStop) return;
                     try {
                       window.__ccDanmuQueue.push({ kind, payload });
                       if (window.__ccDanmuQueue.length > 5000) {
                         window.__ccDanmuQueue.splice(0, 1000);
                       }
                     } catch (e) {}
                   };

                   const install = () => {
                     const c = window.ccLink;
                     if (!c || !c._cfg || c.__ccDanmuHooked) return false;
                     c.__ccDanmuHooked = true;

                     const old = c._cfg.onMessageAll;
                     c._cfg.onMessageAll = function (msg) {
                       push("msg", safeStringify(msg));
                       if (typeof old === "function") {
                         try { return old.apply(this, arguments); } catch (e) {}
                       }
                     };

                     push("log", "hook_installed");
                     return true;
                   };

                   const timer = setInterval(() => {
                     if (install()) clearInterval(timer);
                   }, 200);
                   setTimeout(() => clearInterval(timer), 30000);
                 })();
            """;
    /**
     * Drains the cc queue: it returns every queued entry and empties the array through splice, or
     * returns an empty array if the queue is missing or empty. It is written as a function
     * expression, so Playwright's evaluate calls it and returns its result.
     */
    String ccGetQueenJs  = """
                    () => {
                                                      const q = window.__ccDanmuQueue || [];
                                                      if (!q.length) return [];
                                                      return q.splice(0, q.length);
                                                      }
                    """;
}
