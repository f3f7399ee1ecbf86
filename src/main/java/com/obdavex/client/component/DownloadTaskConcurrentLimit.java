/*
 * Counting gate that caps how many downloads hold a slot at once, with a limit that can change at
 * runtime. acquire blocks while the count has reached the limit, release frees a slot and wakes
 * waiters, and listeners hear each add, finish and drop to zero, all under one lock.
 */
package com.obdavex.client.component;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DownloadTaskConcurrentLimit {

    private static final Logger log = LoggerFactory.getLogger(DownloadTaskConcurrentLimit.class);

    AtomicInteger maxCount;
    AtomicInteger curAcquireCount = new AtomicInteger(0);

    Lock mainLock = new ReentrantLock();
    Condition fullCondition = mainLock.newCondition();

    List<Listener> listeners = new ArrayList<>();

    public DownloadTaskConcurrentLimit(int count) {
        this.maxCount = new AtomicInteger(count);
    }

    public void refreshMaxCount(int count) {
        // Only a raised limit wakes waiters; a lowered one takes effect as releases bring the
        // count below it, e.g. count 3 with limit cut to 2 admits nobody until two releases.
        int oldCount = this.maxCount.getAndSet(count);
        if (oldCount < count) {
            try {
                mainLock.lock();
                fullCondition.signalAll();
                log.info("refresh signalAll");
            } finally {
                mainLock.unlock();
            }
        }
    }

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public int getCurAcquireCount() {
        return curAcquireCount.get();
    }

    public void acquire() throws InterruptedException {
        try {
            mainLock.lock();
            if (curAcquireCount.get() >= maxCount.get()) {
                // await gives up the lock while waiting; the recursive call then re-checks the
                // limit, since another waiter may have taken the freed slot first.
                fullCondition.await();
                acquire();
            } else {
                int curCount = curAcquireCount.incrementAndGet();
                log.info("acquire download right , cur count {}", curCount);
                for (Listener listener : listeners) {
                    // Listeners run while the lock is held, so a slow listener delays every
                    // acquire and release.
                    listener.onAddOneTask();
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    public void release() {
        try {
            mainLock.lock();
            int curCount = curAcquireCount.decrementAndGet();
            // Waking all waiters is harmless because each one re-checks the count in acquire.
            fullCondition.signalAll();
            log.info("release download right, cur count {}", curCount);

            for (Listener listener : listeners) {
                listener.onFinishOneTask();
            }

            // onEmptyTask fires after onFinishOneTask, only on the release that brings the count
            // to zero.
            if (curCount == 0) {
                for (Listener listener : listeners) {
                    listener.onEmptyTask();
                }
            }
        } finally {
            mainLock.unlock();
        }
    }

    public interface Listener {
        default void onAddOneTask() { }
        default void onFinishOneTask() { }
        default void onEmptyTask() { }
    }


}
