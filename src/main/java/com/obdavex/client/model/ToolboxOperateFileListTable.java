/*
 * Supplies the column setup for the toolbox's table of files to process: file name, select
 * checkbox, progress text and a blank-headed column holding the File. Header names the four
 * columns in the same order.
 */
package com.obdavex.client.model;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;

import java.io.File;
import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

/**
 * 工具箱待处理文件列表表格模型。
 */
public class ToolboxOperateFileListTable {

    public enum Header {
        filename, select_status, process, file
    }

    /**
     * Resolved once when the class initializes from the configured language index, so headers keep
     * the language that was set then.
     */
    private final static ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());

    public ToolboxOperateFileListTable() {
    }

    public static Object[] getHeaders() {
        return new Object[]{res.getString("fileName"), res.getString("select"), res.getString("speed"), ""};
    }

    /**
     * Three entries cover four columns. Only the select column is editable, and the File column
     * lies outside the array, so the bounds check reports it as not editable.
     */
    public static boolean[] getEditable() {
        return new boolean[]{false, true, false};
    }

    public static Class<?>[] getColumnTypes() {
        return new Class<?>[]{String.class, Boolean.class, String.class, File.class};
    }

    public static DefaultTableModel prepareTableModel() {
        return new DefaultTableModel(null, ToolboxOperateFileListTable.getHeaders()) {

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                Class<?>[] classes = ToolboxOperateFileListTable.getColumnTypes();
                if (columnIndex < classes.length && columnIndex >= 0) {
                    return classes[columnIndex];
                }
                return Object.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                boolean[] editable = ToolboxOperateFileListTable.getEditable();
                if (columnIndex < editable.length && columnIndex >= 0) {
                    return editable[columnIndex];
                }
                return false;
            }

        };
    }

}
