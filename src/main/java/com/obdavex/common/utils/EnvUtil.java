/*
 * Reads identifying details of the local machine: the first physical MAC address and a device
 * name, with fallbacks instead of exceptions.
 */
package com.obdavex.common.utils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public class EnvUtil {

    /**
     * 第一块有硬件地址的非回环网卡的 MAC，形如 "AA-BB-CC-DD-EE-FF"；没有时为空串
     */
    public static String getMacAddress() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                // Loopback and virtual subinterfaces are skipped; which real interface comes first
                // depends on the enumeration order.
                if (ni.isLoopback() || ni.isVirtual()) {
                    continue;
                }
                byte[] mac = ni.getHardwareAddress();
                if (mac == null || mac.length == 0) {
                    continue;
                }
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < mac.length; i++) {
                    // Formatter treats a negative byte as unsigned for %X, so -1 prints "FF".
                    sb.append(String.format("%02X", mac[i]));
                    if (i < mac.length - 1) {
                        sb.append('-');
                    }
                }
                return sb.toString();
            }
        } catch (Exception e) {
            // 取不到时返回空串
        }
        return "";
    }

    public static String getDeviceName() {
        // The COMPUTERNAME environment variable is tried first, then HOSTNAME, then the resolved
        // local host name, and finally "unknown" if resolution throws.
        String name = System.getenv("COMPUTERNAME");
        if (name == null || name.isBlank()) {
            name = System.getenv("HOSTNAME");
        }
        if (name == null || name.isBlank()) {
            try {
                name = InetAddress.getLocalHost().getHostName();
            } catch (Exception e) {
                name = "unknown";
            }
        }
        return name;
    }
}
