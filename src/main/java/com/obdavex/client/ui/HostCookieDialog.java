/*
 * Lets the user view, save, delete and clear the stored cookie for each video host through
 * HostCookieService. The table is a read-only snapshot that refresh rebuilds after every change.
 * Picking a row copies its host and cookie into the combo box and text area. The save and delete
 * buttons act on whatever host the combo box shows, not on the selected table row.
 */
package com.obdavex.client.ui;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.model.HostCookieEntity;
import com.obdavex.client.service.HostCookieService;
import com.obdavex.common.enums.VideoHostEnum;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;

/**
 * 网站 cookie: 列表, 为网站保存 cookie, 删除, 清空。
 */
public class HostCookieDialog extends JDialog {

    /**
     * Columns are host, cookie and creation time. refresh fills them in that order, and the
     * selection listener reads the host from column 0 and the cookie from column 1.
     */
    private final DefaultTableModel tableModel = new DefaultTableModel(new Object[]{
            MainWindow.res.getString("site"), MainWindow.res.getString("cookie"), MainWindow.res.getString("createTime")}, 0) {
        @Override
        public boolean isCellEditable(int row, int column) {
            return false;
        }
    };

    private final JComboBox<VideoHostEnum> hostBox = new JComboBox<>(VideoHostEnum.values());

    private final JTextArea contentArea = new JTextArea(5, 50);

    /**
     * The dialog is modeless, so show returns as soon as the dialog is visible, and each call
     * opens a new window. A null host leaves the combo box on the first enum constant, which
     * JComboBox selects by default.
     */
    public static void show(Component parent, VideoHostEnum host) {
        HostCookieDialog dialog = new HostCookieDialog(parent);
        if (host != null) {
            dialog.hostBox.setSelectedItem(host);
        }
        dialog.setVisible(true);
    }

    private HostCookieDialog(Component parent) {
        // A Window parent is used as the owner directly; any other component is replaced by its
        // enclosing window.
        super(parent instanceof Window window ? window : SwingUtilities.getWindowAncestor(parent),
                MainWindow.res.getString("siteCookie"), ModalityType.MODELESS);
        JTable table = new JTable(tableModel);
        table.getSelectionModel().addListSelectionListener(e -> {
            int row = table.getSelectedRow();
            // Clearing the rows in refresh can fire this listener while getSelectedRow is -1, so
            // this guard skips that case.
            if (row >= 0) {
                // Hosts are stored as the enum constant name, so match turns the stored text back
                // into a constant for the combo box.
                hostBox.setSelectedItem(VideoHostEnum.match((String) tableModel.getValueAt(row, 0)));
                contentArea.setText((String) tableModel.getValueAt(row, 1));
            }
        });
        JButton saveButton = new JButton(MainWindow.res.getString("save"));
        saveButton.addActionListener(e -> {
            // Blank input is ignored; otherwise surrounding whitespace is trimmed before the
            // cookie is stored.
            if (StrUtil.isNotBlank(contentArea.getText())) {
                HostCookieService.INSTANCE.save(((VideoHostEnum) hostBox.getSelectedItem()).name(), contentArea.getText().trim());
                refresh();
            }
        });
        JButton deleteButton = new JButton(MainWindow.res.getString("delete"));
        deleteButton.addActionListener(e -> {
            // Deletes by the host in the combo box and then empties the editor, whichever table
            // row is selected.
            HostCookieService.INSTANCE.deleteCookieByHost(((VideoHostEnum) hostBox.getSelectedItem()).name());
            contentArea.setText("");
            refresh();
        });
        JButton clearButton = new JButton(MainWindow.res.getString("clearAll"));
        clearButton.addActionListener(e -> {
            if (JOptionPane.showConfirmDialog(this, MainWindow.res.getString("clearAll") + "?", MainWindow.res.getString("message"),
                    JOptionPane.OK_CANCEL_OPTION) == JOptionPane.OK_OPTION) {
                HostCookieService.INSTANCE.clearAllCookie();
                refresh();
            }
        });
        JPanel edit = new JPanel(new BorderLayout());
        edit.add(hostBox, BorderLayout.NORTH);
        edit.add(new JScrollPane(contentArea), BorderLayout.CENTER);
        JPanel buttons = new JPanel();
        buttons.add(saveButton);
        buttons.add(deleteButton);
        buttons.add(clearButton);
        edit.add(buttons, BorderLayout.SOUTH);
        JSplitPane splitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), edit);
        splitPane.setDividerLocation(200);
        add(splitPane, BorderLayout.CENTER);
        refresh();
        setSize(720, 480);
        setLocationRelativeTo(parent);
    }

    private void refresh() {
        // Rebuilds from scratch: every row is dropped, then each entity from listAll is added, so
        // the table always mirrors the stored cookies.
        tableModel.setRowCount(0);
        for (HostCookieEntity entity : HostCookieService.INSTANCE.listAll()) {
            tableModel.addRow(new Object[]{entity.getHost(), entity.getContent(), entity.getCreateTime()});
        }
    }
}
