/*
 * Base for rolled-up points that hold a count, min, max, mean, a sample value and the names of the
 * entities with the extreme values, and can turn these into a TimeSeriesRollupStatistics record.
 * getTimeSeriesRollupStatistics copies the subclass's abstract accessors into the record's builder
 * and attaches cross-entity metadata, which it resolves through the helper's time series store and
 * the descriptor. Variance and standard deviation are worked out here from getCount and
 * getSecondMoment, so subclasses supply only the raw figures.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.nozzle.CrossEntityMetadata;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesRollupStatistics;
import com.wellerix.cmon.kaiser.TimeSeriesHelper;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import org.apache.avro.specific.SpecificRecord;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class from which to build a hierarchy of aggregate data points.
 */
public abstract class AggregateDataPoint extends TimeSeriesDataStore.DataPoint {

  private static Logger LOG = LoggerFactory.getLogger(AggregateDataPoint.class);

  /**
   * Wraps LOG with a 30-minute throttle, so a repeated missing-entity-type message does not flood
   * the log.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  public TimeSeriesRollupStatistics getTimeSeriesRollupStatistics(MetricInfo metricInfo,
                                                                  TimeSeriesHelper helper,
                                                                  ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(metricInfo);
    Preconditions.checkNotNull(helper);
    Preconditions.checkNotNull(descriptor);

    CrossEntityMetadata crossEntityMetadata = getCrossEntityMetadata(metricInfo, helper, descriptor);

    // The mean is written both as the mean and, multiplied by getNumEntities(), as the sum: 4
    // entities with a mean of 2.5 give a sum of 10. The three timestamp accessors must return
    // non-null values here, and the cross-entity metadata may be null.
    TimeSeriesRollupStatistics.Builder builder = TimeSeriesRollupStatistics.newBuilder()
        .setCount(getCount()).setMax(getMax()).setMaxTimestampMs(getMaxTimestamp().getMillis())
        .setMean(getValue()).setMin(getMin()).setMinTimestampMs(getMinTimestamp().getMillis())
        .setSampleTimestampMs(getSampleTimestamp().getMillis())
        .setSampleValue(getSampleValue()).setStdDev(getStandardDeviation())
        .setSum(getNumEntities() * getValue()).setCrossEntityMetadata(crossEntityMetadata);
    return builder.build();
  }

  private CrossEntityMetadata getCrossEntityMetadata(MetricInfo metricInfo,
                                                     TimeSeriesHelper helper,
                                                     ReadOnlyScmDescriptorPlus descriptor) {
    Preconditions.checkNotNull(metricInfo);
    Preconditions.checkNotNull(helper);
    Preconditions.checkNotNull(descriptor);

    CrossEntityMetadata crossEntityMetadata = null;

    // Metadata is built only when a max entity name exists; otherwise the result stays null and no
    // store lookups run.
    if (getMaxEntityName() != null) {
      String baseSource = metricInfo.getBaseSource();
      // A null base source fails with IllegalStateException instead of yielding null metadata.
      Preconditions.checkState(baseSource != null);
      TimeSeriesEntityType type = TimeSeriesEntityType.fromString(baseSource);
      // An unrecognised base source drops all of the metadata, not only the link fields.
      if (type == null) {
        THROTTLED_LOG.info("Missing time series entity type: " + baseSource);
        return null;
      }

      CrossEntityMetadata.Builder builder = CrossEntityMetadata.newBuilder();
      builder.setNumEntities(getNumEntities());

      String linkCategory = null;

      TimeSeriesMetadataStore.TimeSeriesEntity maxEntity = helper.getTimeSeriesStore().lookupTimeSeriesEntity(type, getMaxEntityName());
      // When the entity resolves, its display name and link come from the helper; otherwise the
      // raw stored name is kept and the link is set to null.
      if (maxEntity  != null) {
        builder.setMaxEntityName(helper.constructEntityDisplayName(maxEntity));

        TimeSeriesHelper.LinkMetadata metadata = helper.getLinkMetadata(maxEntity, descriptor);
        builder.setMaxLinkName(metadata.name);
        linkCategory = metadata.category;
      } else {
        builder.setMaxEntityName(getMaxEntityName());
        builder.setMaxLinkName(null);
      }

      // The min lookup runs after the max lookup, so when both entities resolve, the min entity's
      // link category replaces the max one's.
      TimeSeriesMetadataStore.TimeSeriesEntity minEntity = helper.getTimeSeriesStore().lookupTimeSeriesEntity(type, getMinEntityName());
      if (minEntity  != null) {
        builder.setMinEntityName(helper.constructEntityDisplayName(minEntity));

        TimeSeriesHelper.LinkMetadata metadata = helper.getLinkMetadata(minEntity, descriptor);
        builder.setMinLinkName(metadata.name);
        linkCategory = metadata.category;
      } else {
        builder.setMinEntityName(getMinEntityName());
        builder.setMinLinkName(null);
      }

      // This stays null if neither entity resolved.
      builder.setLinkCategory(linkCategory);

      crossEntityMetadata = builder.build();
    }

    return crossEntityMetadata;
  }

  /**
   * Get the instant of this point.
   *
   * @return - the instant.
   */
  @Override
  public abstract Instant getTimestamp();

  /**
   * Get the value of this point. In this case, the value is the mean of this aggregate point.
   *
   * @return - the value of this point.
   */
  @Override
  public abstract double getValue();

  /**
   * Returns the minimum timestamp rolled up.
   */
  public abstract Instant getMinTimestamp();

  /**
   * Returns the maximum timestamp rolled up.
   */
  public abstract Instant getMaxTimestamp();

  /**
   * Returns the timestamp of the sample.
   */
  public abstract Instant getSampleTimestamp();

  /**
   * Returns the value of the sample.
   */
  public abstract double getSampleValue();

  public abstract double getMin();

  public abstract double getMax();

  public abstract double getMean();

  public abstract double getSecondMoment();

  public abstract long getCount();

  public abstract double getSum();

  /**
   * Returns NaN for zero samples and 0 for one sample, and otherwise the second moment divided by
   * n-1: a count of 3 with a second moment of 8 gives 4. A negative count throws
   * IllegalArgumentException.
   */
  public double getVariance() {
    long n = getCount();
    Preconditions.checkArgument(n >= 0);
    if (n == 0) {
      return Double.NaN;
    }
    if (n == 1) {
      return 0;
    }
    return getSecondMoment() / (n - 1);
  }

  /**
   * Uses the same special cases as getVariance and takes the square root otherwise, so the example
   * above gives 2.
   */
  public double getStandardDeviation() {
    long n = getCount();
    Preconditions.checkArgument(n >= 0);
    if (n == 0) {
      return Double.NaN;
    } else if (n == 1) {
      return 0;
    } else {
      return Math.sqrt(getVariance());
    }
  }

  public abstract byte[] getBytes();

  public abstract String getMaxEntityName();

  public abstract String getMinEntityName();

  /**
   * This is a double; it feeds both the rollup sum and the entity count in the cross-entity
   * metadata.
   */
  public abstract double getNumEntities();

  public abstract SpecificRecord getAvro();
}
