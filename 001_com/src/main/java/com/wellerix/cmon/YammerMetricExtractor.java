/*
 * Turns Yammer metrics into numbers keyed by schema entries. They come either live from the
 * default Yammer registry or from JSON snapshots bound to the nested Yammer* classes.
 * loadMatchingMetricsFromSchema scans the schema for sources that match the y_extractor pattern
 * and builds one SchemaYammerMetric per schema name, collapsing histogram and timer names to their
 * base. lookupMetrics then resolves each descriptor by reflection and registry lookup, and expands
 * histograms and timers into per-statistic entries by adding suffixes to the base name. The
 * safeExtract* methods do the same for JSON-bound timers and histograms, keyed by MetricEnum.
 * Names the current schema lacks are dropped and logged through a logger throttled to 30 minutes.
 */
package com.wellerix.cmon;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.csd.tools.codahale.CodahaleMetricTypes;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Range;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Gauge;
import com.yammer.metrics.core.Histogram;
import com.yammer.metrics.core.Metric;
import com.yammer.metrics.core.MetricName;
import com.yammer.metrics.core.Summarizable;
import com.yammer.metrics.core.Timer;
import com.yammer.metrics.stats.Snapshot;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class YammerMetricExtractor {
  private static final Logger LOG =
      LoggerFactory.getLogger(YammerMetricExtractor.class);
  /**
   * The lookups here repeat on every collection pass, so repeated missing-metric and failure
   * messages go through a ThrottlingLogger with a 30-minute window rather than straight to LOG.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Jackson target for a histogram's JSON form: each setter files its stat under a
   * HistogramMetricType, so callers can iterate by enum; p95 and p98 stay plain fields and never
   * enter the map, so they never reach getHistogramMetrics.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class YammerHistogram {
    /**
     * Only setters fill this map, so a stat absent from the JSON has no key at all;
     * safeExtractHistogramMetrics relies on that to tell a missing stat from a zero.
     */
    @JsonIgnore
    private Map<CodahaleMetricTypes.HistogramMetricType, Double> histogramMetrics =
      Maps.newHashMap();

    @JsonProperty
    public double p95;

    @JsonProperty
    public double p98;

    @JsonProperty
    public void setCount(long count) {
      // The count is widened to double so every stat shares one value type in the map.
      histogramMetrics.put(CodahaleMetricTypes.HistogramMetricType.COUNT, (double)count);
    }

    @JsonProperty
    public void setMax(double max) {
      histogramMetrics.put(CodahaleMetricTypes.HistogramMetricType.MAX, max);
    }

    @JsonProperty
    public void setMean(double mean) {
      histogramMetrics.put(CodahaleMetricTypes.HistogramMetricType.MEAN, mean);
    }

    @JsonProperty
    public void setMin(double min) {
      histogramMetrics.put(CodahaleMetricTypes.HistogramMetricType.MIN, min);
    }

    @JsonProperty
    public void setP50(double p50) {
      // The JSON key p50 is stored under MEDIAN; JSON field names and enum names do not match one
      // to one.
      histogramMetrics.put(CodahaleMetricTypes.HistogramMetricType.MEDIAN, p50);
    }

    @JsonProperty
    public void setP75(double p75) {
      histogramMetrics.put(CodahaleMetricTypes.HistogramMetricType.PERCENTILE_75, p75);
    }

    @JsonProperty
    public void setP99(double p99) {
      histogramMetrics.put(CodahaleMetricTypes.HistogramMetricType.PERCENTILE_99, p99);
    }

    @JsonProperty
    public void setP999(double p999) {
      histogramMetrics.put(CodahaleMetricTypes.HistogramMetricType.PERCENTILE_999, p999);
    }

    @JsonProperty
    public void setStddev(double stddev) {
      histogramMetrics.put(CodahaleMetricTypes.HistogramMetricType.STDDEV, stddev);
    }

    @JsonIgnore
    public Map<CodahaleMetricTypes.HistogramMetricType, Double> getHistogramMetrics() {
      return Collections.unmodifiableMap(this.histogramMetrics);
    }
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class YammerGauge {
    /**
     * Declared as Object because a gauge's JSON value may be of any type.
     */
    @JsonProperty
    public Object value;
  }

  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class YammerCounter {
    @JsonProperty
    public long count;
  }

  /**
   * Same pattern as YammerHistogram, with three moving rates added; p95, p98, mean_rate and the
   * two unit strings stay plain fields outside timerMetrics, so safeExtractTimerMetrics never sees
   * them.
   */
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class YammerTimer {
    @JsonIgnore
    private Map<CodahaleMetricTypes.TimerMetricType, Double> timerMetrics =
      Maps.newHashMap();

    @JsonProperty
    public double p95;

    @JsonProperty
    public double p98;

    @JsonProperty
    public double mean_rate;

    @JsonProperty
    public String duration_units;

    @JsonProperty
    public String rate_units;

    @JsonProperty
    public void setCount(long count) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.COUNT, (double)count);
    }

    @JsonProperty
    public void setMax(double max) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.MAX, max);
    }

    @JsonProperty
    public void setMean(double mean) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.MEAN, mean);
    }

    @JsonProperty
    public void setMin(double min) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.MIN, min);
    }

    @JsonProperty
    public void setP50(double p50) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.MEDIAN, p50);
    }

    @JsonProperty
    public void setP75(double p75) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.PERCENTILE_75, p75);
    }

    @JsonProperty
    public void setP99(double p99) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.PERCENTILE_99, p99);
    }

    @JsonProperty
    public void setP999(double p999) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.PERCENTILE_999, p999);
    }

    @JsonProperty
    public void setStddev(double stddev) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.STDDEV, stddev);
    }

    @JsonProperty
    public void setM15_rate(double m15_rate) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.FIFTEEN_MIN_RATE, m15_rate);
    }

    @JsonProperty
    public void setM1_rate(double m1_rate) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.ONE_MIN_RATE, m1_rate);
    }

    @JsonProperty
    public void setM5_rate(double m5_rate) {
      timerMetrics.put(CodahaleMetricTypes.TimerMetricType.FIVE_MIN_RATE, m5_rate);
    }

    @JsonIgnore
    public Map<CodahaleMetricTypes.TimerMetricType, Double> getTimerMetrics() {
      return Collections.unmodifiableMap(this.timerMetrics);
    }
  }

  /**
   * Each group is greedy, so extra "::" separators fall into group 1: "y_extractor::a::b::c::d::e"
   * gives group 1 "a::b", then "c", "d", "e". Group 4 is matched but never read.
   */
  private static final Pattern YAMMER_REGEX_PATTERN =
      // The metric format is
      // y_extractor::<metric_type>::<Owner Class>::<Metric Name>::<rest>
      // We capture metric_type, owner class, and metric name
      Pattern.compile("^y_extractor::(.+)::(.+)::(.+)::(.+)$");

  /**
   * Builds up to nine entries, one each for max, min, mean, stddev, median, 75th, 99th and 99.9th
   * percentile, and count. Each is named name plus its HistogramMetricType suffix; any name the
   * schema lacks is skipped by addMetricIfExists.
   */
  public static Map<MetricInfo, Double> extractHistogramDetails(String name,
                                                                Histogram histogram) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(histogram);
    // Grab as much detail as we can and put it into MetricInfo objects.
    Map<MetricInfo, Double> details = new HashMap<MetricInfo, Double>();
    MetricSchema schema = MetricSchema.getCurrentSchema();

    extractCommonMetricDetails(details, name, histogram);
    extractSnapshotDetails(details, name, histogram.getSnapshot());

    addMetricIfExists(schema, details, name +
      CodahaleMetricTypes.HistogramMetricType.COUNT.suffix(), histogram.count());

    return details;
  }

  /**
   * Uses HistogramMetricType suffixes, not TimerMetricType, and covers the same nine statistics as
   * extractHistogramDetails, so a timer's rates are never produced here.
   */
  public static Map<MetricInfo, Double> extractTimerDetails(String name,
                                                            Timer timer) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(timer);
    // Grab as much detail as we can and put it into MetricInfo objects.
    Map<MetricInfo, Double> details = new HashMap<MetricInfo, Double>();

    extractCommonMetricDetails(details, name, timer);
    extractSnapshotDetails(details, name, timer.getSnapshot());

    MetricSchema schema = MetricSchema.getCurrentSchema();

    addMetricIfExists(schema, details, name +
      CodahaleMetricTypes.HistogramMetricType.COUNT.suffix(), timer.count());

    return details;
  }

  /**
   * Summarizable is shared by Histogram and Timer, so this one method serves both extract*Details
   * callers.
   */
  private static void extractCommonMetricDetails(Map<MetricInfo, Double> details,
                                                 String baseMetricName, Summarizable summarizable) {
    Preconditions.checkNotNull(details);
    Preconditions.checkNotNull(baseMetricName);
    Preconditions.checkNotNull(summarizable);

    MetricSchema schema = MetricSchema.getCurrentSchema();

    addMetricIfExists(schema, details,
        baseMetricName + CodahaleMetricTypes.HistogramMetricType.MAX.suffix(),
        summarizable.max());
    addMetricIfExists(schema, details,
        baseMetricName + CodahaleMetricTypes.HistogramMetricType.MIN.suffix(),
        summarizable.min());
    addMetricIfExists(schema, details,
        baseMetricName + CodahaleMetricTypes.HistogramMetricType.MEAN.suffix(),
        summarizable.mean());
    addMetricIfExists(schema, details,
      baseMetricName + CodahaleMetricTypes.HistogramMetricType.STDDEV.suffix(),
      summarizable.stdDev());
  }

  /**
   * Only the median and the 75th, 99th and 99.9th percentiles are taken; the snapshot's 95th and
   * 98th are not extracted.
   */
  private static void extractSnapshotDetails(Map<MetricInfo, Double> details,
                                             String baseMetricName, Snapshot snapshot) {
    Preconditions.checkNotNull(details);
    Preconditions.checkNotNull(baseMetricName);
    Preconditions.checkNotNull(snapshot);

    MetricSchema schema = MetricSchema.getCurrentSchema();

    addMetricIfExists(schema, details, baseMetricName +
      CodahaleMetricTypes.HistogramMetricType.MEDIAN.suffix(), snapshot.getMedian());
    addMetricIfExists(schema, details, baseMetricName +
      CodahaleMetricTypes.HistogramMetricType.PERCENTILE_75.suffix(),
      snapshot.get75thPercentile());
    addMetricIfExists(schema, details, baseMetricName +
      CodahaleMetricTypes.HistogramMetricType.PERCENTILE_99.suffix(),
      snapshot.get99thPercentile());
    addMetricIfExists(schema, details, baseMetricName +
      CodahaleMetricTypes.HistogramMetricType.PERCENTILE_999.suffix(),
      snapshot.get999thPercentile());
  }

  /**
   * Looks up the metric by class and metric name. Returns null if not found.
   */
  public static <T extends Metric> T lookupMetric(Class<T> metricType,
                                                  Class<?> ownerKlass, String name) {
    Preconditions.checkNotNull(metricType);
    Preconditions.checkNotNull(ownerKlass);
    Preconditions.checkNotNull(name);
    // The MetricName must equal the registry key built from the same owner class and name; if the
    // registered metric has another type, cast throws ClassCastException, which lookupMetrics
    // catches.
    MetricName metricName = new MetricName(ownerKlass, name);

    Metric metric = Metrics.defaultRegistry().allMetrics().get(metricName);
    return metric == null ? null : metricType.cast(metric);
  }

  /**
   * Metric name is of the format fooBar_count, fooBar_min, fooBar_max, etc.
   * This method extracts the metric name and type. fooBar_min will return
   * baseName = "fooBar" and type = "min". For names ending in "percentile",
   * the type includes the preceding part, so fooBar_99_percentile will return
   * baseName = "fooBar" and type = "99_percentile".
   */
  public static HistogramMetric extractMetricNameAndType(String metricName) {
    Preconditions.checkNotNull(metricName);
    // Example: "fooBar_99_percentile" first splits into base "fooBar_99" and type "percentile";
    // the branch below then splits again to give base "fooBar" and type "99_percentile".
    int lastUnderscoreIdx = metricName.lastIndexOf('_');

    // A name without any underscore fails here with IllegalArgumentException.
    Preconditions.checkArgument(lastUnderscoreIdx != -1);

    String histogramMetricType = metricName.substring(lastUnderscoreIdx + 1);
    String histogramMetricBaseName = metricName.substring(0, lastUnderscoreIdx);

    if (histogramMetricType.equalsIgnoreCase("percentile")) {
      // Need to find the second to last underscore.
      int last2ndUnderscoreIdx = histogramMetricBaseName.lastIndexOf('_');
      // Indexes found in the base name are also valid in metricName because the base is its
      // prefix. A name like "x_percentile" has no earlier underscore, so the index is -1 and
      // substring(0, -1) throws.
      histogramMetricType = metricName.substring(last2ndUnderscoreIdx + 1);
      histogramMetricBaseName = metricName.substring(0, last2ndUnderscoreIdx);
    }

    return new HistogramMetric(histogramMetricBaseName, histogramMetricType);
  }

  /**
   * The keys are schema names, and for histograms and timers they are base names; lookupMetrics
   * later passes each key to extractHistogramDetails or extractTimerDetails, which re-append the
   * suffixes.
   */
  public static Map<String, SchemaYammerMetric> loadMatchingMetricsFromSchema(
    MetricSchema schema, TimeSeriesEntityType entityType) {
    Preconditions.checkNotNull(schema);
    Preconditions.checkNotNull(entityType);
    Map<String, SchemaYammerMetric> metrics = Maps.newHashMap();
    for (MetricInfo mInfo : schema.getMetricInfoForSource(entityType, CdhReleases.ANY)) {
      // A MetricInfo with no source for this entity type is skipped.
      ReleaseRangeMap<String> sources = mInfo.getVersionedMetricSources().get(entityType);
      if (sources == null) {
        continue;
      }
      // Each release range maps to a source string, and several ranges may carry the same string;
      // the containsKey check below makes such repeats harmless.
      ImmutableMap<Range<Release>, String> sourcesAsMap =
          ImmutableMap.copyOf(sources.asMapOfRanges());
      for (String metricSource : sourcesAsMap.values()) {
        Matcher matcher = YAMMER_REGEX_PATTERN.matcher(metricSource);
        // Sources not in y_extractor form are skipped.
        if (!matcher.matches()) {
          continue;
        }
        String schemaMetricName = mInfo.getName();
        String yammerMetricKlass = matcher.group(1);
        String ownerKlassName = matcher.group(2);
        String metricName = matcher.group(3);
        // All stat entries of one histogram or timer, such as foo_max and foo_min, collapse to one
        // base name and so to one descriptor.
        if ("Histogram".equalsIgnoreCase(yammerMetricKlass) ||
          "Timer".equalsIgnoreCase(yammerMetricKlass)) {
          HistogramMetric metricNameAndType =
            extractMetricNameAndType(mInfo.getName());
          schemaMetricName = metricNameAndType.baseName;
        }
        // Whichever matching source is met first wins for a key; later sources with another owner
        // class or metric name are ignored.
        if (!metrics.containsKey(schemaMetricName)) {
          metrics.put(schemaMetricName,
            new SchemaYammerMetric(
              schemaMetricName, yammerMetricKlass, ownerKlassName, metricName));
        }
      }
    }

    return metrics;
  }

  /**
   * Dispatches on the descriptor's type string, and types other than the four handled are skipped
   * silently. Any exception for one entry is logged at debug and skips only that entry, including
   * ClassNotFoundException, ClassCastException, a NullPointerException when lookupMetric finds
   * nothing, or a NumberFormatException from a gauge.
   */
  public static Map<MetricInfo, Double> lookupMetrics(Map<String, SchemaYammerMetric> metricMap) {
    Map<MetricInfo, Double> ret = Maps.newHashMap();
    MetricSchema schema = MetricSchema.getCurrentSchema();
    for (Map.Entry<String, SchemaYammerMetric> entry : metricMap.entrySet()) {
      SchemaYammerMetric obj = entry.getValue();
      try {
        if ("Histogram".equalsIgnoreCase(obj.type)) {
          Histogram metric = lookupMetric(Histogram.class,
            Class.forName(obj.ownerClassName), obj.yammerMetricName);
          Map<MetricInfo, Double> histogramDetails =
              extractHistogramDetails(entry.getKey(), metric);
          for (Map.Entry<MetricInfo, Double> detailEntry : histogramDetails.entrySet()) {
            ret.put(detailEntry.getKey(), detailEntry.getValue());
          }
        } else if ("Timer".equalsIgnoreCase(obj.type)) {
          Timer metric = lookupMetric(Timer.class,
            Class.forName(obj.ownerClassName), obj.yammerMetricName);
          Map<MetricInfo, Double> timerDetails =
              extractTimerDetails(entry.getKey(), metric);
          for (Map.Entry<MetricInfo, Double> timerEntry : timerDetails.entrySet()) {
            ret.put(timerEntry.getKey(), timerEntry.getValue());
          }
        } else if ("Counter".equalsIgnoreCase(obj.type)) {
          Counter metric = lookupMetric(Counter.class,
            Class.forName(obj.ownerClassName), obj.yammerMetricName);
          // For counters and gauges the key is the full schema name, because
          // loadMatchingMetricsFromSchema only strips suffixes for histograms and timers.
          MetricInfo mInfo = schema.getMetricInfoByName(entry.getKey());
          ret.put(mInfo, Double.valueOf(metric.count()));
        } else if ("Gauge".equalsIgnoreCase(obj.type)) {
          Gauge<?> metric = lookupMetric(Gauge.class,
            Class.forName(obj.ownerClassName), obj.yammerMetricName);
          MetricInfo mInfo = schema.getMetricInfoByName(entry.getKey());
          // The gauge value is turned into text and parsed as a double, so only values whose
          // toString is numeric succeed.
          String val = metric.value().toString();
          ret.put(mInfo, Double.valueOf(val));
        }
      } catch (Exception e) {
        THROTTLED_LOG.debug("Exception looking up yammer metric " + obj, e);
      }
    }
    return ret;
  }

  /**
   * Unlike the safeExtract* methods, a name the schema lacks is logged at info, not debug.
   */
  private static void addMetricIfExists(MetricSchema metricSchema,
                                        Map<MetricInfo, Double> details, String metricName, double metricValue) {
    Preconditions.checkNotNull(metricSchema);
    Preconditions.checkNotNull(details);
    MetricInfo metricInfo = metricSchema.getMetricInfoByName(metricName);
    if (metricInfo != null) {
      details.put(metricInfo, metricValue);
    } else {
      THROTTLED_LOG.info("No MetricInfo found for: " + metricName);
    }
  }

  /**
   * Immutable descriptor built from one matched y_extractor source; all four fields are required
   * to be non-null.
   */
  public static class SchemaYammerMetric {
    public final String baseName;
    public final String type;
    public final String ownerClassName;
    public final String yammerMetricName;
    public SchemaYammerMetric(String vName, String vType, String vOwnerClassName,
                              String vYammerMetricName) {
      Preconditions.checkNotNull(vName);
      Preconditions.checkNotNull(vType);
      Preconditions.checkNotNull(vOwnerClassName);
      Preconditions.checkNotNull(vYammerMetricName);
      baseName = vName;
      type = vType;
      ownerClassName = vOwnerClassName;
      yammerMetricName = vYammerMetricName;
    }

    @Override
    public String toString() {
      return "name=" + baseName +
          ",type=" + type +
          ",ownerClass=" + ownerClassName +
          ",metricName=" + yammerMetricName;
    }
  }

  /**
   * Plain pair returned by extractMetricNameAndType; unlike SchemaYammerMetric, its constructor
   * checks nothing.
   */
  public static class HistogramMetric {
    public final String baseName;
    public final String type;
    public HistogramMetric(String vName, String vType) {
      baseName = vName;
      type = vType;
    }
  }

  /**
   * Returns the base name for a histogram MetricInfo. For example, if the full
   * metric name is "foo_baz_max". This method will return "foo_baz". If the
   * MetricInfo does not end with a histogram suffix, null is returned.
   */
  public static String getBaseNameForHistogramMetric(MetricInfo mInfo) {
    Preconditions.checkNotNull(mInfo);
    // The first suffix in enum declaration order that the name ends with wins, so if one suffix is
    // the tail of another, declaration order decides the result.
    for (CodahaleMetricTypes.HistogramMetricType type :
        CodahaleMetricTypes.HistogramMetricType.values()) {
      if (mInfo.getName().endsWith(type.suffix())) {
        return mInfo.getName().substring(0, mInfo.getName().length() -
                                          type.suffix().length());
      }
    }
    return null;
  }

  /**
   * Same rule as getBaseNameForHistogramMetric but with TimerMetricType suffixes; returns null
   * when no suffix matches.
   */
  public static String getBaseNameForTimerMetric(MetricInfo mInfo) {
    Preconditions.checkNotNull(mInfo);
    for (CodahaleMetricTypes.TimerMetricType type :
        CodahaleMetricTypes.TimerMetricType.values()) {
      if (mInfo.getName().endsWith(type.suffix())) {
        return mInfo.getName().substring(0, mInfo.getName().length() -
            type.suffix().length());
      }
    }
    return null;
  }

  /**
   * Works with either enum's values(); returns the first element, in array order, whose suffix
   * ends the name, or null when none does.
   */
  public static <T extends CodahaleMetricTypes.ComplexCodahaleMetric> T
      getComplexMetricTypeFromName(T[] values, MetricInfo mInfo) {
    Preconditions.checkNotNull(values);
    Preconditions.checkNotNull(mInfo);
    for (T value : values) {
      if (mInfo.getName().endsWith(value.suffix())) {
        return value;
      }
    }
    return null;
  }

  /**
   * Missing input never throws; only null arguments do. For each TimerMetricType, a stat absent
   * from the JSON or a name absent from the schema is logged at debug. Otherwise the value is put
   * under the schema entry's MetricEnum, replacing any value already in extracted. Example:
   * baseName "foo" with ONE_MIN_RATE present looks up "foo" plus that type's suffix.
   */
  public static void safeExtractTimerMetrics(YammerTimer timer, String baseName,
                                             Map<MetricEnum, Double> extracted) {
    Preconditions.checkNotNull(timer);
    Preconditions.checkNotNull(baseName);
    Preconditions.checkNotNull(extracted);
    MetricSchema schema = MetricSchema.getCurrentSchema();
    Map<CodahaleMetricTypes.TimerMetricType, Double> timerMetrics =
      timer.getTimerMetrics();
    for (CodahaleMetricTypes.TimerMetricType type :
      CodahaleMetricTypes.TimerMetricType.values()) {
      if (!timerMetrics.containsKey(type)) {
        THROTTLED_LOG.debug("Timer stat " + type + " is missing for " + baseName);
      } else {
        String metricName = baseName + type.suffix();
        MetricInfo mInfo = schema.getMetricInfoByName(metricName);
        if (null == mInfo) {
          THROTTLED_LOG.debug("Metric " + metricName + " does not exist in schema");
        } else {
          extracted.put(mInfo.getMetricEnum(), timerMetrics.get(type));
        }
      }
    }
  }

  /**
   * Mirrors safeExtractTimerMetrics over HistogramMetricType.
   */
  public static void safeExtractHistogramMetrics(YammerHistogram histogram,
                                                 String baseName, Map<MetricEnum, Double> extracted) {
    Preconditions.checkNotNull(histogram);
    Preconditions.checkNotNull(baseName);
    Preconditions.checkNotNull(extracted);
    MetricSchema schema = MetricSchema.getCurrentSchema();
    Map<CodahaleMetricTypes.HistogramMetricType, Double> histogramMetrics =
      histogram.getHistogramMetrics();
    for (CodahaleMetricTypes.HistogramMetricType type :
      CodahaleMetricTypes.HistogramMetricType.values()) {
      if (!histogramMetrics.containsKey(type)) {
        THROTTLED_LOG.debug("Histogram stat " + type + " is missing for " + baseName);
      } else {
        String metricName = baseName + type.suffix();
        MetricInfo mInfo = schema.getMetricInfoByName(metricName);
        if (null == mInfo) {
          THROTTLED_LOG.debug("Metric " + metricName + " does not exist in schema");
        } else {
          extracted.put(mInfo.getMetricEnum(), histogramMetrics.get(type));
        }
      }
    }
  }
}
