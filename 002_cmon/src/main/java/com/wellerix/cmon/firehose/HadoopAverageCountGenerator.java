package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A generic implementation of the {@link ValueAggregatorGroup.CountGenerator}
 * that can be used as the "count" input for a {@link ValueAggregatorGroup}. The
 * count is the sum difference between the current values of a set of metrics
 * and the previous set of metrics.
 * 
 * @param <K>
 *          The key type that's used to distinguish between groups of values.
 */
public class HadoopAverageCountGenerator<K> implements
    ValueAggregatorGroup.CountGenerator<K> {

  private static final Logger LOG = LoggerFactory
      .getLogger(HadoopAverageCountGenerator.class);

  private final ImmutableList<MetricEnum> members;
  private final String name;

  private static class InstantAndValue {
    Instant timestamp;
    long value;
  }

  private final Map<K, InstantAndValue> previousValues = Maps.newHashMap();

  public HadoopAverageCountGenerator(String name,
      Collection<MetricEnum> metrics) {
    this.members = ImmutableList.copyOf(metrics);
    this.name = name;
  }

  /**
   * Returns the increase in the summed metrics since the previous sample for the same key.
   * Example: sums of 100 then 130 give 30. Null is returned on the first sample for a key, for
   * missing metrics, for out-of-order samples and for decreases.
   */
  @Override
  public synchronized Long getCount(Instant timestamp, K key,
      Map<MetricEnum, Double> values) {
    Long sum = extractSum(values);
    if (sum == null) {
      return null;
    }

    InstantAndValue previous = previousValues.get(key);

    // The first sample for a key only sets a baseline; there is nothing yet to subtract from.
    if (previous == null) {
      previous = new InstantAndValue();
      previous.timestamp = timestamp;
      previous.value = sum;
      previousValues.put(key, previous);
      return null;
    }

    // If the current sample is before the previous sample, just drop it.
    if (previous.timestamp.isAfter(timestamp)) {
      return null;
    }

    long delta = sum - previous.value;
    // The baseline moves even when delta is negative, so after a counter reset, e.g. 500 then 20,
    // the next sample is measured from 20.
    previous.value = sum;
    previous.timestamp = timestamp;
    return (delta < 0) ? null : Long.valueOf(delta);
  }

  @Override
  public ValueAggregatorGroup.CountGenerator<K> newInstance() {
    return new HadoopAverageCountGenerator<K>(name, members);
  }

  /**
   * Compute the sum of the metrics. Return null if one is missing.
   */
  private Long extractSum(Map<MetricEnum, Double> values) {
    // Each value is truncated to a long before adding, so 1.9 adds 1.
    long result = 0;
    for (MetricEnum e : members) {
      Double val = values.get(e);
      if (val == null) {
        LOG.debug(this.name + " cannot generate sum: " + e + " not available");
        return null;
      } else {
        result += val.longValue();
      }
    }
    return result;
  }

}
