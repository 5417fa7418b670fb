/*
 * Generates synthetic archive records of random float samples for timestamps within the
 * generator's time range. Each getSampleAt call draws ten fresh samples and summarizes them as
 * last, min, max, mean and population standard deviation. A seeded Random repeats the same
 * sequence of records across runs, while the unseeded constructor does not, and repeated calls for
 * one timestamp give different values.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.domain.FhArchiveRecord;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class RandomFloatArchiveTimeSeriesGenerator extends TimeSeriesGenerator<FhArchiveRecord> {

  private static final int NSAMPLES = 10;
  /**
   * With NSAMPLES at 10, each record covers 60000 ms in steps of 6000 ms.
   */
  private static final long BUCKET_LENGTH = TimeUnit.SECONDS.toMillis(60);

  private final Random random;
  private final int maxAmplitude;
  private final boolean isGauge;

  public RandomFloatArchiveTimeSeriesGenerator(long startTime, long endTime,
    int maxAmplitude, boolean isGauge, long randomSeed) {
    super(startTime, endTime);
    this.random = new Random(randomSeed);
    this.isGauge = isGauge;
    this.maxAmplitude = maxAmplitude;
  }

  public RandomFloatArchiveTimeSeriesGenerator(long startTime, long endTime,
                                               int amplitude, boolean isGauge) {
    super(startTime, endTime);
    this.random = new Random();
    this.isGauge = isGauge;
    this.maxAmplitude = amplitude;
  }

  @Override
  public FhArchiveRecord getSampleAt(long timestamp) {
    Preconditions.checkState(timestamp <= endTime || timestamp >= startTime,
      "Timestamp must be between start and end time");
    // Aligns to the 6000 ms step, not to the full bucket; e.g. timestamp 125000 gives 125000 %
    // 6000 = 5000, so sampleStart is 120000.
    long sampleStart = timestamp - (timestamp % (BUCKET_LENGTH / NSAMPLES));
    // Takes the smaller of sampleStart + 60000 and endTime, so the end time never passes the
    // series end.
    long sampleEnd = sampleStart + BUCKET_LENGTH < endTime ? sampleStart + BUCKET_LENGTH : endTime;
    long stepMs = (BUCKET_LENGTH / NSAMPLES);
    // Always sampleStart + 60000, e.g. 180000 for sampleStart 120000, even when sampleEnd was
    // clipped to endTime.
    long mTime = sampleStart + NSAMPLES * stepMs;
    float lastValue = 0;
    // These start values are always replaced, since all ten samples are compared.
    float min = Long.MAX_VALUE;
    float max = Long.MIN_VALUE;
    float sum = 0;
    float avg = 0;
    float stddev = 0;
    float[] samples = new float[NSAMPLES];
    for (int i = 0; i < NSAMPLES; i++) {
      // maxAmplitude must be positive, or nextInt throws IllegalArgumentException; randomAmp falls
      // in [0, maxAmplitude - 1].
      int randomAmp = random.nextInt(maxAmplitude);
      // |sin| lies in [0, 1], so each sample falls between 0 and randomAmp.
      lastValue = (float) Math.abs(Math.sin(random.nextLong())) * randomAmp;
      samples[i] = lastValue;
      if (lastValue > max) {
        max = lastValue;
      }
      if (lastValue < min) {
        min = lastValue;
      }
      sum += lastValue;
    }

    avg = (sum / NSAMPLES);

    for (int i = 0; i < samples.length; i++) {
      stddev += Math.pow((samples[i] - avg), 2);
    }

    // Divides by NSAMPLES, not NSAMPLES - 1, giving the population standard deviation.
    stddev = (float) (Math.sqrt(stddev / NSAMPLES));

    return new FhArchiveRecord(new Date(sampleStart), new Date(sampleEnd), new Date(mTime),
        stepMs, lastValue, min, max, avg, stddev, NSAMPLES, isGauge);
  }
}
