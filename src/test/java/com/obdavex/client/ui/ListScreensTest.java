/*
 * Exercises the screens around the download list through the same service calls they make: batch
 * link parsing and download, a list extractor that needs a saved site cookie, the parse and
 * download status lookup, and the parse history filters. Downloads hit the loopback server from
 * setUp. Each download is confirmed by polling the shared MainWindowTable until the matching row
 * reaches FINISH. Every URL carries the per-run base prefix, so history and status rows left in
 * the same config home by other runs do not match these queries.
 */
package com.obdavex.client.ui;

import com.obdavex.client.DownloadTestHome;
import com.obdavex.client.exceptions.NeedLoginException;
import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.service.HostCookieService;
import com.obdavex.client.service.ParseHistoryService;
import com.obdavex.client.service.ParseStatusLookup;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.enums.VideoHostEnum;
import com.obdavex.common.model.BatchUrlItem;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;
import com.obdavex.extractor.cookie.CookieManagerHelper;
import com.obdavex.extractor.videolist.VideoListExtractor;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The screens beside the download list, through the services as the screens join them, against an
 * mp4 made with ffmpeg on a loopback server (any other path answers 404).
 */
class ListScreensTest {

    static HttpServer server;
    static String base;
    static File saveDir;

    @BeforeAll
    static void setUp() throws Exception {
        Path home = Files.createTempDirectory("list-screens");
        // prepare returns the save folder; clip gives the mp4 the server hands out for every .mp4
        // path.
        saveDir = DownloadTestHome.prepare(home);
        byte[] clip = Files.readAllBytes(DownloadTestHome.clip(home));
        // Port 0 lets the OS pick a free port, which is read back from getAddress when base is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().endsWith(".mp4");
            exchange.getResponseHeaders().add("Content-Type", "video/mp4");
            // A length of -1 sends no body. It is used for HEAD requests and for 404s, so only a
            // GET of an .mp4 path carries the clip bytes.
            exchange.sendResponseHeaders(found ? 200 : 404, found && !"HEAD".equals(exchange.getRequestMethod()) ? clip.length : -1);
            if (found && !"HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseBody().write(clip);
            }
            exchange.close();
        });
        server.start();
        // The nanoTime segment makes every URL of this run unique, which the history keyword
        // filter and the status lookups depend on.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + "/";
    }

    @AfterAll
    static void tearDown() {
        server.stop(0);
    }

    static DownloaderItem waitForRow(String url) throws InterruptedException {
        MainWindowTable table = MainWindowTable.getINSTANCE();
        // Polls every 100 ms for up to 60 s. A row for the URL that is not yet FINISH keeps the
        // loop going, and no match by the deadline fails the test.
        long deadline = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < deadline) {
            for (int i = 0; i < table.getTotalTask(); i++) {
                DownloaderItem item = (DownloaderItem) table.getTableModel().getValueAt(i, DownloaderItem.SELF_INDEX);
                if (url.equals(item.getVideoInfo().getUrl()) && item.getDownloadStatusEnum() == DownloadStatusEnum.FINISH) {
                    return item;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no finished row for " + url);
    }

    @Test
    void batchParsesBothLinksAndDownloadsTheGoodOne() throws Exception {
        // The blank line yields no item, and "->" splits a line into URL and title, giving two
        // items. The second path has no .mp4 suffix, so it gets a 404 and its message carries the
        // failure prefix.
        List<BatchUrlItem> items = BatchUrlTab.parseLines(base + "batch.mp4->batch title\n\n" + base + "missing\n");
        assertEquals(2, items.size());
        assertEquals("batch title", items.get(0).getTitle());
        items.forEach(BatchUrlTab::parse);
        items.forEach(item -> BatchUrlTab.download(item, null));
        assertEquals(ParseStatusLookup.DOWNLOADED, items.get(0).getMessage());
        assertTrue(items.get(1).getMessage().startsWith(ParseHistoryService.RESULT_FAIL_PREFIX), items.get(1).getMessage());
        DownloaderItem row = waitForRow(base + "batch.mp4");
        // The downloaded file is named from the title given after the arrow.
        assertTrue(row.getFile().isFile() && row.getFile().getName().startsWith("batch title"), row.getFile().toString());
    }

    @Test
    void savedCookieIsReadForTheSiteAndChosenListItemIsDownloaded() throws Exception {
        // A one-element array lets the anonymous extractor hand back the cookie it read.
        String[] cookieSeen = new String[1];
        String listId = "list" + System.nanoTime();
        VideoListExtractor extractor = new VideoListExtractor() {
            public VideoHostEnum getVideoHostEnum() {
                return VideoHostEnum.bilibili;
            }

            public boolean match(String url) {
                return true;
            }

            public String extractId(String url) {
                return listId;
            }

            public boolean needCookie(String url) {
                return true;
            }

            public void extractList(VideoList videoList) {
                cookieSeen[0] = CookieManagerHelper.getCookie(VideoHostEnum.bilibili.name());
                videoList.setId(listId).setTitle("channel").setVideoHostEnum(VideoHostEnum.bilibili)
                        .getVideoListItemList().add(new VideoListItem().setTitle("item").setUrl(base + "item.mp4"));
            }
        };
        UrlParseParam urlParseParam = new UrlParseParam().setUrl(base + "channel");
        HostCookieService.INSTANCE.deleteCookieByHost(VideoHostEnum.bilibili.name());
        // needCookie is true and the site's cookie was just deleted, so extraction must throw
        // NeedLoginException.
        assertThrows(NeedLoginException.class, () -> DownloadService.getInstance().extractVideoList(urlParseParam, extractor));

        HostCookieService.INSTANCE.save(VideoHostEnum.bilibili.name(), "sid=abc123");
        VideoList videoList = DownloadService.getInstance().extractVideoList(urlParseParam, extractor);
        // The cookie was saved as name=value but is read back with a tab between name and value.
        assertTrue(cookieSeen[0].contains("sid\tabc123"), cookieSeen[0]);

        // downloadItems queues the single list item and is expected to return an empty list; the
        // download itself is then confirmed through the table.
        assertEquals(List.of(), ParseResultDialog.downloadItems(videoList.getVideoListItemList(), null));
        assertTrue(waitForRow(base + "item.mp4").getFile().isFile());
    }

    @Test
    void parseStatusLookupLabelsParsedAndDownloadedLinks() throws Exception {
        String parsed = base + "parsed.mp4";
        DownloadService.getInstance().extractVideo(parsed);
        String downloaded = base + "downloaded.mp4";
        DownloadTasks.parseAndDownload(new UrlParseParam().setUrl(downloaded));

        ParseStatusLookup.Snapshot snapshot = ParseStatusLookup.load();
        // extractVideo alone only parses, so that link resolves to PARSED. parseAndDownload also
        // downloads, so its link resolves to DOWNLOADED.
        assertEquals(ParseStatusLookup.PARSED, snapshot.resolveParseState("", parsed, null));
        assertEquals(ParseStatusLookup.DOWNLOADED, snapshot.resolveParseState("", downloaded, null));
        // A link with no record resolves to an empty label even when PARSED is passed in as the
        // current one.
        assertEquals("", snapshot.resolveParseState(ParseStatusLookup.PARSED, base + "never.mp4", null));
    }

    @Test
    void parseHistoryFiltersCountsDeletesAndClears() throws Exception {
        String keyword = base + "history";
        DownloadService.getInstance().extractVideo(keyword + "1.mp4");
        DownloadService.getInstance().extractVideo(keyword + "2.mp4");
        // A path without .mp4 gets a 404, so this parse fails and is recorded with the failure
        // prefix. That gives three records under the keyword: two successes and one failure.
        assertThrows(Exception.class, () -> DownloadService.getInstance().extractVideo(keyword + "3"));
        ParseHistoryService service = ParseHistoryService.getINSTANCE();

        ParseHistoryQuery all = new ParseHistoryQuery().setKeyword(keyword);
        assertEquals(3, service.countByFilter(all));
        // Filtering parseResult by the failure prefix leaves only the third link.
        ParseHistoryQuery failed = new ParseHistoryQuery().setKeyword(keyword).setParseResult(ParseHistoryService.RESULT_FAIL_PREFIX);
        assertEquals(1, service.countByFilter(failed));
        assertEquals(keyword + "3", service.selectByFilter(failed).get(0).getVideoUrl());
        List<ParseHistoryEntity> page = service.selectByFilter(all.setPageSize(2));
        assertEquals(2, page.size());

        // Deleting one of the three records leaves two. clear then empties the history for every
        // keyword, which is checked with an unfiltered query.
        service.deleteById(page.get(0).getId());
        assertEquals(2, service.countByFilter(all));
        service.clear();
        assertEquals(0, service.countByFilter(new ParseHistoryQuery()));
    }
}
