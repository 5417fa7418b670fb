package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.FhArchiveRecord;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.domain.FhStateChange;

import java.util.Date;

/**
 * Utility class used to make generating metrics simpler by just requiring (value) by default
 * uses the contextKey and timestamp passed in on construction.  Meant to be avoid boiler
 * plate to generate a metric.
 *
 */
public class MetricGenerator {

  final String contextKey;
  final Date timestamp;

  public MetricGenerator(String contextKey, Date timestamp) {
    this.contextKey = contextKey;
    this.timestamp = timestamp;
  }

  public FhMetric gen(int metricId, FhArchiveRecord val) {
    return new FhMetric(contextKey, metricId, val, timestamp, MetricSchema.getCurrentSchema());
  }

  public FhMetric gen(int metricId, FhStateChange val) {
    return new FhMetric(contextKey, metricId, val, timestamp, MetricSchema.getCurrentSchema());
  }

  public FhMetric gen(int metricId, String val) {
    return new FhMetric(contextKey, metricId, val, timestamp, MetricSchema.getCurrentSchema());
  }

  public FhMetric gen(int metricId, long val) {
    return new FhMetric(contextKey, metricId, val, timestamp, MetricSchema.getCurrentSchema());
  }

  public FhMetric gen(int metricId, double val) {
    return new FhMetric(contextKey, metricId, val, timestamp, MetricSchema.getCurrentSchema());
  }

  /**
   * Generate metric based on schema.  The long value will be converted to
   * the metric type.
   */
  public FhMetric genSchemaAware(int metricId, long val) {
    MetricInfo.MetricType type = MetricSchema.getCurrentSchema().getMetricInfo(metricId).getType();
    FhMetric fhM;

    switch (type) {
      case DOUBLE:
        fhM = this.gen(metricId, (double)val);
        break;
      case GAUGE:
        // The cast selects the float overload, which wraps the value in a single-sample archive
        // record rather than storing a plain number.
        fhM = this.gen(metricId, (float)val);
        break;
      default:
        fhM = this.gen(metricId, val);
    }
    return fhM;
  }

  /**
   * Stores a float as a one-sample archive record whose start, end and sample timestamps are all
   * the generator's timestamp and whose aggregate fields all equal val. A single sample has no
   * meaningful spread, so that field is fixed at 0.
   */
  public FhMetric gen(int metricId, float val) {
    return new FhMetric(contextKey, metricId, new FhArchiveRecord(timestamp, timestamp, timestamp,
        1L /* nsamples */, val, val, val, val, 0.0f /* N/A */,
        1L /* nsamples */, false /* NaN's */), timestamp,
        MetricSchema.getCurrentSchema());
  }

}
