/*
 * Holds the summary statistics of one step of a metric, embedded in an entity. A record is built
 * from a firehose ArchiveRecord, from explicit values, or as a copy. add sums it with the same
 * step's records from other contexts, and toArchiveRecord turns it back into an ArchiveRecord.
 * Times are kept as Dates in milliseconds but travel as whole seconds.
 */
package com.wellerix.cmon.domain;

import java.util.Date;

import com.wellerix.cmon.firehose.event.ArchiveRecord;

import javax.persistence.Embeddable;

/**
 * A gauge metric value: the statistics of the samples taken over one step.
 */
@Embeddable
public class FhArchiveRecord {

  private Date startTime;
  private Date endTime;
  private Date mtime;
  private long stepSec;
  private long numSamples;
  private float average;
  private float minimum;
  private float maximum;
  private float stddev;
  private float lastValue;
  private float totalValue;

  public FhArchiveRecord() {
  }

  /** Copies the record's values; later changes of the record do not show here. */
  public FhArchiveRecord(ArchiveRecord ar) {
    // Seconds become milliseconds, and doubles are narrowed to float. isGauge is false here, so
    // the total is computed from the average and the sample count.
    this(new Date(ar.start_ts_secs * 1000), new Date(ar.end_ts_secs * 1000),
        new Date(ar.last_update_ts_secs * 1000), ar.step_secs, (float) ar.last_value,
        (float) ar.minimum, (float) ar.maximum, (float) ar.average, (float) ar.deviation,
        ar.nsamples, false);
  }

  /**
   * A record of nSamples samples; the total is the average times the number of samples, except
   * for a gauge, whose total is NaN.
   */
  public FhArchiveRecord(Date startTime, Date endTime, Date mtime, long stepSec, float lastValue,
      float minimum, float maximum, float average, float stddev, long nSamples, boolean isGauge) {
    this.startTime = startTime;
    this.endTime = endTime;
    this.mtime = mtime;
    this.stepSec = stepSec;
    this.lastValue = lastValue;
    this.minimum = minimum;
    this.maximum = maximum;
    this.average = average;
    this.stddev = stddev;
    this.numSamples = nSamples;
    // For example, an average of 2.5 over 4 samples gives a total of 10. A NaN total stays NaN
    // through add.
    this.totalValue = isGauge ? Float.NaN : average * nSamples;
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
    // Plain sums: averages of 2 and 3 give 5. After several adds, average, minimum, maximum and
    // last value hold totals across contexts. stddev is not changed.
    average += other.average;
    minimum += other.minimum;
    maximum += other.maximum;
    lastValue += other.lastValue;
    totalValue += other.totalValue;
    // Keeps the larger count rather than the sum: 4 and 6 samples give 6.
    numSamples = Math.max(numSamples, other.numSamples);
    // Takes the later modification time. If either side is null, the other is taken, so the result
    // is null only when both are.
    mtime = mtime == null || (other.mtime != null && other.mtime.after(mtime)) ? other.mtime : mtime;
  }

  private static long seconds(Date date) {
    // A null date becomes 0, and milliseconds are truncated: 1500 ms gives 1 second.
    return date == null ? 0 : date.getTime() / 1000;
  }

  ArchiveRecord toArchiveRecord() {
    // The arguments follow ArchiveRecord's order, where average comes before maximum, unlike this
    // class's constructor. The total is not passed.
    return new ArchiveRecord(seconds(startTime), seconds(endTime), seconds(mtime), stepSec, (double) lastValue, (double) minimum, (double) average,
        (double) maximum, (double) stddev, numSamples);
  }

  public Date getStartTime() {
    return startTime;
  }

  public Date getEndTime() {
    return endTime;
  }

  public Date getMtime() {
    return mtime;
  }

  public long getStepSec() {
    return stepSec;
  }

  public long getNumSamples() {
    return numSamples;
  }

  public float getAverage() {
    return average;
  }

  public float getMinimum() {
    return minimum;
  }

  public float getMaximum() {
    return maximum;
  }

  public float getStddev() {
    return stddev;
  }

  public float getLastValue() {
    return lastValue;
  }

  public float getTotalValue() {
    return totalValue;
  }

  @Override
  public String toString() {
    return "[" + startTime + "-" + endTime + " last=" + lastValue + " avg=" + average + "]";
  }
}
