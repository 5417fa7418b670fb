package com.wellerix.cmon;

import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

/**
 * Derives metrics from collected ones: each mapping names a target metric whose value is the sum
 * of its source metrics that were collected.
 */
public class MetricsExtractor {

  public interface MetricMapping {
    String getTargetName();

    Collection<String> getSourceNames();
  }

  /**
   * The target metrics of the mappings, each the sum of its collected sources; a target none of
   * whose sources was collected is left out. A name that is not in the schema fails with
   * NullPointerException.
   */
  public Map<MetricEnum, Double> extractMetrics(Map<MetricEnum, Double> collected,
      Collection<? extends MetricMapping> mappings, MetricSchema schema) {
    Preconditions.checkNotNull(collected);
    Preconditions.checkNotNull(mappings);
    Preconditions.checkNotNull(schema);
    Map<MetricEnum, Double> extracted = Maps.newHashMap();
    // If two mappings name the same target, the later one overwrites the earlier. A source listed
    // twice is added twice.
    for (MetricMapping mapping : mappings) {
      // The target is looked up before the sources, so an unknown target fails even when no source
      // was collected. Check mappings with isValidMapping first.
      MetricEnum target = schema.getMetricInfoByName(mapping.getTargetName()).getMetricEnum();
      double sum = 0;
      boolean found = false;
      for (String sourceName : mapping.getSourceNames()) {
        MetricEnum source = schema.getMetricInfoByName(sourceName).getMetricEnum();
        Double value = collected.get(source);
        if (value != null) {
          sum += value;
          found = true;
        }
      }
      // The flag tells a target with no collected source, which is left out, from one whose
      // sources sum to 0, which is put as 0.0.
      if (found) {
        extracted.put(target, sum);
      }
    }
    return extracted;
  }

  /** Whether the target and all sources are in the schema and measured in the same units. */
  public boolean isValidMapping(MetricMapping mapping, MetricSchema schema) {
    Preconditions.checkNotNull(mapping);
    Preconditions.checkNotNull(schema);
    // An empty source list is valid here. extractMetrics then leaves that target out.
    MetricInfo target = schema.getMetricInfoByName(mapping.getTargetName());
    if (target == null) {
      return false;
    }
    for (String sourceName : mapping.getSourceNames()) {
      MetricInfo source = schema.getMetricInfoByName(sourceName);
      // Objects.equal counts two null units as equal.
      if (source == null
          || !Objects.equal(source.getNumerator(), target.getNumerator())
          || !Objects.equal(source.getDenominator(), target.getDenominator())) {
        return false;
      }
    }
    return true;
  }
}
