/*
 * Tracks one background subprocess between the thread that runs it and the threads that wait on
 * it. The runner fills in the fields and must call finish, otherwise waitFor blocks forever on the
 * one-shot latch. cancel flags the task and destroys the process, and a failing finish after that
 * is reported as 'cancel'.
 */
package com.obdavex.common.model;

import com.obdavex.common.exceptions.SubProcessExecutionException;
import com.obdavex.common.stream.observer.ProgressListener;
import lombok.AccessLevel;
import lombok.Data;
import lombok.Getter;
import lombok.Setter;
import lombok.experimental.Accessors;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/**
 * 一个异步运行的子进程任务：进度、取消、等待结束
 */
@Data
@Accessors(chain = true)
public class AsyncTaskResult {
    private String taskName;
    private Process process;
    private ProgressListener progressListener;
    private File outputFile;
    private volatile boolean finished;
    private volatile boolean cancelled;
    /**
     * 失败原因，成功为null
     */
    private volatile String errorMessage;
    @Getter(AccessLevel.NONE)
    @Setter(AccessLevel.NONE)
    private final CountDownLatch latch = new CountDownLatch(1);

    /**
     * 0..1，成功结束为1
     */
    public double getPercentage() {
        // A successful finish reports 1 even if the listener stopped short; failed or unfinished
        // tasks report the listener's value, or 0 when there is none.
        if (finished && errorMessage == null) {
            return 1D;
        }
        return progressListener == null ? 0D : progressListener.getPercentage();
    }

    public void cancel() {
        cancelled = true;
        if (process != null) {
            process.destroy();
        }
    }

    /**
     * 任务结束时调用，errorMessage 为null表示成功
     */
    public void finish(String errorMessage) {
        // A failure after cancel, such as the exit that destroy causes, is recorded as 'cancel'; a
        // success after cancel stays a success.
        this.errorMessage = cancelled && errorMessage != null ? "cancel" : errorMessage;
        this.finished = true;
        // The latch is counted down after the fields are written, so waitFor sees the final
        // errorMessage.
        latch.countDown();
    }

    /**
     * 等待结束，失败时抛出含原因的异常，成功返回输出文件
     */
    public File waitFor() throws InterruptedException, SubProcessExecutionException {
        latch.await();
        if (errorMessage != null) {
            throw new SubProcessExecutionException(errorMessage);
        }
        return outputFile;
    }
}
