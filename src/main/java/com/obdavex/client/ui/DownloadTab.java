/*
 * Provides the download tab, built around the shared MainWindowTable model. The constructor hands
 * the JTable to MainWindowTable, loads the rows, and adds a link bar and a row popup menu. The
 * parse button runs DownloadTasks.parseAndDownload off the event thread and reports back on it.
 * Menu actions turn the selected view rows into model rows and pass each row's DownloaderItem,
 * stored in the hidden SELF column, to DownloadWindowsService. startAll marks rows as waiting,
 * then starts each one whose status is NONE.
 */
package com.obdavex.client.ui;

import static com.obdavex.client.ui.MainWindow.res;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.model.DownloaderItem;
import com.obdavex.client.model.MainWindowTable;
import com.obdavex.client.model.UrlParseParam;
import com.obdavex.client.service.DownloadWindowsService;
import com.obdavex.client.service.DownloaderItemService;
import com.obdavex.common.enums.DownloadStatusEnum;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 下载列表标签页: 中间是 MainWindowTable 的表格, NORTH 放链接输入和操作按钮。
 */
public class DownloadTab extends JPanel {

    private static final Logger log = LoggerFactory.getLogger(DownloadTab.class);

    private final JTable downloadTable;

    public DownloadTab() {
        super(new BorderLayout());
        MainWindowTable mainWindowTable = MainWindowTable.getINSTANCE();
        // The view shares MainWindowTable's model, so rows added by DownloadTasks appear here.
        downloadTable = new JTable(mainWindowTable.getTableModel());
        downloadTable.setFillsViewportHeight(true);
        // Hides the item column in the view only, while the model keeps it at SELF_INDEX for the
        // menu and startAll.
        downloadTable.removeColumn(downloadTable.getColumnModel().getColumn(DownloaderItem.SELF_INDEX));
        // The table is registered before initTableList runs. DownloadTasks later passes it to each
        // new DownloaderItem.
        mainWindowTable.setDownloadTable(downloadTable);
        mainWindowTable.initTableList();
        add(new JScrollPane(downloadTable), BorderLayout.CENTER);
        add(createLinkPanel(), BorderLayout.NORTH);
        downloadTable.setComponentPopupMenu(createRowMenu());
    }

    private JPanel createLinkPanel() {
        JTextField linkField = new JTextField(40);
        JTextField titleField = new JTextField(15);
        JButton parseButton = new JButton(res.getString("parseAndDownload"));
        parseButton.addActionListener(e -> {
            String url = linkField.getText().trim();
            if (url.isEmpty()) {
                return;
            }
            UrlParseParam urlParseParam = new UrlParseParam().setUrl(url)
                    .setNewTitle(StrUtil.emptyToNull(titleField.getText().trim()));
            // Disabled while the request runs, so repeated clicks cannot queue the same link
            // twice. It is turned back on in the event-thread callback whether the request
            // succeeded or failed.
            parseButton.setEnabled(false);
            CompletableFuture.runAsync(() -> {
                String error = DownloadTasks.parseAndDownload(urlParseParam, this);
                SwingUtilities.invokeLater(() -> {
                    parseButton.setEnabled(true);
                    // A null error means the parse succeeded, and the fields are cleared for the
                    // next link. A list result has already opened its picker inside
                    // parseAndDownload.
                    if (error == null) {
                        linkField.setText("");
                        titleField.setText("");
                    } else {
                        JOptionPane.showMessageDialog(this, error, res.getString("message"), JOptionPane.WARNING_MESSAGE);
                    }
                });
            });
        });
        JButton startAllButton = new JButton(res.getString("startAll"));
        startAllButton.addActionListener(e -> startAll());
        JButton exportButton = new JButton(res.getString("exportAllUrl"));
        exportButton.addActionListener(e -> {
            // Shows the exported links in an editable text area inside a dialog, so they can be
            // copied. BatchUrlTab.parseLines reads the same format.
            JTextArea textArea = new JTextArea(MainWindowTable.getINSTANCE().exportAllUrl(), 15, 60);
            JOptionPane.showMessageDialog(this, new JScrollPane(textArea), res.getString("exportAllUrl"),
                    JOptionPane.PLAIN_MESSAGE);
        });
        JPanel panel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        panel.add(new JLabel(res.getString("url")));
        panel.add(linkField);
        panel.add(new JLabel(res.getString("newTitle")));
        panel.add(titleField);
        panel.add(parseButton);
        panel.add(startAllButton);
        panel.add(exportButton);
        return panel;
    }

    private JPopupMenu createRowMenu() {
        DownloadWindowsService downloadWindowsService = DownloadWindowsService.getINSTANCE();
        MainWindowTable mainWindowTable = MainWindowTable.getINSTANCE();
        JPopupMenu menu = new JPopupMenu();
        addRowAction(menu, "pause", (row, item) -> downloadWindowsService.tempStopDownload(item));
        addRowAction(menu, "cancel", (row, item) -> {
            // Stops the transfer first, then updates the row through MainWindowTable.
            downloadWindowsService.cancelDownload(item);
            mainWindowTable.cancelRow(row);
        });
        addRowAction(menu, "retry", (row, item) -> downloadWindowsService.doRetry(item, downloadTable));
        addRowAction(menu, "reExtract", (row, item) -> downloadWindowsService.retryExtract(item, downloadTable));
        // The transfer is cancelled, the table row is removed and then the stored record is
        // deleted.
        addRowAction(menu, "delete", (row, item) -> {
            downloadWindowsService.cancelDownload(item);
            mainWindowTable.deleteRow(row);
            DownloaderItemService.getINSTANCE().delete(item);
        });
        addRowAction(menu, "copySourceUrl", (row, item) -> mainWindowTable.copySourceUrl(row));
        // The text from copyDownloadUrl is placed on the system clipboard. copySourceUrl is left
        // to handle its own copying.
        addRowAction(menu, "copyDownloadUrl", (row, item) -> Toolkit.getDefaultToolkit().getSystemClipboard()
                .setContents(new StringSelection(mainWindowTable.copyDownloadUrl(row)), null));
        return menu;
    }

    /**
     * 菜单项作用于选中的行, 从后往前处理, 删除行时前面的行号不变。
     */
    private void addRowAction(JPopupMenu menu, String key, BiConsumer<Integer, DownloaderItem> action) {
        JMenuItem menuItem = new JMenuItem(res.getString(key));
        menuItem.addActionListener(e -> {
            int[] rows = downloadTable.getSelectedRows();
            for (int i = rows.length - 1; i >= 0; i--) {
                // Selected indexes belong to the view. Converting them keeps actions on the right
                // item if the view is sorted.
                int row = downloadTable.convertRowIndexToModel(rows[i]);
                action.accept(row, (DownloaderItem) MainWindowTable.getINSTANCE().getTableModel()
                        .getValueAt(row, DownloaderItem.SELF_INDEX));
            }
        });
        menu.add(menuItem);
    }

    /**
     * 全部开始: 把不在下载中的行置为等待, 再逐行开始下载。
     */
    private void startAll() {
        MainWindowTable mainWindowTable = MainWindowTable.getINSTANCE();
        // allStartAction runs first, so rows it resets to NONE are picked up by the loop below.
        mainWindowTable.allStartAction();
        for (int i = 0; i < mainWindowTable.getTableModel().getRowCount(); i++) {
            DownloaderItem item = (DownloaderItem) mainWindowTable.getTableModel().getValueAt(i, DownloaderItem.SELF_INDEX);
            // Only items whose status is NONE are started. Rows in any other state are left alone.
            if (item.getDownloadStatusEnum() == DownloadStatusEnum.NONE) {
                try {
                    DownloadWindowsService.getINSTANCE().startDownload(item);
                } catch (Exception ex) {
                    log.warn("start download fail: {}", item.getTitle(), ex);
                    // A row that fails to start is marked FAIL, and its message is kept as the
                    // progress text, so the other rows still start.
                    item.setDownloadStatusEnum(DownloadStatusEnum.FAIL).setDownloadProcess(ex.getMessage());
                }
            }
        }
    }
}
