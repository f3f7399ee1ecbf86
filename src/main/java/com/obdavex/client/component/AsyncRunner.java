/*
 * Runs submitted Runnables one after another on a LoopOperator named "AsyncRunner"; getINSTANCE
 * creates and starts the shared runner on first use.
 */
package com.obdavex.client.component;

import com.obdavex.common.component.LoopOperator;

public class AsyncRunner extends LoopOperator<Runnable> {

    private static AsyncRunner INSTANCE;

    /**
     * Synchronized so that concurrent first calls create and start only one runner.
     */
    public static synchronized AsyncRunner getINSTANCE() {
        if (INSTANCE == null) {
            INSTANCE = new AsyncRunner();
            INSTANCE.start();
        }
        return INSTANCE;
    }

    public AsyncRunner() {
        super("AsyncRunner");
    }

    @Override
    protected void deal(Runnable data) throws Exception {
        data.run();
    }
}
