package com.wellerix.cmon;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;

import java.lang.management.ManagementFactory;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A utility class to extract metrics from JVM JMX.
 * This class knows nothing about the actual metrics being extracted. It only
 * knows how to lookup metrics given some spec. It is meant to be used like so:
 * 
 * JmxMetricExtractor.loadMatchingMetricsFromSchema(...) -> Load available
 *     metric extractions supported by the schema. Keyed by MBean name.
 * 
 * JmxMetricExtractor.lookupMetrics(...) -> Lookup requested metrics and map
 *     them to their values (in MetricInfo -> Value maps).
 */
public class JmxMetricExtractor {
  private static final Logger LOG = LoggerFactory.getLogger(JmxMetricExtractor.class);

  // Throttle log messages so that we print the failure to get a metric no
  // more often than every 30 minutes. This prevents a continuous stream of
  // identical log messages when something goes wrong in JMX.
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // Regular expression pattern for looking up JMX metrics in metric schemas
  // and schema extensions.
  private static final Pattern JMX_MBEAN_REGEX_PATTERN =
      Pattern.compile("^j_extractor::(.+)::(.+)$");

  /**
   * A pair representing a jmx attribute and its related metric info.
   */
  public static class JmxMetric {
    public final String jmxAttributeName;
    public final MetricInfo metricInfo;

    public JmxMetric(String jmxAttributeName, MetricInfo metricInfo) {
      Preconditions.checkNotNull(jmxAttributeName);
      Preconditions.checkNotNull(metricInfo);

      this.jmxAttributeName = jmxAttributeName;
      this.metricInfo = metricInfo;
    }
  }

  /**
   * Load metric extraction info from the supplied metric schema.
   * @return Map of MBean names to lists of pairs of JMX attribute names and
   *     metric info.
   */
  public static Map<String, List<JmxMetric>> loadMatchingMetricsFromSchema(
      MetricSchema schema, TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(schema);
    Preconditions.checkNotNull(entityType);

    Map<String, List<JmxMetric>> metricMap = new HashMap<>();

    // Look for all metrics using a JMX MBean source pattern and extract
    // a map of mbean -> list of JMX metric info tuples
    for (MetricInfo mInfo :
            schema.getMetricInfoForSource(entityType, CdhReleases.ANY)) {
      ReleaseRangeMap<String> sources =
          mInfo.getVersionedMetricSources().get(entityType);

      if (sources == null) {
        continue;
      }

      // Copied so iteration does not depend on the range map while sources are read.
      ImmutableMap<Range<Release>, String> sourcesAsMap =
          ImmutableMap.copyOf(sources.asMapOfRanges());

      for (String metricSource : sourcesAsMap.values()) {
        Matcher matcher = JMX_MBEAN_REGEX_PATTERN.matcher(metricSource);
        if (!matcher.matches()) {
          continue;
        }

        String mbeanName = matcher.group(1);
        String jmxAttributeName = matcher.group(2);

        // The same metric may appear several times for one MBean if it has several matching
        // release ranges.
        if (!metricMap.containsKey(mbeanName)) {
          metricMap.put(mbeanName, Lists.<JmxMetric>newArrayList());
        }

        metricMap.get(mbeanName).add(new JmxMetric(jmxAttributeName, mInfo));
      }
    }

    return metricMap;
  }

  /**
   * Looks up JVM JMX metrics.
   * @param metricMap mapping of MBean names to list of attributes to query and
   *     their associated metric.
   * @return metric->value map of retrieved JMX metric values
   */
  public static Map<MetricInfo, Double> lookupMetrics(Map<String,
        List<JmxMetric>> metricMap) {
    Preconditions.checkNotNull(metricMap);

    Map<MetricInfo, Double> ret = Maps.newHashMap();

    // Create single MBeanServer for all requests
    MBeanServer mbeanServer = ManagementFactory.getPlatformMBeanServer();

    for (Map.Entry<String, List<JmxMetric>> entry: metricMap.entrySet()) {
      String mbeanNameToQuery = entry.getKey();
      List<JmxMetric> jmxMetrics = entry.getValue();

      if (jmxMetrics.size() <= 0) {
        continue;
      }

      try {
        Set<ObjectInstance> objInstances = mbeanServer.queryMBeans(
            new ObjectName(mbeanNameToQuery), null);
        // A name matching several MBeans is logged and skipped, so pattern names must select
        // exactly one instance.
        if (objInstances != null && objInstances.size() == 1) {
          ObjectInstance objInstance =
              (ObjectInstance)objInstances.toArray()[0];

          // For each metric attached to this mbean, try to get the requested
          // JMX metric and store its value in the ret MetricInfo->double map.
          for (JmxMetric jmxMetric: jmxMetrics) {
            MetricInfo metricInfo = jmxMetric.metricInfo;

            try {
              // The attribute's string form must parse as a double; a failing or null attribute is
              // skipped without affecting the other metrics of the MBean.
              double metricValue = Double.valueOf(
                  mbeanServer.getAttribute(
                        objInstance.getObjectName(),
                        jmxMetric.jmxAttributeName).toString());
              ret.put(metricInfo, metricValue);
            } catch (Exception e) {
              // Ignore metrics that we are unable to get.
              THROTTLED_LOG.debug(
                  "Exception retrieving " + jmxMetric.jmxAttributeName, e);
            }
          }
        } else if (objInstances != null && objInstances.size() > 1) {
          THROTTLED_LOG.info(
              "Getting multiple instance for mbean: " + mbeanNameToQuery);
        }
      } catch (MalformedObjectNameException e) {
        THROTTLED_LOG.info(
            "Exception looking up mbean: " + mbeanNameToQuery, e);
      }
    }

    return ret;
  }
}
