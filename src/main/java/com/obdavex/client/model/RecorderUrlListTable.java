/*
 * Describes the columns of the Swing table that lists recorder URLs. Header labels, per-column
 * editability and value types sit in parallel arrays indexed by column. prepareTableModel builds
 * an empty DefaultTableModel that answers column-class and editability queries from those arrays.
 */
package com.obdavex.client.model;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.model.BatchUrlItem;

import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

public class RecorderUrlListTable {

    /**
     * The seven constants are in the same order as the seven entries in each array below, and
     * myself is last, typed as BatchUrlItem for the row's object.
     */
    public enum header {
        //  链接	主播	名称	直播间描述  选择状态 进度
        url, author, title, note,  selectStatus,process, myself
    }

    /**
     * Loaded during class initialization; the configured language index picks the LocaleEnum
     * constant, and an index outside its range fails the class load.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());

    public static Object[] getHeaders(){
        return new Object[]{"链接", "自定义主播名", "自定义直播间名称", "备注",  "选择", "解析结果", ""};
    }
    
    public static boolean[] getEditable(){
        return new boolean[]{true, true, true, true, true, false, false};
    }

    public static Class<?>[] getColumnTypes(){
        return new Class[]{String.class, String.class, String.class, String.class, Boolean.class, String.class, BatchUrlItem.class};
    }

     public static DefaultTableModel prepareTableModel(){
        return new DefaultTableModel(null, getHeaders()){
            @Override
            public Class<?> getColumnClass(int columnIndex) { 
                Class<?>[] classes = getColumnTypes();
                // Indices outside the type array, such as 7 or -1, report Object instead of
                // throwing.
                if(columnIndex >= classes.length || columnIndex < 0){
                    return Object.class; 
                }

                return classes[columnIndex]; 
            }

            @Override
            public boolean isCellEditable(int rowIndex, int columnIndex) { 
                
                boolean[] booleans = getEditable();
                if(columnIndex >= booleans.length || columnIndex < 0){
                    return false; 
                }

                return booleans[columnIndex]; 
            }
        };
    }
}
