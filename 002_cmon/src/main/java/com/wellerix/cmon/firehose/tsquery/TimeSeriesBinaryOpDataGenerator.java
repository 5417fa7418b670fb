package com.wellerix.cmon.firehose.tsquery;

import static com.google.common.base.Preconditions.checkNotNull;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmf.tsquery.CompositeMetric.ArithmeticOperation;
import com.wellerix.cmf.tsquery.Metric;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.BinaryOperator;
import com.wellerix.cmon.firehose.tsquery.datagenerators.TimeSeriesDataGeneratorFactory.DataGenerator.GenerateDataResults;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.collect.Lists;

import java.util.List;

import org.apache.commons.math.FunctionEvaluationException;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Higher order function that performs a binary operator on two time series. The "eval" order is assumed to match the
 * expression order. The order of the stream
 * data elements and the operator is a little tricky. This function uses a simple two pointer algorithm where the
 * "longer" stream's pointer iterates over each data
 * point. The other stream's pointer is only increased (shifted linearly) when the longer stream has a ts greater than
 * the shorter stream. This ends up efficient because it only has to pass over the array once. When the streams are of
 * equal length, the longer refers to the left expression.
 *
 */
public class TimeSeriesBinaryOpDataGenerator implements BinaryOperator {

  /**
   * Debug logging is used per missing sample; warnings go through the throttled logger below.
   */
  private static final Logger LOG = LoggerFactory.getLogger(TimeSeriesBinaryOpDataGenerator.class);

  // Use the throttling logger to avoid flooding the log file
  private static Logger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(15));

  /**
   * Read once at class load from the configuration singleton; a point on the smaller stream must
   * be strictly closer than this to allow interpolation.
   */
  @VisibleForTesting
  static final long INTERPOLATION_RANGE_MS = CMONConfiguration.getSingleton().getInterpolationRangeMs();

  public TimeSeriesBinaryOpDataGenerator() {

  }

  @Override
  public GenerateDataResults getResults(Metric metric, ArithmeticOperation op, GenerateDataResults sortedStream1,
      GenerateDataResults sortedStream2) {
    checkNotNull(metric);
    checkNotNull(sortedStream1);
    checkNotNull(sortedStream2);
    checkNotNull(op);

    // A scalar on either side short-circuits the merge, and the result keeps the other stream's
    // collection frequency.
    if (TimeSeriesScalarUtilities.isScalarList(sortedStream1.getResults())) {
      // The first argument, true, records that the scalar is the left operand, so MINUS and DIV
      // keep their order.
      List<TimeSeriesDataPoint> points = TimeSeriesScalarUtilities.scalarArithmetic(true,
          TimeSeriesScalarUtilities.getScalarValue(sortedStream1.getResults()), op, sortedStream2.getResults());
      return new GenerateDataResults(points, sortedStream2.getCollectionFrequency());
    }

    if (TimeSeriesScalarUtilities.isScalarList(sortedStream2.getResults())) {
      List<TimeSeriesDataPoint> points = TimeSeriesScalarUtilities.scalarArithmetic(false,
          TimeSeriesScalarUtilities.getScalarValue(sortedStream2.getResults()), op, sortedStream1.getResults());
      return new GenerateDataResults(points, sortedStream1.getCollectionFrequency());
    }

    List<TimeSeriesDataPoint> points = Lists.newArrayList();

    List<TimeSeriesDataPoint> largerStream;
    List<TimeSeriesDataPoint> smallerStream;
    // if the streams are the same size, then the larger is the left expression
    Duration collectionFrequency;
    boolean preserveOpOrder;
    // Ties go to stream1, so with equal sizes the left operand drives the output timestamps.
    if (sortedStream1.getResults().size() >= sortedStream2.getResults().size()) {
      // Tracks whether the larger stream is the left operand; getOpValue swaps operands back when
      // it is not, so 10 - 3 is never computed as 3 - 10.
      preserveOpOrder = true;
      largerStream = sortedStream1.getResults();
      smallerStream = sortedStream2.getResults();
      collectionFrequency = sortedStream1.getCollectionFrequency();
    } else {
      preserveOpOrder = false;
      largerStream = sortedStream2.getResults();
      smallerStream = sortedStream1.getResults();
      collectionFrequency = sortedStream2.getCollectionFrequency();
    }

    // Never reset between outer iterations; this works because both streams are sorted by
    // timestamp, which gives a single linear pass over the smaller stream.
    int smallerStreamIndex = 0;
    TimeSeriesInterpolationFunction interpolationFunc = null;
    // iterate over the longer stream and see if there are any comparable samples in the shorter stream
    for (TimeSeriesDataPoint s1dp : largerStream) {
      TimeSeriesDataPoint dp = new TimeSeriesDataPoint();
      // move the shorter pointer up if the timestamp is greater than the longer stream
      for (; smallerStreamIndex < smallerStream.size(); ++smallerStreamIndex) {
        TimeSeriesDataPoint s2dp = smallerStream.get(smallerStreamIndex);
        if (s2dp.getTimestampMs() >= s1dp.getTimestampMs()) {
          // if the shorter stream >= the ts of the longer stream ts then break
          break;
        }
      }

      // Exact timestamp match uses the real value; otherwise interpolation is tried.
      TimeSeriesDataPoint matchingPoint = findMatchingPoint(smallerStreamIndex, smallerStream, s1dp);
      if (matchingPoint != null) {
        dp.setTimestampMs(s1dp.getTimestampMs());
        dp.setValue(getOpValue(op, preserveOpOrder, s1dp.getValue(), matchingPoint.getValue()));
        dp.setType(calculateType(s1dp, matchingPoint, false, dp.getValue()));
        points.add(dp);
      } else {
        TimeSeriesDataPoint pointCloseEnoughForInterpolation =
            findPointCloseEnoughForInterpolation(smallerStreamIndex, smallerStream, s1dp);
        // A larger-stream point with no neighbour within range produces no output point, so the
        // result can be shorter than either input.
        if (pointCloseEnoughForInterpolation == null) {
          if (LOG.isDebugEnabled()) {
            LOG.debug("Could not find a comparable sample for {} at time {}", metric.getExpression(), s1dp
                .getTimestampMs().toString());
          }
          continue;
        }

        // Built lazily, so streams that always match exactly never pay for the interpolation
        // setup.
        if (interpolationFunc == null) {
          interpolationFunc = new TimeSeriesInterpolationFunction(smallerStream);
        }

        dp.setTimestampMs(s1dp.getTimestampMs());
        double interpolatedValue;
        try {
          interpolatedValue = interpolationFunc.getValue(s1dp.getTimestampMs().longValue());
        } catch (FunctionEvaluationException e) {
          // No data point is generated if the value cannot be interpolated
          THROTTLING_LOGGER.warn("Data point could not be interpolated for {} at time {}", metric.getExpression(), s1dp
              .getTimestampMs());
          continue;
        }
        dp.setValue(getOpValue(op, preserveOpOrder, s1dp.getValue(), interpolatedValue));
        // The neighbour found within range, not the interpolated value, supplies the type inputs,
        // with generated=true.
        dp.setType(calculateType(s1dp, pointCloseEnoughForInterpolation, true, dp.getValue()));

        points.add(dp);
      }
    }
    return new GenerateDataResults(points, collectionFrequency);
  }

  private TimeSeriesDataPoint findMatchingPoint(int smallerStreamIndex, List<TimeSeriesDataPoint> smallerStream,
      TimeSeriesDataPoint pointToMatch) {
    if (smallerStreamIndex < smallerStream.size()) {
      // at this point the index is either pointing to a stream point where the ts is greater than or equal
      TimeSeriesDataPoint indexPoint = smallerStream.get(smallerStreamIndex);
      if (indexPoint.getTimestampMs().longValue() == pointToMatch.getTimestampMs().longValue()) {
        return indexPoint;
      }
    }

    return null;
  }

  private TimeSeriesDataPoint findPointCloseEnoughForInterpolation(int smallerStreamIndex,
      List<TimeSeriesDataPoint> smallerStream,
      TimeSeriesDataPoint pointToMatch) {
    // Checks the previous point first, so an earlier neighbour wins over a later one when both are
    // in range.
    if (smallerStreamIndex - 1 >= 0) {
      TimeSeriesDataPoint prevPoint = smallerStream.get(smallerStreamIndex - 1);

      // Example: with a range of 60000 ms, a previous point at 1000 and the current point at 50000
      // differ by 49000, so interpolation is allowed.
      if (pointToMatch.getTimestampMs() - prevPoint.getTimestampMs() < INTERPOLATION_RANGE_MS) {
        return prevPoint;
      }
    }

    if (smallerStreamIndex < smallerStream.size()) {
      TimeSeriesDataPoint currentPoint = smallerStream.get(smallerStreamIndex);
      if (currentPoint.getTimestampMs() - pointToMatch.getTimestampMs() < INTERPOLATION_RANGE_MS) {
        return currentPoint;
      }
    }

    return null;
  }


  private TimeSeriesDataPointType calculateType(TimeSeriesDataPoint dp1, TimeSeriesDataPoint dp2, boolean generated,
      double value) {
    // NaN, for example from division by zero, always becomes NULL regardless of the input types.
    if (Double.isNaN(value)) {
      return TimeSeriesDataPointType.NULL;
    }
    // If either input dp is NULL, dp should be NULL.
    if (dp1.getType().equals(TimeSeriesDataPointType.NULL) || dp2.getType().equals(TimeSeriesDataPointType.NULL)) {
      return TimeSeriesDataPointType.NULL;
    }
    // If either input dp is CALCULATED, dp should be CALCULATED.
    if (dp1.getType().equals(TimeSeriesDataPointType.CALCULATED)
        || dp2.getType().equals(TimeSeriesDataPointType.CALCULATED)) {
      return TimeSeriesDataPointType.CALCULATED;
    }
    // If an interpolated "fake" point was generated, dp should be INTERPOLATED.
    if (generated) {
      return TimeSeriesDataPointType.INTERPOLATED;
    }
    // If either input dp is INTERPOLATED, dp should be INTERPOLATED.
    if (dp1.getType().equals(TimeSeriesDataPointType.INTERPOLATED)
        || dp2.getType().equals(TimeSeriesDataPointType.INTERPOLATED)) {
      return TimeSeriesDataPointType.INTERPOLATED;
    }
    // Otherwise, dp should be SAMPLE.
    return TimeSeriesDataPointType.SAMPLE;
  }

  /**
   * Essentially copies the rollup stats and makes any adjustments for a scalar value. Returns null if the
   * statistics can't be calculated.
   */
  static TimeSeriesRollupStatistics getScalarRollupStats(ArithmeticOperation op, boolean scalarFirst, double scalar,
      TimeSeriesRollupStatistics rollupStats) {
    checkNotNull(op);
    checkNotNull(rollupStats);

    // PLUS and MINUS are not applied to rollup stats with scalars, nor is a scalar divided by the
    // series, whose mean, sum and stddev do not follow from the stats.
    if (op.equals(ArithmeticOperation.PLUS) || op.equals(ArithmeticOperation.MINUS)
        || (op.equals(ArithmeticOperation.DIV) && scalarFirst)) {
      return null;
    }

    TimeSeriesRollupStatistics newRollupStats = new TimeSeriesRollupStatistics();

    // Count is copied unchanged and each timestamp stays with its value; only the value fields go
    // through the operator. A negative scalar reverses the order, so the old min, with its
    // timestamp, becomes the new max.
    boolean reversed = scalar < 0;
    newRollupStats.setCount(rollupStats.getCount());
    newRollupStats.setMax(getOpValue(op, scalarFirst, scalar, reversed ? rollupStats.getMin() : rollupStats.getMax()));
    newRollupStats.setMaxTimestampMs(reversed ? rollupStats.getMinTimestampMs() : rollupStats.getMaxTimestampMs());
    newRollupStats.setMean(getOpValue(op, scalarFirst, scalar, rollupStats.getMean()));
    newRollupStats.setMin(getOpValue(op, scalarFirst, scalar, reversed ? rollupStats.getMax() : rollupStats.getMin()));
    newRollupStats.setMinTimestampMs(reversed ? rollupStats.getMaxTimestampMs() : rollupStats.getMinTimestampMs());
    newRollupStats.setSampleTimestampMs(rollupStats.getSampleTimestampMs());
    newRollupStats.setSampleValue(getOpValue(op, scalarFirst, scalar, rollupStats.getSampleValue()));
    newRollupStats.setSum(getOpValue(op, scalarFirst, scalar, rollupStats.getSum()));
    // StdDev is scaled by the scalar's size, e.g. stddev 2 times scalar 3 or -3 gives 6.
    newRollupStats.setStdDev(Math.abs(getOpValue(op, scalarFirst, scalar, rollupStats.getStdDev())));

    return newRollupStats;
  }

  /**
   * When val1First is false the operands are swapped, so val2 becomes the left operand.
   */
  static Double getOpValue(ArithmeticOperation op, boolean val1First, double val1, double val2) {
    checkNotNull(op);

    if (val1First) {
      return getOpValueImpl(op, val1, val2);
    }
    return getOpValueImpl(op, val2, val1);

  }

  private static Double getOpValueImpl(ArithmeticOperation op, double val1, double val2) {
    checkNotNull(op);

    double ret;
    switch (op) {
      case PLUS:
        ret = val1 + val2;
        break;
      case MINUS:
        ret = val1 - val2;
        break;
      case MULTI:
        ret = val1 * val2;
        break;
      case DIV:
        // Division by zero yields NaN rather than Infinity, and calculateType then turns it into a
        // NULL point.
        if (val2 != 0) {
          ret = val1 / val2;
        } else {
          ret = Double.NaN;
        }
        break;
      default:
        // Only the four arithmetic operators are supported; any other operation fails here.
        throw new UnsupportedOperationException("Unsupported operator " + op.toString());
    }

    return ret;
  }

}
