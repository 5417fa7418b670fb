/*
 * Times calls in wall-clock milliseconds and keeps a running minimum, maximum, count, total and
 * last duration. Each startCall records a start time that the next stopCall measures against, so
 * calls must be paired and must not overlap on one instance.
 */
package com.wellerix.cmon.firehose;

public class CallStats {

    private boolean initialized = false;
    private long started = 0;
    private long minTime = 0;
    private long maxTime = 0;
    private long samples = 0;
    private long totalTime = 0;
    private long lastDuration = 0;

    protected void startCall() {
        started = System.currentTimeMillis();
    }

    protected void stopCall() {
        long now = System.currentTimeMillis();
        long elapsed = now - started;

        // The first sample seeds both extremes, because the zero defaults would otherwise pin the
        // minimum at 0.
        if (!initialized) {
            minTime = elapsed;
            maxTime = elapsed;
            initialized = true;
        } else {
            if (elapsed < minTime) {
                minTime = elapsed;
            }
            if (elapsed > maxTime) {
                maxTime = elapsed;
            }
        }
        samples++;
        totalTime += elapsed;
        lastDuration = elapsed;
    }

    protected long getSamples() {
        return samples;
    }

    protected long getMin() {
        return minTime;
    }

    protected long getMax() {
        return maxTime;
    }

    protected long getAvg() {
        if (samples > 0) {
            // Integer division truncates: a total of 10 ms over 3 samples gives 3.
            return totalTime / samples;
        } else {
            return 0;
        }
    }

    public long getLastDuration() {
        return lastDuration;
    }
}
