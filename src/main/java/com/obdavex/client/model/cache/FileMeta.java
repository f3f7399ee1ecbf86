package com.obdavex.client.model.cache;

import lombok.Data;
import lombok.experimental.Accessors;

/**
 * An object found at the upload destination.
 */
@Data
@Accessors(chain = true)
public class FileMeta {
    private String objectName;
    private boolean dir;
    private long length;
}
