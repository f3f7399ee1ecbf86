/*
 * Reads the proxy library's bundled ca.crt from the classpath and either copies it into the config
 * directory or checks whether the platform trust store already holds it. Each method opens its own
 * stream, so nothing is kept between calls.
 */
package com.obdavex.sph.cert;

import com.obdavex.client.util.SystemUtil;
import com.obdavex.common.utils.OSinfo;
import com.obdavex.common.utils.ProcessUtil;
import com.github.monkeywie.proxyee.crt.CertUtil;
import com.github.monkeywie.proxyee.server.HttpProxyServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import lombok.extern.slf4j.Slf4j;

/**
 * 代理的根证书：proxyee 自带的 CA（jar 内 ca.crt），代理用它签发 HTTPS 站点证书
 */
@Slf4j
public class CertManager {

    /** 系统信任的证书集合（Debian 系） */
    private static final File LINUX_CA_BUNDLE = new File("/etc/ssl/certs/ca-certificates.crt");

    /**
     * Looked up through the proxy library's class loader, so the resource comes from that
     * library's jar; getResourceAsStream gives null when no such resource exists.
     */
    private static InputStream openCaCert() {
        return HttpProxyServer.class.getClassLoader().getResourceAsStream("ca.crt");
    }

    /**
     * 导出为配置目录下的 obdavex-sph-ca.crt（PEM）
     */
    public Path exportCertificate() {
        // REPLACE_EXISTING makes repeated exports overwrite the same file, and installCert hands
        // this path to the system tools.
        Path target = Path.of(SystemUtil.CONFIG_HOME, "obdavex-sph-ca.crt").toAbsolutePath();
        try (InputStream in = openCaCert()) {
            Files.createDirectories(target.getParent());
            Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return target;
    }

    /**
     * 系统的信任库里是否已有这张 CA
     */
    public boolean isInstalled() {
        try (InputStream in = openCaCert()) {
            X509Certificate ca = CertUtil.loadCert(in);
            // On Windows and macOS the result is true once the command call returns; an exception
            // from it drops to the catch below and gives false.
            if (OSinfo.isWindows()) {
                // The serial number goes to certutil in base 16, e.g. 255 becomes ff.
                ProcessUtil.runCmd("certutil", "-user", "-verifystore", "Root", ca.getSerialNumber().toString(16));
                return true;
            }
            if (OSinfo.isMacOS()) {
                ProcessUtil.runCmd("security", "find-certificate", "-c", "ProxyeeRoot");
                return true;
            }
            // Other systems check only the Debian-style bundle; when that file is absent the
            // method falls through to false.
            if (LINUX_CA_BUNDLE.isFile()) {
                try (InputStream bundle = Files.newInputStream(LINUX_CA_BUNDLE.toPath())) {
                    // contains uses X509Certificate equality, which compares the encoded
                    // certificates.
                    return CertificateFactory.getInstance("X.509").generateCertificates(bundle).contains(ca);
                }
            }
        } catch (Exception e) {
            log.debug("sph ca not installed: {}", e.getMessage());
        }
        return false;
    }
}
