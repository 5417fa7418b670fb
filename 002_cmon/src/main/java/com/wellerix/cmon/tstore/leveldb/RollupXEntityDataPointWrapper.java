/*
 * Presents a decoded cross-entity rollup record as an aggregate data point. Each statistic, the
 * entity names and the entity count are read straight from the wrapped Avro record, and the
 * timestamp comes from the caller. The mean serves as the value, and the maximum and its timestamp
 * serve as the sample.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.ldb.RollupXEntityDataPoint;
import com.wellerix.enterprise.AvroUtil;
import com.google.common.base.Preconditions;

import org.apache.avro.specific.SpecificRecord;
import org.joda.time.Instant;

public class RollupXEntityDataPointWrapper extends AggregateDataPoint {

  private final RollupXEntityDataPoint avro;
  private final Instant rollupTimestamp;


  /**
   * Null arguments are rejected here, so later getters never meet a null field.
   */
  public RollupXEntityDataPointWrapper(Instant rollupTimestamp, RollupXEntityDataPoint avro) {
    Preconditions.checkNotNull(rollupTimestamp);
    Preconditions.checkNotNull(avro);

    this.rollupTimestamp = rollupTimestamp;
    this.avro = avro;
  }

  @Override
  public Instant getTimestamp() {
    return rollupTimestamp;
  }

  @Override
  public double getValue() {
    // The point's value is the mean across the aggregated entities.
    return avro.getMean();
  }

  @Override
  public Instant getMinTimestamp() {
    // The stored milliseconds since the epoch become a new Instant on each call.
    return new Instant(avro.getMinTimestampMs());
  }

  @Override
  public Instant getMaxTimestamp() {
    return new Instant(avro.getMaxTimestampMs());
  }

  @Override
  public Instant getSampleTimestamp() {
    // Cross-entity rollups keep no sample, so the sample is the max
    return getMaxTimestamp();
  }

  @Override
  public double getSampleValue() {
    // Matches getSampleTimestamp, so the sample is the maximum value.
    return getMax();
  }

  @Override
  public Double getSampleCounterValue() {
    // No counter value is kept across entities, so callers get null.
    return null;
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
  public long getCount() {
    return avro.getCount();
  }

  @Override
  public double getSum() {
    return avro.getSum();
  }

  @Override
  public byte[] getBytes() {
    // Serializes the record alone, without the rollup timestamp.
    return AvroUtil.specificToBinary(avro);
  }

  @Override
  public String getMaxEntityName() {
    return avro.getMaxEntityName();
  }

  @Override
  public String getMinEntityName() {
    return avro.getMinEntityName();
  }

  @Override
  public double getNumEntities() {
    return avro.getNumEntities();
  }

  @Override
  public SpecificRecord getAvro() {
    // Returns the held record itself, the same object the encoder places in the envelope.
    return avro;
  }


}
