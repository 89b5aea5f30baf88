/*
 * Base for logged events. Each instance stamps its creation time in whole seconds since the epoch
 * and starts with a zero delay that callers may change.
 */
package com.veldetia.smpl.pojo;

public abstract class RTLog {

    private long timestamp;
    private long delay;

    private static final long DEFAULT_DELAY_SEC = 0;

    public RTLog() {
        timestamp = getCurrentTimeSeconds();
        delay = DEFAULT_DELAY_SEC;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public long getDelay() {
        return delay;
    }

    public void setDelay(long delay) {
        this.delay = delay;
    }

    private long getCurrentTimeSeconds() {
        // Integer division truncates, so 12999 ms gives 12 s.
        return System.currentTimeMillis() / 1000L;
    }
}
