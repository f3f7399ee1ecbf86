/*
 * Speed-limit choices, each holding a maximum download speed as an int multiple of
 * DownloadUtil.MB.
 */
package com.obdavex.client.enums;

import com.obdavex.common.utils.DownloadUtil;

public enum DownloadSpeedLimitEnum {
    /**
     * unlimited uses Integer.MAX_VALUE so that it exceeds every finite limit.
     */
    unlimited(Integer.MAX_VALUE),MB100(100 * DownloadUtil.MB),MB50(50 * DownloadUtil.MB),MB20(20 * DownloadUtil.MB),MB10(10 * DownloadUtil.MB),MB1(DownloadUtil.MB);
    int maxDownloadSpeed;
    DownloadSpeedLimitEnum(int maxDownloadSpeed){
        this.maxDownloadSpeed = maxDownloadSpeed;
    }

    public int getMaxDownloadSpeed() {
        return maxDownloadSpeed;
    }
}
