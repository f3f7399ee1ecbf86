/*
 * Stores cache objects as plain files under a local destination directory. The object name becomes
 * a relative path, uploads copy the local file there, and checkFile reports the size of whatever
 * already exists at that path.
 */
package com.obdavex.client.upload.impl;

import cn.hutool.core.io.FileUtil;

import com.obdavex.client.model.cache.FileMeta;
import com.obdavex.client.upload.CacheConnection;
import com.obdavex.client.upload.UploadFileParam;

import java.io.File;
import java.io.IOException;

public class FileCopyCacheConnection implements CacheConnection {
    private String destDir;

    public FileCopyCacheConnection(String destDir) {
        this.destDir = destDir;
    }

    @Override
    public boolean checkUseStatus() throws Exception {
        // A local copy target needs no login, so it is always reported usable.
        return true;
    }

    @Override
    public void upload(UploadFileParam uploadFileParam) throws Exception {
        // Object "a/b.mp4" with destDir "/cache" gives "/cache/a/b.mp4". The final true lets
        // Hutool's copy overwrite an existing file.
        String destPath = destDir + File.separator + uploadFileParam.getObjectName();
        FileUtil.copy(uploadFileParam.getLocalFile(), new File(destPath), true);
    }

    @Override
    public FileMeta checkFile(String objectName) {
        String destPath = destDir + File.separator + objectName;
        File file = new File(destPath);
        // Any existing path counts as a hit. The returned meta is marked as a non-directory and
        // carries the current byte length.
        if (file.exists()) {
            FileMeta fileMeta = new FileMeta();
            fileMeta.setObjectName(objectName)
                    .setDir(false)
                    .setLength(file.length());
            return fileMeta;
        }
        return null;
    }

    @Override
    public void close() throws IOException {

    }
}
