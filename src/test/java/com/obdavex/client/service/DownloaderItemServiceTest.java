/*
 * Tests that download rows outlive a restart through DownloaderItemService's database and
 * MainWindowTable's reload. Rows are built with a nanoTime-based vid prefix so each run finds its
 * own rows among older ones in the shared store. stored() reads back from the database and row()
 * from the table model, so each test can check both sides. initTableList must follow the inserts,
 * since it is what reloads the table from the store and turns unfinished rows into CANCEL.
 */
package com.obdavex.client.service;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.VideoInfo;

import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.IntStream;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The download list survives a restart: rows saved through DownloaderItemService come back in
 * MainWindowTable after initTableList(), unfinished ones as CANCEL; a deleted row is gone from the database.
 */
class DownloaderItemServiceTest {

    @BeforeAll
    static void setUp() throws Exception {
        // Only sets the config home when nothing has yet, so a value chosen earlier in the same
        // JVM is kept; otherwise the store goes under a fresh temp directory.
        if (System.getProperty("obdavex.config.home") == null) {
            System.setProperty("obdavex.config.home", Files.createTempDirectory("item-service").toString());
        }
    }

    /**
     * The title is vid + ".mp4" and the URL is built from the vid, so tests can predict both after
     * a reload.
     */
    static DownloaderItem item(String vid, DownloadStatusEnum status) {
        VideoInfo videoInfo = new VideoInfo().setUrl("http://127.0.0.1/" + vid + ".mp4").setVid(vid).setVideoHostEnum("file").setTitle(vid);
        return new DownloaderItem().setVideoInfo(videoInfo).setTitle(vid + ".mp4").setDownloadStatusEnum(status)
                .setSize("1MB").setCreateTime(new Date());
    }

    static DownloaderItem stored(Integer id) {
        // Reads every saved row and matches on the id assigned at insert; null when the row is
        // gone.
        return DownloaderItemService.getINSTANCE().getAllDownloaderItem().stream()
                .filter(item -> id.equals(item.getId())).findFirst().orElse(null);
    }

    static DownloaderItem row(Integer id) {
        // Scans the live table model; the item object sits in the SELF_INDEX column.
        DefaultTableModel model = MainWindowTable.getINSTANCE().getTableModel();
        for (int i = 0; i < model.getRowCount(); i++) {
            DownloaderItem item = (DownloaderItem) model.getValueAt(i, DownloaderItem.SELF_INDEX);
            if (id.equals(item.getId())) {
                return item;
            }
        }
        return null;
    }

    @Test
    void savedRowsComeBackAndUnfinishedOnesAsCancel() {
        // nanoTime makes the vids unique across runs sharing one database.
        String run = "r" + System.nanoTime();
        DownloaderItem finished = item(run + "a", DownloadStatusEnum.FINISH);
        DownloaderItem downloading = item(run + "b", DownloadStatusEnum.DOWNLOADING);
        DownloaderItem waiting = item(run + "c", DownloadStatusEnum.NONE);
        DownloaderItemService.getINSTANCE().insert(finished);
        DownloaderItemService.getINSTANCE().insert(downloading);
        DownloaderItemService.getINSTANCE().insert(waiting);
        // inserted in the same millisecond, still three rows
        assertNotEquals(finished.getId(), downloading.getId());

        MainWindowTable table = MainWindowTable.getINSTANCE();
        // Gives the table a fresh JTable on the shared model before reloading it.
        table.setDownloadTable(new JTable(table.getTableModel()));
        table.initTableList();

        DownloaderItem restored = row(finished.getId());
        assertEquals(DownloadStatusEnum.FINISH, restored.getDownloadStatusEnum());
        assertEquals(run + "a.mp4", restored.getTitle());
        assertEquals("http://127.0.0.1/" + run + "a.mp4", restored.getVideoInfo().getUrl());
        // A row saved while downloading, and one never started, both come back as CANCEL.
        assertEquals(DownloadStatusEnum.CANCEL, row(downloading.getId()).getDownloadStatusEnum());
        assertEquals(DownloadStatusEnum.CANCEL, row(waiting.getId()).getDownloadStatusEnum());
        // The CANCEL is written back to the database too, not only shown in the table.
        assertEquals(DownloadStatusEnum.CANCEL, stored(downloading.getId()).getDownloadStatusEnum());
    }

    @Test
    void itemsAddedAtOnceEachGetTheirOwnRow() throws Exception {
        String run = "t" + System.nanoTime();
        List<DownloaderItem> items = IntStream.range(0, 4).mapToObj(i -> item(run + i, DownloadStatusEnum.NONE)).toList();
        // All four threads wait on this latch, so the inserts start together.
        CountDownLatch start = new CountDownLatch(1);
        ExecutorService pool = Executors.newFixedThreadPool(items.size());
        List<Future<Object>> inserts = items.stream().map(item -> pool.submit(() -> {
            start.await();
            DownloaderItemService.getINSTANCE().insert(item);
            return null;
        })).toList();
        start.countDown();
        for (Future<Object> insert : inserts) {
            // get rethrows any exception from an insert, so a failed insert fails the test.
            insert.get();
        }
        pool.shutdown();
        for (DownloaderItem item : items) {
            // Each item must find its own title under its own id, so concurrent inserts neither
            // shared nor swapped ids.
            assertEquals(item.getTitle(), stored(item.getId()).getTitle());
        }
    }

    @Test
    void deletedRowIsGoneFromTheDatabase() {
        DownloaderItem item = item("d" + System.nanoTime(), DownloadStatusEnum.FAIL);
        DownloaderItemService.getINSTANCE().insert(item);
        assertEquals(DownloadStatusEnum.FAIL, stored(item.getId()).getDownloadStatusEnum());
        DownloaderItemService.getINSTANCE().delete(item);
        // stored returns null once the row is absent from getAllDownloaderItem.
        assertNull(stored(item.getId()));
    }
}
