/*
 * Provides the batch tab: a text area of links above a table of parse results. parseAction fills
 * the table with one row per link and parses each link on the batch executor. Each row keeps its
 * BatchUrlItem in a hidden SELF column, and results are written back on the event thread.
 * downloadAction sends checked rows to DownloadTasks, or opens a picker for list results. parse
 * and download are static and change the item's result and message, which the table then shows.
 */
package com.obdavex.client.ui;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.UrlListTable;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloadService;
import com.obdavex.client.service.ParseHistoryService;
import com.obdavex.client.service.ParseStatusLookup;
import com.obdavex.common.model.BatchUrlItem;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoList;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 批量链接: 每行一个链接 (可带 "->新标题"), 逐个解析, 勾选后下载。
 */
public class BatchUrlTab extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(BatchUrlTab.class);

    /**
     * Column indexes come from the header enum's ordinals, so they follow the order of
     * UrlListTable.header.
     */
    private static final int SELECT = UrlListTable.header.selectState.ordinal();
    private static final int PARSE_STATE = UrlListTable.header.parseState.ordinal();
    private static final int SELF = UrlListTable.header.self.ordinal();

    private final DefaultTableModel tableModel = UrlListTable.prepareTableModel();

    private final JTextArea urlArea = new JTextArea(6, 60);

    public BatchUrlTab() {
        super(new BorderLayout());
        JTable table = new JTable(tableModel);
        // removeColumn hides the column only in the view. The model still holds the item at SELF,
        // which later getValueAt calls on the model rely on.
        table.removeColumn(table.getColumnModel().getColumn(SELF));
        JButton parseButton = MainWindow.button("parse", this::parseAction);
        JButton selectAllButton = MainWindow.button("selectAll", () -> ParseResultDialog.selectAll(tableModel, SELECT));
        JButton downloadButton = MainWindow.button("downloadSelected", this::downloadAction);
        JPanel buttons = new JPanel();
        buttons.add(parseButton);
        buttons.add(selectAllButton);
        buttons.add(downloadButton);
        add(new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(urlArea), new JScrollPane(table)), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
    }

    private void parseAction() {
        // Clears earlier rows first, so row indexes line up with the new list from 0.
        tableModel.setRowCount(0);
        List<BatchUrlItem> items = parseLines(urlArea.getText());
        for (int i = 0; i < items.size(); i++) {
            BatchUrlItem item = items.get(i);
            // The row shows the number, title, URL and parse state, is checked by default, and
            // stores the item itself in the hidden SELF column.
            tableModel.addRow(new Object[]{String.valueOf(i + 1), item.getTitle(), item.getUrl(), true, ParseHistoryService.RESULT_PARSING, item});
        }
        for (int i = 0; i < items.size(); i++) {
            BatchUrlItem item = items.get(i);
            int row = i;
            // Parses run on the batch executor, so several can run at once, and the order they
            // finish in is not fixed.
            GlobalExecutor.getBatchExecutor().submit(() -> {
                parse(item);
                SwingUtilities.invokeLater(() -> {
                    // A new parse may have cleared or refilled the table. The row is updated only
                    // if it still exists and holds this exact item, compared by identity.
                    if (row < tableModel.getRowCount() && tableModel.getValueAt(row, SELF) == item) {
                        tableModel.setValueAt(item.getMessage(), row, PARSE_STATE);
                    }
                });
            });
        }
    }

    private void downloadAction() {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (!Boolean.TRUE.equals(tableModel.getValueAt(i, SELECT))) {
                continue;
            }
            BatchUrlItem item = (BatchUrlItem) tableModel.getValueAt(i, SELF);
            // Copies the filename cell back into the item, so a title edited in the table becomes
            // the new download title.
            item.setTitle((String) tableModel.getValueAt(i, UrlListTable.header.filename.ordinal()));
            int row = i;
            GlobalExecutor.getBatchExecutor().submit(() -> {
                download(item, this);
                // This write has no identity check. If the table was refilled before the download
                // finished, the message lands on whatever row now has this index.
                SwingUtilities.invokeLater(() -> tableModel.setValueAt(item.getMessage(), row, PARSE_STATE));
            });
        }
    }

    /**
     * 每行一个链接, "链接->新标题" 带上新标题 (与 MainWindowTable.exportAllUrl 的格式相同)
     */
    static List<BatchUrlItem> parseLines(String text) {
        List<BatchUrlItem> items = new ArrayList<>();
        // Each line is trimmed, and blank lines are skipped, so they make no row.
        for (String line : StrUtil.split(text, '\n')) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            int index = line.indexOf("->");
            // Splits at the first "->". For example, "abc -> Clip 1" gives the URL "abc" and the
            // title "Clip 1". A line without "->" becomes the URL only, and its title stays unset.
            BatchUrlItem item = new BatchUrlItem().setUrl(index < 0 ? line : line.substring(0, index).trim());
            if (index >= 0) {
                item.setTitle(line.substring(index + 2).trim());
            }
            items.add(item);
        }
        return items;
    }

    static void parse(BatchUrlItem item) {
        try {
            // The result can be a single video or a list. download decides what to do with each
            // kind.
            item.setResult(DownloadService.getInstance().extractVideo(new UrlParseParam().setUrl(item.getUrl())));
            item.setMessage(ParseHistoryService.RESULT_SUCCESS);
        } catch (Exception e) {
            log.warn("batch parse fail: {}", item.getUrl(), e);
            // The fail prefix and the user-facing reason from DownloadTasks.errorText become the
            // row's message.
            item.setMessage(ParseHistoryService.RESULT_FAIL_PREFIX + ":" + DownloadTasks.errorText(e));
        }
    }

    /**
     * 已解析成功的条目加入下载列表; 列表结果交给解析结果选择框
     */
    static void download(BatchUrlItem item, Component parent) {
        try {
            // Only a VideoInfo is queued here. A null result or an unparsed item matches neither
            // branch, and its message stays unchanged.
            if (item.getResult() instanceof VideoInfo videoInfo) {
                DownloadTasks.download(videoInfo, new UrlParseParam().setUrl(item.getUrl()).setNewTitle(item.getTitle()));
                item.setMessage(ParseStatusLookup.DOWNLOADED);
            } else if (item.getResult() instanceof VideoList videoList) {
                // The list picker opens on the event thread, and the item's message is left as it
                // was.
                SwingUtilities.invokeLater(() -> ParseResultDialog.show(parent, videoList));
            }
        } catch (Exception e) {
            log.warn("batch download fail: {}", item.getUrl(), e);
            item.setMessage(DownloadTasks.errorText(e));
        }
    }
}
