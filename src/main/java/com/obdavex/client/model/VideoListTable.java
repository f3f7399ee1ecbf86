/*
 * Builds the Swing table model for a video list. Column headers are read from the client resource
 * bundle, in the language whose index is stored in the config. Three parallel arrays describe the
 * columns by position: headers, editability and value types. The last column, with an empty
 * header, holds the VideoListItem itself. The model's overrides look up the type and editability
 * arrays by column index.
 */
package com.obdavex.client.model;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.model.VideoListItem;

import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

public class VideoListTable {

    /**
     * Loaded once at class initialisation, so the header language follows the config only at the
     * moment the class is first used.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());

    public static Object[] getHeaders() {
        return new Object[]{
                res.getString("index"),
                res.getString("fileName"),
                res.getString("publishTime"),
                res.getString("duration"),
                res.getString("uploader"),
                res.getString("select"),
                res.getString("extractResult"),
                ""
        };
    }

    public static boolean[] getEditable() {
        // Seven entries against eight columns; the eighth (item) column falls outside the array
        // and isCellEditable reports it as not editable. Only file name and the select checkbox
        // can be edited.
        boolean[] editable = {
                false,
                true,
                false,
                false,
                false,
                true,
                false
        };
        return editable;
    }

    public static Class<?>[] getColumnTypes() {
        Class<?>[] columnTypes = {
                String.class,
                String.class,
                String.class,
                String.class,
                String.class,
                Boolean.class,
                String.class,
                VideoListItem.class
        };
        return columnTypes;
    }

    public static DefaultTableModel prepareTableModel() {
       // Null data gives an empty model with one column per header; rows are added later.
       return  new DefaultTableModel(null, getHeaders()) {
            @Override
            public Class<?> getColumnClass(int columnIndex) {
                Class<?>[] classes = getColumnTypes();
                // Any index outside the type array falls back to Object.class instead of throwing.
                if (columnIndex < classes.length && columnIndex >= 0) {
                    return classes[columnIndex];
                }
                return Object.class;
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) {
                boolean[] editable = getEditable();
                if (columnIndex < editable.length && columnIndex >= 0) {
                    return editable[columnIndex];
                }
                return false;
            }
        };
    }

    /**
     * The constants follow the column order, so each ordinal matches its column position; for
     * example, selectState is 5, the Boolean column.
     */
    public enum header {
        index,filename,createTime,duration,author,selectState,parseState,self
    }
}
