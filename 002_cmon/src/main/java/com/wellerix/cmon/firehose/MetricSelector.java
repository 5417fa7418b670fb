/*
 * Pairs a metric ID with a selector type and reads that metric's value from an AvroMetric as a
 * double. The constructor resolves the ID against the schema, and toString and
 * getMetricValueAsDouble use the resolved info. Equality and hashing use only the ID and selector,
 * and toAvro sends the same two fields over the wire.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.nozzle.AvroArchiveRecord;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.AvroMetricSelector;
import com.wellerix.cmon.firehose.nozzle.SelectorType;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

public class MetricSelector {

  /**
   * Read once when the class loads, so every instance resolves IDs against the same schema.
   */
  private final static MetricSchema SCHEMA = MetricSchema.getCurrentSchema();
  private final MetricInfo type;

  protected final int metricID;
  protected final SelectorType selectorType;

  public MetricSelector(int id) {
    this(id, SelectorType.NONE, false);
  }

  public MetricSelector(int metricID, SelectorType selectorType) {
    this(metricID, selectorType, false);
  }

  public MetricSelector(int metricID, boolean displayDerivative) {
    this(metricID, SelectorType.NONE, displayDerivative);
  }

  public MetricSelector(int metricID,
                        SelectorType selectorType,
                        boolean displayDerivative) {
    this.selectorType = selectorType;
    this.metricID = metricID;
    // An ID the schema does not know yields null here, and the check below turns that into a
    // NullPointerException, so type is never null after construction.
    type = SCHEMA.getMetricInfo(metricID);
    Preconditions.checkNotNull(type);
  }

  public int getMetricID() {
    return metricID;
  }

  public MetricInfo getMetricInfo() {
    return type;
  }

  /**
   * A null value gives null. An archive record gives the statistic the selector names. A TIMESTAMP
   * or STRING metric throws. Anything else is parsed from its string form, so a Long 42 becomes
   * "42" and then 42.0.
   */
  public Double getMetricValueAsDouble(AvroMetric avroMetric) {
    if (avroMetric.getValue() == null) {
      return null;
    } else {
      if (avroMetric.getValue() instanceof AvroArchiveRecord) {
        AvroArchiveRecord value = (AvroArchiveRecord) avroMetric.getValue();

        switch (selectorType) {
        case AVERAGE:
          return (double) value.getAverage();
        case MAXIMUM:
          return (double) value.getMaximum();
        case MINIMUM:
          return (double) value.getMinimum();
        case DEVIATION:
          return (double) value.getStddev();
        case LASTVALUE:
          return (double) value.getLastValue();
        case TOTALVALUE:
          return (double) value.getTotalValue();
        // With no selector, an archive record reads as its last value, the same as LASTVALUE.
        case NONE:
          return (double) value.getLastValue();
        default:
          throw new RuntimeException("Unsupported selector: " +
              selectorType.toString());
        }

      } else if (type.getType() == MetricInfo.MetricType.TIMESTAMP ||
          type.getType() == MetricInfo.MetricType.STRING) {
        throw new IllegalStateException("Invalid metric type to convert to double: " + type);
      } else {
        // A value whose string form is not numeric throws NumberFormatException.
        return Double.valueOf(avroMetric.getValue().toString());
      }
    }
  }

  public SelectorType getSelector() {
    return selectorType;
  }

  /**
   * Hashes the same two fields that equals compares. For example, ID 5 with a null selector gives
   * 31 * (31 + 5) + 0 = 1116.
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + metricID;
    result = prime * result + ((selectorType == null) ? 0 : selectorType.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Because classes are compared exactly, a subclass instance never equals a plain
    // MetricSelector that has the same fields.
    if (getClass() != obj.getClass())
      return false;
    MetricSelector other = (MetricSelector) obj;
    if (metricID != other.metricID)
      return false;

    // Comparing enum references is enough, since each constant is a single instance.
    if (selectorType != other.selectorType) {
      return false;
    }

    return true;
  }

  /**
   * Only the ID and selector are copied, and the resolved schema info is not sent.
   */
  public AvroMetricSelector toAvro() {
    AvroMetricSelector ret = new AvroMetricSelector();
    ret.setMetricId(getMetricID());
    ret.setSelector(getSelector());

    return ret;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("metric", type.getName())
        .add("selectorType", selectorType)
        .toString();
  }

}
