package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.google.common.base.Preconditions;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Histogram;

import java.util.List;

import org.apache.commons.math.FunctionEvaluationException;
import org.apache.commons.math.MathException;
import org.apache.commons.math.analysis.UnivariateRealFunction;
import org.apache.commons.math.analysis.interpolation.SplineInterpolator;
import org.apache.commons.math.analysis.interpolation.UnivariateRealInterpolator;
import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * A class to interpolate and extrapolate time series.  The interpolator class is configurable
 * and falls back to splines, so the points are not necessarily linearly connected.
 */
public class TimeSeriesInterpolationFunction {
  private static final long INTERPOLATION_RANGE_MS =
      CMONConfiguration.getSingleton().getInterpolationRangeMs();
  /**
   * Chosen once in the static block from the configured class name. Any failure to load,
   * instantiate or cast it falls back to a spline interpolator without logging.
   */
  private static UnivariateRealInterpolator interpolator;
  private final UnivariateRealFunction func;
  private static final Histogram interpolationHistogram = Metrics.newHistogram(
      TimeSeriesInterpolationFunction.class, "interpolationDurationHistogram");

  static {
    try {
      interpolator = (UnivariateRealInterpolator)
          Class.forName(CMONConfiguration.getSingleton().getInterpolationFunctionClass()).newInstance();
    } catch (Exception e) {
      interpolator = new SplineInterpolator();
    }
  }

  /**
   * Create a new interpolation function for this time series.  The start and end
   * will be INTERPOLATION_RANGE_MS before and after, respectively.  The values for
   * these points will be clamped (it will be constant).
   *
   * @param timeSeries the time series data points in ascending order by timestamp.
   */
  public TimeSeriesInterpolationFunction(List<TimeSeriesDataPoint> timeSeries) {
    Preconditions.checkNotNull(timeSeries);
    // The start time is taken only to record how long the interpolation takes in
    // interpolationHistogram.
    Instant start = new Instant();

    // Add one point on either side of the time series, INTERPOLATION_RANGE_MS away,
    // carrying the first and last values respectively.
    double[] timestamps = new double[timeSeries.size() + 2];
    double[] values = new double[timeSeries.size() + 2];
    timestamps[0] = new Double(timeSeries.get(0).getTimestampMs() - INTERPOLATION_RANGE_MS);
    values[0] = timeSeries.get(0).getValue();
    for (int i = 0; i < timeSeries.size(); i++) {
      TimeSeriesDataPoint point = timeSeries.get(i);
      timestamps[i + 1] = new Double((point.getTimestampMs()));
      values[i + 1] = point.getValue();
    }
    timestamps[timestamps.length - 1] =
        new Double(timeSeries.get(timeSeries.size() - 1).getTimestampMs() + INTERPOLATION_RANGE_MS);
    values[values.length - 1] = timeSeries.get(timeSeries.size() - 1).getValue();

    try {
      // Fails with a RuntimeException if the interpolator rejects the input, for example when
      // timestamps are not strictly increasing or there are too few points for a spline.
      func = interpolator.interpolate(timestamps, values);
    } catch (MathException e) {
      throw new RuntimeException(e);
    }

    interpolationHistogram.update(new Duration(start, null).getMillis());
  }

  /**
   * Get the interpolated/extrapolated value for the given timestamp.
   *
   * @param timestamp the timestamp value for the desired data point.
   * @return the interpolated/extrapolated value for timestamp.
   */
  public double getValue(double timestamp) throws FunctionEvaluationException {
    // Outside the padded range, the result depends on the interpolator. A spline may throw
    // FunctionEvaluationException rather than extrapolate.
    return func.value(timestamp);
  }
}
