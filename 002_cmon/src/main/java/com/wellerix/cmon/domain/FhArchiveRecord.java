package com.wellerix.cmon.domain;

import com.wellerix.cmon.firehose.event.ArchiveRecord;

import javax.persistence.Embeddable;

/**
 * A gauge metric value: the statistics of the samples taken over one step. Times are in seconds.
 */
@Embeddable
public class FhArchiveRecord {

  private long startTime;
  private long endTime;
  private long mtime;
  private long stepSec;
  private long numSamples;
  private double average;
  private double minimum;
  private double maximum;
  private double stddev;
  private double lastValue;
  private double totalValue;

  public FhArchiveRecord() {
  }

  /** Copies the record's values; later changes of the record do not show here. */
  public FhArchiveRecord(ArchiveRecord ar) {
    this.startTime = ar.start_ts_secs;
    this.endTime = ar.end_ts_secs;
    this.mtime = ar.last_update_ts_secs;
    this.stepSec = ar.step_secs;
    this.numSamples = ar.nsamples;
    this.average = ar.average;
    this.minimum = ar.minimum;
    this.maximum = ar.maximum;
    this.stddev = ar.deviation;
    this.lastValue = ar.last_value;
    this.totalValue = ar.average * ar.nsamples;
  }

  public FhArchiveRecord(FhArchiveRecord other) {
    this.startTime = other.startTime;
    this.endTime = other.endTime;
    this.mtime = other.mtime;
    this.stepSec = other.stepSec;
    this.numSamples = other.numSamples;
    this.average = other.average;
    this.minimum = other.minimum;
    this.maximum = other.maximum;
    this.stddev = other.stddev;
    this.lastValue = other.lastValue;
    this.totalValue = other.totalValue;
  }

  /** Adds the values of another context's record of the same step to this one. */
  void add(FhArchiveRecord other) {
    average += other.average;
    minimum += other.minimum;
    maximum += other.maximum;
    lastValue += other.lastValue;
    totalValue += other.totalValue;
    numSamples = Math.max(numSamples, other.numSamples);
    mtime = Math.max(mtime, other.mtime);
  }

  ArchiveRecord toArchiveRecord() {
    return new ArchiveRecord(startTime, endTime, mtime, stepSec, lastValue, minimum, average,
        maximum, stddev, numSamples);
  }

  public long getStartTime() {
    return startTime;
  }

  public long getEndTime() {
    return endTime;
  }

  public long getMtime() {
    return mtime;
  }

  public long getStepSec() {
    return stepSec;
  }

  public long getNumSamples() {
    return numSamples;
  }

  public double getAverage() {
    return average;
  }

  public double getMinimum() {
    return minimum;
  }

  public double getMaximum() {
    return maximum;
  }

  public double getStddev() {
    return stddev;
  }

  public double getLastValue() {
    return lastValue;
  }

  public double getTotalValue() {
    return totalValue;
  }

  @Override
  public String toString() {
    return "[" + startTime + "-" + endTime + " last=" + lastValue + " avg=" + average + "]";
  }
}
