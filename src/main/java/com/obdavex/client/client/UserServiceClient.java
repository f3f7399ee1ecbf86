/*
 * Client for the server's auth and user endpoints, built on the inherited retryRequest and
 * resultTransfer, which fetch a path and parse the reply into a Result. Passwords are
 * RSA-encrypted with a public key fetched from the server on each call before they are posted. A
 * successful login or token refresh stores the token in ConfigUtil, and logout removes it. Through
 * the shared INSTANCE, user info is cached for five minutes and the extract permission for thirty
 * seconds; login and logout clear both caches.
 */
package com.obdavex.client.client;

import cn.hutool.core.util.StrUtil;
import cn.hutool.core.util.URLUtil;
import cn.hutool.crypto.SecureUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.json.JSONUtil;
import cn.hutool.system.SystemUtil;

import com.obdavex.client.model.AuthenticationResponse;
import com.obdavex.client.model.DeviceFingerprintIssueRequest;
import com.obdavex.client.model.DeviceFingerprintIssueResponse;
import com.obdavex.client.model.DeviceFingerprintVerifyRequest;
import com.obdavex.client.model.DeviceFingerprintVerifyResponse;
import com.obdavex.client.model.FindPasswordRequest;
import com.obdavex.client.model.LoginParam;
import com.obdavex.client.model.MarkUseExtractServiceParam;
import com.obdavex.client.model.RegisterRequest;
import com.obdavex.client.model.UserInfo;
import com.obdavex.client.util.ConfigUtil;
import com.obdavex.common.component.Result;
import com.obdavex.common.net.RequestParam;
import com.obdavex.common.utils.EnvUtil;
import com.obdavex.common.utils.RsaUtil;

import java.io.IOException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Map;

public class UserServiceClient extends BaseClient {

    /**
     * The constructor is private, so the cache fields below are shared by every caller that uses
     * this instance.
     */
    public static UserServiceClient INSTANCE = new UserServiceClient();

    /**
     * userInfo and expireTime back isVip; a null expireTime means nothing is cached.
     */
    private UserInfo userInfo = null;
    private LocalDateTime expireTime = null;
    /**
     * Cached answer of checkIfCanExtract, valid only while checkIfCanExtractExpireTime is set and
     * still in the future.
     */
    private Boolean checkIfCanExtract;
    private LocalDateTime checkIfCanExtractExpireTime = null;

    private UserServiceClient() {

    }

    public void sendVerCode(String username, String type) throws Exception {

        // Both values are fully URL-encoded so that characters such as & or = in a username cannot
        // break the query string.
        String content = retryRequest("/api/auth/sendVerCode?type=%s&username=%s".formatted(URLUtil.encodeAll(type), URLUtil.encodeAll(username)));
        Result<String> result = resultTransfer(content, String.class);
        if (!result.isSuccess()) {
            throw new IOException(result.getMessage());
        }
    }

    /**
     * Only the user-info cache is reset here; the extract-permission cache survives, unlike in
     * clearLoginInfo.
     */
    public void clearLoginCache() {
        userInfo = null;
        expireTime = null;

    }

    public Result<AuthenticationResponse> register(RegisterRequest registerRequest) throws Exception {
        // The caller's request object has its password overwritten with the ciphertext, so passing
        // the same object again would encrypt the ciphertext a second time.
        String publicKey = getPublicKey();
        String encryptValue = RsaUtil.encrypt(registerRequest.getPassword(), publicKey);
        registerRequest.setPassword(encryptValue);

        RequestParam requestParam = new RequestParam();
        requestParam.setBody(JSONUtil.toJsonStr(registerRequest)).setRequestMethod(RequestParam.POST_METHOD);
        String content = retryRequest(requestParam, "/api/auth/register");
        return resultTransfer(content, AuthenticationResponse.class);
    }

    public Result<AuthenticationResponse> findBackPassword(FindPasswordRequest findPasswordRequest) throws Exception {
        String publicKey = getPublicKey();
        // As in register, the caller's object is changed in place, here its new-password field.
        String encryptValue = RsaUtil.encrypt(findPasswordRequest.getNewPassword(), publicKey);
        findPasswordRequest.setNewPassword(encryptValue);

        RequestParam requestParam = new RequestParam();
        requestParam.setBody(JSONUtil.toJsonStr(findPasswordRequest)).setRequestMethod(RequestParam.POST_METHOD);
        String content = retryRequest(requestParam, "/api/auth/findBackPassword");
        return resultTransfer(content, AuthenticationResponse.class);
    }

    public Result<AuthenticationResponse> login(String username, String password) throws Exception {
        String publicKey = getPublicKey();
        String encryptValue = RsaUtil.encrypt(password, publicKey);
        // The fingerprint id read here is both sent as-is and combined with the username to build
        // the device id, so the two fields stay consistent.
        DeviceFingerprintStore.ensure();
        String fingerprintId = DeviceFingerprintStore.getCached();
        LoginParam loginParam = new LoginParam();
        // The device name carries the OS name in brackets, e.g. device "PC" on "Windows 10" gives
        // "PC(Windows 10)".
        loginParam.setUsername(username)
                .setMac(EnvUtil.getMacAddress())
                .setDeviceName(EnvUtil.getDeviceName() + "(%s)".formatted(SystemUtil.getOsInfo().getName()))
                .setFingerprintId(fingerprintId)
                .setDeviceId(DeviceFingerprintStore.buildDeviceId(username, fingerprintId))
                .setPassword(encryptValue);
        RequestParam requestParam = new RequestParam();
        requestParam.setBody(JSONUtil.toJsonStr(loginParam)).setRequestMethod(RequestParam.POST_METHOD);
        String content = retryRequest(requestParam, "/api/auth/login");
        // Caches are cleared once a reply arrives, whether or not the login succeeded, so state
        // cached for an earlier session is not reused after this attempt.
        clearLoginInfo();
        return keepToken(resultTransfer(content, AuthenticationResponse.class));

    }

    /**
     * A successful login or refresh keeps its token in the settings, so later calls carry it.
     */
    private Result<AuthenticationResponse> keepToken(Result<AuthenticationResponse> result) {
        // Only a successful result with data replaces the stored token; a failure leaves the
        // previous token in place.
        if (result.isSuccess() && result.getData() != null) {
            ConfigUtil.getInstance().setLoginToken(result.getData().getToken());
            ConfigUtil.getInstance().save();
        }
        return result;
    }

    private void clearLoginInfo() {
        userInfo = null;
        expireTime = null;
        checkIfCanExtract = null;
        checkIfCanExtractExpireTime = null;
    }

    public void logout() throws Exception {
        // Caches are cleared before the request, so they are gone even if the request throws.
        clearLoginInfo();
        Result<String> result;
        try {
            String content = retryRequest("/api/auth/logout");
            result = resultTransfer(content, String.class);
        } finally {
            // the token is dropped locally whatever the server answers
            ConfigUtil.getInstance().setLoginToken(null);
            ConfigUtil.getInstance().save();
        }
        // If the request or parsing threw, that exception propagates after the finally block, so
        // this check runs only on a parsed reply.
        if (!result.isSuccess()) {
            throw new IOException("注销失败");
        }
    }

    public Result<AuthenticationResponse> refreshToken() throws Exception {
        // On success keepToken replaces the stored token with the refreshed one.
        String content = retryRequest("/api/auth/refreshToken");
        return keepToken(resultTransfer(content, AuthenticationResponse.class));

    }

    public Result<String> getShareUrl() throws Exception {
        String content = retryRequest("/api/s/getShareUrl");
        Result<String> result = resultTransfer(content, String.class);
        if (!result.isSuccess()) {
            throw new IOException();
        }
        return result;
    }

    public Result<String> getInviteRegisterUrl() throws Exception {
        String content = retryRequest("/api/s/getInviteRegisterUrl");
        Result<String> result = resultTransfer(content, String.class);
        if (!result.isSuccess()) {
            throw new IOException();
        }
        return result;
    }

    public Result<UserInfo> getUserInfo() throws Exception {
        String content = retryRequest("/api/user/getUserInfo");
        return resultTransfer(content, UserInfo.class);
    }

    // 根据 getUserInfo 的 userLevel 判断是否是VIP用户或高级订阅用户，结果缓存5分钟
    public boolean isVip() throws Exception {
        // The cache is used only when both fields are set and the current time is before expiry.
        if (userInfo != null
                && expireTime != null
                && LocalDateTime.now().isBefore(expireTime)) {
            String userLevel = userInfo.getUserLevel();
            return userLevel.contains("VIP用户")
                    || userLevel.contains("高级订阅用户");
        } else {
            Result<UserInfo> userInfoResult = getUserInfo();
            if (userInfoResult.isSuccess()) {
                userInfo = userInfoResult.getData();
                expireTime = LocalDateTime.now().plus(5, ChronoUnit.MINUTES);
                // Fresh user info also drops the extract-permission cache, so the next
                // checkIfCanExtract asks the server again.
                checkIfCanExtract = null;
                checkIfCanExtractExpireTime = null;
                String userLevel = userInfoResult.getData().getUserLevel();
                return userLevel.contains("VIP用户")
                        || userLevel.contains("高级订阅用户");
            } else {
                // On failure the server message becomes the exception text and the cache fields
                // are left as they were.
                throw new IOException(userInfoResult.getMessage());
            }
        }
    }

    public Result<Boolean> checkIfCanExtract() throws Exception {
        // Only the expiry is checked, so a null value cached from a successful reply is returned
        // as Result.ok(null).
        if (checkIfCanExtractExpireTime != null
                && LocalDateTime.now().isBefore(checkIfCanExtractExpireTime)) {
            return Result.ok(checkIfCanExtract);
        }
        String content = retryRequest("/api/user/checkIfCanExtract");
        Result<Boolean> rsp = resultTransfer(content, Boolean.class);
        if (rsp.isSuccess()) {
            checkIfCanExtract = rsp.getData();
            // A success at time t is reused until t plus 30 seconds; failed replies are never
            // cached.
            checkIfCanExtractExpireTime = LocalDateTime.now().plus(30, ChronoUnit.SECONDS);
        } else {
            // A 403 code is turned into an exception; any other failure is returned to the caller
            // unchanged.
            if (rsp.getCode() == 403) {
                throw new IllegalArgumentException("请注销重新登录");
            }
        }
        return rsp;
    }

    /**
     * Exceptions from the request or parsing are caught here, so the caller gets no sign of
     * failure.
     */
    public void markUseExtractService(MarkUseExtractServiceParam markUseExtractServiceParam) {
        RequestParam requestParam = new RequestParam();
        requestParam.setBody(JSONUtil.toJsonStr(markUseExtractServiceParam)).setRequestMethod(RequestParam.POST_METHOD);
        String content = null;
        try {
            content = retryRequest(requestParam, "/api/user/markUseExtractServiceV2");
            Result<String> rsp = resultTransfer(content, String.class);
            if (!rsp.getSuccess()) {

            }
        } catch (Exception e) {

        }

    }

    /**
     * Called by register, findBackPassword, login and huoquliulanqimiyao, each time costing an
     * extra round trip.
     */
    public String getPublicKey() throws Exception {
        String content = retryRequest("/api/auth/getPublicKey");
        Result<String> rsp = resultTransfer(content, String.class);
        if (rsp.isSuccess()) {
            return rsp.getData();
        } else {
            throw new IOException(rsp.getMessage());
        }
    }

    /**
     * Holds the decrypted result of huoquliulanqimiyao after its first success; package-private.
     */
    String browserKey = null;

    public String huoquliulanqimiyao() throws Exception {
        String publicKey = getPublicKey();
        String content = retryRequest("/api/auth/huoquliulanqimiyao");
        Result<String> rsp = resultTransfer(content, String.class);
        if (browserKey != null) {
            return browserKey;
        }
        if (rsp.isSuccess()) {
            String data = rsp.getData();
            // The RSA object holds only the public key, and the payload is decrypted with it, so
            // it must have been encrypted with the matching private key.
            RSA rsa = SecureUtil.rsa(null, publicKey);
            browserKey = rsa.decryptStr(data, KeyType.PublicKey);
            return browserKey;
        } else {
            throw new IOException(rsp.getMessage());
        }
    }

    public String fingerprint() throws Exception {
        RequestParam requestParam = new RequestParam();
        requestParam.setBody(JSONUtil.toJsonStr(new DeviceFingerprintIssueRequest(machineInfo())));
        requestParam.setRequestMethod(RequestParam.POST_METHOD);
        String content = retryRequest(requestParam, "/api/auth/devices/fingerprint");
        Result<DeviceFingerprintIssueResponse> rsp = resultTransfer(content, DeviceFingerprintIssueResponse.class);
        if (rsp.isSuccess()) {
            return rsp.getData().getFingerprintId();
        }
        // A blank server message is replaced by a fixed default text.
        throw new IOException(StrUtil.blankToDefault(rsp.getMessage(), "申请设备指纹失败"));
    }

    /**
     * Returns true or throws: IllegalArgumentException when the server answered but did not pass
     * the check, IOException when the request itself failed.
     */
    public boolean verifyFingerprint(String fingerprintId) throws Exception {
        RequestParam requestParam = new RequestParam();
        requestParam.setBody(JSONUtil.toJsonStr(new DeviceFingerprintVerifyRequest(fingerprintId, machineInfo())));
        requestParam.setRequestMethod(RequestParam.POST_METHOD);
        String content = retryRequest(requestParam, "/api/auth/devices/fingerprint/verify");
        Result<DeviceFingerprintVerifyResponse> rsp = resultTransfer(content, DeviceFingerprintVerifyResponse.class);
        if (rsp.isSuccess()) {
            if (rsp.getData() != null && rsp.getData().isPassed()) {
                return true;
            }
            // The rejection reason comes from the response data, falling back to a default text
            // when it is absent or blank.
            String message = rsp.getData() == null ? null : rsp.getData().getMessage();
            throw new IllegalArgumentException(StrUtil.blankToDefault(message, "设备指纹验证未通过"));
        }
        throw new IOException(StrUtil.blankToDefault(rsp.getMessage(), "设备指纹验证请求失败"));
    }

    public Map<String, Object> machineInfo() {
        return DeviceFingerprintStore.collectMachineInfo();
    }
}
