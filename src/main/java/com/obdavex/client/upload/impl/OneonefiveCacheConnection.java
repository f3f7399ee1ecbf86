/*
 * Connects the client to a cloud-drive open API by holding an access and refresh token pair loaded
 * from ConfigUtil. It exchanges an authorization code or a refresh token for new tokens and saves
 * them, uploads local files and looks up existing ones. Every API call sends the access token as a
 * Bearer header, so a stored token or a successful login must come first. An upload goes through
 * an init request, and that reply decides whether the bytes are sent to object storage through
 * AliOSSUploader with temporary credentials.
 */
package com.obdavex.client.upload.impl;

import cn.hutool.crypto.SecureUtil;
import cn.hutool.json.JSONArray;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.obdavex.client.model.cache.CacheEndpoint;
import com.obdavex.client.model.cache.FileMeta;
import com.obdavex.client.upload.AliOSSUploader;
import com.obdavex.client.upload.CacheConnection;
import com.obdavex.client.upload.UploadFileParam;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.net.NetService;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.MyJsonUtil;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OneonefiveCacheConnection implements CacheConnection {

    private static final Logger log = LoggerFactory.getLogger(OneonefiveCacheConnection.class);

    /**
     * Bearer token used by every request; it is null until a saved token exists or login succeeds.
     */
    String accessToken;
    
    /**
     * Only sent by refreshToken(); it is replaced together with accessToken on each successful
     * refresh or login.
     */
    String refreshToken;

    /**
     * Defaults to the shared instance; both tokens are read from it and saved back through it, and
     * setConfigUtil can swap it.
     */
    ConfigUtil configUtil = ConfigUtil.getInstance();
	
	/**
	 * Returns a fixed authorization page address whose redirect carries the code that login(code)
	 * expects.
	 */
	public String getLoginUrl() {
		return "https://115.com/?ac=open&redirect_uri=https%3A%2F%2Fpassportapi.115.com%2Fopen%2Fauthorize%3Fclient_id%3DYOUR_CLIENT_ID%26redirect_uri%3Dhttps%3A%2F%2Fapp.example%26response_type%3Dcode";
	}

    /**
     * Restores the last saved tokens so a new instance can reuse them without logging in again;
     * either may be null.
     */
    public OneonefiveCacheConnection() {
        accessToken = configUtil.get115AccessToken();
        refreshToken = configUtil.get115RefreshToken();
    }

    /**
     * 获取token
     */
    public boolean login(String code) throws Exception {
        // The authorization code is passed to a token-exchange service; a top-level code of 0
        // means the reply also carries both tokens.
        RequestParam requestParam = RequestParam.newInstance("http://203.0.113.10:13838/api/auth/authCodeToToken?code=%s".formatted(code));
        String rsp = NetService.getPage(requestParam);
        Integer rspCode = MyJsonUtil.getOneObjectByKey("code", rsp);
        if (rspCode!= null && rspCode.intValue() == 0) {
            accessToken = MyJsonUtil.getOneObjectByKey("access_token", rsp);
            refreshToken = MyJsonUtil.getOneObjectByKey("refresh_token", rsp);
            // Tokens are saved right away so a later instance's constructor picks them up; any
            // other reply code leaves the current tokens untouched and returns false.
            configUtil.set115AccessToken(accessToken);
            configUtil.set115RefreshToken(refreshToken);
            configUtil.save();
            return true;
        }
        return false;
    }

    @Override
    public boolean checkUseStatus() throws Exception {
        // Usable only when a token is held and the user info call returns a name; getLoginStatus
        // turns any request failure into null, so network or auth errors give false here instead
        // of throwing.
        return accessToken != null && getLoginStatus() != null;
    }

    public void refreshToken() {
        // Nothing is sent when no access token is held, even if a refresh token exists.
        if (accessToken != null) {
            RequestParam requestParam = RequestParam.newInstance("https://passportapi.115.com/open/refreshToken");
            // The refresh token is posted as a form body; the reply is expected to hold a new
            // access_token and refresh_token.
            requestParam.setBody("refresh_token=" + refreshToken)
                    .setRequestMethod(RequestParam.POST_METHOD)
                    .setContentType(RequestParam.URLENCODED_CONTENT_TYPE);
            try {
                //获取一个token
                String content = NetService.getPage(requestParam);
                String newAccessToken = MyJsonUtil.getOneObjectByKey("access_token", content);
                // A reply without access_token counts as failure, and its raw text becomes the
                // exception message.
                if (newAccessToken == null) {
                    throw new IllegalArgumentException(content);
                }
                accessToken = newAccessToken;
                refreshToken = MyJsonUtil.getOneObjectByKey("refresh_token", content);
                configUtil.set115AccessToken(accessToken);
                configUtil.set115RefreshToken(refreshToken);
                configUtil.save();
            } catch (Exception e) {
                // Errors are logged and swallowed; the previous tokens stay both in memory and in
                // the saved config.
                log.error("refresh 115token fail", e);
            }
        }
    }
	
	/**
	 * Runs three stages in order. It fetches temporary storage credentials, then announces the
	 * file by name, size and SHA-1 to the init endpoint, then sends the bytes to object storage
	 * with the init reply's callback settings when that reply asks for it. A non-zero code in
	 * either of the first two replies throws IllegalArgumentException carrying the server message.
	 */
	@Override
	public void upload(UploadFileParam uploadFileParam) throws Exception {
	    //获取上传token
		RequestParam requestParam = RequestParam.newInstance("https://proapi.115.com/open/upload/get_token");
		requestParam.addHeader("Authorization", "Bearer " + accessToken);
		String uploadTokenContent = NetService.getPage(requestParam);
		Integer rspCode = MyJsonUtil.getOneObjectByKey("code", uploadTokenContent);
		if (rspCode!= null && rspCode.intValue() == 0) {
			// The storage endpoint and the temporary key triple are looked up by path key in the
			// token reply and are later built into the CacheEndpoint.
			String endpoint = MyJsonUtil.getOneObjectByPathKey("endpoint", uploadTokenContent);
			String AccessKeySecret = MyJsonUtil.getOneObjectByPathKey("AccessKeySecret", uploadTokenContent);
			String AccessKeyId = MyJsonUtil.getOneObjectByPathKey("AccessKeyId", uploadTokenContent);
			String SecurityToken = MyJsonUtil.getOneObjectByPathKey("SecurityToken", uploadTokenContent);

			//根据文件特征开始上传
            String filename = uploadFileParam.getLocalFile().getName();
            long filesize = uploadFileParam.getLocalFile().length();
            // Hashes the whole file before anything is sent, so the file is read once here and
            // again during the transfer.
            String sha1Value = SecureUtil.sha1(uploadFileParam.getLocalFile());
            RequestParam firstUploadParam = RequestParam.newInstance("https://proapi.115.com/open/upload/init");
            firstUploadParam.addHeader("Authorization", "Bearer " + accessToken);
            firstUploadParam.setRequestMethod(RequestParam.POST_METHOD);
            firstUploadParam.setContentType(RequestParam.URLENCODED_CONTENT_TYPE);
            // The file name is URL-encoded because it goes into a form body; size and hash are
            // inserted as they are, and target is a fixed value.
            firstUploadParam.setBody("file_name=%s&file_size=%s&target=%s&fileid=%s".formatted(URLEncoder.encode(filename, StandardCharsets.UTF_8), filesize, "U_1_0", sha1Value));
            String getUploadContent = NetService.getPage(firstUploadParam);
            rspCode = MyJsonUtil.getOneObjectByKey("code", getUploadContent);
            if (rspCode== null || rspCode.intValue() != 0) {
                String message = MyJsonUtil.getOneObjectByPathKey("message", getUploadContent);
                throw new IllegalArgumentException(message);
            }

            String pick_code = MyJsonUtil.getOneObjectByPathKey("pick_code", getUploadContent);

            Integer status = MyJsonUtil.getOneObjectByPathKey("status", getUploadContent);
            String object = MyJsonUtil.getOneObjectByPathKey("object", getUploadContent);
            String bucket = MyJsonUtil.getOneObjectByPathKey("bucket", getUploadContent);
            // callback and callback_var are themselves JSON strings inside the callback object, so
            // they are parsed again below.
            String callback = MyJsonUtil.getOneObjectByPathKey("callback->callback", getUploadContent);
            String callback_var = MyJsonUtil.getOneObjectByPathKey("callback->callback_var", getUploadContent);

            String callbackUrl = MyJsonUtil.getOneObjectByPathKey("callbackUrl", callback);
            String callbackBody = MyJsonUtil.getOneObjectByPathKey("callbackBody", callback);
            // Unchecked cast: the callback variables are handed to the uploader as a string map.
            Map<String, String> callback_varMap = (Map<String, String>) JSONUtil.toBean(callback_var, Map.class);
            // Only status 1 leads to the storage transfer; for any other status the method returns
            // without sending file bytes and without error.
            if (status.intValue() == 1) {
                CacheEndpoint videoCacheEndpoint = new CacheEndpoint();
                videoCacheEndpoint.setEndpoint(endpoint)
                        .setAccessKey(AccessKeyId)
                        .setSecretKey(AccessKeySecret)
                        .setSecurityToken(SecurityToken)
                        .setBucket(bucket);
                //执行上传
                AliOSSUploader.uploadFile(videoCacheEndpoint, object, uploadFileParam.getLocalFile().getAbsolutePath(), callbackUrl, callbackBody, callback_varMap);
            }

        } else {
            // The token request failed, so its message becomes the exception text.
            String message = MyJsonUtil.getOneObjectByPathKey("message", uploadTokenContent);
            throw new IllegalArgumentException(message);
        }

	}

    /**
     * Fills each ${key} placeholder in callbackBody with the matching callback_var value, then
     * posts the body with the bearer token. Example: callback_var {"size":"42"} and body s=${size}
     * give s=42.
     */
    private void doCallback(String callbackUrl, String callbackBody, String callback_var) throws Exception {
        //执行回调
        JSONObject varObj = JSONUtil.parseObj(callback_var);
        for (String key : varObj.keySet()) {
            String value = varObj.getStr(key);
            callbackBody = callbackBody.replace("${%s}".formatted(key), value);
        }
        RequestParam requestParam = RequestParam.newInstance(callbackUrl)
                .setBody(callbackBody)
                .setRequestMethod(RequestParam.POST_METHOD)
                .setContentType(RequestParam.URLENCODED_CONTENT_TYPE);
        requestParam.addHeader("Authorization", "Bearer " + accessToken);
        String content = NetService.getPage(requestParam);
        System.out.println(content);
        // A false state only prints the server message; nothing is thrown to the caller.
        Boolean state = MyJsonUtil.getOneObjectByKey("state", content);
        if (!state) {
            //回调失败
            String message = MyJsonUtil.getOneObjectByPathKey("message", content);
            System.out.println(message);
        }

    }
	
	/**
	 * No connection or stream is held between calls, so closing has nothing to release.
	 */
	@Override
	public void close() throws IOException {

	}

    /**
     * Returns the account's user name, or null when the request throws or the reply lacks
     * data->user_name; checkUseStatus treats null as not logged in.
     */
    public String getLoginStatus() {
        RequestParam requestParam = RequestParam.newInstance("https://proapi.115.com/open/user/info");
        requestParam.addHeader("Authorization", "Bearer " + accessToken);
        try {
            String content = NetService.getPage(requestParam);
            return MyJsonUtil.getOneObjectByPathKey("data->user_name", content);
        } catch (Exception e) {

        }
        return null;
    }

    @Override
    public FileMeta checkFile(String objectName) {
        // objectName needs at least two slash-separated parts; with fewer, the parent index below
        // is out of range and the exception escapes before the try block. Example: a/b/clip.mp4
        // gives name clip.mp4 and parentName b.
        String [] objs = objectName.split("/");
        String name = objs[objs.length - 1];
        String parentName = objs[objs.length - 2];
        // Searches by the last path part only; matches are narrowed afterwards by exact name and
        // by parent folder name.
        RequestParam requestParam = RequestParam.newInstance("https://proapi.115.com/open/ufile/search?fc=2&search_value=" + URLEncoder.encode(name, StandardCharsets.UTF_8));
        requestParam.addHeader("Authorization", "Bearer " + accessToken);
        try {
            String content = NetService.getPage(requestParam);
            Integer rspCode = MyJsonUtil.getOneObjectByKey("code", content);
            if (rspCode!= null && rspCode.intValue() == 0) {
                JSONArray items = MyJsonUtil.getOneObjectByPathKey("data", content);
                if (items == null) return null;
                for (JSONObject item : items.jsonIter()) {
                    String fileName = item.getStr("file_name");
                    String pid = item.getStr("parent_id");
                    Long fileSize = item.getLong("file_size");
                    // Each exact-name hit costs one extra folder lookup, and only the immediate
                    // parent's name is compared, not the full path.
                    if (name.equals(fileName)) {
                        //找到匹配的文件,再通过pid获取其父目录
                        String getParentFile = "https://proapi.115.com/open/folder/get_info?file_id=" + pid;
                        RequestParam getParentFileRequestParam = RequestParam.newInstance(getParentFile).addHeader("Authorization", "Bearer " + accessToken);
                        String getParentFileContent = NetService.getPage(getParentFileRequestParam);
                        rspCode = MyJsonUtil.getOneObjectByKey("code", getParentFileContent);
                        // A failed folder lookup just skips this candidate and moves to the next
                        // item.
                        if (rspCode!= null && rspCode.intValue() == 0) {
                            String dirName = MyJsonUtil.getOneObjectByPathKey("data->file_name", getParentFileContent);
                            if (parentName.equals(dirName)) {
                                //parentName 匹配
                                FileMeta fileMeta = new FileMeta();
                                // The first hit whose parent matches is returned as a file, with
                                // the size taken from the search result.
                                fileMeta.setObjectName(objectName).setDir(false).setLength(fileSize);
                                return fileMeta;
                            }
                        }
                    }
                }

            } else {
                // This exception and any network or parsing error are caught below and rethrown as
                // IllegalArgumentException keeping the original message.
                throw new IllegalArgumentException("请求失败");
            }
        } catch (Exception e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
        // No item matched on both name and parent folder, so the result is null.
        return null;
    }

    /**
     * These setters replace the values the constructor loaded, letting callers inject tokens or a
     * different config.
     */
    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public void setRefreshToken(String refreshToken) {
        this.refreshToken = refreshToken;
    }

    public void setConfigUtil(ConfigUtil configUtil) {
        this.configUtil = configUtil;
    }
}
