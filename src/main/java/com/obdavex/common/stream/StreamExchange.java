/*
 * Drains a child process's stdout and stderr on two daemon threads and splits the text into lines,
 * passing each non-empty line to the listeners of its ExchangeObserver. Each line is appended both
 * to the combined printContent and to the buffer for its own stream, under this object's monitor,
 * with every buffer capped at MAX_KEEP_CHARS. Listeners registered after start miss earlier lines,
 * because nothing is replayed. Each reader counts down a shared latch when its stream ends or
 * fails, which is what awaitEnd and close wait on. write feeds the child's stdin, and close shuts
 * stdin without stopping the process.
 */
package com.obdavex.common.stream;

import com.obdavex.common.stream.observer.ExchangeObserver;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 读取子进程的标准输出和错误输出，按行（\n 或 \r 结束）交给注册的监听器，并保留全部输出
 */
public class StreamExchange implements AutoCloseable {

    private static final Logger log = LoggerFactory.getLogger(StreamExchange.class);

    /**
     * 保留的输出最多这么多字符，超出时丢弃最早的部分
     */
    private static final int MAX_KEEP_CHARS = 1024 * 1024;

    private final Process process;

    private final String name;

    private final Charset charset;

    private final ExchangeObserver exchangeObserver = new ExchangeObserver();

    private final StringBuilder printContent = new StringBuilder();

    private final StringBuilder stdoutContent = new StringBuilder();

    private final StringBuilder stderrContent = new StringBuilder();

    /**
     * The count of 2 is one per reader thread; countDown runs in finally, so a reader that fails
     * still releases awaitEnd.
     */
    private final CountDownLatch readersDone = new CountDownLatch(2);

    private volatile boolean started;

    public StreamExchange(Process process, String name) {
        this(process, name, StandardCharsets.UTF_8);
    }

    public StreamExchange(Process process, String name, Charset charset) {
        this.process = process;
        this.name = name;
        this.charset = charset == null ? StandardCharsets.UTF_8 : charset;
    }

    public ExchangeObserver getExchangeObserver() {
        return exchangeObserver;
    }

    public synchronized void start() {
        // start is synchronized and checks this flag, so repeated calls create only one pair of
        // reader threads.
        if (started) {
            return;
        }
        started = true;
        startReader(process.getInputStream(), stdoutContent, "out");
        startReader(process.getErrorStream(), stderrContent, "err");
    }

    private void startReader(InputStream inputStream, StringBuilder own, String type) {
        Thread thread = new Thread(() -> {
            try (Reader reader = new InputStreamReader(inputStream, charset)) {
                StringBuilder line = new StringBuilder();
                char[] buffer = new char[4096];
                int n;
                while ((n = reader.read(buffer)) != -1) {
                    for (int i = 0; i < n; i++) {
                        char c = buffer[i];
                        // "a\r\n" emits "a" and then an empty line, so the buffers hold "a\n\n";
                        // each "\r"-separated progress update becomes its own line.
                        if (c == '\n' || c == '\r') {
                            emit(line, own, c);
                        } else {
                            line.append(c);
                        }
                    }
                    // 提示输入类的输出（如 "(y/n)"）不带换行，也要交给监听器
                    if (line.length() > 0 && !reader.ready()) {
                        emit(line, own, null);
                    }
                }
                // This delivers trailing output that ends without a line terminator.
                if (line.length() > 0) {
                    emit(line, own, null);
                }
            } catch (IOException e) {
                log.debug("[{}] {} stream closed: {}", name, type, e.getMessage());
            } finally {
                readersDone.countDown();
            }
        }, "exchange-" + type + "-" + name);
        // Daemon threads keep the JVM from waiting on a child that never closes its output.
        thread.setDaemon(true);
        thread.start();
    }

    private void emit(StringBuilder line, StringBuilder own, Character end) {
        String text = line.toString();
        // The shared line buffer is cleared before notifying, so the reader loop can reuse it at
        // once.
        line.setLength(0);
        // Both readers append under the same monitor as the getters, so printContent interleaves
        // whole lines and a getter never sees a half-written append.
        synchronized (this) {
            append(printContent, text, end);
            append(own, text, end);
        }
        // Empty lines are recorded in the buffers but are not sent to listeners.
        if (!text.isEmpty()) {
            exchangeObserver.notifyMessage(text);
        }
    }

    private static void append(StringBuilder sb, String text, Character end) {
        sb.append(text);
        if (end != null) {
            // A '\r' terminator is stored as '\n', so the buffers use only '\n' line breaks.
            sb.append(end == '\r' ? '\n' : end);
        }
        if (sb.length() > MAX_KEEP_CHARS) {
            // Only the newest MAX_KEEP_CHARS characters are kept; at 1048580 characters, the first
            // 4 are deleted.
            sb.delete(0, sb.length() - MAX_KEEP_CHARS);
        }
    }

    /**
     * 向子进程的标准输入写一行
     */
    public void write(String text) throws IOException {
        OutputStream outputStream = process.getOutputStream();
        // System.lineSeparator adds "\r\n" on Windows and "\n" elsewhere, and the text is encoded
        // with the same charset used for reading.
        outputStream.write((text + System.lineSeparator()).getBytes(charset));
        outputStream.flush();
    }

    /**
     * 等待两路输出都读完
     */
    public boolean awaitEnd(long timeout, TimeUnit unit) throws InterruptedException {
        return readersDone.await(timeout, unit);
    }

    public synchronized String getPrintContent() {
        return printContent.toString();
    }

    public synchronized String getStdoutContent() {
        return stdoutContent.toString();
    }

    public synchronized String getStderrContent() {
        return stderrContent.toString();
    }

    public Process getProcess() {
        return process;
    }

    /**
     * 关闭输入，并在进程已结束时等输出读完；不结束进程
     */
    @Override
    public void close() {
        try {
            process.getOutputStream().close();
        } catch (IOException e) {
            // ignore
        }
        // The wait happens only for a finished process and lasts at most 2 seconds; for a live
        // process, close returns right away.
        if (!process.isAlive()) {
            try {
                readersDone.await(2, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // The interrupt flag is restored so callers still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
}
