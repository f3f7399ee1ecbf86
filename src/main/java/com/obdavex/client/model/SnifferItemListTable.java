/*
 * Supplies the column setup for the table of sniffed requests: URL, request type, a select
 * checkbox, submit status and a blank-headed column holding the SnifferItemModel. The header enum
 * names those five columns in the same order.
 */
package com.obdavex.client.model;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;

import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

public class SnifferItemListTable {

    public enum header {
        filename, type, selectState, downloadState, self
    }

    /**
     * Resolved once when the class initializes, so headers follow the language in effect at that
     * moment.
     */
    private final static ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());

    public SnifferItemListTable() {
    }


    public static Object[] getHeaders() {
        return new Object[]{res.getString("url"), res.getString("requestType"), res.getString("select"), res.getString("submitStatus"), ""};
    }

    /**
     * Four entries cover five columns. Only column 2, the checkbox, is editable, and column 4 lies
     * outside the array, so isCellEditable returns false for it through the bounds check.
     */
    public static boolean[] getEditable() {
        return new boolean[]{false, false, true, false};
    }

    public static Class<?>[] getColumnTypes() {
        return new Class<?>[]{String.class, String.class, Boolean.class, String.class, SnifferItemModel.class};
    }

    public static DefaultTableModel prepareTableModel() {
        return new DefaultTableModel(null, SnifferItemListTable.getHeaders()) {

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                Class<?>[] classes = SnifferItemListTable.getColumnTypes();
                if (columnIndex < classes.length && columnIndex >= 0) {
                    return classes[columnIndex];
                }
                return Object.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                boolean[] editable = SnifferItemListTable.getEditable();
                if (columnIndex < editable.length && columnIndex >= 0) {
                    return editable[columnIndex];
                }
                return false;
            }

        };
    }
}
