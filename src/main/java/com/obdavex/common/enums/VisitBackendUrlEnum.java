package com.obdavex.common.enums;

import cn.hutool.core.util.StrUtil;

import com.obdavex.client.util.ConfigUtil;

/**
 * Backends the client can visit, chosen by ConfigUtil's visitBackendUrlSelect. The address is the
 * setting backendUrl (by default the backend stand-in on this machine).
 */
public enum VisitBackendUrlEnum {
    CONFIGURED;

    public String getUrl() {
        return StrUtil.removeSuffix(ConfigUtil.getInstance().getBackendUrl(), "/");
    }
}
