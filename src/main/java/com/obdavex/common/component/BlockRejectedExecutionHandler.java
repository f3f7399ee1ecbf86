/*
 * Turns rejection into back-pressure: the submitting thread blocks in put until the executor's
 * queue takes the task.
 */
package com.obdavex.common.component;

import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * 队列满时阻塞提交线程，直到队列有空位；线程池已关闭时拒绝
 */
public class BlockRejectedExecutionHandler implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
        // After shutdown, waiting for space would be pointless, so the task is rejected.
        if (executor.isShutdown()) {
            throw new RejectedExecutionException("executor has been shut down");
        }
        try {
            executor.getQueue().put(r);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rejecting, so the caller can still see it.
            Thread.currentThread().interrupt();
            throw new RejectedExecutionException("interrupted while waiting for queue space", e);
        }
    }
}
