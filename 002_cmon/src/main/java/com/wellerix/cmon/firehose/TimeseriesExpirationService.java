package com.wellerix.cmon.firehose;

import com.wellerix.cmon.DBQuery;

import java.io.PrintWriter;
import java.util.Date;

import org.apache.hadoop.conf.Configuration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The expiration service is used to delete old firehose data. Periodically, it
 * deletes all timeseries data older than the configured number of hours.
 */
public class TimeseriesExpirationService extends FirehoseService {
    protected static final Logger LOG = LoggerFactory.getLogger(TimeseriesExpirationService.class);
    /** default number of hours to retain timeseries data */
    private final long DEFAULT_EXPIRATION_HOURS = 720;

    /** default time to sleep between expiration computations (in ms) */
    private final long DEFAULT_SLEEP_MS = 600000 /* 10 mins */;

    /** after this many hours, timeseries data is expired */
    private final long expirationHours;

    /** amount of time to sleep */
    private final long sleepMs;

    /** Set to make the expiration thread stop. */
    volatile boolean stopThread = false;

    private long lastRun = 0;

    private long lastDuration = 0;

    /**
     * Expiration service thread. Threads can only be started once.
     */
    private final Thread expirationThread = new Thread() {
        @Override public void run() {
            while (!stopThread) {
                // lastRun and lastDuration are written by this thread and read without
                // synchronization in reportState, so a reader may see stale values.
                lastRun = System.currentTimeMillis();
                DBQuery.expireTimeSeries(expirationHours);
                lastDuration = System.currentTimeMillis() - lastRun;
                // sleep for a pre-configured period before the next run
                try {
                    Thread.sleep(sleepMs);
                } catch (InterruptedException e) {
                    LOG.warn("TimeseriesExpirationService unexpectedly interrupted",e);
                    stopThread = true;
                    return;
                }
            }
        }
    };

    public TimeseriesExpirationService(Configuration config) {
        super("TimeseriesExpirationService");
        this.expirationHours = config.getLong("timeseries.expiration.hours",
                DEFAULT_EXPIRATION_HOURS);
        this.sleepMs = config.getLong("timeseries.expiration.thread.sleep.ms", DEFAULT_SLEEP_MS);
        expirationThread.setName("TSExpiration");
    }

    @Override
    public void startService() throws FirehoseServiceException {
        // Zero or negative hours disables expiration entirely; the thread is never started.
        if (expirationHours <= 0) {
            LOG.info("Not starting timeseries expiration service");
            return;
        }
        LOG.info("Starting timeseries expiration service, with threshold of " + expirationHours
                + " hours");
        expirationThread.start();
    }

    @Override
    public void stopService() throws FirehoseServiceException {
        stopThread = true;
        // Interrupting cuts the sleep short; without it, stopping could wait up to a full sleepMs
        // interval.
        expirationThread.interrupt();
        try {
            // thread interrupt should cause termination of this thread.
            expirationThread.join(30000);
        } catch (InterruptedException e) {
            LOG.debug("Returning early from waiting on expiration thread", e);
        }
    }

    @Override
    public void reportState(PrintWriter writer) {
        writer.println("Last run at " + new Date(lastRun) + "<br/>");
        // With the default 600000 ms this prints "600.000 sec".
        writer.format("To run every %.3f sec<br/>", (sleepMs / 1000.0));
        writer.println("Last duration was " + lastDuration + " ms<br/>");
    }
}
