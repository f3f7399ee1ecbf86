/*
 * Chainable data holder for one upload: the source as a local file or input stream, the target
 * object name and two progress listeners; Lombok generates accessors and chained setters.
 */
package com.obdavex.client.upload;

import com.obdavex.client.upload.progress.StreamProgressListener;
import com.obdavex.common.stream.observer.ProgressListener;
import lombok.Data;
import lombok.experimental.Accessors;

import java.io.File;
import java.io.InputStream;

@Data
@Accessors(chain = true)
public class UploadFileParam {
    private File localFile;
    private InputStream inputStream;
    private String ObjectName;
    private StreamProgressListener streamProgressListener;
    private ProgressListener progressListener;
}
