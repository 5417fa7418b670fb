/*
 * Generates synthetic archive records of random integer samples for timestamps within the
 * generator's time range. Each getSampleAt call draws ten samples, each either 0 or a random
 * amplitude, and summarizes them as last, min, max, mean and population standard deviation. A
 * seeded Random repeats the same record sequence across runs; the unseeded constructor does not.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.domain.FhArchiveRecord;
import com.google.common.base.Preconditions;

import java.util.Date;
import java.util.Random;
import java.util.concurrent.TimeUnit;

public class RandomLongArchiveTimeSeriesGenerator extends TimeSeriesGenerator<FhArchiveRecord> {

  private static final int NSAMPLES = 10;
  private static final long BUCKET_LENGTH = TimeUnit.SECONDS.toMillis(60);

  private final Random random;
  private final int maxAmplitude;
  private final boolean isGauge;

  public RandomLongArchiveTimeSeriesGenerator(long startTime, long endTime,
    int maxAmplitude, boolean isGauge, long randomSeed) {
    super(startTime, endTime);
    this.random = new Random(randomSeed);
    this.isGauge = isGauge;
    this.maxAmplitude = maxAmplitude;
  }

  public RandomLongArchiveTimeSeriesGenerator(long startTime, long endTime, int amplitude, boolean isGauge) {
    super(startTime, endTime);
    this.random = new Random();
    this.isGauge = isGauge;
    this.maxAmplitude = amplitude;
  }

  @Override
  public FhArchiveRecord getSampleAt(long timestamp) {
    Preconditions.checkState(timestamp <= endTime || timestamp >= startTime,
      "Timestamp must be between start and end time");
    // Aligns to the 6000 ms step; e.g. timestamp 125000 yields sampleStart 120000.
    long sampleStart = timestamp - (timestamp % (BUCKET_LENGTH / NSAMPLES));
    // Clips the end to endTime; e.g. with sampleStart 120000 and endTime 150000, sampleEnd is
    // 150000 rather than 180000.
    long sampleEnd = sampleStart + BUCKET_LENGTH > endTime ? endTime : sampleStart + BUCKET_LENGTH;
    long stepMs = (BUCKET_LENGTH / NSAMPLES);
    // Always 60000 ms after sampleStart, regardless of clipping.
    long mTime = sampleStart + NSAMPLES * stepMs;
    long lastValue = 0;
    long min = Long.MAX_VALUE;
    long max = Long.MIN_VALUE;
    long sum = 0;
    float avg = 0;
    float stddev = 0;
    long[] samples = new long[NSAMPLES];
    for (int i = 0; i < NSAMPLES; i++) {
      // maxAmplitude must be positive for nextInt; randomAmp falls in [0, maxAmplitude - 1].
      int randomAmp = random.nextInt(maxAmplitude);
      // signum of sin is -1, 0 or 1, and after round and abs becomes 0 or 1, so each sample is
      // either 0 or randomAmp.
      lastValue = Math.abs(Math.round(Math.signum(Math.sin(random.nextLong())))) * randomAmp;
      samples[i] = lastValue;
      if (lastValue > max) {
        max = lastValue;
      }
      if (lastValue < min) {
        min = lastValue;
      }
      sum += lastValue;
    }

    // The float divisor keeps the fraction; e.g. a sum of 7 gives 0.7 rather than the integer
    // result 0.
    avg = (sum / (float) NSAMPLES);

    for (int i = 0; i < samples.length; i++) {
      stddev += Math.pow((samples[i] - avg), 2);
    }

    // Population standard deviation, dividing by NSAMPLES.
    stddev = (float) (Math.sqrt(stddev / NSAMPLES));

    return new FhArchiveRecord(new Date(sampleStart), new Date(sampleEnd), new Date(mTime),
        stepMs, lastValue, min, max, avg, stddev, NSAMPLES, isGauge);
  }
}
