/*
 * Defines the column layout of the Swing table that pairs videos with subtitle files to merge.
 * Headers, editability and types are parallel arrays by column index, read by the overrides of the
 * empty model that prepareTableModel returns.
 */
package com.obdavex.client.model;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.util.ConfigUtil;

import java.util.ResourceBundle;

import javax.swing.table.DefaultTableModel;

public class ToolBatchMergeSubtitleVideoListTable {

    public enum Header {
        // 视频路径	弹幕路径 选择状态 进度
        videoPath, subtitlePath, select_status,process, myself
    }

    /**
     * Loaded at class initialization from the "client" bundle, using the locale picked by the
     * configured language index.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());

    public static Object[] getHeaders(){
        return new Object[]{"视频路径", "弹幕路径", "选择", "进度", ""};
    }
    
    /**
     * Both path columns and the selection column accept edits and progress is read-only; the last
     * column, index 4, has no entry here, so the bounds check reports false.
     */
    public static boolean[] getEditable(){
        return new boolean[]{true, true, true, false};
    }

    public static Class<?>[] getColumnTypes(){
        return new Class[]{String.class, String.class, Boolean.class, String.class, BatchMergeSubtitleVideoItem.class};
    }

     public static DefaultTableModel prepareTableModel(){
        return new DefaultTableModel(null, getHeaders()){
            @Override
            public Class<?> getColumnClass(int columnIndex) { 
                Class<?>[] classes = getColumnTypes();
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
