/*
 * Fetches Oozie's instrumentation JSON over HTTP and binds it with Jackson into nested static
 * classes whose list-typed setters re-key each JSON array into a map by group or metric name.
 * fetch picks the v2 or v0 REST path from the release, opens the stream, parses it and hands the
 * tree to a fresh OozieInstrumentationServiceAccessor that fills the caller's OozieMetrics. Timers
 * become per-timer maps of doubles, samplers and counters become name-to-value maps, and variables
 * keep only three groups and only numeric values. The stream is closed in a finally block whether
 * or not parsing and extraction succeed, and the two protected hooks let tests replace the network
 * and parsing steps.
 */
package com.wellerix.cmon.firehose.polling.oozie;

import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.UrlUtil;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Code to fetch oozie metrics from the instrumentation API.
 */
public class OozieInstrumentationServiceFetcher implements
                                                OozieMetricsFetcher {

    private static final Logger LOG =
        LoggerFactory.getLogger(OozieInstrumentationServiceFetcher.class);
    /**
     * Used for per-metric debug messages that could repeat on every poll, so each distinct message
     * is emitted at most once per 15 minutes.
     */
    private static final ThrottlingLogger THROTTLED_LOG =
        new ThrottlingLogger(LOG, Duration.standardMinutes(15));


    // Variable groups we care about, all others are ignored.
    public static final String LOCKS_GROUP_NAME = "locks";
    /**
     * setVariables checks each variable group against these three names and drops every other
     * group before converting it.
     */
    public static final String JOBSTATUS_GROUP_NAME = "jobstatus";
    public static final String JVM_GROUP_NAME = "jvm";

    /**
     * Jackson calls one setter per JSON field present, and each setter stores the value as a
     * Double under its field name, so metrics holds only the fields the server sent; for example
     * {"name":"x","ticks":5} gives metrics {"ticks":5.0}.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class OozieTimer {
        /**
         * Created at construction so the setters can put into it in whatever order Jackson invokes
         * them.
         */
        public Map<String, Double> metrics = Maps.newHashMap();

        @JsonProperty
        public String name;

        @JsonProperty
        public void setTicks(long ticks) {
            this.metrics.put("ticks", Double.valueOf(ticks));
        }

        @JsonProperty
        public void setOwnTimeAvg(long ownTimeAvg) {
            this.metrics.put("ownTimeAvg", Double.valueOf(ownTimeAvg));
        }

        @JsonProperty
        public void setOwnTimeStdDev(double ownTimeStdDev) {
            this.metrics.put("ownTimeStdDev", Double.valueOf(ownTimeStdDev));
        }

        @JsonProperty
        public void setOwnMinTime(long ownMinTime) {
            this.metrics.put("ownMinTime", Double.valueOf(ownMinTime));
        }

        @JsonProperty
        public void setOwnMaxTime(long ownMaxTime) {
            this.metrics.put("ownMaxTime", Double.valueOf(ownMaxTime));
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class OozieTimersGroup {
        @JsonProperty("group")
        public String groupName;
        public Map<String, OozieTimer> timers;

        /**
         * Converts the JSON "data" array into a map keyed by timer name; if two timers share a
         * name, the later one in the array replaces the earlier one.
         */
        @JsonProperty("data")
        public void setTimers(List<OozieTimer> timers) {
            this.timers = Maps.newHashMap();
            for (OozieTimer timer : timers) {
                this.timers.put(timer.name, timer);
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class OozieMetric {
        @JsonProperty
        public String name;

        @JsonProperty
        public Double value;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class OozieMetricsGroup {
        @JsonProperty("group")
        public String groupName;
        public Map<String, Double> metrics;

        /**
         * A null "data" leaves metrics null; entries whose value is null are logged and left out,
         * so the map holds only metrics that have a value, with a later duplicate name winning.
         */
        @JsonProperty("data")
        public void setMetrics(List<OozieMetric> metrics) {
            if (null == metrics) {
                return;
            }
            this.metrics = Maps.newHashMap();
            for (OozieMetric metric : metrics) {
                if (null == metric.value) {
                    THROTTLED_LOG.debug(
                        "Metric " + metric.name +
                        " does not have a value.");
                } else {
                    this.metrics.put(metric.name, metric.value);
                }
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class OozieVariableMetric {
        @JsonProperty
        public String name;

        /**
         * Kept as Object because setVariables decides at runtime whether each value is a Number.
         */
        @JsonProperty
        public Object value;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    static class OozieVariable {
        @JsonProperty
        public String group;

        @JsonProperty
        public List<OozieVariableMetric> data;
    }

    /**
     * Top-level binding of the instrumentation response; each of the four setters turns a JSON
     * list into a map keyed by group name, and a null list leaves the matching map null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class OozieInstrumentation {
        public Map<String, OozieTimersGroup> timers;
        public Map<String, OozieMetricsGroup> samplers;
        public Map<String, OozieMetricsGroup> counters;
        public Map<String, OozieMetricsGroup> variables;

        @JsonProperty
        public void setTimers(List<OozieTimersGroup> timers) {
            if (null == timers) {
                return;
            }
            this.timers = Maps.newHashMap();
            for (OozieTimersGroup timerGroup : timers) {
                this.timers.put(timerGroup.groupName, timerGroup);
            }
        }

        @JsonProperty
        public void setSamplers(List<OozieMetricsGroup> samplers) {
            if (null == samplers) {
                return;
            }
            this.samplers = Maps.newHashMap();
            for (OozieMetricsGroup group : samplers) {
                this.samplers.put(group.groupName, group);
            }
        }

        @JsonProperty
        public void setCounters(List<OozieMetricsGroup> counters) {
            if (null == counters) {
                return;
            }
            this.counters = Maps.newHashMap();
            for (OozieMetricsGroup group : counters) {
                this.counters.put(group.groupName, group);
            }
        }

        @JsonProperty
        public void setVariables(List<OozieVariable> variables) {
            if (null == variables) {
                return;
            }
            this.variables = Maps.newHashMap();
            for (OozieVariable variable : variables) {
                if (!variable.group.equals(LOCKS_GROUP_NAME) &&
                    !variable.group.equals(JOBSTATUS_GROUP_NAME) &&
                    !variable.group.equals(JVM_GROUP_NAME)) {
                    continue;
                }
                OozieMetricsGroup group = new OozieMetricsGroup();
                group.groupName = variable.group;
                group.metrics = Maps.newHashMap();

                // Each value is cast to Number and widened to double, so 12 becomes 12.0; a
                // string, boolean or null value throws inside the try and is logged and skipped,
                // and the remaining values of the group are still kept.
                for (OozieVariableMetric varMetric : variable.data) {
                    try {
                        Number number = (Number) varMetric.value;
                        group.metrics.put(varMetric.name, number.doubleValue());
                    } catch (Exception ex) {
                        THROTTLED_LOG.debug(
                            "Invalid numeric value encounterd: '" +
                            varMetric.toString() + "'. Ignoring");
                    }
                }
                // Groups are keyed by name, so a repeated group name replaces the earlier group.
                this.variables.put(group.groupName, group);
            }
        }
    }

    /**
     * Fetches oozie metrics.
     * <p/>
     * {@inheritDoc}
     */
    @Override
    public void fetch(String oozieServerBaseUrl,
                      Duration timeout,
                      @Nullable HttpConnectionConfigurator httpConnConfigurator,
                      boolean requiresAuthentication,
                      Release serviceVersion,
                      OozieMetricsFetcher.OozieMetrics metrics) throws IOException {
        // httpConnConfigurator is the one argument not checked here and may be null.
        Preconditions.checkNotNull(oozieServerBaseUrl);
        Preconditions.checkNotNull(timeout);
        Preconditions.checkNotNull(serviceVersion);
        Preconditions.checkNotNull(metrics);

        int restVersion;
        if (serviceVersion.atLeast(CdhReleases.CDH5_0_0)) {
            // CDH5 and later use the v2 resources.
            restVersion = 2;
        } else {
            // Older releases use the v0 resources.
            restVersion = 0;
        }
        URL metricsUrl =
            new URL(String.format("%s/v%d/admin/instrumentation",
                                  oozieServerBaseUrl,
                                  restVersion));

        // Starts as null so the finally block can run even if opening the connection throws;
        // commons-io closeQuietly ignores a null stream.
        InputStream is = null;
        try {
            is = getInputStream(
                metricsUrl.toString(),
                timeout,
                httpConnConfigurator,
                requiresAuthentication);

            OozieInstrumentation oozieInstrumentation =
                parseOozieInstrumentationJson(is);

            // A new accessor is created on every call, so no extraction state carries over between
            // fetches.
            OozieInstrumentationServiceAccessor accessor =
                new OozieInstrumentationServiceAccessor();
            accessor.extractMetrics(oozieInstrumentation, metrics);
        } finally {
            IOUtils.closeQuietly(is);
        }
    }

    @VisibleForTesting
    protected OozieInstrumentation parseOozieInstrumentationJson(InputStream is) {
        return JsonUtil2.valueFromStream(OozieInstrumentation.class, is);
    }

    @VisibleForTesting
    protected InputStream getInputStream(String url, Duration timeout,
                                         HttpConnectionConfigurator httpConnConfigurator,
                                         boolean requiresAuthentication) throws IOException {
        // The same timeout is passed for both the connect and the read limit, and no extra request
        // properties are sent.
        return UrlUtil.readUrlWithTimeouts(url, timeout, timeout,
                                           httpConnConfigurator,
                                           UrlUtil.EMPTY_REQUEST_PROPERTIES,
                                           requiresAuthentication);
    }
}
