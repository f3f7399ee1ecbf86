/*
 * Runs video-parser commands on the remote download service instead of locally, passing the given
 * parameters through as a CmdParam.
 */
package com.obdavex.client.service;

import com.obdavex.client.client.NewDownloadServiceClient;
import com.obdavex.common.component.Result;
import com.obdavex.common.model.CmdParam;
import com.obdavex.extractor.service.CmdExecutor;

import java.io.IOException;
import java.util.Map;

public class RemoteCmdExecutor implements CmdExecutor {

    NewDownloadServiceClient newDownloadServiceClient = NewDownloadServiceClient.INSTANCE;

    @Override
    public String getNodeJsOuterExecute(Map<String, String> params) throws Exception {
        CmdParam cmdParam = new CmdParam();
        cmdParam.setExecutor("video-parser").setParams(params);
        Result<String> responseBody = newDownloadServiceClient.getCmdResult(cmdParam);
        // An unsuccessful result becomes an IOException carrying the server's message, so callers
        // see it as a failure rather than as empty output.
        if (responseBody.isSuccess()) {
            return responseBody.getData();
        }
        throw new IOException(responseBody.getMessage());
    }
}
