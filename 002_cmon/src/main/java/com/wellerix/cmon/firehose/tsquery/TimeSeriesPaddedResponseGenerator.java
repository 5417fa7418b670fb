package com.wellerix.cmon.firehose.tsquery;

import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPoint;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesDataPointType;
import com.google.common.collect.Lists;

import java.util.List;

import org.joda.time.Instant;

/**
 * The default response generator when downsampling is not needed, but padding is
 *
 */
public class TimeSeriesPaddedResponseGenerator implements TimeSeriesResponseGeneratorFactory.ResponseGenerator {
  /**
   * Read once when the class loads, so a configuration change takes effect only after restart.
   */
  static final long PADDING_BUFFER_MS = CMONConfiguration.getSingleton().getTimeSeriesPaddingBufferMs();

  /**
   * Generates the final time series response frames that the client will receive.
   *
   * @param input   List of un-downsampled time series data frames
   * @param startTime  Query start time
   * @param endTime  Query end time
   * @return  input with padding (if needed)
   */
  @Override
  public List<TimeSeriesDataPoint> generateResponse(List<TimeSeriesDataPoint> input, Instant startTime,
                                    Instant endTime) {
    List<TimeSeriesDataPoint> ret = Lists.newArrayList();
    boolean pastStartTime = false;
    // Assumes input is sorted by timestamp; the break on the first point past endTime would
    // otherwise drop later in-range points.
    for (TimeSeriesDataPoint dp : input) {
      if (dp.getTimestampMs() > endTime.getMillis()) {
        break;
      }
      if (dp.getTimestampMs() >= startTime.getMillis()) {
        // Only the first in-range point gets start padding, so at most one leading pad group is
        // emitted.
        if (!pastStartTime) {
          ret.addAll(padStreamEdge(dp, startTime, true));
          pastStartTime = true;
        }
        ret.add(dp);
      }
    }
    // Pad the end of the list, if necessary
    if (!ret.isEmpty()) {
      ret.addAll(padStreamEdge(ret.get(ret.size() - 1), endTime, false));
    }

    return ret;
  }

  /*
   * Helper method to pad the start or end of the list of time series, if necessary.  If our boundary
   * marker differs from the data marker by less than PADDING_BUFFER_MS, just create a PADDED data
   * point to return.  Otherwise, put a dropped data point one ms away from our data point, and
   * then generate another point on our boundary so that the line shows up as expected for the user.
   */
  private List<TimeSeriesDataPoint> padStreamEdge(TimeSeriesDataPoint dp, Instant time, boolean paddingStart) {
    List<TimeSeriesDataPoint> ret = Lists.newArrayList();
    if (dp.getTimestampMs() == time.getMillis()) {
      return ret;  // No padding needed.
    }
    // Example: buffer 60000 ms, point at 100000, boundary at 130000; the gap of 30000 is under the
    // buffer, so one point carrying the data value is placed at 130000.
    if (Math.abs(dp.getTimestampMs() - time.getMillis()) < PADDING_BUFFER_MS) {
      // We're within our tolerance for data - return a single PADDED point at the boundary.
      TimeSeriesDataPoint padPoint = new TimeSeriesDataPoint();
      padPoint.setValue(dp.getValue());
      padPoint.setType(TimeSeriesDataPointType.PADDED);
      padPoint.setTimestampMs(time.getMillis());
      ret.add(padPoint);
    } else {
      // The value at the end means we are dropping to zero.  So stick a 0 point just inside
      // our boundary marker, as well as the boundary point itself.
      TimeSeriesDataPoint dropToZeroPoint = new TimeSeriesDataPoint();
      dropToZeroPoint.setValue(0.0);
      dropToZeroPoint.setType(TimeSeriesDataPointType.PADDED);
      // The zero point sits 1 ms outside the real data, toward the boundary, so the line drops
      // straight to zero next to the data rather than sloping across the gap.
      if (paddingStart) {
        dropToZeroPoint.setTimestampMs(dp.getTimestampMs() - 1);
      } else {
        dropToZeroPoint.setTimestampMs(dp.getTimestampMs() + 1);
      }
      TimeSeriesDataPoint endPoint = new TimeSeriesDataPoint();
      endPoint.setValue(0.0);
      endPoint.setType(TimeSeriesDataPointType.PADDED);
      endPoint.setTimestampMs(time.getMillis());
      // Points are added in ascending time order: boundary then zero point at the start, zero
      // point then boundary at the end.
      if (paddingStart) {
        ret.add(endPoint);
        ret.add(dropToZeroPoint);
      } else {
        ret.add(dropToZeroPoint);
        ret.add(endPoint);
      }
    }
    return ret;
  }
}
