package com.wellerix.cmon.firehose.polling.oozie;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.WebMetricsCollectionStatus;
import com.wellerix.cmon.kaiser.oozie.OozieSharedLibInfo;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import org.joda.time.Duration;

/**
 * Interface for code that fetches metrics from Oozie.
 */
public interface OozieMetricsFetcher {

    /**
     * Holds the per-server results of one fetch. The maps are mutable and filled by the fetcher;
     * serviceMetrics and serverMetrics are kept apart by entity type.
     */
    static class OozieMetrics {
        public final String serverName;
        public final Map<MetricEnum, Double> serviceMetrics;
        public final Map<MetricEnum, Double> serverMetrics;
        public final OozieSharedLibInfo sharedLibInfo;

        public OozieMetrics(String serverName) {
            Preconditions.checkNotNull(serverName);
            this.serverName = serverName;
            this.serviceMetrics = Maps.newHashMap();
            this.serverMetrics = Maps.newHashMap();
            this.sharedLibInfo = new OozieSharedLibInfo();

            // Start with an unknown collection status.
            updateOnFailure(WebMetricsCollectionStatus.UNKNOWN);
        }

        /**
         * Updates server metrics with either a success or a failure depending on
         * the status provided.
         * @param status     the status of the metric collection: failure or success
         * @param collectionDuration how long the collection took
         */
        public void updateWebMetricCollectionMetrics(WebMetricsCollectionStatus status,
                                                     Duration collectionDuration) {
            Preconditions.checkNotNull(status);
            Preconditions.checkNotNull(collectionDuration);

            // The status is stored as its numeric value, because the map holds only doubles.
            serverMetrics.put(MetricEnum.WEB_METRICS_COLLECTION_STATUS, (double) status.value);
            serverMetrics.put(MetricEnum.WEB_METRICS_COLLECTION_DURATION, (double) collectionDuration.getMillis());
        }

        /**
         * Records a skip as a failure status with zero duration, so no stale duration remains from
         * an earlier success.
         */
        public void updateForSkippedHaOozieServer() {
            updateOnFailure(WebMetricsCollectionStatus.SKIPPED_HA_SECURED_OOZIE_SERVER);
        }

        public void updateForLoginFailure() {
            updateOnFailure(WebMetricsCollectionStatus.COMMUNICATION_FAILURE);
        }

        /**
         * Every failure path records a duration of 0 ms, so any non-zero duration comes only from
         * updateWebMetricCollectionMetrics.
         */
        private void updateOnFailure(WebMetricsCollectionStatus failure) {
            Preconditions.checkNotNull(failure);

            serverMetrics.put(MetricEnum.WEB_METRICS_COLLECTION_STATUS, (double) failure.value);
            serverMetrics.put(MetricEnum.WEB_METRICS_COLLECTION_DURATION, (double) Duration.ZERO.getMillis());
        }
    }

    /**
     * Fetches oozie metrics.
     *
     * @param oozieServerBaseUrl the base URL for the
     *                           Oozie server. e.g. http://example.com:11000/oozie
     * @param timeout            the amount of time to allow waiting for URL connection and data retrieval.
     * @param requiresAuthentication   whether the service requires authentication or not.
     * @param serviceVersion     the version of the oozie service, gets passed to the metric extractor.
     * @param metrics            the metrics for this oozie server.
     * @throws java.io.IOException
     */
    public void fetch(String oozieServerBaseUrl,
                      Duration timeout,
                      HttpConnectionConfigurator httpConnConfigurator,
                      boolean requiresAuthentication,
                      Release serviceVersion,
                      OozieMetrics metrics) throws IOException;
}
