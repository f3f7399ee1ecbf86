/*
 * Static upload entry point taking a cache endpoint, object name, local file path and callback
 * URL, body and variables.
 */
package com.obdavex.client.upload;

import com.obdavex.client.model.cache.CacheEndpoint;

import java.util.Map;

public class AliOSSUploader {

    public static void uploadFile(CacheEndpoint videoCacheEndpoint, String objectName, String filePath, String callbackUrl, String callbackBody, Map<String, String> callbackVar) {

    }

}
