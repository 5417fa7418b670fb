/*
 * Converts cmon domain objects (metrics, archive records, hosts, cached context reports and heat
 * maps) into the Avro nozzle types, builds Filter and ArchiveRecord event objects, and renders
 * firehose event messages as readable text. For summaries, toAvroContextSummarization walks the
 * contexts of a ContextReportList and calls toAvroContextReport for each one. That method looks up
 * the context's report in the list's shared MetricCache by context key and converts each kept stat
 * with toAvroMetric, which hands gauge and counter values to toAvroValArchiveRecord. The toString
 * overloads nest in the same way: AgentMsg, then AttemptUpdate, then MetricValue, then
 * ArchiveRecord or StateChange.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.ContextHeatMap;
import com.wellerix.cmon.ContextReportList;
import com.wellerix.cmon.domain.FhArchiveRecord;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.domain.Host;
import com.wellerix.cmon.domain.MetricContext;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.ArchiveRecord;
import com.wellerix.cmon.firehose.event.AttemptContext;
import com.wellerix.cmon.firehose.event.AttemptUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.wellerix.cmon.firehose.event.StateChange;
import com.wellerix.cmon.firehose.nozzle.AggregationType;
import com.wellerix.cmon.firehose.nozzle.AvroArchiveRecord;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroContextSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroHeatMapSummarization;
import com.wellerix.cmon.firehose.nozzle.AvroHost;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.cmon.firehose.nozzle.Filter;
import com.wellerix.cmon.firehose.nozzle.SelectorType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility functions to construct Avro objects and interact with Firehose.
 */
public class AvroUtil {

  /**
   * Used only by toAvroMetric, to log a metric whose type it cannot convert.
   */
  static final Logger LOG = LoggerFactory.getLogger(AvroUtil.class);

  /**
   * Convenience method for converting numbers to strings.
   */
  public static Filter makeFilter(int metricId, CompareType cmp, double value,
      AggregationType agg) {
    // The double is turned into text with String.valueOf, so 2.5 becomes "2.5" and 3.0 becomes
    // "3.0".
    return makeFilter(metricId, cmp, String.valueOf(value), agg);
  }

  public static Filter makeFilter(int metricId, CompareType cmp, long value,
      AggregationType agg) {
    // The long is turned into text with String.valueOf, so 42 becomes "42".
    return makeFilter(metricId, cmp, String.valueOf(value), agg);
  }

  public static Filter makeFilter(int metricId, CompareType cmp, String value,
      AggregationType agg) {
    // Filters built without an explicit selector get SelectorType.NONE.
    return makeFilter(metricId, SelectorType.NONE, cmp, value, agg);
  }

  /**
   * Every makeFilter overload ends here, and all five Filter fields are set from the arguments.
   */
  public static Filter makeFilter(int metricId, SelectorType selector,
      CompareType cmp, String value, AggregationType agg) {
    Filter res = new Filter();
    res.attribute = metricId;
    res.compareType = cmp;
    res.value = value;
    res.aggregation = agg;
    res.selector = selector;
    // A null aggregation is stored as AggregationType.NONE, so a Filter built here never carries a
    // null aggregation.
    if (agg == null) {
      res.aggregation = AggregationType.NONE;
    }
    return res;
  }

  public static ArchiveRecord makeArchiveRecord(long startTsSec, long endTsSec,
      long lastUpdateTsSec, long stepSecs, double lastValue,
      double minimum, double average, double maximum, double stddev,
      long nSamples) {
    ArchiveRecord ar = new ArchiveRecord();
    ar.start_ts_secs = startTsSec;
    ar.end_ts_secs = endTsSec;
    ar.last_update_ts_secs = lastUpdateTsSec;
    ar.step_secs = stepSecs;
    // The double statistics are narrowed to float, so values beyond float precision are rounded;
    // the second-based timestamps and the sample count stay long.
    ar.last_value = (float) lastValue;
    ar.minimum = (float) minimum;
    ar.average = (float) average;
    ar.maximum = (float) maximum;
    ar.deviation = (float) stddev;
    ar.nsamples = nSamples;
    return ar;
  }

  /**
   * Returns the AvroContextReport for this metric.
   * @param metric the metric whose report we want
   * @param cache the metric's cache where all merged metrics are stored.
   * @param metricFilter null for all metrics, otherwise the metric ids to include
   */
  public static <C extends MetricContext, M extends FhMetric> AvroContextReport toAvroContextReport(
      MetricContext metric, MetricCache<C, M> cache, ContextType context,
      Set<Integer> metricFilter) {
    // If the cache has no report for the key, this object is returned without contextKey, context
    // or metrics being set.
    AvroContextReport avroMetrics = new AvroContextReport();
    ContextReport<C, M> report = cache.getMetricContext(metric.getContextKey());
    if (report == null) {
      return avroMetrics;
    }

    List<AvroMetric> metrics = new ArrayList<AvroMetric>();
    Collection<M> stats = report.getAllStats();
    for (FhMetric stat : stats) {
      // A null filter keeps every stat. Otherwise only the listed ids are kept: with filter {5}
      // and stats with ids 3 and 5, only id 5 is converted.
      if (metricFilter != null && !metricFilter.contains(stat.getMetricId())) {
        continue;
      }
      // A stat whose type toAvroMetric cannot convert adds a null entry here.
      metrics.add(toAvroMetric(stat));
    }

    // The key is taken from the MetricContext argument, the same key that was used for the cache
    // lookup.
    avroMetrics.contextKey = metric.getContextKey();
    avroMetrics.context = context;
    avroMetrics.metrics = metrics;

    return avroMetrics;
  }

  /**
   * @param metricFilter null if you want all metrics, or the actual metric filters for which you want report
   */
  public static <T extends MetricContext> AvroContextSummarization toAvroContextSummarization(
      ContextReportList<T> contextReportList, List<Integer> metricFilter) {
    AvroContextSummarization res = new AvroContextSummarization();
    res.contextReports = new ArrayList<AvroContextReport>();
    // The size before pagination is recorded, while contextReports holds only the contexts in this
    // list.
    res.paginationSize = contextReportList.getPrePaginationSize();

    Set<Integer> metricIdSet = null;
    if (metricFilter != null) {
      // The list is copied into a HashSet once, so each per-stat check in toAvroContextReport is a
      // hash lookup instead of a scan of the list.
      metricIdSet = new HashSet<>(metricFilter);
    }

    // One report is added per context, in list order; a context with no cached report still adds
    // an empty AvroContextReport.
    for (T item : contextReportList.getContexts()) {
      AvroContextReport avroActivity = toAvroContextReport(item,
          contextReportList.getCache(), contextReportList.getContextType(),
          metricIdSet);
      res.contextReports.add(avroActivity);
    }
    return res;
  }

  public static AvroHeatMapSummarization toAvroHeatMapSummarization(
      ContextHeatMap contextHeatMap) {
    AvroHeatMapSummarization res = new AvroHeatMapSummarization();

    res.xBounds = contextHeatMap.getXBounds();
    res.yBounds = contextHeatMap.getYBounds();
    int[][] heatMap = contextHeatMap.getHeatMap();
    // The int[][] is copied row by row into nested lists of boxed Integers, keeping both indexes,
    // so {{1,2},{0,3}} becomes [[1,2],[0,3]]; each row is sized by its own length.
    List<List<Integer>> resHeatMap = new ArrayList<List<Integer>>(
        heatMap.length);
    for (int i = 0; i < heatMap.length; i++) {
      int[] yAxis = heatMap[i];
      List<Integer> resYAxis = new ArrayList<>(yAxis.length);
      for (int j = 0; j < yAxis.length; j++) {
        int count = yAxis[j];
        resYAxis.add(count);
      }
      resHeatMap.add(resYAxis);
    }
    res.heatMap = resHeatMap;

    return res;

  }

  public static <T extends MetricContext> AvroContextSummarization toAvroContextSummarization(
      ContextReportList<T> contextReportList) {
    // A null filter means no metric is excluded.
    List<Integer> ALL_METRICS = null;
    return toAvroContextSummarization(contextReportList, ALL_METRICS);
  }

  public static AvroMetric toAvroMetric(FhMetric metric) {
    AvroMetric res = new AvroMetric();

    res.key = metric.getMetricId();
    // The Date is stored as epoch milliseconds.
    res.timestampMs = metric.getTimestamp().getTime();

    switch (metric.getMetricInfo().getType()) {
    case GAUGE:
    case COUNTER:
      // Gauge and counter metrics carry a full archive record as their value.
      res.value = toAvroValArchiveRecord(metric.getValArchiveRecord());
      break;
    case STATE:
      // A state is sent as its index in text form, so index 2 becomes "2".
      res.value = String.valueOf(metric.getValStateChange().getStateIdx());
      break;
    case LONG:
    case TIMESTAMP:
      // LONG and TIMESTAMP values are both sent as decimal text.
      res.value = String.valueOf(metric.getValLong());
      break;
    case STRING:
      res.value = metric.getValString();
      break;
    // An unknown type is logged and yields null rather than a partly filled AvroMetric.
    default:
      LOG.error("Cannot convert " + metric
          + " to Avro: Unknown type: " + metric.getMetricInfo().getType());
      return null;
    }

    return res;
  }

  public static AvroArchiveRecord toAvroValArchiveRecord(
      FhArchiveRecord fhArchiveRecord) {
    AvroArchiveRecord avroArchiveRecord = new AvroArchiveRecord();

    avroArchiveRecord.average = fhArchiveRecord.getAverage();
    // Each Date field is converted to epoch milliseconds with getTime; the numeric fields are
    // copied as returned.
    avroArchiveRecord.endTime = fhArchiveRecord.getEndTime().getTime();
    avroArchiveRecord.lastValue = fhArchiveRecord.getLastValue();
    avroArchiveRecord.maximum = fhArchiveRecord.getMaximum();
    avroArchiveRecord.minimum = fhArchiveRecord.getMinimum();
    avroArchiveRecord.mTime = fhArchiveRecord.getMtime().getTime();
    avroArchiveRecord.nSamples = fhArchiveRecord.getNumSamples();
    avroArchiveRecord.startTime = fhArchiveRecord.getStartTime().getTime();
    avroArchiveRecord.stddev = fhArchiveRecord.getStddev();
    avroArchiveRecord.stepSec = fhArchiveRecord.getStepSec();
    avroArchiveRecord.totalValue = fhArchiveRecord.getTotalValue();

    return avroArchiveRecord;
  }

  public static AvroHost toAvroHost(Host host) {
    AvroHost avro = new AvroHost();
    avro.hostname = host.getHostName();
    avro.ipAddress = host.getIpAddress();
    return avro;
  }

  // Pretty-printing
  public static String toString(AttemptContext ctx) {
    // Only the task attempt id is printed.
    return ctx.task_attempt_id.toString();
  }

  public static String toString(StateChange change) {
    // For example, state_idx 3 and ts_secs 100 give "StateChange to 3 [100]".
    return "StateChange to " + change.state_idx + " [" + change.ts_secs + "]";
  }

  public static String toString(MetricValue metric) {
    StringBuilder res = new StringBuilder("Metric type ");
    res.append(metric.id).append(" -- ");
    // The value is matched by its exact class, so a value of any other class adds nothing after "
    // -- ".
    Class<?> valClass = metric.value.getClass();
    if (valClass == Long.class) {
      res.append(metric.value);
    } else if (valClass == String.class) {
      // String values are wrapped in double quotes.
      res.append("\"").append((String) metric.value).append("\"");
    } else if (valClass == ArchiveRecord.class) {
      res.append(toString((ArchiveRecord) metric.value));
    } else if (valClass == StateChange.class) {
      res.append(toString((StateChange) metric.value));
    }
    return res.toString();
  }

  public static String toString(ArchiveRecord ar) {
    StringBuilder res = new StringBuilder();
    // Every field is followed by "; ", including the last, for example "[0 to 60] last ts: 55;
    // step: 60; ...".
    res.append("[").append(ar.start_ts_secs)
        .append(" to ").append(ar.end_ts_secs).append("] ")
        .append("last ts: ").append(ar.last_update_ts_secs).append("; ")
        .append("step: ").append(ar.step_secs).append("; ")
        .append("last: ").append(ar.last_value).append("; ")
        .append("min: ").append(ar.minimum).append("; ")
        .append("max: ").append(ar.maximum).append("; ")
        .append("avg: ").append(ar.average).append("; ")
        .append("dev: ").append(ar.deviation).append("; ")
        .append("nsamples: ").append(ar.nsamples).append("; ");
    return res.toString();
  }

  public static String toString(AttemptUpdate att) {
    // The attempt context comes first, then each metric on its own line.
    StringBuilder res = new StringBuilder("=> AttemptUpdate ");
    res.append(toString(att.context));
    for (MetricValue metric : att.metrics) {
      res.append("\n").append(toString(metric));
    }
    return res.toString();
  }

  public static String toString(AgentMsg msg) {
    StringBuilder res = new StringBuilder("AgentMsg ");
    res.append("[").append(msg.ts_secs).append("] message from ")
        .append(msg.hostname);
    // A null list is skipped; attempt updates are printed before host metrics.
    if (msg.attempt_metrics != null) {
      for (AttemptUpdate att : msg.attempt_metrics) {
        res.append("\n").append(toString(att));
      }
    }
    if (msg.host_metrics != null) {
      for (MetricValue metric : msg.host_metrics) {
        res.append("\n").append(toString(metric));
      }
    }
    return res.toString();
  }
}
