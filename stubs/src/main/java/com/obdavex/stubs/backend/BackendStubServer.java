/*
 * Answers JSON over a loopback HttpServer in a {code, success, message, data} envelope. It always
 * sends HTTP 200 and puts the outcome only in the body's code, with any exception reported as code
 * 400. handle serves the open auth paths directly and sends every other path through loggedIn,
 * which requires a Bearer token held in tokens. All state lives in memory: a code from sendVerCode
 * is used up by a single register or findBackPassword. Passwords must be encrypted with the public
 * key of this running instance, because each instance makes its own RSA key pair. Login also needs
 * a fingerprint id issued earlier and a deviceId equal to the SHA-256 hex of the trimmed username,
 * "|" and that id. Users stay unpaid until setPaid is called from Java.
 */
package com.obdavex.stubs.backend;

import cn.hutool.core.util.IdUtil;
import cn.hutool.core.util.RandomUtil;
import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.asymmetric.KeyType;
import cn.hutool.crypto.asymmetric.RSA;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.json.JSONObject;
import cn.hutool.json.JSONUtil;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the program's backend (sign-in and membership service), which can't be had here.
 * It answers the paths UserServiceClient and NewDownloadServiceClient call with the Result envelope
 * {code, success, message, data}. Users, codes, tokens and fingerprints live in memory only.
 * Membership answers unpaid: an ordinary level, points used up, no server download; only
 * {@link #setPaid(String, boolean)} (a Java call, no HTTP path) changes that. Cloud parsing and the
 * remote command are not rebuilt and answer that they are unavailable.
 */
public class BackendStubServer {

    private static final Logger log = LoggerFactory.getLogger(BackendStubServer.class);

    private final HttpServer server;
    private final RSA rsa = new RSA();
    private final Map<String, User> users = new ConcurrentHashMap<>();
    private final Map<String, String> verCodes = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** fingerprintId -> machine info it was issued for */
    private final Map<String, Object> fingerprints = new ConcurrentHashMap<>();
    private final AtomicInteger fingerprintRequests = new AtomicInteger();

    private static class User {
        String password;
        boolean paid;
    }

    public static void main(String[] args) throws IOException {
        BackendStubServer stub = start(args.length > 0 ? Integer.parseInt(args[0]) : 18080);
        log.info("backend stand-in listening on http://127.0.0.1:{}", stub.getPort());
    }

    public static BackendStubServer start(int port) throws IOException {
        return new BackendStubServer(port);
    }

    private BackendStubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The code last sent to this user (also printed to the log). */
    public String getVerCode(String username) {
        return verCodes.get(username);
    }

    /** Test hook: the only way a user becomes paid. */
    public void setPaid(String username, boolean paid) {
        users.get(username).paid = paid;
    }

    /** How many fingerprint issue requests arrived. */
    public int getFingerprintRequests() {
        return fingerprintRequests.get();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        String bodyText = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JSONObject body = JSONUtil.isTypeJSONObject(bodyText) ? JSONUtil.parseObj(bodyText) : new JSONObject();
        String auth = StrUtil.removePrefix(ex.getRequestHeaders().getFirst("Authorization"), "Bearer ");
        String username = auth == null ? null : tokens.get(auth);
        User user = username == null ? null : users.get(username);
        String base = "http://" + ex.getRequestHeaders().getFirst("Host");
        JSONObject rsp;
        try {
            rsp = switch (path) {
                case "/api/auth/getPublicKey" -> ok(rsa.getPublicKeyBase64());
                case "/api/auth/sendVerCode" -> sendVerCode(query.get("username"), query.get("type"));
                case "/api/auth/register" -> register(body);
                case "/api/auth/findBackPassword" -> findBackPassword(body);
                case "/api/auth/login" -> login(body);
                case "/api/auth/devices/fingerprint" -> issueFingerprint(body);
                case "/api/auth/devices/fingerprint/verify" -> verifyFingerprint(body);
                case "/api/report/downloadFailReport" -> ok(null);
                case "/api/video/extract" -> fail(500, "该网站不支持云解析");
                case "/api/cmd/execCmd", "/api/tools/translate" -> fail(500, "该命令不可用");
                default -> user == null ? fail(401, "未登录或登录已失效") : loggedIn(path, auth, username, user, base);
            };
        } catch (Exception e) {
            rsp = fail(400, "请求有误：" + e.getMessage());
        }
        byte[] out = rsp.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(200, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private JSONObject loggedIn(String path, String token, String username, User user, String base) {
        String shareId = DigestUtil.sha256Hex(username).substring(0, 8);
        switch (path) {
            case "/api/auth/logout":
                tokens.remove(token);
                return ok(null);
            case "/api/auth/refreshToken":
                tokens.remove(token);
                return ok(newToken(username));
            case "/api/user/getUserInfo":
                return ok(JSONUtil.createObj().set("username", username).set("shareScore", 0).set("todayScore", 0)
                        .set("userLevel", user.paid ? "VIP用户" : "普通用户").set("shareId", shareId)
                        .set("shareScoreLabel", "0"));
            case "/api/user/checkIfCanExtract":
                // unpaid: the points are used up
                return ok(user.paid);
            case "/api/user/markUseExtractServiceV2":
                return ok(null);
            case "/api/s/getShareUrl":
                return ok(base + "/s/" + shareId);
            case "/api/s/getInviteRegisterUrl":
                return ok(base + "/register?invite=" + shareId);
            case "/api/video/doDownload":
                // status 5: no server download permission
                return ok(JSONUtil.createObj().set("status", 5));
            case "/api/video/getDownloadInfo":
                return fail(403, "您没有服务器下载权限");
            default:
                return fail(404, "接口不存在");
        }
    }

    private JSONObject sendVerCode(String username, String type) {
        if (StrUtil.isBlank(username)) {
            return fail(400, "用户名不能为空");
        }
        boolean exists = users.containsKey(username);
        if ("register".equals(type) && exists) {
            return fail(400, "该用户已注册");
        }
        if (!"register".equals(type) && !exists) {
            return fail(400, "用户不存在");
        }
        String code = RandomUtil.randomNumbers(6);
        verCodes.put(username, code);
        log.info("verification code for {} ({}): {}", username, type, code);
        return ok(null);
    }

    private JSONObject register(JSONObject body) {
        String username = body.getStr("username");
        if (users.containsKey(username)) {
            return fail(400, "该用户已注册");
        }
        if (!checkVerCode(username, body.getStr("verCode"))) {
            return fail(400, "验证码错误");
        }
        User user = new User();
        user.password = decrypt(body.getStr("password"));
        users.put(username, user);
        return ok(null);
    }

    private JSONObject findBackPassword(JSONObject body) {
        String username = body.getStr("username");
        User user = users.get(username);
        if (user == null || !checkVerCode(username, body.getStr("verCode"))) {
            return fail(400, "验证码错误");
        }
        user.password = decrypt(body.getStr("newPassword"));
        return ok(null);
    }

    private JSONObject login(JSONObject body) {
        String username = body.getStr("username");
        User user = users.get(username);
        if (user == null || !user.password.equals(decrypt(body.getStr("password")))) {
            return fail(400, "用户名或密码错误");
        }
        String fingerprintId = body.getStr("fingerprintId");
        if (fingerprintId == null || !fingerprints.containsKey(fingerprintId)
                || !DigestUtil.sha256Hex(StrUtil.trim(username) + "|" + fingerprintId).equals(body.getStr("deviceId"))) {
            return fail(400, "设备校验失败");
        }
        return ok(newToken(username));
    }

    private JSONObject issueFingerprint(JSONObject body) {
        fingerprintRequests.incrementAndGet();
        Object machineInfo = body.get("machineInfo");
        // the same machine gets its earlier id back
        for (Map.Entry<String, Object> entry : fingerprints.entrySet()) {
            if (Objects.equals(entry.getValue(), machineInfo)) {
                return ok(JSONUtil.createObj().set("fingerprintId", entry.getKey()).set("reused", true));
            }
        }
        String id = IdUtil.fastSimpleUUID();
        fingerprints.put(id, machineInfo);
        return ok(JSONUtil.createObj().set("fingerprintId", id).set("reused", false));
    }

    private JSONObject verifyFingerprint(JSONObject body) {
        String id = body.getStr("fingerprintId");
        boolean passed = id != null && fingerprints.containsKey(id) && Objects.equals(fingerprints.get(id), body.get("machineInfo"));
        return ok(JSONUtil.createObj().set("passed", passed).set("fingerprintId", id)
                .set("message", passed ? null : "设备指纹无效，请重新发号"));
    }

    private boolean checkVerCode(String username, String code) {
        return code != null && verCodes.remove(username, code);
    }

    private String decrypt(String encrypted) {
        return rsa.decryptStr(encrypted, KeyType.PrivateKey);
    }

    private JSONObject newToken(String username) {
        String token = IdUtil.fastSimpleUUID();
        tokens.put(token, username);
        return JSONUtil.createObj().set("token", token);
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        for (String pair : StrUtil.split(StrUtil.nullToEmpty(rawQuery), '&', true, true)) {
            int i = pair.indexOf('=');
            if (i > 0) {
                map.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static JSONObject ok(Object data) {
        return JSONUtil.createObj().set("code", 200).set("success", true).set("message", "成功").set("data", data);
    }

    private static JSONObject fail(int code, String message) {
        return JSONUtil.createObj().set("code", code).set("success", false).set("message", message);
    }
}
