package com.wellerix.ipe.util;

import com.wellerix.impala.thrift.TTimeSeriesCounter;
import com.wellerix.ipe.TimedDataPoint;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree;
import com.wellerix.ipe.model.impala.ImpalaRuntimeProfileTree.HostAndCounter;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import org.joda.time.Instant;

/**
 * Reads the time series of a profile. Sample i of a series lies at the profile start plus
 * i * period; between samples values are interpolated linearly, and the series of all hosts are
 * summed.
 */
public class TimeseriesDataUtil {

  /**
   * The summed series of the named counter, one series per host, within [start, end]. Empty if
   * the profile has no start time.
   */
  public static List<TimedDataPoint> getTimeSeriesData(ImpalaRuntimeProfileTree tree,
      String counterName, Instant start, Instant end) {
    Preconditions.checkNotNull(tree);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    Instant profileStart = tree.getStartTime(ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS,
        ImpalaRuntimeProfileTree.MILLISECOND_TIME_FORMATTER);
    // A range ending before the profile start gives no points, rather than failing the state check
    // in mergeTimeSeries.
    if (counterName == null || profileStart == null || end.isBefore(profileStart)) {
      return ImmutableList.of();
    }
    return mergeTimeSeries(profileStart, start, end, tree.getAllTimeSeries(counterName), true);
  }

  /**
   * Sums the series at points from max(start, profileStart) to end. Points step by the shortest
   * period among the series that still have data there, and stop where no series has data; the
   * end itself is added when a series still covers it. With {@code onePerHost} only the first
   * series of each host is used.
   */
  public static List<TimedDataPoint> mergeTimeSeries(Instant profileStart, Instant start,
      Instant end, List<HostAndCounter> counters, boolean onePerHost) {
    Preconditions.checkNotNull(profileStart);
    Preconditions.checkNotNull(start);
    Preconditions.checkNotNull(end);
    Preconditions.checkNotNull(counters);
    // Callers must pass an end no earlier than the profile start.
    Preconditions.checkState(!end.isBefore(profileStart),
        "The range ends before the profile starts");

    List<TTimeSeriesCounter> series = Lists.newArrayList();
    Set<String> hosts = Sets.newHashSet();
    for (HostAndCounter hc : counters) {
      // A period of 0 would divide by zero in valueAt and never advance t, so such series are
      // dropped.
      if (hc.counter.getPeriod_ms() <= 0 || hc.counter.getValuesSize() == 0) {
        continue;
      }
      // Only the first usable series of each host, in list order, is kept.
      if (onePerHost && !hosts.add(hc.host)) {
        continue;
      }
      series.add(hc.counter);
    }

    List<TimedDataPoint> ret = Lists.newArrayList();
    long base = profileStart.getMillis();
    long endMs = end.getMillis();
    // No points are produced before the profile start.
    long t = Math.max(start.getMillis(), base);
    while (t <= endMs) {
      // A series with period 100 and 3 values (data up to 200), plus one with period 500 and 3
      // values (up to 1000), give points at 0, 100, 200, 300 and 800. Once the short series runs
      // out the step becomes 500, and at 1300 no series has data left.
      long step = shortestLivePeriod(series, t - base);
      // Stopping here adds no end point, because no series reaches past t.
      if (step < 0) {
        return ret;
      }
      ret.add(new TimedDataPoint(new Instant(t), valueAt(series, t - base)));
      t += step;
    }
    // Long.MIN_VALUE when start lies after end and no point was made.
    long last = ret.isEmpty() ? Long.MIN_VALUE : ret.get(ret.size() - 1).getTimestamp().getMillis();
    if (last < endMs && shortestLivePeriod(series, endMs - base) >= 0) {
      ret.add(new TimedDataPoint(new Instant(endMs), valueAt(series, endMs - base)));
    }
    return ret;
  }

  /** The shortest period of the series with data at offset ms; -1 if none has. */
  private static long shortestLivePeriod(List<TTimeSeriesCounter> series, long offsetMs) {
    long ret = -1;
    for (TTimeSeriesCounter counter : series) {
      if (offsetMs <= lastOffset(counter) && (ret < 0 || counter.getPeriod_ms() < ret)) {
        ret = counter.getPeriod_ms();
      }
    }
    return ret;
  }

  private static long lastOffset(TTimeSeriesCounter counter) {
    // The long cast comes before the multiplication, so the product is computed in long.
    return (long) (counter.getValuesSize() - 1) * counter.getPeriod_ms();
  }

  private static double valueAt(List<TTimeSeriesCounter> series, long offsetMs) {
    double sum = 0;
    for (TTimeSeriesCounter counter : series) {
      if (offsetMs > lastOffset(counter)) {
        continue;
      }
      // Period 100 and offset 250 give sample 2 and fraction 0.5, halfway to sample 3.
      int i = (int) (offsetMs / counter.getPeriod_ms());
      double fraction = (offsetMs - (double) i * counter.getPeriod_ms()) / counter.getPeriod_ms();
      double v = counter.getValues().get(i);
      // On a sample, or at the last one, the sample value is used as it is.
      if (fraction > 0 && i + 1 < counter.getValuesSize()) {
        v += fraction * (counter.getValues().get(i + 1) - v);
      }
      sum += v;
    }
    return sum;
  }
}
