/*
 * Registers a membership check with MembershipGate that reports whether the current user is VIP,
 * and counts any exception from the user service as not VIP.
 */
package com.obdavex.client.channels;

import com.obdavex.client.client.UserServiceClient;
import com.obdavex.sph.access.MembershipGate;

/**
 * 将飞鱼 VIP 状态接入 sph 的会员门控。
 */
public final class ChannelsMembership {

    private ChannelsMembership() {
    }

    public static void registerGate() {
        MembershipGate.setChecker(ChannelsMembership::isVip);
    }

    public static boolean isVip() {
        try {
            return UserServiceClient.INSTANCE.isVip();
        } catch (Exception e) {
            return false;
        }
    }
}
