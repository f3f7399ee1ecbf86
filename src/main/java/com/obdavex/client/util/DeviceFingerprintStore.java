/*
 * Keeps one server-issued device fingerprint ID both in memory and in an AES-encrypted file, and
 * checks it against the server. ensure() reads the ID through getCached(), which tries memory
 * first and then the file. It asks the server to verify that ID. On rejection it deletes the local
 * copy, and it requests a new ID only when the server's message contains the reissue hint. The
 * file holds a version line followed by a Base64 ciphertext line, and any other layout is treated
 * as absent. Independent helpers hash an account with a fingerprint and collect hardware
 * identifiers.
 */
package com.obdavex.client.util;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.symmetric.AES;

import com.obdavex.client.client.UserServiceClient;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import oshi.SystemInfo;
import oshi.hardware.ComputerSystem;
import oshi.hardware.HardwareAbstractionLayer;

/**
 * 把从服务器申请到的「设备指纹ID」加密保存到本地，并负责校验与重新申请。
 */
public final class DeviceFingerprintStore {

    private static final Logger log = LoggerFactory.getLogger(DeviceFingerprintStore.class);

    private static final String FILE_NAME = ".devicefp";
    /**
     * 本地存储格式版本：首行不是该版本的缓存一律废弃。
     */
    private static final String VERSION = "v2";

    /**
     * A single shared cipher is used by saveLocal for encryption and loadLocal for decryption.
     * Arrays.copyOf forces the IV to exactly the 16 bytes CBC needs, padding with zero bytes or
     * truncating.
     */
    private static final AES AES = new AES(Mode.CBC, Padding.PKCS5Padding,
                                           "REPLACE_ME_KEY16".getBytes(java.nio.charset.StandardCharsets.UTF_8),
                                           Arrays.copyOf("REPLACE_ME_IV".getBytes(java.nio.charset.StandardCharsets.UTF_8), 16));

    /**
     * Matched as a substring of the server's rejection message inside ensure.
     */
    private static final String REISSUE_HINT = "请重新发号";

    /**
     * Volatile so callers of getCached outside the synchronized ensure see updates; null means
     * memory must fall back to the file.
     */
    private static volatile String cachedFingerprintId;

    private DeviceFingerprintStore() {
    }

    /**
     * <ul>
     *   <li>本地没有指纹 → 去服务器申请一个，加密落盘</li>
     *   <li>本地有指纹 → 去服务器校验，若服务器要求重新发号则清本地并重新申请</li>
     * </ul>
     *
     * <p>抛 {@link IllegalArgumentException}：服务端拒绝。</p>
     */
    public static synchronized void ensure() throws Exception {
        // May read and decrypt the file, and returns null or blank when no usable local ID exists.
        String current = getCached();
        if (StrUtil.isNotBlank(current)) {
            // 已有本地指纹：去服务器校验一遍"是否仍是该设备的合法记录"
            try {
                boolean ok = UserServiceClient.INSTANCE.verifyFingerprint(current);
                // This exception is thrown inside the try, so the catch below also handles it; its
                // message lacks the hint, so it is rethrown.
                if (!ok) {
                    clearLocal();
                    throw new IllegalArgumentException("设备指纹验证未通过，请重新登录或联系客服");
                }
                log.info("设备指纹验证通过");
                return;
            } catch (IllegalArgumentException ex) {
                // Guards against a null message before the contains check.
                String msg = StrUtil.blankToDefault(ex.getMessage(), "");
                // Every rejection path clears local state, so even a rethrown failure makes the
                // next call request a fresh ID.
                clearLocal();
                if (msg.contains(REISSUE_HINT)) {
                    log.warn("服务器要求重新发号，开始重新申请设备指纹: {}", msg);
                    issueAndSave();
                    return;
                }
                throw ex;
            }
        }
        // Reached only when neither memory nor the file yields an ID.
        issueAndSave();
    }

    private static void issueAndSave() throws Exception {
        String fingerprintId = UserServiceClient.INSTANCE.fingerprint();
        if (StrUtil.isBlank(fingerprintId)) {
            throw new java.io.IOException("服务器未返回设备指纹");
        }
        // Written to disk before caching, so a failed write leaves the in-memory ID unset.
        saveLocal(fingerprintId);
        cachedFingerprintId = fingerprintId;
        log.info("已申请并加密保存本机设备指纹");
    }

    /**
     * 捕获任何异常，仅打日志，不抛出。
     * 返回值为 null 表示通过；非 null 表示校验失败，附带可展示给用户的中文提示。
     */
    public static String ensureQuietly() {
        // IllegalArgumentException means a server rejection and its message is returned as-is;
        // network or file errors get a prefixed message instead.
        try {
            ensure();
            return null;
        } catch (IllegalArgumentException ex) {
            log.warn("设备指纹验证失败: {}", ex.getMessage());
            return StrUtil.blankToDefault(ex.getMessage(), "设备指纹验证失败");
        } catch (Exception ex) {
            log.warn("确保设备指纹失败: {}", ex.getMessage());
            return "设备指纹处理失败：" + StrUtil.blankToDefault(ex.getMessage(), "未知错误");
        }
    }

    public static String getCached() {
        // Blank results are never cached, so each call without an ID rereads the file.
        if (StrUtil.isNotBlank(cachedFingerprintId)) {
            return cachedFingerprintId;
        }
        String local = loadLocal();
        if (StrUtil.isNotBlank(local)) {
            cachedFingerprintId = local;
        }
        return local;
    }

    /**
     * 把账号名与指纹 ID 拼接后做 sha256。
     */
    public static String buildDeviceId(String username, String fingerprintId) {
        String acc = StrUtil.trim(username);
        String fp = StrUtil.blankToDefault(fingerprintId, "");
        // For example, "user1" and "abc" hash the string "user1|abc"; a blank fingerprint hashes
        // "user1|".
        return DigestUtil.sha256Hex(acc + "|" + fp);
    }

    /**
     * 采集硬件 UUID、序列号与厂商，读取失败时对应项为空字符串。
     */
    public static Map<String, Object> collectMachineInfo() {
        // A LinkedHashMap keeps the keys in insertion order; if OSHI throws partway, values
        // already read are kept and the rest stay empty.
        Map<String, Object> md = new LinkedHashMap<>();
        String hwUuid = "";
        String serial = "";
        String manufacturer = "";
        try {
            SystemInfo si = new SystemInfo();
            HardwareAbstractionLayer hal = si.getHardware();
            ComputerSystem cs = hal.getComputerSystem();
            hwUuid = StrUtil.blankToDefault(cs.getHardwareUUID(), "");
            serial = StrUtil.blankToDefault(cs.getSerialNumber(), "");
            manufacturer = StrUtil.blankToDefault(cs.getManufacturer(), "");
        } catch (Exception e) {
            log.debug("读取硬件信息失败: {}", e.getMessage());
        }
        md.put("hardwareUuid", hwUuid);
        md.put("serialNumber", serial);
        md.put("manufacturer", manufacturer);
        return md;
    }

    private static Path storePath() {
        // Linux uses a fixed absolute directory; every other OS uses a config folder under
        // SystemUtil.CONFIG_HOME.
        if (SystemUtil.isLinuxOs()) {
            return Paths.get("/data/obdavex-live-server/config" + File.separator, FILE_NAME);
        }
        return Paths.get(SystemUtil.CONFIG_HOME + File.separator + "config" + File.separator, FILE_NAME);
    }

    private static String loadLocal() {
        Path p = storePath();
        if (!Files.isRegularFile(p)) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(p, StandardCharsets.UTF_8);
            // A missing second line or a wrong version returns null, which makes ensure request a
            // new ID.
            if (lines.size() < 2 || !VERSION.equals(StrUtil.trim(lines.get(0)))) {
                // 非当前版本格式：直接废弃，触发重新发号
                log.warn("本地设备指纹格式不是当前版本，将重新向服务器申请");
                return null;
            }
            String enc = StrUtil.trim(lines.get(1));
            if (StrUtil.isBlank(enc)) {
                return null;
            }
            // Decryption failures fall into the catch and also yield null, forcing a reissue.
            String decrypted = AES.decryptStr(enc);
            return StrUtil.isBlank(decrypted) ? null : decrypted;
        } catch (Exception e) {
            log.warn("读取本地设备指纹失败: {}", e.getMessage());
            return null;
        }
    }

    private static void saveLocal(String fingerprintId) throws IOException {
        Path p = storePath();
        Files.createDirectories(p.getParent());
        String enc = AES.encryptBase64(fingerprintId);
        String body = VERSION + "\n" + enc + "\n";
        // TRUNCATE_EXISTING replaces any previous content instead of appending a second record.
        Files.writeString(p, body, StandardCharsets.UTF_8,
                          StandardOpenOption.CREATE,
                          StandardOpenOption.TRUNCATE_EXISTING,
                          StandardOpenOption.WRITE);
        markHidden(p);
    }

    private static void clearLocal() {
        // Memory is cleared first; a failed delete is only logged, and the file may then be read
        // again by getCached.
        cachedFingerprintId = null;
        try {
            Files.deleteIfExists(storePath());
        } catch (Exception e) {
            log.debug("清除本地设备指纹失败: {}", e.getMessage());
        }
    }

    private static void markHidden(Path p) {
        try {
            // The dos:hidden attribute is only set on Windows, where the DOS attribute view
            // exists.
            if (p == null || !SystemUtil.isWindowsOs() || !Files.exists(p)) {
                return;
            }
            Files.setAttribute(p, "dos:hidden", true);
        } catch (Exception e) {
            log.debug("设置隐藏属性失败: {}", e.getMessage());
        }
    }
}
