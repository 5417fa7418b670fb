/*
 * Presents a single-entity rollup record as an aggregate data point. Statistics and the sample
 * come from the wrapped Avro record, and the timestamp comes from the caller. On top of the stored
 * fields it derives the variance and standard deviation from the count and second moment.
 * getValueWritten prefers a stored counter value when the record has one.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.ldb.RollupDataPoint;
import com.wellerix.enterprise.AvroUtil;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

import org.joda.time.Instant;

public class RollupDataPointWrapper extends AggregateDataPoint {

  private final RollupDataPoint avro;
  private final Instant rollupTimestamp;

  public RollupDataPointWrapper(Instant rollupTimestamp, RollupDataPoint avro) {
    this.rollupTimestamp = rollupTimestamp;
    this.avro = avro;
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("rollupTimestamp", rollupTimestamp)
        .add("avro", avro)
        .toString();
  }

  @Override
  public Instant getTimestamp() {
    return rollupTimestamp;
  }

  @Override
  public double getValue() {
    return avro.getMean();
  }

  @Override
  public Instant getMinTimestamp() {
    return new Instant(avro.getMinTimestampMs());
  }

  @Override
  public Instant getMaxTimestamp() {
    return new Instant(avro.getMaxTimestampMs());
  }

  @Override
  public Instant getSampleTimestamp() {
    return new Instant(avro.getSampleTimestampMs());
  }

  @Override
  public double getSampleValue() {
    return avro.getSampleValue();
  }

  @Override
  public Double getSampleCounterValue() {
    return avro.getSampleCounterValue();
  }

  @Override
  public double getValueWritten() {
    // A non-null sample counter value takes precedence. Without one, the superclass decides the
    // written value.
    if (avro.getSampleCounterValue() != null) {
      return avro.getSampleCounterValue();
    } else {
      return super.getValueWritten();
    }
  }

  @Override
  public double getMin() {
    return avro.getMin();
  }

  @Override
  public double getMax() {
    return avro.getMax();
  }

  @Override
  public double getMean() {
    return avro.getMean();
  }

  @Override
  public double getSecondMoment() {
    return avro.getSecondMoment();
  }

  @Override
  public double getSum() {
    return avro.getSum();
  }

  @Override
  public long getCount() {
    return avro.getCount();
  }

  /**
   * Sample variance is the second moment divided by n - 1, for example count 3 and second moment
   * 8.0 give 4.0. A count of 0 gives NaN and a count of 1 gives 0.0, which keeps the division away
   * from zero. A negative count throws IllegalArgumentException.
   */
  @Override
  public double getVariance() {
    long n = getCount();
    Preconditions.checkArgument(n >= 0);
    if (n == 0) {
      return Double.NaN;
    }
    if (n == 1) {
      return 0.0d;
    }
    return getSecondMoment() / (n - 1);
  }

  /**
   * The square root of getVariance, so the example count 3 and second moment 8.0 gives 2.0. The
   * same special cases for counts of 0, 1 and negative values are checked here before the variance
   * is computed.
   */
  @Override
  public double getStandardDeviation() {
    long n = getCount();
    Preconditions.checkArgument(n >= 0);
    if (n == 0) {
      return Double.NaN;
    }
    if (n == 1) {
      return 0.0d;
    }
    return Math.sqrt(getVariance());
  }

  @Override
  public byte[] getBytes() {
    return AvroUtil.specificToBinary(avro);
  }

  @Override
  public RollupDataPoint getAvro() {
    return avro;
  }

  @Override
  public String getMaxEntityName() {
    return null; // Not stored in single-entity rollups
  }

  @Override
  public String getMinEntityName() {
    return null; // Not stored in single-entity rollups
  }

  @Override
  public double getNumEntities() {
    // A single-entity rollup always covers exactly one entity.
    return 1;
  }

  /**
   * Not an override. It exposes the record's counter delta as a nullable Double.
   */
  public Double getCounterDelta() {
    return avro.getCounterDelta();
  }
}
