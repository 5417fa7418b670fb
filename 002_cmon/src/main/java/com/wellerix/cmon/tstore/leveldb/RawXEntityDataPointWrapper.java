/*
 * Presents a decoded cross-entity raw record as an aggregate data point. Each statistic is read
 * straight from the wrapped Avro record, while the timestamp comes from the caller rather than the
 * record. The mean doubles as the point's value, and the maximum serves as its sample.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.ldb.RawXEntityDataPoint;
import com.wellerix.enterprise.AvroUtil;
import com.google.common.base.Preconditions;

import org.apache.avro.specific.SpecificRecord;
import org.joda.time.Instant;

public class RawXEntityDataPointWrapper extends AggregateDataPoint {

  private final RawXEntityDataPoint avro;
  private final Instant rollupTimestamp;


  /**
   * Both arguments are checked up front, so the getters below can use the fields without null
   * checks.
   */
  public RawXEntityDataPointWrapper(Instant rollupTimestamp, RawXEntityDataPoint avro) {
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
    // The point's single value is the mean of the aggregated samples.
    return avro.getMean();
  }

  @Override
  public Instant getMinTimestamp() {
    // The record stores milliseconds since the epoch, so each read creates a new Instant from
    // them.
    return new Instant(avro.getMinTimestampMs());
  }

  @Override
  public Instant getMaxTimestamp() {
    return new Instant(avro.getMaxTimestampMs());
  }

  @Override
  public Instant getSampleTimestamp() {
    // Raw data points are aggregated, so the sample is the max
    return getMaxTimestamp();
  }

  @Override
  public double getSampleValue() {
    // This pairs with getSampleTimestamp, which returns the max timestamp, so the sample is
    // reported as the maximum.
    return getMax();
  }

  @Override
  public Double getSampleCounterValue() {
    // Null means no counter value is available for this kind of point.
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
    // Only the record is serialized; the rollup timestamp held by this wrapper is not part of the
    // bytes.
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
    // Returns the same record object this wrapper reads from, so changes to it show up in every
    // getter.
    return avro;
  }


}
