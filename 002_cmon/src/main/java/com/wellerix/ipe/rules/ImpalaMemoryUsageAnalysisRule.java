package com.wellerix.ipe.rules;

import static com.wellerix.ipe.rules.ImpalaAttributes.metadata;

import com.wellerix.ipe.AttributeDataType;
import com.wellerix.ipe.TimedDataPoint;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileNode;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.util.TimeseriesDataUtil;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormatter;

/**
 * Memory use of the query: the highest peak of a single node (from the "Per Node Peak Memory
 * Usage" of the summary or of the execution profile) and that node, and, from the "MemoryUsage" time series of all nodes, the highest
 * total at any time and the total over time (byte-seconds).
 */
public class ImpalaMemoryUsageAnalysisRule implements AnalysisRule<ImpalaRuntimeProfileTree> {
  static final String MEMORY_USAGE_SERIES = "MemoryUsage";
  private static final String PER_NODE_PEAK = "Per Node Peak Memory Usage";
  /** "host:port(33.11 MB)" or "host:port(0)". */
  private static final Pattern USAGE_ENTRY =
      Pattern.compile("(\\S+?)\\(\\s*([0-9.]+)\\s*([KMGTP]?B)?\\s*\\)");

  /**
   * Used to read the query's start time, which anchors the merged time series.
   */
  private final List<DateTimeFormatter> timeFormats;

  public ImpalaMemoryUsageAnalysisRule(List<DateTimeFormatter> timeFormats) {
    Preconditions.checkNotNull(timeFormats);
    this.timeFormats = timeFormats;
  }

  /**
   * The node with the highest peak of a usage string, and that peak in bytes.
   */
  public static class PerNodePeak {
    public final double peak;
    public final String node;

    PerNodePeak(double peak, String node) {
      this.peak = peak;
      this.node = node;
    }
  }

  /**
   * Reads a list of "host:port(amount unit)" entries; units are binary (1 MB = 1024 * 1024 B).
   * Returns null if no entry can be read.
   */
  @VisibleForTesting
  public PerNodePeak parseUsage(String usage) {
    Preconditions.checkNotNull(usage);
    Matcher m = USAGE_ENTRY.matcher(usage);
    PerNodePeak ret = null;
    while (m.find()) {
      // The amount may have a fraction, so it is parsed as a double and the result is not rounded.
      double value = Double.parseDouble(m.group(2));
      if (m.group(3) != null) {
        // The unit's first letter indexes "BKMGTP" to give a power of 1024. For example, "33.11
        // MB" gives 33.11 * 1024^2 = 34718351.36. An entry with no unit, as in "(0)", stays in
        // bytes.
        value *= Math.pow(1024, "BKMGTP".indexOf(m.group(3).toUpperCase(Locale.ROOT).charAt(0)));
      }
      // The comparison is strict, so on a tie the first node keeps the peak.
      if (ret == null || value > ret.peak) {
        ret = new PerNodePeak(value, m.group(1));
      }
    }
    return ret;
  }

  @Override
  public Map<String, String> process(ImpalaRuntimeProfileTree tree) {
    Preconditions.checkNotNull(tree);
    Map<String, String> ret = Maps.newHashMap();
    // The summary value wins. The loop below only fills the value when the summary lacks it, and
    // the first child that has it is kept.
    String usage = tree.getSummaryMap().get(PER_NODE_PEAK);
    // Later profiles keep it on the execution profile node.
    for (ImpalaRuntimeProfileNode node : tree.getRoot().getChildren()) {
      if (usage == null) {
        usage = node.getInfoString(PER_NODE_PEAK);
      }
    }
    // This is null when neither place has the string or no entry parses, and then both per-node
    // attributes are left out.
    PerNodePeak peak = usage == null ? null : parseUsage(usage);
    if (peak != null) {
      ret.put("memory_per_node_peak", Double.toString(peak.peak));
      ret.put("memory_per_node_peak_node", peak.node);
    }

    List<ImpalaRuntimeProfileTree.HostAndCounter> series =
        tree.getAllTimeSeries(MEMORY_USAGE_SERIES);
    Instant start = tree.getStartTime(timeFormats, ImpalaRuntimeProfileTree.MILLISECOND_TIME_FORMATTER);
    if (series.isEmpty() || start == null) {
      return ret;
    }
    // The length of the longest series in ms is (samples - 1) * period. For example, 5 samples
    // every 500 ms span 2000 ms. An empty series gives 0 rather than a negative length. The cast
    // to long is made before the multiply.
    long longest = 0;
    for (ImpalaRuntimeProfileTree.HostAndCounter hc : series) {
      longest = Math.max(longest,
          (long) Math.max(0, hc.counter.getValuesSize() - 1) * hc.counter.getPeriod_ms());
    }
    List<TimedDataPoint> points = TimeseriesDataUtil.mergeTimeSeries(start, start,
        start.plus(longest), series, true);
    if (points.isEmpty()) {
      return ret;
    }
    // Starts at 0, so a negative sample never becomes the peak.
    double aggregatePeak = 0;
    double accrual = 0;
    for (int i = 0; i < points.size(); i++) {
      aggregatePeak = Math.max(aggregatePeak, points.get(i).getValue());
      // Each point's value holds until the next point, and the last point adds nothing. For
      // example, 1,000,000 bytes held for 500 ms adds 500,000 byte-seconds.
      if (i + 1 < points.size()) {
        long ms = points.get(i + 1).getTimestamp().getMillis()
            - points.get(i).getTimestamp().getMillis();
        accrual += points.get(i).getValue() * ms / 1000d;
      }
    }
    ret.put("memory_aggregate_peak", Double.toString(aggregatePeak));
    ret.put("memory_accrual", Double.toString(accrual));
    return ret;
  }

  @Override
  public List<AttributeMetadata> getFilterMetadata() {
    return ImmutableList.of(
        metadata("memory_per_node_peak", AttributeDataType.BYTES, true, null),
        metadata("memory_per_node_peak_node", AttributeDataType.STRING, true, null),
        metadata("memory_aggregate_peak", AttributeDataType.BYTES, true, null),
        metadata("memory_accrual", AttributeDataType.BYTE_SECONDS, true, null));
  }
}
