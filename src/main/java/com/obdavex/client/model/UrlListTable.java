/*
 * Supplies the column setup for the batch URL table: index, title, URL, select, parse result and a
 * blank-headed column holding the BatchUrlItem. The header enum lists those six columns in the
 * same order.
 */
package com.obdavex.client.model;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.model.BatchUrlItem;

import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

/**
 * 批量链接列表表格模型。
 */
public class UrlListTable {

    public enum header {
        index, filename, url, selectState, parseState, self
    }

    /**
     * Resolved once when the class initializes, so headers keep the language that was selected at
     * that moment.
     */
    private final static ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());


    public UrlListTable() {
    }


    public static Object[] getHeaders() {
        //序号,标题,url,选择状态,解析结果,self
        return new Object[]{res.getString("index"), res.getString("title"), "Url", res.getString("select"), res.getString("extractResult"), ""};
    }

    /**
     * The first four columns, index and URL included, can be edited in place; the parse result and
     * the item column are read-only.
     */
    public static boolean[] getEditable() {
        return new boolean[]{true, true, true, true, false, false};
    }

    public static Class<?>[] getColumnTypes() {
        return new Class<?>[]{String.class, String.class, String.class, Boolean.class, String.class, BatchUrlItem.class};
    }

    /**
     * Column classes let JTable show the Boolean select column as a checkbox. Any index outside
     * the arrays gets Object and is read-only.
     */
    public static DefaultTableModel prepareTableModel() {
        return new DefaultTableModel(null, UrlListTable.getHeaders()) {

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                Class<?>[] classes = UrlListTable.getColumnTypes();
                if (columnIndex < classes.length && columnIndex >= 0) {
                    return classes[columnIndex];
                }
                return Object.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                boolean[] editable = UrlListTable.getEditable();
                if (columnIndex < editable.length && columnIndex >= 0) {
                    return editable[columnIndex];
                }
                return false;
            }

        };
    }
}
