/*
 * Keeps one server-issued device fingerprint per machine and checks it with the server at startup.
 * ensure gets the value through getCached, which tries the volatile in-memory copy and then the
 * encrypted file, and asks UserServiceClient to verify it. When the server asks for a reissue, or
 * nothing is stored, issueAndSave fetches a new value, writes it and caches it. The file holds two
 * lines, a version tag and the AES ciphertext, and clearLocal wipes both the file and the cache.
 * buildDeviceId and collectMachineInfo touch no stored state.
 */
package com.obdavex.client.client;

import cn.hutool.core.util.StrUtil;
import cn.hutool.crypto.Mode;
import cn.hutool.crypto.Padding;
import cn.hutool.crypto.digest.DigestUtil;
import cn.hutool.crypto.symmetric.AES;

import com.obdavex.client.util.SystemUtil;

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
 * 设备指纹管理器。
 * <p>
 * 启动流程：
 * 1. 调用 {@link #ensure()}，先读取本地设备指纹，存在则向服务端校验；
 * 2. 未申请过或服务端要求重新发号时，向服务端申请指纹，并通过 AES 加密后保存到本地隐藏文件（{@link #FILE_NAME}）。
 */
public final class DeviceFingerprintStore {

    private static final Logger log = LoggerFactory.getLogger(DeviceFingerprintStore.class);

    private static final String FILE_NAME = ".devicefp";

    /**
     * 本地指纹文件版本号。
     */
    private static final String VERSION = "v2";

    /**
     * A verification IllegalArgumentException whose message contains this text makes ensure fetch
     * a new fingerprint instead of failing.
     */
    private static final String REISSUE_HINT = "请重新发号";

    /**
     * AES-128 参数，用于对本地存储的 fingerprintId 加密。
     */
    private static final AES AES = new AES(Mode.CBC, Padding.PKCS5Padding,
            "CHANGE_ME_16BYTE".getBytes(StandardCharsets.UTF_8),
            Arrays.copyOf("CHANGE_ME_IV".getBytes(StandardCharsets.UTF_8), 16));

    /**
     * Volatile so getCached, which takes no lock, sees values written by ensure and clearLocal.
     */
    private static volatile String cachedFingerprintId;

    private DeviceFingerprintStore() {
    }

    /**
     * 启动时确保设备指纹已申请并校验通过。
     * <ul>
     *   <li>本地有指纹：向服务端校验，失败则抛 {@link IllegalArgumentException}，服务端要求重新发号时重新申请；</li>
     *   <li>本地无指纹：向服务端申请，并加密后保存到本地隐藏文件。</li>
     * </ul>
     */
    public static synchronized void ensure() throws Exception {
        String local = getCached();
        if (StrUtil.isNotBlank(local)) {
            // Only IllegalArgumentException is handled below; other failures from
            // verifyFingerprint, such as I/O errors, propagate and keep the stored fingerprint.
            try {
                // A false reply clears the stored copy and throws; that throw lands in the catch
                // below and has no reissue text, so it is rethrown to the caller.
                if (!UserServiceClient.INSTANCE.verifyFingerprint(local)) {
                    clearLocal();
                    throw new IllegalArgumentException("设备指纹验证未通过，请重新登录或联系客服");
                }
                log.info("设备指纹验证通过");
                return;
            } catch (IllegalArgumentException e) {
                String msg = StrUtil.blankToDefault(e.getMessage(), "");
                clearLocal();
                // The local copy is already cleared here, so if the reissue fails nothing is
                // stored and the next ensure requests a new fingerprint.
                if (msg.contains(REISSUE_HINT)) {
                    log.warn("服务器要求重新发号，开始重新申请设备指纹: {}", msg);
                    issueAndSave();
                    return;
                }
                throw e;
            }
        }
        issueAndSave();
    }

    private static void issueAndSave() throws Exception {
        String issued = UserServiceClient.INSTANCE.fingerprint();
        if (StrUtil.isBlank(issued)) {
            throw new IOException("服务器未返回设备指纹");
        }
        // The value is written to disk before it is cached, so a failed write leaves the cache
        // unchanged and the exception reaches ensure.
        saveLocal(issued);
        cachedFingerprintId = issued;
        log.info("已申请并加密保存本机设备指纹");
    }

    /**
     * 启动时尽力确保设备指纹可用。
     * <p>返回 {@code null} 表示已有可用设备指纹；返回非空字符串表示失败原因。</p>
     */
    public static String ensureQuietly() {
        // Verification failures return the server's message unchanged; other failures get a
        // generic prefix, and a blank message falls back to default text.
        try {
            ensure();
            return null;
        } catch (IllegalArgumentException e) {
            log.warn("设备指纹验证失败: {}", e.getMessage());
            return StrUtil.blankToDefault(e.getMessage(), "设备指纹验证失败");
        } catch (Exception e) {
            log.warn("确保设备指纹失败: {}", e.getMessage());
            return "设备指纹处理失败：" + StrUtil.blankToDefault(e.getMessage(), "未知错误");
        }
    }

    /**
     * 获取 fingerprintId：优先返回内存缓存，再从本地文件读取（解密后）。
     */
    public static String getCached() {
        // A blank cache falls through to the file; only a non-blank value is cached, so a missing
        // file is read again on each call.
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
     * 根据 username 和 fingerprintId 实时拼装 deviceId。
     * <p>
     * 算法：{@code SHA256(username|fingerprintId)} 取 64 位 hex。fingerprintId 为空时按空字符串计算。
     */
    public static String buildDeviceId(String username, String fingerprintId) {
        // For example, username " user1 " with fingerprint "abc" hashes "user1|abc"; a blank
        // fingerprint hashes "user1|".
        String user = StrUtil.trim(username);
        String fp = StrUtil.blankToDefault(fingerprintId, "");
        return DigestUtil.sha256Hex(user + "|" + fp);
    }

    /**
     * 收集本机硬件信息。
     */
    public static Map<String, Object> collectMachineInfo() {
        Map<String, Object> info = new LinkedHashMap<>();
        String hwUuid = "";
        String serial = "";
        String manufacturer = "";
        // Any OSHI failure is logged at debug level and keeps the defaults, so the map always
        // holds all three keys, possibly empty, in insertion order.
        try {
            HardwareAbstractionLayer hardware = new SystemInfo().getHardware();
            ComputerSystem cs = hardware.getComputerSystem();
            hwUuid = StrUtil.blankToDefault(cs.getHardwareUUID(), "");
            serial = StrUtil.blankToDefault(cs.getSerialNumber(), "");
            manufacturer = StrUtil.blankToDefault(cs.getManufacturer(), "");
        } catch (Exception e) {
            log.debug("读取硬件信息失败: {}", e.getMessage());
        }
        info.put("hardwareUuid", hwUuid);
        info.put("serialNumber", serial);
        info.put("manufacturer", manufacturer);
        return info;
    }

    // ---------------------------------------------------------------------
    // 本地存储（AES 加密 + 隐藏文件）
    // ---------------------------------------------------------------------

    private static Path storePath() {
        return Paths.get(SystemUtil.CONFIG_HOME, FILE_NAME);
    }

    private static String loadLocal() {
        Path path = storePath();
        if (!Files.isRegularFile(path)) {
            return null;
        }
        try {
            List<String> lines = Files.readAllLines(path, StandardCharsets.UTF_8);
            // A missing or mismatched version tag, blank ciphertext, decryption error or blank
            // plaintext all yield null, which ensure treats as no fingerprint; saveLocal later
            // overwrites the file.
            if (lines.size() < 2 || !VERSION.equals(StrUtil.trim(lines.get(0)))) {
                // 格式不一致：丢弃，触发重新申请
                log.warn("本地设备指纹格式不是当前版本，将重新向服务器申请");
                return null;
            }
            String cipherText = StrUtil.trim(lines.get(1));
            if (StrUtil.isBlank(cipherText)) {
                return null;
            }
            String fingerprintId = AES.decryptStr(cipherText);
            return StrUtil.isBlank(fingerprintId) ? null : fingerprintId;
        } catch (Exception e) {
            log.warn("读取本地设备指纹失败: {}", e.getMessage());
            return null;
        }
    }

    private static void saveLocal(String fingerprintId) throws IOException {
        Path path = storePath();
        Files.createDirectories(path.getParent());
        String cipherText = AES.encryptBase64(fingerprintId);
        // The line order must match loadLocal: the version tag first and the ciphertext second.
        String content = VERSION + "\n" + cipherText + "\n";
        Files.writeString(path, content, StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.WRITE);
        markHidden(path);
    }

    private static void clearLocal() {
        // The cache is cleared first, so even if deletion fails, the next getCached rereads
        // whatever file remains.
        cachedFingerprintId = null;
        try {
            Files.deleteIfExists(storePath());
        } catch (Exception e) {
            log.debug("清除本地设备指纹失败: {}", e.getMessage());
        }
    }

    private static void markHidden(Path path) {
        try {
            // Hiding applies only on Windows through the DOS attribute view; its errors are logged
            // at debug level and never fail the save.
            if (path == null || !SystemUtil.isWindowsOs() || !Files.exists(path)) {
                return;
            }
            Files.setAttribute(path, "dos:hidden", true);
        } catch (Exception e) {
            log.debug("设置隐藏属性失败: {}", e.getMessage());
        }
    }
}
