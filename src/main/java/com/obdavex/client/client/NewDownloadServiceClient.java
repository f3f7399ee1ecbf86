/*
 * Singleton client that serializes each request object to JSON, sends it through
 * BaseClient.retryRequest to a fixed backend path, and turns the reply into a Result or its data
 * via resultTransfer. extract is the one method that reads the response code itself, mapping it
 * either to returned data or to a specific exception. Its localized messages come from a resource
 * bundle whose locale is set when the class loads. All calls share the host-failure counter kept
 * in the single instance.
 */
package com.obdavex.client.client;

import cn.hutool.json.JSONUtil;

import com.obdavex.client.enums.LocaleEnum;
import com.obdavex.client.exceptions.HostNotSupportException;
import com.obdavex.client.exceptions.UserException;
import com.obdavex.client.model.DownloadFailReportParam;
import com.obdavex.client.model.PostExtractParam;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.component.Result;
import com.obdavex.common.enums.ClientSourceEnum;
import com.obdavex.common.model.CmdParam;
import com.obdavex.common.model.TranslateRequest;
import com.obdavex.common.model.VideoDownloadParam;
import com.obdavex.common.model.VideoDownloadResultVo;
import com.obdavex.common.model.VideoDownloadStatusVo;
import com.obdavex.common.model.VideoInfo;
import com.obdavex.common.model.VideoList;
import com.obdavex.common.net.RequestParam;

import java.io.IOException;
import java.util.ResourceBundle;

public class NewDownloadServiceClient extends BaseClient {

    /**
     * Single shared instance; the constructor is private.
     */
    public static NewDownloadServiceClient INSTANCE = new NewDownloadServiceClient();

    /**
     * The bundle's locale is fixed when the class loads, so later language changes do not affect
     * these messages.
     */
    private final static ResourceBundle res = ResourceBundle.getBundle("client", LocaleEnum.values()[ConfigUtil.getInstance().getLanguageSelected()].getLocale());

    private NewDownloadServiceClient() {
    }

    /**
     * Returns either a VideoList or a VideoInfo, so callers must check the runtime type. Server
     * error codes become exceptions below.
     */
    public Object extract(PostExtractParam param) throws Exception {
        RequestParam requestParam = new RequestParam();
        // 65 s read timeout with 4 attempts gives up to about 260 s of read waiting before extract
        // fails.
        requestParam.setReadTimeout(65000)
                .setBody(JSONUtil.toJsonStr(param));
        // Each failed attempt also counts toward moving clientIndex in markHostException. With
        // four failures the counter reaches three once, so the index moves once and the counter
        // ends at one.
        String content = retryRequest(requestParam, "/api/video/extract", 4);
        Result result = null;
        try {
            // First parsed untyped, only to read code and message before choosing the data type.
            result = JSONUtil.toBean(content, Result.class);
        } catch (Exception e) {
            throw new IOException("（云解析）请求失败，请重试：" + e.getMessage());
        }

        if (result.getCode() == 200) {
            // 属于多集视频，则取videoList对象
            if (content.contains("\"videoListItemList\"")) {
                Result<VideoList> videoListResult = resultTransfer(content, VideoList.class);
                return videoListResult.getData();
            }
            // 分集视频视为单集视频
            Result<VideoInfo> videoInfoResult = resultTransfer(content, VideoInfo.class);
            return videoInfoResult.getData();
        } else if (result.getCode() == 403) {
            throw new UserException(res.getString("notHaveRightVisitPleaseUpdate"));
        } else if (result.getMessage().contains("网站不支持")) {
            throw new HostNotSupportException();
        } else {
            throw new IOException(result.getMessage());
        }
    }

    /**
     * The response text is not read. The caller learns of a failure only through an IOException
     * from the last of the two attempts.
     */
    public void downloadFailReport(DownloadFailReportParam param) throws Exception {
        RequestParam requestParam = new RequestParam();
        requestParam.setBody(JSONUtil.toJsonStr(param))
                .setRequestMethod(RequestParam.POST_METHOD);
        retryRequest(requestParam, "/api/report/downloadFailReport");
    }

    /**
     * Returns the whole Result rather than its data, so the caller must check the code. Two
     * attempts are made.
     */
    public Result<VideoDownloadStatusVo> requestServerDownload(VideoDownloadParam videoDownloadParam) throws Exception {
        // Writes source into the caller's object, so the caller's instance is changed too.
        videoDownloadParam.setSource(ClientSourceEnum.downloader.name());
        RequestParam requestParam = new RequestParam();
        requestParam.setBody(JSONUtil.toJsonStr(videoDownloadParam));
        String content = retryRequest(requestParam, "/api/video/doDownload");
        return resultTransfer(content, VideoDownloadStatusVo.class);
    }

    public Result<VideoDownloadResultVo> getDownloadInfo(VideoDownloadParam videoDownloadParam) throws Exception {
        videoDownloadParam.setSource(ClientSourceEnum.downloader.name());
        RequestParam requestParam = new RequestParam();
        requestParam.setBody(JSONUtil.toJsonStr(videoDownloadParam));
        // retryRequest fills the base headers again on every attempt.
        fillBaseHeader(requestParam);
        String content = retryRequest(requestParam, "/api/video/getDownloadInfo");
        return resultTransfer(content, VideoDownloadResultVo.class);
    }

    /**
     * Returns the Result with data typed as String. The caller checks its code.
     */
    public Result<String> getCmdResult(CmdParam cmdParam) throws Exception {
        RequestParam requestParam = new RequestParam();
        // POST is set explicitly here and in the other report, command and translate calls.
        requestParam.setBody(JSONUtil.toJsonStr(cmdParam))
                .setRequestMethod(RequestParam.POST_METHOD);
        String content = retryRequest(requestParam, "/api/cmd/execCmd");
        return resultTransfer(content, String.class);
    }

    public Result<String> translate(TranslateRequest translateRequest) throws Exception {
        RequestParam requestParam = new RequestParam();
        requestParam.setBody(JSONUtil.toJsonStr(translateRequest))
                .setRequestMethod(RequestParam.POST_METHOD);
        String content = retryRequest(requestParam, "/api/tools/translate");
        return resultTransfer(content, String.class);
    }
}
