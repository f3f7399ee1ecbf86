/*
 * Keeps one client-supplied membership check in a volatile field; isOpen copies it to a local
 * first, so a concurrent setChecker can't swap it between the null test and the call.
 */
package com.obdavex.sph.access;

import java.util.function.BooleanSupplier;

/**
 * 视频号模块的会员门控：由客户端注册判定方法，模块在启动代理和下载前询问
 */
public final class MembershipGate {

    private static volatile BooleanSupplier checker;

    private MembershipGate() {
    }

    public static void setChecker(BooleanSupplier checker) {
        MembershipGate.checker = checker;
    }

    /**
     * 未注册判定方法时门是关的
     */
    public static boolean isOpen() {
        BooleanSupplier current = checker;
        return current != null && current.getAsBoolean();
    }
}
