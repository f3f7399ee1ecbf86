/*
 * Opens a one-shot latch the first time a line matches the current pattern, so one thread can wait
 * for a marker in the output that reader threads are delivering. refreshPattern installs a fresh
 * latch and pattern for the next wait.
 */
package com.obdavex.common.stream.observer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * 等待输出中出现某个文本模式
 */
public class FinishOneExchangeListener implements ExchangeListener {

    /**
     * pattern and latch are volatile because refreshPattern may replace them on one thread while
     * reader threads call onMessage.
     */
    private volatile Pattern pattern;

    private volatile CountDownLatch latch = new CountDownLatch(1);

    public FinishOneExchangeListener(Pattern pattern) {
        this.pattern = pattern;
    }

    @Override
    public void onMessage(String line) {
        // Reading the field once keeps the null check and the match on the same Pattern.
        Pattern current = pattern;
        if (current != null && line != null && current.matcher(line).find()) {
            // Counting down an opened latch does nothing, so later matches are harmless.
            latch.countDown();
        }
    }

    /**
     * @return 在时限内等到了模式时为 true
     */
    public boolean await(long timeout, TimeUnit unit) throws InterruptedException {
        return latch.await(timeout, unit);
    }

    public boolean isFinished() {
        // A count of zero means a match has happened since the last refreshPattern.
        return latch.getCount() == 0;
    }

    /**
     * 换一个模式重新等待
     */
    public void refreshPattern(String regex) {
        this.latch = new CountDownLatch(1);
        this.pattern = Pattern.compile(regex);
    }
}
