/*
 * Stores cache objects in a MinIO bucket through the Java MinIO SDK. The base class creates the
 * client with createClient from the endpoint's URL and keys, and supplies the bucket. Usability
 * means the bucket exists. Uploads stream the data through a progress-reporting wrapper, and
 * checkFile reads the object's size with a stat call.
 */
package com.obdavex.client.upload.impl;

import com.obdavex.client.model.cache.CacheEndpoint;
import com.obdavex.client.model.cache.FileMeta;
import com.obdavex.client.upload.BaseCacheConnection;
import com.obdavex.client.upload.UploadFileParam;
import com.obdavex.client.upload.progress.ProgressStream;

import io.minio.BucketExistsArgs;
import io.minio.MinioClient;
import io.minio.PutObjectArgs;
import io.minio.StatObjectArgs;
import io.minio.StatObjectResponse;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.InputStream;

public class MinioVideoCacheConnection extends BaseCacheConnection<MinioClient> {

    private MinioClient shareUrlClient;

    public MinioVideoCacheConnection(CacheEndpoint videoCacheEndpoint) {
        super(videoCacheEndpoint);
    }

    @Override
    protected MinioClient createClient(CacheEndpoint videoCacheEndpoint) {
        // Builds the client from the endpoint URL and the access and secret keys in the cache
        // endpoint.
        return MinioClient.builder()
                .endpoint(videoCacheEndpoint.getEndpoint())
                .credentials(videoCacheEndpoint.getAccessKey(), videoCacheEndpoint.getSecretKey())
                .build();
    }

    @Override
    public boolean checkUseStatus() throws Exception {
        // Usable only when the configured bucket exists. Errors from the call propagate to the
        // caller.
        return getClient().bucketExists(BucketExistsArgs.builder()
                .bucket(bucket)
                .build());

    }

    @Override
    public void upload(UploadFileParam uploadFileParam) throws Exception {
        InputStream inputStream = null;
        // A supplied stream takes precedence over opening the local file. The length below is
        // still read from getLocalFile, so a local file must be set in both cases.
        if (uploadFileParam.getInputStream() != null) {
            inputStream = uploadFileParam.getInputStream();
        } else {
            inputStream = new FileInputStream(uploadFileParam.getLocalFile());
        }
        // The progress wrapper gets the object name and the local file length, so the listener can
        // report how much of the total has been read.
        InputStream pis = new BufferedInputStream(new ProgressStream(uploadFileParam.getObjectName(), uploadFileParam.getLocalFile().length(), inputStream, uploadFileParam.getStreamProgressListener()));
        try {
            // The part size is 32 MiB (1024 * 1024 * 32 = 33,554,432 bytes). The SDK uses it to
            // split the stream for multipart upload.
            client.putObject(PutObjectArgs.builder()
                    .bucket(bucket)
                    .object(uploadFileParam.getObjectName())
                    .stream(pis, uploadFileParam.getLocalFile().length(), 1024 * 1024 * 32)
                    .build());
        } finally {
            // 关闭文件, 以便"上传后删除本地文件"能删除
            pis.close();
        }
    }

    @Override
    public FileMeta checkFile(String objectName) {
        StatObjectArgs args = StatObjectArgs.builder()
                .bucket(bucket)
                .object(objectName)
                .build();
        try {
            // statObject succeeds only for an existing object. Its size becomes the meta length.
            StatObjectResponse statObjectResponse = client.statObject(args);
            FileMeta fileMeta = new FileMeta();
            fileMeta.setObjectName(objectName).setLength(statObjectResponse.size());
            return fileMeta;
        } catch (Exception e) {
            // Both a "Not Found" error and any other failure end in null, so callers cannot tell a
            // missing object from a connection problem.
            if (e.getMessage() != null && e.getMessage().contains("Not Found")) {
                return null;
            }
            return null;
        }
    }



}
