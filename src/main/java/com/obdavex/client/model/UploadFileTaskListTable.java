/*
 * Holds the column layout of the upload task table. Labels, value types and editability are
 * parallel arrays by column index. prepareTableModel returns an empty DefaultTableModel that
 * answers type and editability lookups from them.
 */
package com.obdavex.client.model;

import com.obdavex.client.model.cache.UploadFileInfo;

import javax.swing.table.DefaultTableModel;

/**
 * Upload task table metadata.
 */
public class UploadFileTaskListTable {

    /**
     * The constants follow the header order and end with myself, typed as UploadFileInfo for the
     * row's task object.
     */
    public enum Header {
        //  文件	状态	最近更新时间	选择状态 进度
        filename, status, updateTime, selectStatus, process, myself
    }

    public static Object[] getHeaders() {
        return new Object[]{"文件", "状态", "最近更新时间", "选择", "进度", ""};
    }

    /**
     * Only the selection column, index 3, is editable; index 5 has no entry and falls to the
     * bounds check as false.
     */
    public static boolean[] getEditable() {
        return new boolean[]{false, false, false, true, false};
    }

    public static Class<?>[] getColumnTypes() {
        return new Class[]{String.class, String.class, String.class, Boolean.class, String.class, UploadFileInfo.class};
    }

    public static DefaultTableModel prepareTableModel() {
        return new DefaultTableModel(null, getHeaders()) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                Class<?>[] classes = getColumnTypes();
                // Indices past either end, such as 6 or -1, report Object instead of throwing.
                if (columnIndex >= classes.length || columnIndex < 0) {
                    return Object.class;
                }

                return classes[columnIndex];
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {

                boolean[] booleans = getEditable();
                if (columnIndex >= booleans.length || columnIndex < 0) {
                    return false;
                }

                return booleans[columnIndex];
            }
        };
    }
}
