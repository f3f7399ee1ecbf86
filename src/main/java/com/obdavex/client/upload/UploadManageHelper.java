/*
 * Reads the configured upload destination and installs a matching cache connection into the file
 * manage service. The configured number selects an UploadDestinationEnum constant by ordinal, and
 * zero or less leaves the current connection untouched. Each branch builds its connection from a
 * different config value: an S3 URL, a tool path for either cloud drive tool, or a destination
 * directory for file copying.
 */
package com.obdavex.client.upload;

import com.obdavex.client.enums.UploadDestinationEnum;
import com.obdavex.client.model.cache.CacheEndpoint;
import com.obdavex.client.service.FileManageService;
import com.obdavex.client.upload.impl.AliyunpanCacheConnection;
import com.obdavex.client.upload.impl.BypyCacheConnection;
import com.obdavex.client.upload.impl.FileCopyCacheConnection;
import com.obdavex.client.upload.impl.MinioVideoCacheConnection;
import com.obdavex.client.util.ConfigUtil;

import java.net.MalformedURLException;

public class UploadManageHelper {

    public static void setUploadInfo() {
        ConfigUtil configUtil = ConfigUtil.getInstance();
        // values() is indexed by ordinal, so the stored number must follow the enum's declaration
        // order; a number past the last constant throws ArrayIndexOutOfBoundsException.
        if (configUtil.getUploadDestSelect() > 0) {
            UploadDestinationEnum uploadDestinationEnum = UploadDestinationEnum.values()[configUtil.getUploadDestSelect()];
            CacheConnection cacheConnection = null;
            switch (uploadDestinationEnum) {
                case S3 -> {
                    CacheEndpoint cacheEndpoint = null;
                    try {
                        // A malformed S3 URL is rethrown as IllegalArgumentException, keeping the
                        // original message and cause.
                        cacheEndpoint = new CacheEndpoint(configUtil.getS3Url());
                    } catch (MalformedURLException e) {
                        throw new IllegalArgumentException(e.getMessage(), e);
                    }
                    cacheConnection = new MinioVideoCacheConnection(cacheEndpoint);

                }
                case aliyunpan -> {
                    cacheConnection = new AliyunpanCacheConnection(configUtil.getAliyunpanToolPath());
                }

                case baiduyunpan -> {
                    cacheConnection = new BypyCacheConnection(configUtil.getBaiduyunpanToolPath());
                }
                case fileCopy -> {
                    cacheConnection = new FileCopyCacheConnection(configUtil.getFileCopyDestPath());

                }
            }
            // If the selected constant matches none of the cases above, cacheConnection is still
            // null and null is what gets set.
            FileManageService.getINSTANCE().setCacheConnection(cacheConnection);
        }

    }
}
