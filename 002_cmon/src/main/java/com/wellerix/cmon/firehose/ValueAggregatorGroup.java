package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricEnum;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A collection of ValueAggregators that accepts and aggregates input values of different metrics.
 * When push() is called on a set of values, the aggregators in the collection will each push()
 * the value of their assigned metric. The interface consists of two operations: push a new set
 * of metric values (push()), or retrieve the aggregates (getAggregateValues()).
 *
 * To create an instance of this class, use the ValueAggregatorGroup.Builder
 * obtained from ValueAggregatorGroup#builder(). The builder can be configured and
 * then .build() can be called which gives a new instance of the ValueAggregatorGroup
 */
public class ValueAggregatorGroup<K> {
  public enum Type {
    COUNTER, GAUGE, AVERAGE, MEDIAN
  }

  // static inner class to eliminate the outer object reference
  private static class AggregatorDescriptor<K> {
    // The generic aggregator to use
    ValueAggregator<K> aggregator;

    // The metric whose values are aggregated, and under which the aggregate is returned
    MetricEnum valueMetric;

    // Generates count of pushed values, needed by division-based aggregations
    CountGenerator<K> countGenerator;
  }

  private static final Logger LOG = LoggerFactory.getLogger(ValueAggregatorGroup.class);

  private final Set<AggregatorDescriptor<K>> descriptors;
  private final AtomicLong nPushes; // total number of values pushed into the aggregators

  private ValueAggregatorGroup(Collection<AggregatorDescriptor<K>> aggregators) {
    // An immutable copy lets push and getAggregateValues iterate from many threads without locking
    // the set.
    this.descriptors = ImmutableSet.copyOf(aggregators);
    this.nPushes = new AtomicLong();
  }

  /**
   * Returns the value to be saved to the persistent store
   * @param timestamp The timestamp associated with the values to be calculated.
   * @return The map of discrete metric:value to be saved to the persistent store.
   */
  public Map<MetricEnum, Double> getAggregateValues(Instant timestamp) {
    Map<MetricEnum, Double> res = Maps.newHashMap();
    for (AggregatorDescriptor<K> descriptor : descriptors) {
      // Every configured metric gets an entry, including ones that never received a value; the
      // value is whatever the aggregator returns, which may be null.
      res.put(descriptor.valueMetric, descriptor.aggregator.getAggregate(timestamp));
    }
    return res;
  }

  /**
   * Adds a set of the latest reports of the metrics to aggregate.
   * @param values A map of key value metrics.
   * @return the number of values that were pushed into aggregators
   */
  public int push(Instant time, K context, Map<MetricEnum, Double> values) {
    // Counts only the aggregators that accepted a value. For example, with three metrics
    // configured and a map holding two of them, where one also gets a null count, the result is 1.
    int res = 0;
    for (AggregatorDescriptor<K> descriptor : descriptors) {
      Double value = values.get(descriptor.valueMetric);
      if (value == null) {
        continue; // no applicable value, so skip it
      }
      if (descriptor.countGenerator != null) {
        // The count is taken from the same values map, so the count members must be pushed in the
        // same call as the value.
        Long count = descriptor.countGenerator.getCount(time, context, values);
        if (count == null) {
          continue; // no applicable count, so skip it
        }
        descriptor.aggregator.push(context, time, value, count);
      } else {
        descriptor.aggregator.push(context, time, value);
      }
      res++;
    }
    // Informational only; shown in toString.
    nPushes.addAndGet(res);
    return res;
  }

  @Override
  public String toString() {
    return Objects.toStringHelper(this)
        .add("Number of metrics", descriptors.size())
        .add("Number of aggregations performed", nPushes.get())
        .toString();
  }

  public static <K> Builder<K> builder() {
    return new Builder<K>();
  }

  /**
   * Incrementally configures a ValueAggregatorGroup. Each call to build() creates
   * a new group.
   */
  public static class Builder<K> {
    /**
     * Holds the configuration of a single aggregator to be built
     */
    private static class ProtoAggregator<K> {
      // the metric that the final result should be associated with
      MetricEnum valueMetric;

      // Generates count of pushed values, needed by division-based aggregations
      CountGenerator<K> countGenerator;

      // The kind of aggregator to build
      Type aggregationType;

      // Tolerance for missing values
      Duration tolerance;
    }

    /**
     * ProtoAggregator does not override equals, so each add() is kept, even when the same metric
     * is added twice. The group then holds two descriptors for that metric, and the result map
     * keeps only one of them.
     */
    private final Set<ProtoAggregator<K>> protoAggregators = Sets.newHashSet();

    public Builder() {
    }

    /**
     * Sets the metric to aggregate without a count generator.
     * @param tolerance - tolerance for missing values
     */
    public Builder<K> add(MetricEnum metricId,
                          Type aggregationType,
                          Duration tolerance) {
      return add(metricId, null, aggregationType, tolerance);
    }

    public Builder<K> add(MetricEnum valueMetric,
                          CountGenerator<K> countGenerator,
                          Type aggregationType,
                          Duration tolerance) {
      Preconditions.checkNotNull(aggregationType);
      ProtoAggregator<K> proto = new ProtoAggregator<K>();
      proto.valueMetric = valueMetric;
      proto.countGenerator = countGenerator;
      proto.aggregationType = aggregationType;
      proto.tolerance = tolerance;
      protoAggregators.add(proto);
      return this;
    }

    public ValueAggregatorGroup<K> build() {
      ArrayList<AggregatorDescriptor<K>> descriptors = Lists.newArrayList();
      for (ProtoAggregator<K> p : protoAggregators) {
        AggregatorDescriptor<K> descriptor = new AggregatorDescriptor<K>();
        // Each build() creates fresh aggregators, so groups for different rollup contexts never
        // share state.
        switch (p.aggregationType) {
          case GAUGE:
            descriptor.aggregator = new GaugeValueAggregator<K>(p.tolerance);
            break;
          case COUNTER:
            descriptor.aggregator = new CounterValueAggregator<K>(p.tolerance);
            break;
          case AVERAGE:
            descriptor.aggregator = new AverageValueAggregator<K>(p.tolerance);
            break;
          case MEDIAN:
            descriptor.aggregator = new MedianValueAggregator<K>(p.tolerance);
            break;
          default:
            LOG.error("Cannot build aggregator for unknown type " + p.aggregationType);
            // Aborts the whole build with null; a null group would then be stored by putIfAbsent,
            // which rejects null values with NullPointerException.
            return null;
        }
        descriptor.valueMetric = p.valueMetric;
        if (p.countGenerator != null) {
          // Each group gets its own generator instance, so per-context state in a generator is not
          // shared between groups (though the interface allows instances that are not fully
          // independent).
          descriptor.countGenerator = p.countGenerator.newInstance();
        }
        descriptors.add(descriptor);
      }
      return new ValueAggregatorGroup<K>(descriptors);
    }

    @Override
    public String toString() {
      StringBuilder sb = new StringBuilder("ValueAggregatorGroup.Builder:\n");
      for (ProtoAggregator<K> proto : protoAggregators) {
        sb.append(proto.valueMetric).append("\n");
      }
      return sb.toString();
    }
  }

  /**
   * Generates the count that accompanies a pushed value in division-based aggregations.
   */
  public interface CountGenerator<K> {
    /**
     * Creates the instance used by a newly built aggregator.
     * @return a new, not-necessarily-independent instance
     */
    CountGenerator<K> newInstance();

    /**
     * Returns the count for the value being pushed, e.g. the denominator for an average.
     * Null means that the value should be skipped.
     */
    Long getCount(Instant timestamp, K context, Map<MetricEnum, Double> values);
  }
}
