/*
 * Helpers for scalar values in time series queries, where a scalar is a list holding exactly one
 * point with timestamp 0. isScalarList detects that shape, and newScalarResult and
 * createCalculatedDataPoint build it. generateScalarResponse expands a scalar into CALCULATED
 * points over a time window. scalarArithmetic applies an operation between a scalar and every
 * point of a series through TimeSeriesBinaryOpDataGenerator. getEmptyReadResultsForScalar gives
 * each found entity an empty read result, because a scalar needs no stored data.
 */
package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmf.tsquery.CompositeMetric.ArithmeticOperation;
import com.wellerix.cmf.tsquery.ScalarMetric;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class TimeSeriesScalarUtilities {

  /**
   * Only the exact one-point, timestamp-0 shape counts as a scalar; an empty list, or a single
   * point at any other time, is treated as an ordinary series.
   */
  public static boolean isScalarList(List<TimeSeriesDataPoint> points) {
    return points.size() == 1 && points.get(0).getTimestampMs().equals(0L);
  }

  public static double getScalarValue(List<TimeSeriesDataPoint> points) {
    Preconditions.checkNotNull(points);
    Preconditions.checkArgument(points.size() == 1);
    Preconditions.checkArgument(points.get(0).getTimestampMs().equals(Long.valueOf(0)));
    return points.get(0).getValue();
  }

  public static GenerateDataResults newScalarResult(ScalarMetric metric) {
    return newScalarResult(metric.getValue());
  }

  public static GenerateDataResults newScalarResult(double scalarValue) {
    // Timestamp 0 is what lets isScalarList and getScalarValue recognise this result as a scalar
    // later.
    TimeSeriesDataPoint dp = createCalculatedDataPoint(0, scalarValue);
    GenerateDataResults ret = new GenerateDataResults(Duration.ZERO);
    ret.setResults(Lists.newArrayList(dp));
    return ret;
  }

  static TimeSeriesDataPoint createCalculatedDataPoint(long timestampMs, double value) {
    TimeSeriesDataPoint dp = new TimeSeriesDataPoint();
    dp.setTimestampMs(timestampMs);
    dp.setValue(value);
    dp.setType(TimeSeriesDataPointType.CALCULATED);
    return dp;
  }

  public static List<TimeSeriesDataPoint> generateScalarResponse(List<TimeSeriesDataPoint> points, Instant startTime,
      Instant endTime, LDBTimeSeriesRollup rollupToUse) {
    Preconditions.checkNotNull(points);
    Preconditions.checkArgument(points.size() == 1);
    Preconditions.checkArgument(points.get(0).getTimestampMs().equals(Long.valueOf(0)));
    // The rollup must be non-null because its duration sets the spacing between generated points.
    Preconditions.checkNotNull(rollupToUse);
    List<TimeSeriesDataPoint> ret = Lists.newArrayList();
    double value = getScalarValue(points);
    // Emits a point at startTime and then one per rollup step while strictly before endTime, and
    // always appends a final point at endTime. Example: start 0, end 700000 and a rollup duration
    // of 300000 ms give points at 0, 300000, 600000 and 700000. If start equals end, only the end
    // point is produced.
    for (long timestamp = startTime.getMillis(); timestamp < endTime.getMillis(); timestamp +=
        rollupToUse.getRollupDuration().getMillis()) {
      ret.add(createCalculatedDataPoint(timestamp, value));
    }
    ret.add(createCalculatedDataPoint(endTime.getMillis(), value));
    return ret;
  }

  public static List<TimeSeriesDataPoint> generateScalarResponse(double scalarValue, Instant startTime,
      Instant endTime, LDBTimeSeriesRollup rollupToUse) {
    // Wraps the raw value in the scalar shape so that the list overload's precondition checks
    // pass.
    return generateScalarResponse(ImmutableList.of(createCalculatedDataPoint(0, scalarValue)), startTime, endTime,
        rollupToUse);
  }

  /**
   * Each instance owns its own empty map, so entities never share a results map.
   */
  private static class ScalarResultImpl implements ReadResult<MetricInfo> {
    private final Map<MetricInfo, List<DataPoint>> data = Maps.newHashMap();

    @Override
    public Map<MetricInfo, List<DataPoint>> getResults() {
      return data;
    }
  }

  public static ReadResults<MetricInfo> getEmptyReadResultsForScalar(
      ImmutableSet<TimeSeriesEntity> tsIdsFound) {
    Map<TimeSeriesEntity, ReadResult<MetricInfo>> ret = Maps.newHashMap();
    for (TimeSeriesEntity tsId : tsIdsFound) {
      ret.put(tsId, new ScalarResultImpl());
    }
    // Every entity in tsIdsFound maps to an empty result, and RAW is passed as the rollup.
    return new ReadResults<MetricInfo>(ret, null, 0, LDBTimeSeriesRollup.RAW);
  }

  /**
   * Builds new points and leaves the input untouched; timestamps and order are kept. scalarFirst
   * is passed through to getOpValue with the scalar and each value, so operand order is decided
   * there.
   */
  public static List<TimeSeriesDataPoint> scalarArithmetic(boolean scalarFirst, double scalar,
      ArithmeticOperation op, List<TimeSeriesDataPoint> mSortedData) {
    List<TimeSeriesDataPoint> ret = Lists.newArrayList();
    for (TimeSeriesDataPoint oldDp : mSortedData) {
      TimeSeriesDataPoint dp = new TimeSeriesDataPoint();
      dp.setTimestampMs(oldDp.getTimestampMs());
      dp.setValue(TimeSeriesBinaryOpDataGenerator.getOpValue(op, scalarFirst, scalar, oldDp.getValue()));
      // The sample counter and rollup statistics are transformed only when present; otherwise the
      // new point leaves them unset.
      if (oldDp.getSampleCounterValue() != null) {
        dp.setSampleCounterValue(TimeSeriesBinaryOpDataGenerator.getOpValue(op, scalarFirst, scalar,
            oldDp.getSampleCounterValue()));
      }
      if (oldDp.getRollupStatistics() != null) {
        dp.setRollupStatistics(TimeSeriesBinaryOpDataGenerator.getScalarRollupStats(op, scalarFirst, scalar,
            oldDp.getRollupStatistics()));
      }
      // The type is computed after the value, because a NaN result forces NULL.
      dp.setType(calculateTypeForScalarArithmetic(oldDp, dp.getValue()));
      ret.add(dp);
    }
    return ret;
  }

  private static TimeSeriesDataPointType calculateTypeForScalarArithmetic(TimeSeriesDataPoint oldDp, double value) {
    // A NaN result, or an input point that was already NULL, yields NULL even if the arithmetic
    // produced a number; every other point becomes CALCULATED.
    if (Double.isNaN(value)) {
      return TimeSeriesDataPointType.NULL;
    }
    if (oldDp.getType().equals(TimeSeriesDataPointType.NULL)) {
      return TimeSeriesDataPointType.NULL;
    }
    return TimeSeriesDataPointType.CALCULATED;
  }

}
