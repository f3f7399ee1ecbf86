/*
 * Defines the column layout for a table of extracted resources and builds a DefaultTableModel from
 * it. The columns are title, link, type, a selection checkbox, submit state and the item itself.
 */
package com.obdavex.client.model;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;

import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

public class ExtractResourceItemListTable {
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());

    public static Object[] getHeaders() {
        // These headers are fixed text rather than coming from the resource bundle; the blank last
        // one is for the self column.
        return new Object[]{"标题", "链接", "类型", "选择", "提交状态", ""
        };
    }

    public static boolean[] getEditable() {
        // Only the selection column, index 3, is editable.
        return new boolean[]{false, false, false, true, false};
    }

    public static Class<?>[] getColumnTypes() {
        // Boolean for the selection column makes JTable render it as a checkbox.
        return new Class<?>[]{String.class, String.class, String.class, Boolean.class, String.class, ExtractResourceItemModel.class};
    }

    public static DefaultTableModel prepareTableModel() {
        return new DefaultTableModel(null, getHeaders()) {
            /**
             * @param columnIndex 列下标
             * @return 获取每列的数据类型
             */
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                Class<?>[] classes = getColumnTypes();
                // Indexes outside the array fall back to Object, so the array may be shorter than
                // the header list.
                if (columnIndex < classes.length && columnIndex >= 0) {
                    return classes[columnIndex];
                } else {
                    return Object.class;
                }
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                boolean[] editable = getEditable();
                // Indexes past the editable array, such as the self column at 5, are treated as
                // not editable.
                if (columnIndex < editable.length && columnIndex >= 0) {
                    return editable[columnIndex];
                } else {
                    return false;
                }
            }
        };
    }


    /**
     * Ordinals give each column's index in the header and type arrays.
     */
    public enum header {
        title,
        url,
        type,
        selectState,
        extractState,
        self
    }
}
