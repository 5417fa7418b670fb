package com.wellerix.cmon.tstore;

import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.cmon.ldb.RawXEntityDataPoint;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * <p>
 * Implementation of an aggregation for "gauge" metrics. Gauge metrics represent instantaneous
 * measurements of some quantity; e.g. number of resident bytes in memory. The semantics of this
 * class are as follows:
 * </p>
 * 
 * <p>
 * Allows users to pump data points for several time series entities, each identified by its
 * name. The duration of the window in the past that we're interested in is the tolerance given
 * to the constructor.
 * </p>
 * 
 * <p>
 * After pumping arbitrary data points, a user calls getAggregatedValues(now), and gets aggregated
 * values of all known entities over the tolerance window. Data points that are outside of the
 * tolerance window ending at "now" are discarded. Because of the "instantaneous nature" of the
 * data points, statistically relevant values include:
 * <ul>
 * <li>mean value of all data points across all current objects</li>
 * <li>max value of all data points across all current objects</li>
 * <li>min value of all data points across all current objects</li>
 * <li>max object name</li>
 * </ul>
 * 
 * </p>
 * 
 * <p>
 * After aggregating all the data points for all the objects, some of the data points will be
 * discarded, but potentially some will not; in this case, the data points are kept around for the
 * next aggregation round. Objects with no data points whatsoever are eliminated from the state.
 * </p>
 * 
 */
public class GaugeMetricAggregation implements MetricAggregation {

  /**
   * Contains all the data points (values, timestamps) for one entity. This is quite messy - it
   * shifts around the data points in the underlying array to discard elements when the
   * aggregation window moves.
   */
  @VisibleForTesting
  static class EntityDataPoints {
    /**
     * Holds null when empty, a single InstantAndData when there is one point, and an
     * InstantAndData[] once a second point arrives; dataPointsSize, not the array length, is the
     * number of live points.
     */
    private Object dataPoints;
    private int dataPointsSize;
    /**
     * True once a point has been added since the last pumpStats; the first add after a pump clears
     * the points kept from the previous round.
     */
    private boolean dirty = false;
    /**
     * Survives pumpStats and clearDataPoints, so update can compute a delta even after the points
     * themselves are gone.
     */
    private InstantAndData lastDataPoint = null;

    public EntityDataPoints() {
    }

    /**
     * Retrieve aggregation statistics for the data points, discarding the data outside of the
     * window.
     */
    public Stats pumpStats(Instant timestamp, Duration tolerance, boolean weighted) {
      Stats stats = new Stats();
      double sumSquared = 0;
      double count = 0;
      double sum = 0;
      // We'll be modifying the list; we'll shift the elements past the tolerance window used.
      for (int i = 0; i < dataPointsSize; i++) {
        InstantAndData dp = getDataPoint(i);
        if (!dp.isWithinToleranceWindow(timestamp, tolerance)) {
          // Points shift left by one, so index i now holds the next unvisited point and must be
          // visited again.
          removeDataPoint(i);
          // Move the index back, since the data points got shifted
          i--;
        } else {
          // Record the stats over the surviving data points
          stats.hasDataPoints = true;
          // Each point counts weight times, e.g. value 4 with count 3 adds 3 to count, 12 to sum
          // and 48 to sumSquared.
          count += dp.count;
          sum += dp.value * dp.count;
          sumSquared += dp.count * (dp.value * dp.value);

          if (dp.value > stats.max) {
            stats.max = dp.value;
            stats.maxTimestamp = dp.timestamp;
          }
          if (dp.value < stats.min) {
            stats.min = dp.value;
            stats.minTimestamp = dp.timestamp;
          }
        }
      }

      // If stats weighted, take the stats as is.  Otherwise, doing equal weighting
      // between all points.
      if (stats.hasDataPoints) {
        if (weighted || count == 0) {
          stats.count = count;
          stats.sum = sum;
          stats.sumSquared = sumSquared;
        } else {
          // Unweighted mode collapses the entity to a single unit-weight sample at its weighted
          // mean, e.g. values 2 (count 1) and 6 (count 3) give sum 5 and sumSquared 25.
          stats.count = 1d;
          // Entities whose surviving points all have count 0 take the branch above, so count is
          // non-zero here.
          stats.sum = sum / count;
          stats.sumSquared = stats.sum * stats.sum;
        }
      }

      // Points kept here are dropped by the next addDataPoint, so after a new report only the
      // fresh points count.
      dirty = false;
      return stats;
    }

    /**
     * Record a data point. If the collection was pumped since the last time data points were
     * recorded, the previously known data points are cleared.
     */
    public void addDataPoint(InstantAndData dp) {
      // Only the first add after a pump clears; later adds in the same round accumulate.
      if (!dirty) {
        clearDataPoints();
        dirty = true;
      }
      doAddDataPoint(dp);

      // Remember this as the last data point.
      lastDataPoint = dp;
    }

    /**
     * Get the last recorded value of the collection, or null if nothing was recorded yet or the
     * last value is outside of the tolerance window.
     */
    public Double getLastValue(Instant timestamp, Duration tolerance) {
      return (lastDataPoint != null && lastDataPoint.isWithinToleranceWindow(timestamp, tolerance))
          ? lastDataPoint.value : null;
    }

    /**
     * Retrieve a data point. If there are zero data points or the ID is out of range, throw an
     * exception.
     */
    private InstantAndData getDataPoint(int i) {
      InstantAndData dp = null;

      if (dataPoints instanceof InstantAndData) {
        // With a single stored point only index 0 is valid.
        Preconditions.checkArgument(i == 0);
        dp = (InstantAndData) dataPoints;
      } else {
        InstantAndData[] dpArray = (InstantAndData[]) dataPoints;
        dp = dpArray[i];
      }

      return dp;
    }

    /**
     * Add a data point to the current array of data points; if the backing array needs to be
     * expanded, do so.
     */
    private void doAddDataPoint(InstantAndData dp) {
      if (dataPointsSize == 0) {
        dataPoints = dp;
        dataPointsSize = 1;
        return;
      }

      InstantAndData[] dpArray;
      // Growth goes single object, then an array of 2, then doubling: 1, 2, 4, 8.
      if (dataPointsSize == 1 && dataPoints instanceof InstantAndData) {
        // Special case - it's the first time we're doubling up the array, which used to have a
        // single data point.
        dpArray = new InstantAndData[2];
        dpArray[0] = (InstantAndData) dataPoints;
        dataPoints = dpArray;
      } else {
        // Normal case - the array already exists and we're just several data points in.
        dpArray = (InstantAndData[]) dataPoints;
        if (dataPointsSize == dpArray.length) {
          // We need to double the array size to accommodate new data points.
          InstantAndData[] oldDataPoints = dpArray;
          dpArray = new InstantAndData[dpArray.length * 2];
          System.arraycopy(oldDataPoints, 0, dpArray, 0, oldDataPoints.length);
          dataPoints = dpArray;
        }
      }

      // At this point, we can be sure that the data point area has space left
      dpArray[dataPointsSize] = dp;
      dataPointsSize++;
    }

    /**
     * Remove the data point at the given index. Remove this data point from the array, so if
     * there are any other data points beyond it, shift them.
     */
    private void removeDataPoint(int idx) {
      if (dataPointsSize == 1) {
        // Leaves the stored object null, so the next add starts from the single-point case again.
        dataPoints = null;
      } else {
        // Only an array can hold more than one point, so this copy always works on an
        // InstantAndData[]; the slot past the new end keeps its old reference.
        System
            .arraycopy(dataPoints, idx + 1, dataPoints, idx, dataPointsSize - idx - 1);
      }
      dataPointsSize--;
    }

    private void clearDataPoints() {
      dataPoints = null;
      dataPointsSize = 0;
    }
  } // EntityDataPoints


  /**
   * Contains evaluated aggregation statistics.
   */
  @VisibleForTesting
  static class Stats {
    double count;
    double sum;
    double sumSquared;
    double max;
    Instant maxTimestamp;
    double min;
    Instant minTimestamp;
    boolean hasDataPoints;

    public Stats() {
      count = 0;
      sum = 0;
      sumSquared = 0;
      max = Double.NEGATIVE_INFINITY;
      maxTimestamp = null;
      min = Double.POSITIVE_INFINITY;
      minTimestamp = null;
      hasDataPoints = false;
    }
  }


  // objects are timeseries entities
  private final Map<TimeSeriesMetadataStore.TimeSeriesEntity, EntityDataPoints> entityToPoints =
      new HashMap<TimeSeriesMetadataStore.TimeSeriesEntity, EntityDataPoints>(8);

  @Nullable
  private final MetricDescription aggregateMetric;
  @Nullable
  private final MetricDescription totalAggregateMetric;

  private final Duration tolerance;
  private final boolean weighted;

  public GaugeMetricAggregation(Duration tolerance, @Nullable MetricDescription aggregateMetric,
      @Nullable MetricDescription totalAggregateMetric, boolean weighted) {
    Preconditions.checkNotNull(tolerance);
    // With neither metric set, getAggregatedValues would never produce an output.
    Preconditions.checkArgument(aggregateMetric != null || totalAggregateMetric != null);

    this.tolerance = tolerance;
    this.aggregateMetric = aggregateMetric;
    this.totalAggregateMetric = totalAggregateMetric;
    this.weighted = weighted;
  }

  @Override
  public synchronized Double update(TimeSeriesMetadataStore.TimeSeriesEntity entity, Instant timestamp,
      double value, long weight) {
    Preconditions.checkNotNull(entity);
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkArgument(weight >= 0);

    Double previousValue = null;
    EntityDataPoints entityDataPoints = entityToPoints.get(entity);
    if (entityDataPoints != null) {
      // Read before adding the new point, so the delta is relative to the previous report and is
      // null when that report fell outside the tolerance window.
      previousValue = entityDataPoints.getLastValue(timestamp, tolerance);
    } else {
      entityDataPoints = new EntityDataPoints();
      entityToPoints.put(entity, entityDataPoints);
    }

    InstantAndData dp = InstantAndData.create(timestamp, weight, value);
    entityDataPoints.addDataPoint(dp);

    // For example, a previous value of 10 and a new value of 13 return 3.
    return previousValue != null ? value - previousValue : null;
  }

  @Override
  public synchronized Map<MetricDescription, RawDataPoint> getAggregatedValues(Instant timestamp) {
    Preconditions.checkNotNull(timestamp);

    double count = 0;
    double sum = 0;
    double sumSquared = 0;

    double max = Double.NEGATIVE_INFINITY;
    Instant maxTimestamp = null;
    double min = Double.POSITIVE_INFINITY;
    Instant minTimestamp = null;
    boolean haveDataPoints = false;
    String maxEntity = null;
    String minEntity = null;

    Iterator<Map.Entry<TimeSeriesMetadataStore.TimeSeriesEntity, EntityDataPoints>> it =
    	entityToPoints.entrySet().iterator();
    while (it.hasNext()) {
      Map.Entry<TimeSeriesMetadataStore.TimeSeriesEntity, EntityDataPoints> entry = it.next();

      // Pumping drops expired points and clears the dirty flag for every entity, even those that
      // contribute nothing.
      Stats stats = entry.getValue().pumpStats(timestamp, tolerance, weighted);
      // Only entities with a non-zero count contribute to the sums and extremes.
      if (stats.count != 0) {
    	count += stats.count;
    	sum += stats.sum;
        sumSquared += stats.sumSquared;

    	if (stats.max > max) {
    	  max = stats.max;
    	  maxEntity = entry.getKey().getName();
    	  maxTimestamp = stats.maxTimestamp;
    	}

    	if (stats.min < min) {
    	  min = stats.min;
    	  minEntity = entry.getKey().getName();
    	  minTimestamp = stats.minTimestamp;
    	}
      }

      // Gauge metrics are just the last values for every aggregation window or sub-window - these
      // values aren't guaranteed to arrive exactly at the halfway points of aggregations being
      // generated.  So, we keep the values around as long as they are within the tolerance
      // window; entities without any data points left are dropped.
      if (stats.hasDataPoints) {
        haveDataPoints = true;
      } else {
        // Removing through the iterator avoids a ConcurrentModificationException on the map.
        it.remove();
      }
    }
    if (!haveDataPoints) {
      return ImmutableMap.of();
    }

    // At least one entity had surviving points and was not removed.
    Preconditions.checkState(entityToPoints.size() > 0);

    // Without this reset max and min would stay at infinity and both timestamps would be null,
    // which the builder calls below would dereference.
    if (count == 0) {
      max = 0;
      min = 0;
      maxTimestamp = timestamp;
      minTimestamp = timestamp;

      // All surviving data points carry zero weight; report zeros attributed to the first entity.
      maxEntity = Iterables.getFirst(entityToPoints.keySet(),
          null).getName();
     minEntity = Iterables.getFirst(entityToPoints.keySet(),
         null).getName();
    }

    double average;
    if (count > 0.0) {
      // A zero count would divide by zero here.
      average = sum / count;
    } else {
      average = 0;
    }

    double stdDev = getStandardDeviation(count, sumSquared,
        average);

    Map<MetricDescription, RawDataPoint> points = Maps.newHashMap();
    if (aggregateMetric != null) {
      RawXEntityDataPoint rollupPoint = RawXEntityDataPoint.newBuilder()
    	  .setMaxEntityName(maxEntity)
          .setMinEntityName(minEntity)
          .setNumEntities(entityToPoints.size())
          .setMax(max)
          .setMin(min)
          .setMean(average)
          .setCount(Math.round(count))
          .setMaxTimestampMs(maxTimestamp.getMillis())
          .setMinTimestampMs(minTimestamp.getMillis())
          // Second moment, computed as (count - 1) * stdDev * stdDev.
          .setSecondMoment(((count - 1) * stdDev * stdDev))
          .setSum(sum)
          .build();

      points.put(aggregateMetric,
          RawDataPoint.newBuilder().setValue(rollupPoint).build());
    }

    if (totalAggregateMetric != null) {
      points.put(totalAggregateMetric, RawDataPoint.newBuilder()
          .setValue(sum).build());
    }
    return points;
  }

  /**
   * Compute the standard deviation given the sum of squares, average and count of
   * elements.
   *
   * @return The standard deviation of the set.
   */
  private double getStandardDeviation(double count, double sumSquared, double average) {
    // One sample would divide by zero below; with count 0 the divisor is -1 and the square root of
    // 0 still gives 0.
    if (count == 1.0) {
      // Silly case
      return 0;
    }
    // Computes variance * (count - 1)
    double sumSquaredDifferences = sumSquared - count * average * average;

    // Cancellation in the subtraction can leave a small negative value, and Math.sqrt of a
    // negative number returns NaN.
    if (sumSquaredDifferences < 0) {
      // Better safe than sorry. In cases where rounding errors bubble up, we
      // might end up with numbers smaller than 0.
      sumSquaredDifferences = 0;
    }

    // Dividing by count - 1 you get variance; return the std deviation
    return Math.sqrt(sumSquaredDifferences / (count - 1));
  }
}
