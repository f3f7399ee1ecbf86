/*
 * Wraps an InputStream to count the bytes consumed, calling the listener with itself after every
 * read or skip so the listener can poll getCurSize and getPercentage. The total comes from the
 * caller or, in the short constructor, from available() on the wrapped stream. Stream calls are
 * delegated, and closing closes the wrapped stream.
 */
package com.obdavex.client.upload.progress;

import java.io.IOException;
import java.io.InputStream;

public class ProgressStream extends InputStream {

    private InputStream in;

    private StreamProgressListener streamProgressListener;

    private long maxSize;

    private long curSize;

    private String taskName;

    /**
     * 构造
     * @param msg 自定义文本消息
     * @param stream 输入流
     * @throws IOException
     */
    public ProgressStream(String msg, InputStream stream) throws IOException {
        // available() only reports bytes readable without blocking, so for many streams it is
        // below the real length and the percentage can pass 1.
        this(msg, stream.available(), stream, null);
    }

    /**
     * 构造
     *
     * @param taskName 任务名
     * @param size 总大小
     * @param stream 输入流
     *  @param streamProgressListener 进度监听
     * @throws IOException
     */
    public ProgressStream(String taskName, long size, InputStream stream, StreamProgressListener streamProgressListener) throws IOException {
        this.in = stream;
        this.maxSize = size;
        this.taskName = taskName;
        // A null listener becomes a no-op so the read methods can call it unconditionally.
        if (streamProgressListener == null) {
            streamProgressListener = (progressStream) -> {};
        }
        this.streamProgressListener = streamProgressListener;
    }

    @Override
    public int available() throws IOException {
        return in.available();
    }

    @Override
    public void close() throws IOException {
        in.close();
    }

    @Override
    public int read() throws IOException {
        int nextByte = in.read();
        // End of stream (-1) adds nothing to the count, but the listener is still notified.
        if (nextByte != -1) {
            curSize++;
        }
        streamProgressListener.onRead(this);
        return nextByte;
    }

    @Override
    public int read(byte[] toStore) throws IOException {
        int readBytes = in.read(toStore);
        if (readBytes > 0) {
            this.curSize += readBytes;
        }
        streamProgressListener.onRead(this);
        return readBytes;
    }

    @Override
    public int read(byte[] toStore, int off, int len) throws IOException {
        int readBytes = in.read(toStore, off, len);
        if (readBytes > 0) {
            this.curSize += readBytes;
        }
        streamProgressListener.onRead(this);
        return readBytes;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = in.skip(n);
        // Skipped bytes count as consumed, so progress follows the stream position rather than the
        // bytes actually delivered.
        curSize += skipped;
        streamProgressListener.onRead(this);
        return skipped;
    }

    @Override
    public boolean markSupported() {
        // Mark is reported unsupported and reset is not overridden, so curSize never has to move
        // back.
        return false;
    }

    public long getCurSize() {
        return curSize;
    }

    /**
     * 获取总大小
     * @return 总大小
     */
    public long getMaxSize() {
        return maxSize;
    }

    /**
     * 获取百分比<br>
     * 如果无法确定总大小{@link #maxSize}，则返回100%
     * @return 已经读取的百分比
     */
    public double getPercentage() {
        // An unknown or zero total is reported as complete. Example: maxSize 200 after 50 bytes
        // read gives 0.25.
        if (this.maxSize <= 0) {
            return 1;
        }
        return (double) curSize / this.maxSize;
    }
}
