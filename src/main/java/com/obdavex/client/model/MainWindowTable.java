/*
 * Holds the main window's single download-list table model and two counters beside it: rows
 * waiting (status NONE) and rows downloading (DOWNLOADING). Each row keeps its DownloaderItem in
 * the SELF_INDEX column, and nearly every method reads rows back by casting that cell. Rows come
 * in through initTableList, which first turns saved NONE or DOWNLOADING items into CANCEL, or
 * through addRow; status changes go through unmarkStatus and then markStatus so the counters
 * follow. A scheduled task recounts the counters from the rows because they can drift.
 * getFastActiveRunningTask reads the counters, while getActiveRunningTask rescans the table.
 */
package com.obdavex.client.model;

import cn.hutool.core.thread.NamedThreadFactory;
import cn.hutool.core.util.StrUtil;

import com.obdavex.client.service.DownloadService;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.enums.DownloadStatusEnum;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.utils.FontUtil;
import com.obdavex.common.utils.OSinfo;

import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 单例模式
 * 主界面中的下载表格和构建表格模型。
 */
public class MainWindowTable {

    private static final Logger log = LoggerFactory.getLogger(MainWindowTable.class);

    /**
     * Created lazily by getINSTANCE on its first call.
     */
    private static MainWindowTable INSTANCE;

    private final DownloaderItemService downloaderItemService = DownloaderItemService.getINSTANCE();

    private final DownloadService downloadService = DownloadService.getInstance();

    /**
     * 下载列表
     */
    private final DefaultTableModel tableModel;
    private JTable downloadTable;

    private ConfigUtil configUtil = ConfigUtil.getInstance();


    /**
     * Three daemon threads with the refreshRecordTask name prefix, so they don't keep the JVM
     * running; the getter lets other code schedule work on the same pool.
     */
    ScheduledExecutorService scheduledExecutorService = Executors.newScheduledThreadPool(3, new NamedThreadFactory("refreshRecordTask", true));

    /**
     * Count of rows in NONE, kept by addRow, deleteRow, cancelRow and the mark methods;
     * refreshStatistic resets it from a full scan.
     */
    private final AtomicInteger waitingCount = new AtomicInteger(0);

    /**
     * Count of rows in DOWNLOADING, kept the same way as waitingCount.
     */
    private final AtomicInteger runningCount = new AtomicInteger(0);


    public static MainWindowTable getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new MainWindowTable();
        }
        return INSTANCE;
    }

    public ScheduledExecutorService getScheduledExecutorService() {
        return scheduledExecutorService;
    }

    public DefaultTableModel getTableModel() {
        return tableModel;
    }

    public JTable getDownloadTable() {
        return downloadTable;
    }

    private MainWindowTable() {
        tableModel = prepareTableModel();
        // First recount after 10 s, then every 10 s or so, so counter drift lasts about that long
        // at most. The recount runs on the event thread, where rows are added and deleted.
        scheduledExecutorService.scheduleWithFixedDelay(() -> SwingUtilities.invokeLater(this::refreshStatistic), 10, 10, TimeUnit.SECONDS);
    }

    /**
     * The counter assumes the new item is in NONE; an item in any other status leaves waitingCount
     * one too high until the next recount.
     */
    public void addRow(DownloaderItem downloaderItem) {
        tableModel.addRow(downloaderItem.getData());
        waitingCount.incrementAndGet();
    }

    /**
     * Indexes at or past the row count are ignored. The status is read before removal so the
     * matching counter drops by one; other statuses change no counter.
     */
    public void deleteRow(int index) {
        if (tableModel.getRowCount() <= index) {
            return;
        }
        DownloaderItem item = (DownloaderItem) tableModel.getValueAt(index, DownloaderItem.SELF_INDEX);
        if (item.getDownloadStatusEnum().equals(DownloadStatusEnum.DOWNLOADING)) {
            runningCount.decrementAndGet();
        } else if (item.getDownloadStatusEnum().equals(DownloadStatusEnum.NONE)) {
            waitingCount.decrementAndGet();
        }
        tableModel.removeRow(index);
    }

    /**
     * Call this with the old status before a row changes status, then markStatus with the new one.
     * For example, NONE to DOWNLOADING lowers waitingCount by one and raises runningCount by one.
     */
    public void unmarkStatus(DownloadStatusEnum downloadStatusEnum) {
        if (downloadStatusEnum.equals(DownloadStatusEnum.DOWNLOADING)) {
            runningCount.decrementAndGet();
        } else if (downloadStatusEnum.equals(DownloadStatusEnum.NONE)) {
            waitingCount.decrementAndGet();
        }
    }

    /**
     * Counterpart of unmarkStatus; statuses other than DOWNLOADING or NONE are ignored.
     */
    public void markStatus(DownloadStatusEnum downloadStatusEnum) {
        if (downloadStatusEnum.equals(DownloadStatusEnum.DOWNLOADING)) {
            runningCount.incrementAndGet();
        } else if (downloadStatusEnum.equals(DownloadStatusEnum.NONE)) {
            waitingCount.incrementAndGet();
        }
    }

    /**
     * Marks the row cancelled but keeps it in the table. The counter is lowered from the status
     * read before setDownloadStatusEnum overwrites it, and the new status is not saved through
     * downloaderItemService here.
     */
    public void cancelRow(int index) {
        DownloaderItem downloaderItem = (DownloaderItem) tableModel.getValueAt(index, DownloaderItem.SELF_INDEX);
        if (downloaderItem.getDownloadStatusEnum().equals(DownloadStatusEnum.DOWNLOADING)) {
            runningCount.decrementAndGet();
        } else if (downloaderItem.getDownloadStatusEnum().equals(DownloadStatusEnum.NONE)) {
            waitingCount.decrementAndGet();
        }
        downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.CANCEL);
    }

    /**
     * Rebuilds both counters from the rows and undoes any drift from the incremental updates. For
     * example, 2 DOWNLOADING, 3 NONE and 4 CANCEL rows give runningCount 2 and waitingCount 3.
     */
    public synchronized void refreshStatistic() {
        int totalCount = 0;
        int running = 0;
        int waiting = 0;

        for (int i = 0; i < tableModel.getRowCount(); i++) {
            DownloaderItem downloaderItem = (DownloaderItem) tableModel.getValueAt(i, DownloaderItem.SELF_INDEX);
            if (downloaderItem.getDownloadStatusEnum().equals(DownloadStatusEnum.DOWNLOADING)) {
                running++;
            } else if (downloaderItem.getDownloadStatusEnum().equals(DownloadStatusEnum.NONE)) {
                waiting++;
            }
        }
        runningCount.set(running);
        waitingCount.set(waiting);
    }

    /**
     * Loads every saved item into the table and saves interrupted NONE or DOWNLOADING items back
     * as CANCEL. Rows are added directly rather than through addRow, so no counter changes, which
     * matches because no loaded row is left in NONE or DOWNLOADING. setDownloadTable must be
     * called first, since each item receives the table and the font is set on it.
     */
    public void initTableList() {
        //先把之前正在下载或等待下载的改为已取消状态
        List<DownloaderItem> downloaderItems = downloaderItemService.getAllDownloaderItem();
        for (DownloaderItem downloaderItem : downloaderItems) {
            DownloadStatusEnum status = downloaderItem.getDownloadStatusEnum();
            if (status == DownloadStatusEnum.NONE || status == DownloadStatusEnum.DOWNLOADING) {
                downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.CANCEL);
                downloaderItemService.update(downloaderItem);
            }

            downloaderItem.setTable(downloadTable);
            tableModel.addRow(downloaderItem.getData());
        }
        //下载列表使用支持韩文日文的字体
        if (OSinfo.isWindows() && FontUtil.checkFontInstalled(FontUtil.SUPPORT_KOREA_JAPAN_FONT)) {
            Font font = new Font(FontUtil.SUPPORT_KOREA_JAPAN_FONT, Font.PLAIN, 12);
            downloadTable.setFont(font);
        }
    }


    public void setDownloadTable(JTable downloadTable) {
        this.downloadTable = downloadTable;
    }


    /**
     * Builds an empty model with DownloaderItem's headers. Column classes and editability come
     * from DownloaderItem's arrays, and any column beyond them reports Object and is read-only.
     */
    private DefaultTableModel prepareTableModel() {
        return new DefaultTableModel(null, DownloaderItem.getHeaders()) {

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                Class<?>[] classes = DownloaderItem.getColumnTypes();
                if (columnIndex < classes.length && columnIndex >= 0) {
                    return classes[columnIndex];
                }
                return Object.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                boolean[] editable = DownloaderItem.getEditable();
                if (columnIndex < editable.length && columnIndex >= 0) {
                    return editable[columnIndex];
                }
                return false;
            }

        };
    }

    /**
     * Scans every row on each call, so it never depends on the counters.
     */
    public int getRunningTask() {
        int count = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            DownloaderItem downloaderItem = (DownloaderItem) tableModel.getValueAt(i, DownloaderItem.SELF_INDEX);
            if (downloaderItem.getDownloadStatusEnum().equals(DownloadStatusEnum.DOWNLOADING)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Sums the two counters without scanning, so it may differ from getActiveRunningTask until the
     * next recount; with 2 running and 3 waiting it returns 5.
     */
    public int getFastActiveRunningTask() {
        return runningCount.get() + waitingCount.get();
    }

    /**
     * A full scan counting DOWNLOADING plus NONE rows, the same total that the fast version gives
     * from the counters.
     */
    public int getActiveRunningTask() {
        int count = 0;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            DownloaderItem downloaderItem = (DownloaderItem) tableModel.getValueAt(i, DownloaderItem.SELF_INDEX);
            if (downloaderItem.getDownloadStatusEnum().equals(DownloadStatusEnum.DOWNLOADING) || downloaderItem.getDownloadStatusEnum().equals(DownloadStatusEnum.NONE)) {
                count++;
            }
        }
        return count;
    }

    public int getTotalTask() {
        return tableModel.getRowCount();
    }


    /**
     * True when a row has the same vid and video host as the given info. The first match ends the
     * scan, and an empty table gives false.
     */
    public boolean checkHasDuplicateRoom(VideoInfo videoInfo) {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            DownloaderItem downloaderItem = (DownloaderItem) tableModel.getValueAt(i, DownloaderItem.SELF_INDEX);
            VideoInfo oldVideoInfo = downloaderItem.getVideoInfo();
            if (videoInfo.getVid().equals(oldVideoInfo.getVid())
                    && videoInfo.getVideoHostEnum().equals(oldVideoInfo.getVideoHostEnum())) {
                return true;
            }
        }
        return false;
    }

    public boolean checkHasDuplicateRoom(String host, String vid) {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            DownloaderItem downloaderItem = (DownloaderItem) tableModel.getValueAt(i, DownloaderItem.SELF_INDEX);
            VideoInfo oldVideoInfo = downloaderItem.getVideoInfo();
            if (vid.equals(oldVideoInfo.getVid())
                    && host.equals(oldVideoInfo.getVideoHostEnum())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Sets every row that is not downloading to NONE, whatever its earlier status. The counters
     * are not touched, so waitingCount lags until refreshStatistic runs.
     */
    public void allStartAction() {
        //刷新表格元素
        for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
            DownloaderItem downloaderItem = (DownloaderItem) tableModel.getValueAt(i, DownloaderItem.SELF_INDEX);
            if (downloaderItem.getDownloadStatusEnum().ordinal() != DownloadStatusEnum.DOWNLOADING.ordinal()) {
                downloaderItem.setDownloadStatusEnum(DownloadStatusEnum.NONE);
            }
        }
    }

    /**
     * 复制源链接到剪贴板
     *
     * @param index 选择的列表索引
     */
    public void copySourceUrl(int index) {
        // A negative index, which JTable returns when no row is selected, copies nothing.
        if (index < 0) {
            return;
        }
        DownloaderItem downloaderItem = (DownloaderItem) tableModel.getValueAt(index, DownloaderItem.SELF_INDEX);
        VideoInfo videoInfo = downloaderItem.getVideoInfo();
        String url = videoInfo.getUrl();
        Clipboard sysClip = Toolkit.getDefaultToolkit().getSystemClipboard();
        StringSelection strSel = new StringSelection(url);
        // No clipboard owner is registered, so nothing is notified when other contents replace
        // this text.
        sysClip.setContents(strSel, null);
    }

    /**
     * 获取下载链接
     *
     * @param index 选择的列表索引
     */
    public String copyDownloadUrl(int index) {
        // Returns the base URL of the selected stream instead of copying it; a negative index
        // gives null.
        if (index < 0) {
            return null;
        }
        DownloaderItem downloaderItem = (DownloaderItem) tableModel.getValueAt(index, DownloaderItem.SELF_INDEX);
        VideoInfo videoInfo = downloaderItem.getVideoInfo();
        return videoInfo.getSelectedVideoInfoItem().getBaseUrl();
    }

    /**
     * 导出任务列表链接,换行分隔
     */
    public String exportAllUrl() {
        // Rows are walked from last to first, so lines appear in reverse table order, each ending
        // in a newline. A row without a UrlParseParam falls back to its video URL. For example,
        // row 0 with url a and row 1 with url b renamed T give "b->T", then "a".
        StringBuilder stringBuilder = new StringBuilder();
        UrlParseParam urlParseParam;
        DownloaderItem downloaderItem;
        for (int i = tableModel.getRowCount() - 1; i >= 0; i--) {
            downloaderItem = (DownloaderItem) tableModel.getValueAt(i, DownloaderItem.SELF_INDEX);
            urlParseParam = downloaderItem.getUrlParseParam();
            if (urlParseParam == null) {
                urlParseParam = new UrlParseParam().setUrl(downloaderItem.getVideoInfo().getUrl());
            }
            if (StrUtil.isBlank(urlParseParam.getNewTitle())) {
                stringBuilder.append(urlParseParam.getUrl());
            } else {
                stringBuilder.append(urlParseParam.getUrl()).append("->").append(urlParseParam.getNewTitle());
            }
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

}
