package com.obdavex.common.model;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * 翻译请求
 */
@Data
@Accessors(chain = true)
public class TranslateRequest {
}
