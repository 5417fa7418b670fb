package com.wellerix.cmon.firehose.polling.yarn;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * This class keeps track of a sliding window for a ReadOnlyServiceDescriptor
 * either resource manager or jobhistory polling of YARN applications
 */
public class YarnPollerSlidingWindowManager {
    @VisibleForTesting
    final Map<String, Instant> lastSuccessfulPollPerService = Maps.newConcurrentMap();
    private final Duration pollingWindow;
    private final Duration initialPollingWindow;

    public YarnPollerSlidingWindowManager(Duration pollingWindow, Duration initialPollingWindow) {
        Preconditions.checkNotNull(pollingWindow);
        Preconditions.checkNotNull(initialPollingWindow);
        this.pollingWindow = pollingWindow;
        this.initialPollingWindow = initialPollingWindow;
    }

    /**
     * Gives the time based on the last successful poll and the configured polling window or
     * on endTime and the initial polling window if there were no successful polls for the
     * serviceName
     * @param serviceName the service whose last successful poll we want to get
     * @param endTime window end time if no pollings were yet successful
     * @return the start of the window
     */
    public Instant getWindowStart(final String serviceName, final Instant endTime) {
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkNotNull(endTime);

        final Instant finishedTimeBegin =
                lastSuccessfulPollPerService.get(serviceName);
        if (finishedTimeBegin != null) {
            // Starts the next window one polling window before the last successful end, so
            // consecutive polls overlap; e.g. last poll at 10:00 with a 5 minute window queries
            // from 9:55, picking up jobs recorded late.
            return finishedTimeBegin.minus(pollingWindow);
        }
        // The first poll for a service reaches back by the initial window from the supplied end
        // time.
        return endTime.minus(initialPollingWindow);
    }

    /**
     * Store the results from the latest poll for the given serviceName
     * @param serviceName service the polling belonged to
     * @param lastSuccessfulPoll time when the work finished
     */
    public void put(final String serviceName, final Instant lastSuccessfulPoll) {
        Preconditions.checkNotNull(lastSuccessfulPoll);
        Preconditions.checkNotNull(serviceName);
        // Backed by a concurrent map, so concurrent pollers for different services can record
        // results without external locking; a later put for the same service replaces the earlier
        // one.
        lastSuccessfulPollPerService.put(serviceName, lastSuccessfulPoll);
    }
}
