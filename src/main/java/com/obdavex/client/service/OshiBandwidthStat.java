/*
 * Reports network traffic summed over all interfaces as bytes received and sent since the previous
 * call, keeping each interface's last counters in lastNicBytes keyed by its index.
 */
package com.obdavex.client.service;

import ch.qos.logback.core.util.SystemInfo;

import cn.hutool.system.oshi.OshiUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oshi.hardware.NetworkIF;

public class OshiBandwidthStat {

    private final SystemInfo si = new SystemInfo();

    private final Map<Integer, long[]> lastNicBytes = new HashMap<>();

    public long[] getBandwidthPerSecond() {
        long totalRecv = 0;
        long totalSent = 0;

        List<NetworkIF> nics = OshiUtil.getNetworkIFs();
        for (NetworkIF nic : nics) {
            nic.updateAttributes();
            int id = nic.getIndex();
            long recv = nic.getBytesRecv();
            long sent = nic.getBytesSent();

            // An interface seen for the first time uses its current counters as the baseline, so
            // it contributes 0; a counter lower than last time also counts as 0 rather than a
            // negative amount.
            long[] last = lastNicBytes.getOrDefault(id, new long[]{recv, sent});
            if (last != null) {
                totalRecv += Math.max(0, recv - last[0]);
                totalSent += Math.max(0, sent - last[1]);
            }
            lastNicBytes.put(id, new long[]{recv, sent});
        }

        return new long[]{totalRecv, totalSent};
    }
}
