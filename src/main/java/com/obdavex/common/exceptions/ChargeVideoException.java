package com.obdavex.common.exceptions;

/**
 * 充电（需已充电账号cookie）视频
 */
public class ChargeVideoException extends Exception {
}
