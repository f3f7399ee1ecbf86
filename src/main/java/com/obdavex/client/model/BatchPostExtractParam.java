/*
 * Carries the parameters of a batch extract request: a list of URLs, a source, and an encryption
 * method and key.
 */
package com.obdavex.client.model;

import lombok.Data;
import lombok.experimental.Accessors;

import java.util.List;

@Data
@Accessors(chain = true)
public class BatchPostExtractParam {

    private List<String> urls;

    private String source;

    private String encryptMethod;

    private String encryptKey;
}
