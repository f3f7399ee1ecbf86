/*
 * Lists the entries of a parsed video list with a checkbox for each, all checked at first. The
 * download button collects the checked entries, closes the dialog and hands them to the batch
 * executor. There downloadItems parses and downloads each entry through DownloadTasks, and any
 * failures are reported together in one warning dialog. selectAll and downloadItems have package
 * access so other screens can reuse them.
 */
package com.obdavex.client.ui;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.ParseResultVideoListTable;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.model.VideoListItem;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * 解析结果是列表时, 勾选要下载的条目, 每条按下载页的方式解析并下载。
 */
public class ParseResultDialog extends JDialog {

    /**
     * Columns are title, checkbox and the item itself.
     */
    private final DefaultTableModel tableModel = ParseResultVideoListTable.prepareTableModel();

    public static void show(Component parent, VideoList videoList) {
        new ParseResultDialog(parent, videoList).setVisible(true);
    }

    private ParseResultDialog(Component parent, VideoList videoList) {
        super(parent instanceof Window window ? window : SwingUtilities.getWindowAncestor(parent),
                MainWindow.res.getString("parseResult"), ModalityType.MODELESS);
        for (VideoListItem item : videoList.getVideoListItemList()) {
            tableModel.addRow(new Object[]{item.getTitle(), true, item});
        }
        JTable table = new JTable(tableModel);
        // removeColumn only hides the item column in the view; the model still returns it at index
        // 2.
        table.removeColumn(table.getColumnModel().getColumn(2));
        JButton selectAllButton = MainWindow.button("selectAll", () -> selectAll(tableModel, 1));
        JButton downloadButton = new JButton(MainWindow.res.getString("downloadSelected"));
        downloadButton.addActionListener(e -> {
            List<VideoListItem> items = new ArrayList<>();
            for (int i = 0; i < tableModel.getRowCount(); i++) {
                if (Boolean.TRUE.equals(tableModel.getValueAt(i, 1))) {
                    items.add((VideoListItem) tableModel.getValueAt(i, 2));
                }
            }
            // The dialog is disposed before the work starts, so the later warning uses parent as
            // its owner.
            dispose();
            GlobalExecutor.getBatchExecutor().submit(() -> {
                List<String> errors = downloadItems(items, parent);
                if (!errors.isEmpty()) {
                    // Runs on the event thread, with one line per failed entry.
                    SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(parent, String.join("\n", errors),
                            MainWindow.res.getString("message"), JOptionPane.WARNING_MESSAGE));
                }
            });
        });
        JPanel buttons = new JPanel();
        buttons.add(selectAllButton);
        buttons.add(downloadButton);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        setSize(640, 420);
        setLocationRelativeTo(parent);
    }

    /**
     * 全选; 已全选时全不选
     */
    static void selectAll(DefaultTableModel tableModel, int column) {
        // Example: checks [true, false] leave all false, so every row becomes true; [true, true]
        // sets every row to false. An empty table changes nothing.
        boolean all = true;
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            // &= keeps scanning after an unchecked row, but the result is the same.
            all &= Boolean.TRUE.equals(tableModel.getValueAt(i, column));
        }
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            tableModel.setValueAt(!all, i, column);
        }
    }

    /**
     * 逐条解析并下载, 返回失败的条目及原因
     */
    static List<String> downloadItems(List<VideoListItem> items, Component parent) {
        // Entries run one after another in list order. A null from parseAndDownload counts as
        // success; anything else is recorded as "title: message", so an empty list means every
        // entry succeeded.
        List<String> errors = new ArrayList<>();
        for (VideoListItem item : items) {
            String error = DownloadTasks.parseAndDownload(new UrlParseParam().setUrl(item.getUrl()), parent);
            if (error != null) {
                errors.add(item.getTitle() + ": " + error);
            }
        }
        return errors;
    }
}
