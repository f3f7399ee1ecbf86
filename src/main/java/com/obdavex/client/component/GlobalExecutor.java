/*
 * Holds the program's shared thread pools in one static instance: a fixed 30-thread download pool,
 * wait and batch pools with 10 core threads, and a two-thread scheduler. Each pool names its
 * threads with its own prefix and marks them as daemon threads, so they do not keep the JVM alive.
 */
package com.obdavex.client.component;

import cn.hutool.core.thread.NamedThreadFactory;

import com.obdavex.common.component.BlockRejectedExecutionHandler;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class GlobalExecutor {

    /**
     * Core and maximum are both 30, so the 10-second keep-alive never retires a thread; extra
     * tasks queue in the unbounded queue.
     */
    private ThreadPoolExecutor downloadExecutor =
            new ThreadPoolExecutor(30,
                    30,
                    10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<>(),
                    new NamedThreadFactory("Download", true),
                    new BlockRejectedExecutionHandler());

    /**
     * With an unbounded queue, tasks beyond the 10 core threads wait in the queue.
     */
    private final ThreadPoolExecutor waitExecutor =
            new ThreadPoolExecutor(10,
                    30,
                    10, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(),
                    new NamedThreadFactory("wait", true),
                    new BlockRejectedExecutionHandler());

    private final ThreadPoolExecutor batchExecutor =
            new ThreadPoolExecutor(10,
                30, 10, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(),
                new NamedThreadFactory("batch", true),
                new BlockRejectedExecutionHandler());

    private final ScheduledExecutorService scheduledExecutorService =
            new ScheduledThreadPoolExecutor(2,
                    new NamedThreadFactory("scheduledExecutorService", true),
                    new BlockRejectedExecutionHandler());

    /**
     * Created when the class loads, so the pools exist from the first call to any getter.
     */
    static GlobalExecutor globalExecutor = new GlobalExecutor();

    public static ThreadPoolExecutor getDownloadExecutor() {
        return globalExecutor.downloadExecutor;
    }

    public static ThreadPoolExecutor getWaitExecutor() {
        return globalExecutor.waitExecutor;
    }

    public static ScheduledExecutorService getScheduledExecutorService() {
        return globalExecutor.scheduledExecutorService;
    }

    public static ThreadPoolExecutor getBatchExecutor() {
        return globalExecutor.batchExecutor;
    }
}
