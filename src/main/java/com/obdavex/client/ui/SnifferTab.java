/*
 * Front end for SnifferService. It starts and stops the capture proxy on a port, with optional
 * include and exclude patterns, switches the system proxy setting, and lists each captured item as
 * a row. Items arrive through a callback and are posted to the event thread before they are added.
 * Checked rows go to DownloadTasks on the batch executor, and each outcome is written back into
 * that row's download-state column.
 */
package com.obdavex.client.ui;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.component.GlobalExecutor;
import com.obdavex.client.model.SnifferItemListTable;
import com.obdavex.client.model.SnifferItemModel;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.ParseHistoryService;
import com.obdavex.client.service.SnifferService;
import com.obdavex.common.utils.OSinfo;

import java.awt.BorderLayout;
import java.io.IOException;
import java.util.regex.Pattern;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * 嗅探: 端口, 包含/排除规则, 启动和停止抓包代理, 每个匹配的请求和响应一行。
 */
public class SnifferTab extends JPanel {

    /**
     * Column positions come from the header enum ordinals, so the row array built in addItem must
     * follow the same order.
     */
    private static final int SELECT = SnifferItemListTable.header.selectState.ordinal();
    private static final int DOWNLOAD_STATE = SnifferItemListTable.header.downloadState.ordinal();
    private static final int SELF = SnifferItemListTable.header.self.ordinal();

    private final DefaultTableModel tableModel = SnifferItemListTable.prepareTableModel();

    /**
     * 9999 is only the initial text; start reads whatever is in the field.
     */
    private final JTextField portField = new JTextField("9999", 6);

    private final JTextField includeField = new JTextField(16);

    private final JTextField excludeField = new JTextField(16);

    public SnifferTab() {
        super(new BorderLayout());
        JButton startButton = new JButton(MainWindow.res.getString("start"));
        JButton stopButton = new JButton(MainWindow.res.getString("stop"));
        JButton proxyButton = new JButton(MainWindow.res.getString("systemProxy"));
        JButton resetProxyButton = new JButton(MainWindow.res.getString("resetSystemProxy"));
        JPanel north = new JPanel();
        north.add(new JLabel(MainWindow.res.getString("port")));
        north.add(portField);
        north.add(new JLabel(MainWindow.res.getString("includePattern")));
        north.add(includeField);
        north.add(new JLabel(MainWindow.res.getString("excludePattern")));
        north.add(excludeField);
        north.add(startButton);
        north.add(stopButton);
        north.add(proxyButton);
        north.add(resetProxyButton);
        add(north, BorderLayout.NORTH);
        JTable table = new JTable(tableModel);
        // The item column is hidden from the view, but downloadAction still reads it from the
        // model.
        table.removeColumn(table.getColumnModel().getColumn(SELF));
        add(new JScrollPane(table), BorderLayout.CENTER);
        add(MainWindow.row(MainWindow.button("downloadSelected", this::downloadAction)), BorderLayout.SOUTH);

        startButton.addActionListener(e -> {
            try {
                // A non-numeric port (NumberFormatException) or a bad pattern
                // (PatternSyntaxException) is a RuntimeException thrown before the button is
                // disabled. The catch below shows it, and the start button stays usable.
                SnifferService.startSniffer(Integer.parseInt(portField.getText().trim()),
                                item -> SwingUtilities.invokeLater(() -> addItem(item)),
                                compile(includeField.getText()), compile(excludeField.getText()))
                        .whenComplete((v, ex) -> {
                            // A failure reported later by the returned stage re-enables start and
                            // shows the message on the event thread. Normal completion changes
                            // nothing.
                            if (ex != null) {
                                SwingUtilities.invokeLater(() -> {
                                    startButton.setEnabled(true);
                                    JOptionPane.showMessageDialog(this, ex.getMessage());
                                });
                            }
                        });
                // Disabled only after startSniffer has returned, so a second start cannot be
                // issued while this one is active.
                startButton.setEnabled(false);
            } catch (RuntimeException ex) {
                JOptionPane.showMessageDialog(this, ex.getMessage());
            }
        });
        stopButton.addActionListener(e -> {
            SnifferService.stopSniffer();
            startButton.setEnabled(true);
        });
        proxyButton.addActionListener(e -> {
            // Every system other than Windows takes the Mac branch.
            if (OSinfo.isWindows()) {
                SnifferService.setSystemProxy();
            } else {
                SnifferService.setMacProxy();
            }
        });
        resetProxyButton.addActionListener(e -> {
            if (OSinfo.isWindows()) {
                SnifferService.resetSystemProxy();
            } else {
                try {
                    SnifferService.resetMacProxy();
                } catch (IOException | InterruptedException ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage());
                }
            }
        });
    }

    /**
     * 勾选的抓包交给批量链接同样的解析下载, 提交状态写入该行后取消勾选
     */
    private void downloadAction() {
        for (int i = 0; i < tableModel.getRowCount(); i++) {
            if (!Boolean.TRUE.equals(tableModel.getValueAt(i, SELECT))) {
                continue;
            }
            // The row is unchecked before the task is submitted, so a second click does not send
            // it again.
            tableModel.setValueAt(false, i, SELECT);
            SnifferItemModel item = (SnifferItemModel) tableModel.getValueAt(i, SELF);
            // i changes on every pass, so a per-iteration copy is captured for the lambda that
            // writes the state back.
            int row = i;
            GlobalExecutor.getBatchExecutor().submit(() -> {
                String error = DownloadTasks.parseAndDownload(new UrlParseParam().setUrl(item.getUrl()), this);
                // Written on the event thread: DOWNLOAD_SUBMITTED on success, otherwise the error
                // text.
                SwingUtilities.invokeLater(() -> tableModel.setValueAt(
                        error == null ? ParseHistoryService.DOWNLOAD_SUBMITTED : error, row, DOWNLOAD_STATE));
            });
        }
    }

    private static Pattern compile(String regex) {
        // Blank text gives null, so no pattern is passed. Other text is trimmed and compiled, so "
        // .mp4 " compiles as ".mp4".
        return StrUtil.isBlank(regex) ? null : Pattern.compile(regex.trim());
    }

    private void addItem(SnifferItemModel item) {
        // An item without a response body is shown as "request", otherwise as "response". New rows
        // start unchecked with an empty state.
        tableModel.addRow(new Object[]{item.getUrl(), item.getResponseBody() == null ? "request" : "response", false, "", item});
    }
}
