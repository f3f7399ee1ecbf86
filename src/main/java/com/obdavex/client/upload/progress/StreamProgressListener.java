/*
 * Callback fired by ProgressStream after each read or skip, receiving the stream itself.
 */
package com.obdavex.client.upload.progress;

public interface StreamProgressListener {
    public void onRead(ProgressStream progressStream);
}
