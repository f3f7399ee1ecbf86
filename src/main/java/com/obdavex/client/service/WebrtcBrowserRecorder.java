/*
 * Records a live-stream web page by driving a headed Chrome through Playwright, injecting a script
 * and clicking the #start and #save buttons it finds inside shadow roots of the page.
 * xiaoxinxinRecord opens the page and reports the streamer's name where it can. It then schedules
 * two repeating tasks on a shared executor: save every segmentSecond seconds, and startTracing
 * every 10 seconds. Each #save click starts a download, which handlePageDownload writes under
 * destDir with a numbered name. close shuts the browser, cancels the segment task and releases the
 * latch that waitForFinish blocks on, so callers run xiaoxinxinRecord and then waitForFinish.
 */
package com.obdavex.client.service;

import cn.hutool.core.io.FileUtil;
import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.ReUtil;

import com.obdavex.client.util.MybatisUtil;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.downloader.context.DownloadContext;
import com.obdavex.downloader.progress.ProgressBar;
import com.obdavex.extractor.extract.impl.XiaoxinxinLiveExtractor;
import com.microsoft.playwright.Browser;
import com.microsoft.playwright.BrowserContext;
import com.microsoft.playwright.BrowserType;
import com.microsoft.playwright.Download;
import com.microsoft.playwright.Page;
import com.microsoft.playwright.Playwright;
import com.microsoft.playwright.PlaywrightException;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebrtcBrowserRecorder {

    private static final Logger log = LoggerFactory.getLogger(WebrtcBrowserRecorder.class);

    /**
     * Created in xiaoxinxinRecord and released by close, together with browser, so both are only
     * usable between those two calls.
     */
    private Playwright playwright;

    private Browser browser;

    /**
     * The one page that every script evaluation and button click targets; it is null until
     * xiaoxinxinRecord opens it.
     */
    private Page page;

    /**
     * 录制落盘目录
     */
    private String destDir;

    /**
     * 切片文件名，需包含 (\d+)，保存时替换为序号
     */
    private String segmentNamePattern;

    /**
     * Compared with VideoHostEnum names in startTracing to choose which end-of-broadcast text to
     * look for; any other value skips that check.
     */
    private String videoHostEnum;

    /**
     * Handle of the segment save task, kept so close can cancel it with interruption; it stays
     * null when no segment length is given.
     */
    private ScheduledFuture<?> scheduledFuture;

    /**
     * Starts at 0, so the first saved segment is numbered 1.
     */
    private final AtomicInteger saveCount = new AtomicInteger(0);

    /**
     * Counts consecutive checks in which clicking #start did not leave the page recording; any
     * check that finds it recording resets it, and the third miss in a row closes the recorder.
     */
    private int failCount = 0;

    /**
     * Written by the download handler and read through getLastSavedPath from other threads, hence
     * volatile.
     */
    private volatile Path lastSavedPath;

    /**
     * Counted down once by close; waitForFinish blocks until then.
     */
    private CountDownLatch countDownLatch = new CountDownLatch(1);

    private Consumer<VideoInfo> videoInfoConsumer;

    private DownloadContext downloadContext;

    /**
     * Shared by every recorder instance. Its three threads are daemon threads, so pending tasks
     * never keep the JVM alive. A recorder's save and check tasks may run on two of them at once,
     * so the methods that drive its page are synchronized.
     */
    static ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(3, new NamedThreadFactory("WebrtcBrowserRecorderSaver", true));

    /**
     * @param destDir 录制落盘目录
     * @param segmentNamePattern 切片文件名模板，包含 (\d+) 后续由序号替换
     */
    public WebrtcBrowserRecorder(String destDir, String segmentNamePattern, String videoHostEnum) {
        this.destDir = destDir;
        this.segmentNamePattern = segmentNamePattern;
        this.videoHostEnum = videoHostEnum;
    }

    public void setVideoInfoConsumer(Consumer<VideoInfo> videoInfoConsumer) {
        this.videoInfoConsumer = videoInfoConsumer;
    }

    public void setDestDir(String destDir) {
        this.destDir = destDir;
    }

    /**
     * 设置下载上下文，用于层级进度条显示
     *
     * @param downloadContext 批量下载上下文
     */
    public void setDownloadContext(DownloadContext downloadContext) {
        // Replaces any bar already on the context with a new one and copies the context's listener
        // onto it; each saved download and each healthy 10-second check then calls incFinishCount
        // on this bar.
        downloadContext.setProgressBar(new ProgressBar(1L));
        ProgressBar progressBar = downloadContext.getProgressBar();
        if (downloadContext.getProgressListener() != null) {
            progressBar.setProgressListener(downloadContext.getProgressListener());
        }
        this.downloadContext = downloadContext;
    }

    public void xiaoxinxinRecord(String url, Integer segmentSecond) throws IOException, InterruptedException {
        // Runs headed Chrome with audio muted and autoplay allowed without a user gesture, so the
        // stream can play with no interaction.
        playwright = Playwright.create();
        browser = playwright.chromium().launch(new BrowserType.LaunchOptions()
                        .setChannel("chrome")
                        .setHeadless(false)
                        .setArgs(List.of(
                                        "--mute-audio",
                                        "--autoplay-policy=no-user-gesture-required"
                                )
                        )
        );
        try {
            // Downloads must be accepted for a #save click to produce a Download that
            // handlePageDownload can write to disk.
            BrowserContext context = browser.newContext(new Browser.NewContextOptions().setAcceptDownloads(true));

            page = context.newPage();
            // Every download the page starts, including those caused by #save clicks, is handed to
            // handlePageDownload.
            page.onDownload(this::handlePageDownload);

            // The script is resolved on the classpath through MybatisUtil.class and evaluated
            // after navigate, so it acts on the loaded document.
            String scriptContent = FileUtil.readString(MybatisUtil.class.getResource("/js/webrtc.js"), "UTF-8");
            page.navigate(url);
            page.evaluate(scriptContent);

            if (url.contains("xiaoxinxin")) {

                String content = page.content();
                // An ended broadcast closes without saving and returns before any task is
                // scheduled; waitForFinish is still released.
                if (content.contains("直播已结束")) {
                    close(false);
                    return;
                }
                // The play image is clicked only when its class name appears in the HTML; a failed
                // click is ignored and setup continues.
                try {
                    if (content.contains("playing_img")) {
                        page.click(".playing_img");
                    }
                } catch (Exception e) {
                }

                // For URLs that match urlPattern2, this waits up to 15 s for the author name and
                // then up to 5 s more for the avatar box; both timeouts are only logged.
                if (ReUtil.contains(XiaoxinxinLiveExtractor.urlPattern2, url)) {
                    try {
                        page.waitForSelector(".author_info .text-cut", new Page.WaitForSelectorOptions().setTimeout(15000));
                    } catch (Exception e) {
                        log.debug("author_info 未出现，尝试 userAvatarBox: {}", e.getMessage());
                        try {
                            page.waitForSelector(".userAvatarBox", new Page.WaitForSelectorOptions().setTimeout(5000));
                        } catch (Exception ex) {
                            log.warn("等待主播信息加载超时", ex);
                        }
                    }
                }

                // The HTML is read again because the page may have changed during the waits above,
                // including into the ended state.
                content = page.content();
                if (content.contains("直播已结束")) {
                    close(false);
                    return;
                }

                // Jsoup parses a snapshot of the HTML, so the name is read without more browser
                // round trips; the selector is chosen by the same urlPattern2 test used above.
                Document document = Jsoup.parse(content);
                if (ReUtil.contains(XiaoxinxinLiveExtractor.urlPattern2, url)) {
                    Element element = document.selectFirst(".author_info .text-cut");
                    if (element != null) {
                        notifyXiaoxinxinAuthor(element.text());
                    }
                } else {
                    Element element = document.selectFirst(".userAvatarBox");
                    if (element != null) {
                        Element nameEl = element.selectFirst("uni-view uni-view");
                        if (nameEl != null) {
                            notifyXiaoxinxinAuthor(nameEl.text());
                        }
                    }
                }

            } else if (url.contains("vvxqiu.com")) {
                // Unlike the xiaoxinxin branch, a .play control still missing after 10 s throws
                // here, and the catch below closes the browser.
                page.waitForSelector(".play", new Page.WaitForSelectorOptions().setTimeout(10000));
                page.click(".play");
            }

            // Waits 2 s on the page before the first check tries to start recording.
            page.waitForTimeout(2000);

            // save is false on this first call because nothing has been recorded yet, so a failed
            // check only clicks #start.
            startTracing(false);
        } catch (RuntimeException e) {
            // Any runtime failure during setup closes the browser without saving, which also
            // releases waitForFinish, and then rethrows.
            close(false);
            throw e;
        }
        // Fixed delay means each save starts segmentSecond seconds after the previous one
        // finishes; for example, 300 gives saves at about 300 s, 600 s and so on, plus save time.
        // With null, files come only from close and from checks that find recording stopped.
        if (segmentSecond != null) {
            scheduledFuture = scheduledExecutorService.scheduleWithFixedDelay(this::save, segmentSecond, segmentSecond, TimeUnit.SECONDS);
        }
        scheduledExecutorService.scheduleWithFixedDelay(() -> startTracing(true), 10, 10, TimeUnit.SECONDS);
    }

    public void waitForFinish() throws InterruptedException {
        countDownLatch.await();
    }

    /**
     * 返回最近一次通过浏览器录制下载功能保存的文件路径（无则为 null）
     */
    public Path getLastSavedPath() {
        return lastSavedPath;
    }

    /**
     * Blank or null names are ignored; otherwise the trimmed name serves as both title and author,
     * goes to DownloadService first and then to the optional consumer.
     */
    private void notifyXiaoxinxinAuthor(String author) {
        if (author == null || author.isBlank()) {
            return;
        }
        VideoInfo videoInfo = new VideoInfo();
        videoInfo.setTitle(author.trim())
                .setAuthor(author.trim())
                .setVideoHostEnum(VideoHostEnum.xiaoxinxin.name());
        DownloadService.getInstance().postHandleVideoInfo(videoInfo);
        if (videoInfoConsumer != null) {
            videoInfoConsumer.accept(videoInfo);
        }
    }

    /**
     * 处理直播页面触发的下载事件并落盘。
     */
    private void handlePageDownload(Download download) {
        try {
            // Any failure while saving is logged and the file is skipped, so lastSavedPath and the
            // progress bar change only on success.
            Path savePath = persistDownload(download);
            lastSavedPath = savePath;
            log.info("录制文件已保存: {} (页面建议名: {})", savePath, download.suggestedFilename());
            if (downloadContext != null) {
                downloadContext.getProgressBar().incFinishCount();
            }
        } catch (Exception e) {
            log.warn("保存页面触发的录制下载失败", e);
        }
    }

    /**
     * 将页面下载流保存到目标目录。
     */
    private Path persistDownload(Download download) {
        // When the pattern holds the token, each download gets the next number, so names do not
        // repeat within one recorder even if the page's suggested name does.
        Path savePath = nextSavePath();
        download.saveAs(savePath);
        return savePath;
    }

    /**
     * 计算下一片段的保存路径，内部自增序号避免覆盖。
     */
    private Path nextSavePath() {
        // The directory is created on every call, so a destDir changed through setDestDir takes
        // effect from the next segment.
        FileUtil.mkdir(destDir);
        int index = saveCount.incrementAndGet();
        // This is a plain text replace, not a regex: the literal token (\d+) is swapped for the
        // counter. For example, seg_(\d+).webm on the third save gives seg_3.webm, and a pattern
        // without the token gives the same name every time.
        String fileName = segmentNamePattern.replace("(\\d+)", String.valueOf(index));
        return Path.of(destDir, fileName);
    }

    /**
     * Clicks the first element with the given id found in any div's shadow root and reports
     * whether one was found; Boolean.TRUE.equals turns a null or non-boolean result into false.
     */
    private boolean clickShadowButton(String buttonId) {
        return Boolean.TRUE.equals(page.evaluate(
                "(btnId) => {" +
                        "  const hosts = Array.from(document.querySelectorAll('div'));" +
                        "  for (const host of hosts) {" +
                        "    if (!host.shadowRoot) continue;" +
                        "    const btn = host.shadowRoot.querySelector('#' + btnId);" +
                        "    if (btn) { btn.click(); return true; }" +
                        "  }" +
                        "  return false;" +
                        "}", buttonId));
    }

    /**
     * When the page is recording, this resets the failure streak. Otherwise it optionally saves,
     * clicks #start and checks again. Example: three checks in a row where #start does not take
     * raise failCount to 3 and close the recorder with a final save.
     */
    public synchronized void startTracing(boolean save) {

        Boolean isRecording = isRecording();

        if (isRecording != null && isRecording) {
            System.out.println("✅ 视频录制中");
            failCount = 0;
            if (downloadContext != null) {
                // Each check that finds recording in progress advances the progress bar.
                downloadContext.getProgressBar().incFinishCount();
            }

        } else {
            // Errors from the save are swallowed so the restart attempt below still runs.
            if (save) {
                try {
                    save();
                } catch (Exception e) {

                }
            }
            // 未开始录制
            System.out.println("❌ 未在录制");
            // Uses the same shadow-root search as clickShadowButton, but for #start; whether
            // recording actually began is decided by the re-check below.
            Boolean exists = (Boolean) page.evaluate("""
                    () => {
                        // Find the shadow host div
                        const shadowHosts = Array.from(document.querySelectorAll('div'));
                        for (const host of shadowHosts) {
                            if (host.shadowRoot) {
                                const startBtn = host.shadowRoot.querySelector('#start');
                                if (startBtn) {
                                    console.log('Found #start button in Shadow DOM');
                                    startBtn.click();
                                    return true;
                                }
                            }
                        }
                        return false;
                    }
                """);

            isRecording = isRecording();

            if (isRecording) {
                System.out.println("click start success");
            } else {
                System.out.println("click start fail");
                failCount++;
                if (failCount > 2) {
                    System.out.println("need close");
                    // Returns right after closing because the content checks below read the page.
                    close();
                    return;
                }
            }
        }

        // The end-of-broadcast text depends on the host; finding it closes the recorder with a
        // final save.
        String content = page.content();

        if (videoHostEnum.equals(VideoHostEnum.vvxqiu.name())) {
            if (content.contains("啊噢，没有主播在，去别的地方看看吧")) {
                close();
            }
        } else if (videoHostEnum.equals(VideoHostEnum.xiaoxinxin.name())) {
            if (content.contains("直播已结束")) {
                close();
            }
        }
    }

    private Boolean isRecording() {
        // Reports recording when #start is not displayed inline. If no shadow root holds #start,
        // the script returns false, and the negation makes that true.
        return !(Boolean) page.evaluate("""
                    () => {
                        const shadowHosts = Array.from(document.querySelectorAll('div'));
                        for (const host of shadowHosts) {
                            if (host.shadowRoot) {
                                const startBtn = host.shadowRoot.querySelector('#start');
                                if (startBtn) {
                                    const displayStyle = startBtn.style.display;
                                    console.log('Start button display:', displayStyle);
                                    return displayStyle === 'inline';
                                }
                            }
                        }
                        return false;
                    }
                """);
    }

    public void close() {
        close(true);
    }

    /**
     * Runs in this order: optional save, browser, Playwright, cancellation of the segment task,
     * then the latch so that waitForFinish returns.
     */
    public synchronized void close(boolean save) {
        // The 2 s wait runs on the page, so Playwright delivers the download triggered by #save to
        // handlePageDownload meanwhile, whose saveAs needs the browser still open.
        if (save) {
            save();
            try {
                page.waitForTimeout(2000);
            } catch (PlaywrightException e) {
                log.warn("save fail", e);
            }
        }
        browser.close();
        playwright.close();
        if (scheduledFuture != null) {
            scheduledFuture.cancel(true);
        }
        countDownLatch.countDown();
    }

    public synchronized void save() {
        try {
            // A missing button or a script error is only logged, so callers get no exception from
            // a save.
            if (!clickShadowButton("save")) {
                log.warn("未找到 Shadow DOM 内的 #save 按钮");
            }
        } catch (Exception e) {
            log.warn("save fail", e);
        }
    }

}
