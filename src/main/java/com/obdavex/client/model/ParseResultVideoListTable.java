/*
 * Supplies the column setup for the table of parsed videos: a title, a select checkbox and a
 * blank-headed column holding the VideoListItem. Header text comes from the client bundle in the
 * configured language.
 */
package com.obdavex.client.model;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.model.VideoListItem;

import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

/**
 * 解析结果视频列表表格模型。
 */
public class ParseResultVideoListTable {

    /**
     * Loaded once when the class initializes, using the language index from ConfigUtil. An index
     * outside LocaleEnum makes class initialization fail, and a later language change does not
     * reach headers built afterwards.
     */
    private final static ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());


    public ParseResultVideoListTable() {
    }


    public static Object[] getHeaders() {
        return new Object[]{res.getString("title"), res.getString("select"), ""};
    }

    /**
     * Only the select column is editable, so the checkbox can be toggled while titles stay fixed.
     */
    public static boolean[] getEditable() {
        return new boolean[]{false, true, false};
    }

    public static Class<?>[] getColumnTypes() {
        return new Class<?>[]{String.class, Boolean.class, VideoListItem.class};
    }

    public static DefaultTableModel prepareTableModel() {
        return new DefaultTableModel(null, ParseResultVideoListTable.getHeaders()) {

            @Override
            public Class<?> getColumnClass(int columnIndex) {
                Class<?>[] classes = ParseResultVideoListTable.getColumnTypes();
                if (columnIndex < classes.length && columnIndex >= 0) {
                    return classes[columnIndex];
                }
                return Object.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                boolean[] editable = ParseResultVideoListTable.getEditable();
                if (columnIndex < editable.length && columnIndex >= 0) {
                    return editable[columnIndex];
                }
                return false;
            }

        };
    }

}
