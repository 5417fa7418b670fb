/*
 * Fetches Oozie's v2 metrics JSON and extracts only the values that the metric schema maps to
 * Oozie sources. getMetricsToExtract turns each MetricInfo's versioned source string, parsed with
 * OOZIE_METRIC_PATTERN, into a JSON key path, building one list for the Oozie server entity and
 * one for the Oozie service entity. fetch builds those paths before connecting, then streams the
 * response once through a JsonMetricsExtractor with one root visitor per entity type. Server
 * results, plus the JVM pause metrics that extractCmMetrics derives from them, go into
 * serverMetrics, and service results go into serviceMetrics. The schema is the only instance
 * state, while the key-suffix conventions are static and shared by all instances.
 */
package com.wellerix.cmon.firehose.polling.oozie;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmon.JsonMetricsExtractor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MetricsExtractor;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.YammerMetricExtractor;
import com.wellerix.csd.tools.codahale.CodahaleJson30MetricConventionGenerator;
import com.wellerix.csd.tools.codahale.CodahaleMetricConventions;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.UrlUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code to fetch oozie metrics.
 */
public class OozieMetricsServiceFetcher implements
                                        OozieMetricsFetcher {

    private static final Logger LOG =
        LoggerFactory.getLogger(OozieMetricsServiceFetcher.class);
    private static final ThrottlingLogger THROTTLED_LOG =
        new ThrottlingLogger(LOG, Duration.standardMinutes(15));

    /**
     * Example: "OOZIE$$counters::jobs.submitted" gives type "counters" and name "jobs.submitted"
     * with no context, and "CSD$$timers::calls::p99" also captures "p99" as context; the name
     * cannot contain a colon, and the last path key is taken from the conventions rather than from
     * the context group.
     */
    @VisibleForTesting
    static final Pattern OOZIE_METRIC_PATTERN =
        Pattern.compile("^(OOZIE|CSD)\\$\\$" // prefix
                        + "([^:]+)::" // type
                        + "([^:]+)" // metric name
                        + "(?:::([^:]+))?" // optional context
                        + "$");

    /**
     * Indexes to the parts in an Oozie metric. Update these values
     * if the pattern is changed.
     */
    @VisibleForTesting
    static final int TYPE_INDEX = 2;
    @VisibleForTesting
    static final int METRIC_NAME_INDEX = 3;

    @VisibleForTesting
    static final String TIMERS_METRIC_TYPE = "timers";
    @VisibleForTesting
    static final String HISTOGRAMS_METRIC_TYPE = "histograms";
    @VisibleForTesting
    static final String COUNTERS_METRIC_TYPE = "counters";
    @VisibleForTesting
    static final String GAUGES_METRIC_TYPE = "gauges";

    /**
     * A source that matches the pattern with any type outside this set makes
     * getMetricsToExtractForEntity throw instead of skipping the metric.
     */
    @VisibleForTesting
    static final ImmutableSet<String> METRIC_TYPES = ImmutableSet.of(
        TIMERS_METRIC_TYPE,
        HISTOGRAMS_METRIC_TYPE,
        COUNTERS_METRIC_TYPE,
        GAUGES_METRIC_TYPE);

    // we are only concerned with the contexts (ends of the metric path).
    private static CodahaleMetricConventions conventions = CodahaleJson30MetricConventionGenerator.makeConventions();

    /**
     * Supplies the MetricInfo list per entity type and release, and is also passed to
     * MetricsExtractor when deriving the pause metrics.
     */
    private final MetricSchema schema;

    public OozieMetricsServiceFetcher(MetricSchema schema) {
        Preconditions.checkNotNull(schema);
        this.schema = schema;
    }


    /**
     * Returns a map of entity type to metric paths to extract for
     * that entity type.
     *
     * Each metric source that maps to an Oozie metric is of the format
     *
     *   (OOZIE|CSD)$$(timers|histograms|counters|gauges)::<name>[::<context>]
     */
    @VisibleForTesting
    ImmutableMap<TimeSeriesEntityType,
                 Collection<JsonMetricsExtractor.JsonMetricPath>>
        getMetricsToExtract(Release serviceVersion) {
        Preconditions.checkNotNull(serviceVersion);

        ImmutableMap.Builder<
            TimeSeriesEntityType,
            Collection<JsonMetricsExtractor.JsonMetricPath>>
            metricsToExtractBuilder = ImmutableMap.builder();

        // The server and service entries are built independently from the same schema and release;
        // fetch looks up both keys later, so both must be present.
        metricsToExtractBuilder.put(
            MonitoringTypes.OOZIE_SERVER_ENTITY_TYPE,
            getMetricsToExtractForEntity(MonitoringTypes.OOZIE_SERVER_ENTITY_TYPE,
                                         schema,
                                         serviceVersion));

        metricsToExtractBuilder.put(MonitoringTypes.OOZIE_ENTITY_TYPE,
                                    getMetricsToExtractForEntity(MonitoringTypes.OOZIE_ENTITY_TYPE,
                                                                 schema,
                                                                 serviceVersion));
        return metricsToExtractBuilder.build();
    }

    /**
     * Returns a list of metric paths to extract for an entity type.
     */
    private ImmutableList<JsonMetricsExtractor.JsonMetricPath> getMetricsToExtractForEntity(TimeSeriesEntityType entityType,
                                                                                            MetricSchema schema,
                                                                                            Release serviceVersion) {
        Preconditions.checkNotNull(entityType);
        Preconditions.checkNotNull(schema);
        Preconditions.checkNotNull(serviceVersion);

        ImmutableList.Builder<JsonMetricsExtractor.JsonMetricPath> builder =
            ImmutableList.builder();

        // Skips metrics with no source for this entity type, and skips sources that do not match
        // the Oozie pattern because they belong to other metric families.
        for (MetricInfo mInfo : schema.getMetricInfoForSource(entityType, serviceVersion)) {
            ReleaseRangeMap<String> sources =
                mInfo.getVersionedMetricSources().get(entityType);
            if (null == sources) {
                continue;
            }
            String metricSource = sources.get(serviceVersion);
            // If the entity has a range map but no source for this release, this throws and aborts
            // the whole path list, not just this metric.
            Preconditions.checkNotNull(metricSource);

            Matcher matcher = OOZIE_METRIC_PATTERN.matcher(metricSource);
            if (!matcher.matches()) {
                // not an oozie metric
                continue;
            }

            // groupCount is the number of capturing groups in the pattern, which is 4 here, so
            // this check guards the index constants against edits to the pattern.
            if (matcher.groupCount() != 4) { // 0 is overall match
                THROTTLED_LOG.warn(
                    "Unknown metric source format: " +
                    metricSource +
                    " for metric " +
                    mInfo.getName());
                continue;
            }
            String type = matcher.group(TYPE_INDEX);
            if (!METRIC_TYPES.contains(type)) {
                throw new UnsupportedOperationException(
                    "Unsupported metric type: " + type +
                    " for metric " + mInfo.getName());
            }
            // Every path starts with the keys type and name, followed by a suffix:
            // "OOZIE$$counters::jobs" becomes keys ["counters", "jobs", counterContextSuffix].
            JsonMetricsExtractor.JsonMetricPath.Builder pathBuilder =
                new JsonMetricsExtractor.JsonMetricPath.Builder();
            String oozieMetricName = matcher.group(METRIC_NAME_INDEX);
            pathBuilder.setMetric(mInfo);
            pathBuilder.addKey(type);
            pathBuilder.addKey(oozieMetricName);
            if (type.equals(COUNTERS_METRIC_TYPE)) {
                pathBuilder.addKey(conventions.counterContextSuffix);
                // Counters default to 0 so an absent counter still reports a value, while gauges
                // have no default and are simply missing if absent.
                pathBuilder.setDefaultValue(Double.valueOf(0));
                builder.add(pathBuilder.build());
            } else if (type.equals(GAUGES_METRIC_TYPE)) {
                pathBuilder.addKey(conventions.gaugeContextSuffix);
                builder.add(pathBuilder.build());
            } else if (type.equals(HISTOGRAMS_METRIC_TYPE)) {
                // Histograms and timers have several sub-values, so the suffix is chosen from the
                // MetricInfo's name in addHistogram and addTimer below.
                addHistogram(builder, mInfo, pathBuilder);
            } else {
                Preconditions.checkState(type.equals(TIMERS_METRIC_TYPE));
                addTimer(builder, mInfo, pathBuilder);
            }
        }

        return builder.build();
    }

    /**
     * Resolves which histogram sub-value the MetricInfo names, looks up its JSON suffix in the
     * conventions, and appends one completed path; if either lookup fails it throws
     * UnsupportedOperationException, which propagates out of getMetricsToExtract and fetch.
     */
    private void addHistogram(ImmutableList.Builder<JsonMetricsExtractor.JsonMetricPath> metricsToExtractBuilder,
                              MetricInfo mInfo,
                              JsonMetricsExtractor.JsonMetricPath.Builder pathBuilder) {
        Preconditions.checkNotNull(metricsToExtractBuilder);
        Preconditions.checkNotNull(mInfo);
        Preconditions.checkNotNull(pathBuilder);

        CodahaleMetricTypes.HistogramMetricType histogramMetricType =
            YammerMetricExtractor.getComplexMetricTypeFromName(
                CodahaleMetricTypes.HistogramMetricType.values(),
                mInfo);
        if (null == histogramMetricType) {
            throw new UnsupportedOperationException(
                "Could not extract histogram metric type from: " + mInfo.getName());
        }
        String convention = conventions.histogramContextSuffixes.get(histogramMetricType);
        if (null == convention) {
            throw new UnsupportedOperationException(
                "Could not extract histogram metric type convention for: " +
                mInfo.getName());
        }
        pathBuilder.addKey(convention);

        metricsToExtractBuilder.add(pathBuilder.build());
    }

    /**
     * Same steps as addHistogram but using the timer sub-types and timer suffixes; an unknown type
     * or a missing convention throws UnsupportedOperationException.
     */
    private void addTimer(ImmutableList.Builder<JsonMetricsExtractor.JsonMetricPath> metricsToExtractBuilder,
                          MetricInfo mInfo,
                          JsonMetricsExtractor.JsonMetricPath.Builder pathBuilder) {
        Preconditions.checkNotNull(metricsToExtractBuilder);
        Preconditions.checkNotNull(mInfo);
        Preconditions.checkNotNull(pathBuilder);

        CodahaleMetricTypes.TimerMetricType timerMetricType =
            YammerMetricExtractor.getComplexMetricTypeFromName(
                CodahaleMetricTypes.TimerMetricType.values(),
                mInfo);
        if (null == timerMetricType) {
            throw new UnsupportedOperationException(
                "Could not extract timer metric type from: " +
                mInfo.getName());
        }
        String convention = conventions.timerContextSuffixes.get(timerMetricType);
        if (null == convention) {
            throw new UnsupportedOperationException(
                "Could not extract timer metric type convention for: " +
                mInfo.getName());
        }
        pathBuilder.addKey(convention);

        metricsToExtractBuilder.add(pathBuilder.build());
    }

    /**
     * Fetches oozie metrics.
     * <p/>
     *
     * @param oozieServerBaseUrl the base URL for the
     *                           Oozie server. e.g. http://example.com:11000/oozie
     * @param timeout            the amount of time to allow waiting for URL connection and data retrieval.
     * @param requiresAuthentication   whether the service requires authentication or not
     * @param serviceVersion     the version of the oozie service, gets passed to the metric extractor.
     * @param metrics            the metrics for this oozie server.
     * @throws java.net.MalformedURLException, java.io.IOException
     */
    @Override
    public void fetch(String oozieServerBaseUrl,
                      Duration timeout,
                      HttpConnectionConfigurator httpConnConfigurator,
                      boolean requiresAuthentication,
                      Release serviceVersion,
                      OozieMetricsFetcher.OozieMetrics metrics) throws IOException {
        Preconditions.checkNotNull(oozieServerBaseUrl);
        Preconditions.checkNotNull(timeout);
        Preconditions.checkNotNull(serviceVersion);
        Preconditions.checkNotNull(metrics);

        // The paths are computed before any connection is opened, so a schema or source error
        // throws without touching the network.
        ImmutableMap<TimeSeriesEntityType,
                     Collection<JsonMetricsExtractor.JsonMetricPath>>
            metricsToExtract = getMetricsToExtract(serviceVersion);

        URL metricsUrl = new URL(oozieServerBaseUrl + "/v2/admin/metrics");

        InputStream is = null;
        try {
            is = getInputStream(
                metricsUrl.toString(),
                timeout,
                httpConnConfigurator,
                requiresAuthentication);

            JsonMetricsExtractor extractor =
                new JsonMetricsExtractor();

            JsonMetricsExtractor.RootNodeVisitor oozieServerVisitor =
                new JsonMetricsExtractor.RootNodeVisitor(
                    metricsToExtract.get(MonitoringTypes.OOZIE_SERVER_ENTITY_TYPE));

            JsonMetricsExtractor.RootNodeVisitor oozieServiceVisitor =
                new JsonMetricsExtractor.RootNodeVisitor(
                    metricsToExtract.get(MonitoringTypes.OOZIE_ENTITY_TYPE));

            // Both visitors read the same stream in one pass, since the stream cannot be read
            // twice.
            extractor.extractMetrics(
                is,
                ImmutableList.of(oozieServerVisitor, oozieServiceVisitor));

            metrics.serverMetrics.putAll(oozieServerVisitor.getExtracted());
            // The derived metrics are computed from the server visitor's values and added after
            // them, so a derived key that equals a raw key overwrites the raw value.
            metrics.serverMetrics.putAll(extractCmMetrics(oozieServerVisitor.getExtracted()));

            metrics.serviceMetrics.putAll(oozieServiceVisitor.getExtracted());
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    /**
     * Derives additional metrics (JVM pauses and pause time) from the
     * metrics that were collected.
     *
     * @param collected the current set of collected metrics.
     * @return additional metrics.
     */
    @VisibleForTesting
    protected Map<MetricEnum, Double> extractCmMetrics(Map<MetricEnum, Double> collected) {
        Preconditions.checkNotNull(collected);

        // Lists the two threshold-count metric names as sources for the "pauses" target;
        // MetricsExtractor resolves these names against the schema and the collected map.
        MetricsExtractor.MetricMapping pausesMapping = new MetricsExtractor.MetricMapping() {
            @Override
            public Collection<String> getSourceNames() {
                return ImmutableList.of(
                    "oozie_jvm_pauses_info_threshold_count",
                    "oozie_jvm_pauses_warn_threshold_count");
            }

            @Override
            public String getTargetName() {
                return "pauses";
            }
        };


        // Maps the single collected "oozie_jvm_pause_time" metric to the "pause_time" target.
        MetricsExtractor.MetricMapping pauseTimeMapping = new MetricsExtractor.MetricMapping() {
            @Override
            public Collection<String> getSourceNames() {
                return ImmutableList.of("oozie_jvm_pause_time");
            }

            @Override
            public String getTargetName() {
                return "pause_time";
            }
        };

        MetricsExtractor extractor = new MetricsExtractor();
        return extractor.extractMetrics(collected, ImmutableList.of(
            pausesMapping,
            pauseTimeMapping),
                                        schema);
    }

    @VisibleForTesting
    protected InputStream getInputStream(String url, Duration timeout,
                                         HttpConnectionConfigurator httpConnConfigurator,
                                         boolean requiresAuthentication) throws IOException {
        // Uses the same timeout for both the connect and the read limit, and sends no extra
        // request properties.
        return UrlUtil.readUrlWithTimeouts(url, timeout, timeout,
                                           httpConnConfigurator,
                                           UrlUtil.EMPTY_REQUEST_PROPERTIES,
                                           requiresAuthentication);


    }
}
