/*
 * Contract for an upload destination: report whether it is usable, upload the file an
 * UploadFileParam describes, look up file metadata by path, and close.
 */
package com.obdavex.client.upload;

import com.obdavex.client.model.cache.FileMeta;

import java.io.Closeable;

public interface CacheConnection extends Closeable {

    boolean checkUseStatus() throws Exception;


    void upload(UploadFileParam uploadFileParam) throws Exception;



    /**
     * 检出文件
     */
    FileMeta checkFile(String path);


}
