/*
 * Defines the column layout of the Swing table of videos for batch compression. Headers, column
 * types and editability live in parallel arrays by column index, and prepareTableModel returns an
 * empty model whose overrides read them.
 */
package com.obdavex.client.model;

import javax.swing.table.DefaultTableModel;

public class ToolBatchCompressVideoListTable {

    public enum Header {
        // 视频路径	视频元信息	压缩后视频元信息  选择状态 进度
        videoPath, videoMeta, compressVideoMeta, select_status,process, myself
    }

    public static Object[] getHeaders(){
        return new Object[]{"视频路径", "视频元信息", "压缩后视频元信息", "选择", "进度", ""};
    }
    
    /**
     * Only the selection column, index 3, is editable. This array has five entries for six
     * columns, so index 5 falls to the bounds check and reads false.
     */
    public static boolean[] getEditable(){
        return new boolean[]{false, false, false, true, false};
    }

    public static Class<?>[] getColumnTypes(){
        // Declaring Boolean for the selection column lets JTable use its checkbox renderer and
        // editor.
        return new Class[]{String.class, String.class, String.class, Boolean.class, String.class, BatchCompressVideoItem.class};
    }

    public static DefaultTableModel prepareTableModel(){
        return new DefaultTableModel(null, getHeaders()){
            @Override
            public Class<?> getColumnClass(int columnIndex) { 
                Class<?>[] classes = getColumnTypes();
                // Out-of-range indices fall back to Object.class instead of throwing.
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
