package com.wellerix.cmon.tstore;

import com.wellerix.cmon.ldb.RawDataPoint;
import com.wellerix.enterprise.MetricDescription;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Aggregates a counter metric.
 *
 * Consecutive readings of each time series are turned into rates, which are aggregated by a gauge aggregation.
 * Readings older than the latest one seen for a time series are ignored.
 *
 * Note that since this aggregator computes the difference between a value read after an interval and a previous value
 * read before that interval, the values it outputs are approximate.
 */
public class CounterMetricAggregation implements MetricAggregation {

  private final GaugeMetricAggregation gaugeMetricAggregation;

  /**
   * Maximum time between two readings of a time series for their difference to be aggregated. Previous readings
   * older than this are also dropped when aggregated values are requested.
   */
  private final Duration tolerance;

  /**
   * Stores an instant and a value. We store it using this class because we typically want to retrieve these two fields
   * together as we process them.
   */
  private static class InstantAndData {
    Instant timestamp;
    double value;

    /**
     * Cache used to intern objects with a value of 0, indexed by the hash of their timestamp.
     */
    private static final int CACHE_SIZE = 1024;
    /**
     * This array is static and has no lock, so it is shared across all instances. The update
     * callers hold only their own instance lock.
     */
    private static InstantAndData[] internCache = new InstantAndData[CACHE_SIZE];

    static InstantAndData create(Instant timestamp, double value) {
      if (value != 0) {
        // Don't intern.
        return new InstantAndData(timestamp, value);
      }

      int hash = timestamp.hashCode();
      // CACHE_SIZE is a power of two, so the mask keeps the low 10 bits as a slot in the range 0
      // to 1023. A clash overwrites the slot, so interning is best-effort only.
      int idx = hash & (CACHE_SIZE - 1);
      InstantAndData cached = internCache[idx];
      final InstantAndData result;
      if (cached == null) {
        result = new InstantAndData(timestamp, value);
        internCache[idx] = result;
      } else {
        if (timestamp.equals(cached.timestamp)) {
          result = cached;
        } else {
          result = new InstantAndData(timestamp, value);
          internCache[idx] = result;
        }
      }
      return result;
    }

    private InstantAndData(Instant timestamp, double value) {
      this.timestamp = timestamp;
      this.value = value;
    }
  }

  /*
   * Holds the previous value of a counter per time series, and the time at which it was read. Entries are removed once
   * their time + tolerance is before the instant values are aggregated for.
   *
   * The initial capacity for this map is kept small since few entries are expected.
   */
  private final Map<TimeSeriesMetadataStore.TimeSeriesEntity, InstantAndData> previousValues =
      new HashMap<TimeSeriesMetadataStore.TimeSeriesEntity, InstantAndData>(8);

  /**
   * Constructs an aggregator for a counter metric.
   *
   * @param tolerance maximum time elapsed between two points for them to be aggregated, not null
   * @param aggregateMetric the metric of this (long-lived) time series to use to place the aggregate. Typically a
   *                        per-minute gauge metric that gets updated with the aggregate (per-unit) rates. Can be null.
   * @param totalAggregateMetric the total metric of this (long-lived) time series to use to place the aggregate. Typically a
   *                        per-minute counter metric that gets updated with the total aggregate (count) rates. Can be null.
   *                        At least one of the two metrics must be non-null.
   */
  public CounterMetricAggregation(Duration tolerance, @Nullable MetricDescription aggregateMetric, @Nullable MetricDescription totalAggregateMetric) {
    Preconditions.checkNotNull(tolerance);
    Preconditions.checkArgument(aggregateMetric != null || totalAggregateMetric != null);
    gaugeMetricAggregation = new GaugeMetricAggregation(tolerance, aggregateMetric, totalAggregateMetric, false);
    this.tolerance = tolerance;
  }

  @Override
  synchronized public Double update(TimeSeriesMetadataStore.TimeSeriesEntity tsid, Instant instant, double value, long weight) {
    Preconditions.checkNotNull(tsid);
    Preconditions.checkNotNull(instant);
    // Counters accept only unit weight. Any other value throws IllegalArgumentException.
    Preconditions.checkArgument(weight == 1);

    // Proposed increment.
    Double valueDelta = null;

    InstantAndData previous = previousValues.get(tsid);
    if (previous != null) {
      if (previous.timestamp.isAfter(instant)) {
        // This value is older than what we've already seen. Ignore.
        return null;
      }
      // A gap of exactly the tolerance or more is not aggregated, but the new reading still
      // becomes the baseline. For example, with a 60 s tolerance, readings 60 s apart give no
      // rate.
      if (previous.timestamp.isAfter(instant.minus(tolerance))) {
        // The previous reading is recent enough. Proceed to aggregate the new value.
        valueDelta = value - previous.value;

        // compute and set aggregate
        if (valueDelta >= 0) {
          double timestampDelta = instant.getMillis() - previous.timestamp.getMillis();
          if (timestampDelta > 0) {
            // The rate is per second. For example, 120 over 60000 ms gives 2.0.
            double rate = valueDelta / (timestampDelta / 1000d);
            gaugeMetricAggregation.update(tsid, instant, rate, 1);
          }
        }
      }

      // Interned zero entries may be shared across time series, so they are replaced instead of
      // being changed in place.
      if (previous.value == 0 || value == 0) {
        // Set this as previous value for the next raw point. Zero-valued entries may be interned, so never modify them.
        previousValues.put(tsid, InstantAndData.create(instant, value));
      } else {
        // Common case. Don't create a new object.
        previous.timestamp = instant;
        previous.value = value;
      }
    } else {
      // We have no entry for this metric stream. Use this reading for the next aggregation.
      previousValues.put(tsid, InstantAndData.create(instant, value));
    }

    return valueDelta != null && valueDelta >= 0 ? valueDelta : null;
  }

  @Override
  synchronized public Map<MetricDescription, RawDataPoint> getAggregatedValues(Instant instant) {
    Preconditions.checkNotNull(instant);

    // Sweep out previous values whose Instant + tolerance has elapsed.
    for (Iterator<TimeSeriesMetadataStore.TimeSeriesEntity> iterator = previousValues.keySet().iterator(); iterator.hasNext(); ) {
      TimeSeriesMetadataStore.TimeSeriesEntity k = iterator.next();
      Instant lastTime = previousValues.get(k).timestamp;
      // Expiry is strict. An entry whose time plus tolerance equals the instant is kept.
      if (lastTime.plus(tolerance).isBefore(instant)) {
        iterator.remove();
      }
    }
    // When no time series has a recent baseline, an empty map is returned without querying the
    // gauge aggregation.
    if (previousValues.isEmpty()) {
      return ImmutableMap.of();
    } else {
      return gaugeMetricAggregation.getAggregatedValues(instant);
    }
  }
}
