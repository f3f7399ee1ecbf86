/*
 * Encrypts a short UTF-8 string with an RSA public key given as Base64 X.509 text, with or without
 * PEM armor, and returns the ciphertext as Base64.
 */
package com.obdavex.common.utils;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RsaUtil {

    /**
     * 用 Base64 的 X.509 公钥做 RSA/ECB/PKCS1Padding 加密，结果为 Base64
     */
    public static String encrypt(String text, String publicKeyBase64) throws Exception {
        // Removing the PEM header, the footer and all whitespace lets both a full PEM block and a
        // bare Base64 line decode.
        String keyText = publicKeyBase64
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        PublicKey publicKey = KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(keyText)));
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        // PKCS#1 v1.5 encrypts a single block, so the UTF-8 text may be at most the key size minus
        // 11 bytes, e.g. 245 bytes for a 2048-bit key; longer input makes doFinal throw.
        return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }
}
