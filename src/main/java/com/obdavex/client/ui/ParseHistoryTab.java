/*
 * Shows parse-history records one page of PAGE_SIZE rows at a time, filtered by keyword and parse
 * result. offset is the shared paging state: search resets it, the arrow buttons move it, and
 * refresh builds one query from the current filter and offset for both the rows and the total
 * count. Delete, cancel and clear act through ParseHistoryService and then reload. The table also
 * reloads whenever the tab becomes visible.
 */
package com.obdavex.client.ui;

import com.obdavex.client.model.ParseHistoryEntity;
import com.obdavex.client.model.ParseHistoryQuery;
import com.obdavex.client.service.ParseHistoryService;

import java.awt.BorderLayout;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.DefaultTableModel;

/**
 * 解析历史: 按关键字和解析结果筛选, 总数, 删除, 清空, 取消解析中的记录。
 */
public class ParseHistoryTab extends JPanel {

    private static final int PAGE_SIZE = 50;

    /**
     * Column 0 holds the integer ID used by delete and column 3 the video URL used by cancel, so
     * refresh must keep this order.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{
            "ID", MainWindow.res.getString("site"), MainWindow.res.getString("title"), MainWindow.res.getString("url"),
            MainWindow.res.getString("parseTime"), MainWindow.res.getString("extractResult"),
            MainWindow.res.getString("downloadStatus"), MainWindow.res.getString("quality")}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    private final JTextField keywordField = new JTextField(20);

    /**
     * The leading empty string is sent as the parse-result filter just like the service constants
     * that follow it.
     */
    private final JComboBox<String> resultBox = new JComboBox<>(new String[]{"", ParseHistoryService.RESULT_PARSING,
            ParseHistoryService.RESULT_SUCCESS, ParseHistoryService.RESULT_FAIL_PREFIX, ParseHistoryService.RESULT_CANCELLED,
            ParseHistoryService.RESULT_BROWSER});

    private final JLabel countLabel = new JLabel();

    private final JTable table = new JTable(tableModel);

    /**
     * Index of the first record on the current page. It never goes negative because the back arrow
     * clamps it.
     */
    private int offset;

    public ParseHistoryTab() {
        super(new BorderLayout());
        JButton searchButton = new JButton(MainWindow.res.getString("search"));
        searchButton.addActionListener(e -> {
            // A new filter starts again at the first page.
            offset = 0;
            refresh();
        });
        JButton prevButton = new JButton("<");
        prevButton.addActionListener(e -> {
            // From offset 30 this gives max(0, -20) = 0, so going back stops at the first page.
            offset = Math.max(0, offset - PAGE_SIZE);
            refresh();
        });
        JButton nextButton = new JButton(">");
        nextButton.addActionListener(e -> {
            // Moves ahead one page. Past the last record the query returns no rows and the table
            // is empty.
            offset += PAGE_SIZE;
            refresh();
        });
        JPanel north = new JPanel();
        north.add(keywordField);
        north.add(resultBox);
        north.add(searchButton);
        north.add(prevButton);
        north.add(nextButton);
        north.add(countLabel);

        JButton deleteButton = new JButton(MainWindow.res.getString("delete"));
        deleteButton.addActionListener(e -> {
            // The table has no row sorter, so view rows equal model rows. Each selected ID is
            // deleted in its own call.
            for (int row : table.getSelectedRows()) {
                ParseHistoryService.getINSTANCE().deleteById((Integer) tableModel.getValueAt(row, 0));
            }
            refresh();
        });
        JButton cancelButton = new JButton(MainWindow.res.getString("cancelParse"));
        cancelButton.addActionListener(e -> {
            List<String> urls = new ArrayList<>();
            // URLs of all selected rows are collected first, then cancelled in a single call.
            for (int row : table.getSelectedRows()) {
                urls.add((String) tableModel.getValueAt(row, 3));
            }
            ParseHistoryService.getINSTANCE().cancelInProgress(urls);
            refresh();
        });
        JButton clearButton = new JButton(MainWindow.res.getString("clearAll"));
        clearButton.addActionListener(e -> {
            // Only an OK answer clears the history.
            if (JOptionPane.showConfirmDialog(this, MainWindow.res.getString("clearAll") + "?", MainWindow.res.getString("message"),
                    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                ParseHistoryService.getINSTANCE().clear();
                refresh();
            }
        });
        JPanel buttons = new JPanel();
        buttons.add(deleteButton);
        buttons.add(cancelButton);
        buttons.add(clearButton);
        add(north, BorderLayout.NORTH);
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(buttons, BorderLayout.SOUTH);
        // JTabbedPane shows a tab by making its component visible, which fires componentShown, so
        // switching to this tab reloads the data.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent e) {
                refresh();
            }
        });
        refresh();
    }

    private void refresh() {
        // The keyword is trimmed; PAGE_SIZE and offset set the page window.
        ParseHistoryQuery query = new ParseHistoryQuery().setKeyword(keywordField.getText().trim())
                .setParseResult((String) resultBox.getSelectedItem()).setPageSize(PAGE_SIZE).setOffset(offset);
        tableModel.setRowCount(0);
        for (ParseHistoryEntity entity : ParseHistoryService.getINSTANCE().selectByFilter(query)) {
            tableModel.addRow(new Object[]{entity.getId(), entity.getSiteName(), entity.getTitle(), entity.getVideoUrl(),
                    entity.getParseStartTime(), entity.getParseResult(), entity.getDownloadStatus(), entity.getDownloadQuality()});
        }
        // The count comes from the same query object used for the rows.
        countLabel.setText(MainWindow.res.getString("total") + ": " + ParseHistoryService.getINSTANCE().countByFilter(query));
    }
}
