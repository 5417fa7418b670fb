package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmf.cdhclient.util.ThrottlingLogger;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.ldb.RollupDataPoint;
import com.wellerix.cmon.ldb.RollupXEntityDataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResults;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.UnmodifiableIterator;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.math.stat.descriptive.SummaryStatistics;
import org.apache.commons.math.stat.descriptive.moment.Mean;
import org.apache.commons.math.stat.descriptive.moment.Variance;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The LDBTimeSeriesRollupManager periodically rolls up the data of the
 * given LDBTimeSeriesRawStreamTable into the rollup tables. It is driven by
 * PeriodicEnterpriseService.
 * <p>
 * The lowest rollup level is computed from the raw table, each higher level
 * from the level below it. The rollups are delayed by the configured rollup
 * delay. Depending on the configured thread count the rollups are run single
 * threaded or in parallel.
 */
public class LDBTimeSeriesRollupManager extends PeriodicEnterpriseService {
    private static final Logger LOG =
            LoggerFactory.getLogger(LDBTimeSeriesRollupManager.class);
    private static final Logger THROTTLED_LOG =
        new ThrottlingLogger(LOG, Duration.standardMinutes(15));

    private final LDBTimeSeriesRawStreamTable rawTable;
    private final TimeSeriesEntityStore entityStore;
    private ParallelRollupManager parallelRollupManager = null;
    /** The list of rollups in order of shortest period to longest */
    private final ImmutableList<LDBTimeSeriesRollup> rollups;
    /** The rollup tables for each rollup duration */
    private final ImmutableMap<LDBTimeSeriesRollup, RollupTables>
            rollup2tables;

    boolean GREEDY_ROLLUP = true;

    /**
     * Values of the forMigratedData flag. When rolling up migrated data the
     * roll up time is the given time plus the rollup interval. For details, see
     * {@link #runMigratedDataRollup}.
     */
    static final boolean ROLLUP_FOR_CURRENT_DATA = false;
    static final boolean ROLLUP_FOR_MIGRATED_DATA = true;
    private static final long MAX_WAIT_FOR_ROLLUP_TO_FINISH = 300000;

    /**
     * Holds the rollup tables for a given rollup.
     * <p>
     * NOTE: these tables should only be used by LDBTimeSeriesRollupManager.
     */
    @VisibleForTesting
    public static class RollupTables {
        public final LDBTimeSeriesRollup rollup;
        public final LDBTimeSeriesStreamRollupTable streamRollupTable;
        public final LDBTimeSeriesTypeRollupTable typeRollupTable;
        
        public RollupTables(LDBTimeSeriesRollup rollup, 
                LDBTimeSeriesStreamRollupTable streamRollupTable,
                LDBTimeSeriesTypeRollupTable typeRollupTable) {
            Preconditions.checkNotNull(rollup);
            Preconditions.checkNotNull(streamRollupTable);
            Preconditions.checkNotNull(typeRollupTable);
            this.rollup = rollup;
            this.streamRollupTable = streamRollupTable;
            this.typeRollupTable = typeRollupTable;
        }

        /**
         * Gets the last rollup time for the given rollup
         *
         * @param forMigratedData indicates whether the last migrated data rollup time
         * or non-migrated data rollup time should be retrieved
         *
         * @see LDBTimeSeriesRollupManager#runMigratedDataRollup(Instant, Instant)
         *
         * @return the last rollup time of the stream table for the rollup
         */
        public Instant getLastRollupTime(boolean forMigratedData) {
            if (forMigratedData) {
                return streamRollupTable.getLastMigratedDataRollupTime();
            } else {
                return streamRollupTable.getLastRollupTime();
            }
        }

        /**
         * Updates the last rollup time for the given rollup
         *
         * @param timestamp the last rollup time to be set
         * @param forMigratedData set the migrated data rollup time if true,
         *      else set the non-migrated data rollup time
         */
        public void setLastRollupTime(Instant timestamp, boolean forMigratedData) {
            Preconditions.checkNotNull(timestamp);

            if (forMigratedData) {
                streamRollupTable.setLastMigratedDataRollupTime(timestamp);
            } else {
                streamRollupTable.setLastRollupTime(timestamp);
            }
        }
        
        public Duration getRollupDuration() {
            return this.rollup.getRollupDuration();
        }
    }
    
    /**
     * Creates the LDBTimeSeriesRollupManager. This manager
     * will be set up to run at half of the shortest rollup
     * duration of LDBTimeSeriesRollup.nonRawRollups.
     * 
     * @param rawTable the raw stream table to perform the rollups
     *    on
     * @param mdStore the metadata store used to get the entites
     *    the timeseries data is related to
     * @param baseLdbDirectory the base directory of the LDB tables
     * @return the RollupManager
     * @throws IOException if there is an LDB exception creating
     *    the rollup tables
     */
    @VisibleForTesting
    public static LDBTimeSeriesRollupManager create(LDBTimeSeriesRawStreamTable rawTable,
            LDBTimeSeriesMetadataStore mdStore, String baseLdbDirectory) throws IOException {
        Preconditions.checkNotNull(rawTable);
        Preconditions.checkNotNull(mdStore);
        Preconditions.checkNotNull(baseLdbDirectory);
        return create(rawTable, mdStore, baseLdbDirectory,
            CMONConfiguration.getSingleton().getTsPartitionManagementPeriod(),
            CMONConfiguration.getSingleton().getTimeBasedPartitionCreationBuffer());
    }

    /**
     * Creates a new RollupManager
     * 
     * @param rawTable the raw time series tables for the time series store
     * @param mdStore the metadata store used to get the entites
     * @param baseLdbDirectory the LDB base directory for the rollup tables
     * @param managementPeriod length of time between runs of the LDB time based partition 
     *  manager that deletes old partitions.
     * @param partitionCreationBufferMs time buffer in ms (from now) at which point the 
     *  time series partition manager should make sure needed partitions exist for new data
     *  coming in 
     * @return the RollupManager
     * @throws IOException if there is an LDB exception creating
     *    the rollup tables
     */
    public static LDBTimeSeriesRollupManager create(LDBTimeSeriesRawStreamTable rawTable,
            LDBTimeSeriesMetadataStore mdStore, String baseLdbDirectory, Duration managementPeriod,
            long partitionCreationBufferMs) throws IOException {
        Preconditions.checkNotNull(rawTable);
        Preconditions.checkNotNull(mdStore);
        Preconditions.checkNotNull(baseLdbDirectory);
        Preconditions.checkNotNull(managementPeriod);
        Preconditions.checkArgument(partitionCreationBufferMs >= 0);
        
        final ImmutableList<LDBTimeSeriesRollup> rollups = LDBTimeSeriesRollup.nonRawRollups;
        final ImmutableMap<LDBTimeSeriesRollup, RollupTables> rollup2tables =
                makeRollupTables(rawTable.getTableInfo().getApplicationName(), baseLdbDirectory, 
                    rollups, mdStore, partitionCreationBufferMs, managementPeriod);
        return new LDBTimeSeriesRollupManager(rawTable, rollups,
                rollup2tables, mdStore.getTimeSeriesEntityStore(), Instant.now(),
                new Duration(rollups.get(0).getRollupDuration().getMillis()/2),
                CMONConfiguration.getSingleton().getRollupNumThreads());
    }
    
    /**
     * Creates a map from the rollups to the tables for each rollup
     * 
     * @param baseDirName the base directory where all the tables live
     * @param rollups the rollups to create tables for
     * @param mdStore the metadata store used to get the entites
     * @param partitionCreationBufferMs buffer time (from now) at which point the partition
     *      manager for these tables should make sure new partitions exist for data coming in
     * @param managementPeriod length of time between runs of the LDB time based partition 
     *  manager that deletes old partitions. Needed for calculating partition boundary
     *  sizes for the tables.
     * @return the rollup tables
     */
    @VisibleForTesting
    static ImmutableMap<LDBTimeSeriesRollup, RollupTables> makeRollupTables(
            String application, String baseDirName, ImmutableList<LDBTimeSeriesRollup> rollups,
            LDBTimeSeriesMetadataStore mdStore, long partitionCreationBufferMs, Duration managementPeriod) 
                    throws IOException {
        Preconditions.checkNotNull(application);

        final ImmutableMap.Builder<LDBTimeSeriesRollup, RollupTables> builder =
                ImmutableMap.builder();
        Duration prevDuration = Duration.ZERO;
        for(LDBTimeSeriesRollup rollup : rollups) {
            Preconditions.checkArgument(rollup != LDBTimeSeriesRollup.RAW);
            Duration rollupDuration = rollup.getRollupDuration();
            // The rollups must be strictly increasing in duration. Both the level ordering in
            // getTasks and the run period computed in create depend on this.
            Preconditions.checkArgument(rollupDuration.isLongerThan(prevDuration));
            // each rollup table gets half of the max allowed data partitions
            long totalPartitionSize = CMONConfiguration.getSingleton()
                    .getTotalTsRollupPartitionSize(rollup) / 2;
            builder.put(rollup, new RollupTables(rollup, 
                    LDBTimeSeriesStreamRollupTable.create(application, baseDirName, rollup,
                            makeRollupName("ts_stream", rollupDuration), totalPartitionSize,
                            partitionCreationBufferMs, managementPeriod),
                    LDBTimeSeriesTypeRollupTable.create(application, baseDirName, rollup, 
                            makeRollupName("ts_type", rollupDuration), managementPeriod, 
                            mdStore, totalPartitionSize, partitionCreationBufferMs)));
        }
        return builder.build();
    }
    
    /**
     * Creates a new RollupManager
     * 
     * @param rawTable the raw time series table stream to rollup from
     * @param rollups the rollups that this manager is responsible for
     * @param rollup2tables the tables for the rollups managed by this
     *   manager
     * @param entityStore the MetaDataStore of the entites
     * @param startTimeForInitialRollup Initial rollup point to start from. This
     *      is only used if there has been no rollup done before for this rollup.
     *      This doesn't define the actual rollup time, only its range. We will always 
     *      round downward to the most recent rollup boundary relative to this time. So
     *      for a rollup with a 10m rollup interval, we'll round the initial rollup times
     *      to the 0,10,20, 30, etc minute marks. For example, for a rollup with a 10 minute
     *      interval and an initial rollup time of 15:43, the last rollup time is set to 15:40.
     * @param rollupServiceRunPeriod the time between running the rollup service. This should
     *      be less than or equal to the lowest rollup period.
     * @param threadCount defines the number of threads to be used. If this is more than 1 
     * the parallel rollup execution mode will be used.
     */
    @VisibleForTesting
    LDBTimeSeriesRollupManager(LDBTimeSeriesRawStreamTable rawTable,
            ImmutableList<LDBTimeSeriesRollup> rollups,
            ImmutableMap<LDBTimeSeriesRollup, RollupTables> rollup2tables,
            TimeSeriesEntityStore entityStore, Instant startTimeForInitialRollup,
            Duration rollupServiceRunPeriod, int threadCount) {
        super(rollupServiceRunPeriod, "LDBTimeSeriesRollupManager");
        Preconditions.checkNotNull(rawTable);
        Preconditions.checkNotNull(rollups);
        Preconditions.checkNotNull(rollup2tables);
        Preconditions.checkNotNull(entityStore);
        // The thread count is limited to 1..10. Any value above 1 switches to parallel mode.
        Preconditions.checkArgument(threadCount >= 1 && threadCount <= 10);
        this.rawTable = rawTable;
        this.rollups = rollups;
        this.rollup2tables = rollup2tables;
        this.entityStore = entityStore;

        if (threadCount > 1) {
            this.parallelRollupManager = new ParallelRollupManager(threadCount);
        }

        // Only the current-data times are initialized here. Migrated-data times are initialized
        // later, in runMigratedDataRollup.
        initializeFirstRollupTimes(startTimeForInitialRollup, false);
    }

    /**
     * Sets the last rollup time of every rollup that has none yet to the start time
     * rounded down to the rollup boundary. Rollups that already have a last rollup time
     * are left unchanged.
     *
     * @param startTimeForInitialRollup the time to derive the initial rollup times from
     * @param forMigratedData whether the migrated data rollup times are initialized
     */
    private void initializeFirstRollupTimes(Instant startTimeForInitialRollup,
                                            boolean forMigratedData) {
      for(LDBTimeSeriesRollup rollup : rollups) {
        RollupTables rollupTables = rollup2tables.get(rollup);
        // Times that already exist are kept, so a restart resumes from the stored progress.
        if (rollupTables.getLastRollupTime(forMigratedData) == null) {
          Instant initialRollupTime = calculateInitialRollupTime(
                  startTimeForInitialRollup, rollupTables.getRollupDuration());
          LOG.info("Initializing rollup={} initial time={}, forMigratedData={}", rollup,
                  initialRollupTime, forMigratedData);
          rollupTables.setLastRollupTime(initialRollupTime, forMigratedData);
        } else {
          LOG.info("Rollup={} most recent rollup time={} (forMigratedData={})", rollup,
                  rollupTables.getLastRollupTime(forMigratedData), forMigratedData);
        }
      }
    }

    /**
     * Calculate initial rollup time based on the start time and rollup duration.
     *
     * @param startTimeForInitialRollup from what time we want to start the first rollup
     * @param rollupDuration duration of the current rollup
     * @return the start time rounded down to a multiple of the rollup duration
     */
    protected static Instant calculateInitialRollupTime(Instant startTimeForInitialRollup,
                                                        Duration rollupDuration) {
      // Integer division truncates toward zero, so this rounds down to a multiple of the rollup
      // duration. Example: with a 10 minute duration (600000 ms), a start of 15:43 maps to 15:40.
      // Instants before the epoch would round toward zero, which is up rather than down.
      long unitsSinceEpoch = startTimeForInitialRollup.getMillis() / rollupDuration.getMillis();
      long timestampMs = unitsSinceEpoch * rollupDuration.getMillis();
      return new Instant(timestampMs);
    }
    
    @VisibleForTesting
    public ImmutableMap<LDBTimeSeriesRollup, RollupTables> getAllRollupTables() {
        return this.rollup2tables;
    }

    /**
     * Get the LDBTimeSeriesStreamRollupTable for the given rollup
     * @param rollup the rollup
     * @return the stream table
     */
    public LDBTimeSeriesStreamRollupTable getStreamRollupTable(LDBTimeSeriesRollup rollup) {
        Preconditions.checkNotNull(rollup);
        return getRollupTables(rollup).streamRollupTable;
    }

    public LDBTimeSeriesTypeRollupTable getTypeRollupTable(LDBTimeSeriesRollup rollup) {
        Preconditions.checkNotNull(rollup);
        return getRollupTables(rollup).typeRollupTable;
    }

    @VisibleForTesting
    RollupTables getRollupTables(LDBTimeSeriesRollup rollup) {
        Preconditions.checkNotNull(rollup);
        return this.rollup2tables.get(rollup);
    }
    
    /**
     * Runs one rollup from one source to one destination
     * 
     * @param sourceRollupTable the source rollup to use as
     *   input, or null for a raw rollup
     * @param rollupTables the tables for the rollup to be run
     * @param now time to run the rollup of anything in the future
     *   won't be rolled up 
     * @param forMigratedData indicates whether the rollup should be run for migrated data
     *      or not
     * @param rollupDataStartTime the inclusive start time for the rollup to be calculated. This
     * parameter is optional, if it is not specified then it used the current next timestamp
     * of the rollup table to determine the start and the rollup timestamp (will be the end)
     * @param entityStore the MetaDataStore of the entites
     * @param rawTable the raw time series table stream to rollup from
     * @param updateLastRollupTime If true at the end of processing set the
     * lastRollupTime/lastMigratedDataRollupTime for the rollupTables
     * @return true if the rollup was run, false if its end time is after now
     */
    @VisibleForTesting
    private static boolean runRollup(LDBTimeSeriesStreamRollupTable sourceRollupTable,
            RollupTables rollupTables, Instant now, boolean forMigratedData,
            Instant rollupDataStartTime, TimeSeriesEntityStore entityStore,
            LDBTimeSeriesRawStreamTable rawTable, boolean updateLastRollupTime) {
        Preconditions.checkNotNull(rollupTables);
        Preconditions.checkNotNull(now);

        final Duration rollupDuration = rollupTables.getRollupDuration();
        
        int numStreamsChecked = 0;
        int numStreamsRolledUp = 0;
        Instant rollupDataEndTime = null;
        if (rollupDataStartTime == null) {
            // The rollup time is the last rollup time plus the rollupDuration
            // The start time here is the last rollup time plus 1 millisecond
            // so we don't rollup duplicates
            Instant lastRollupTimestamp = rollupTables.getLastRollupTime(forMigratedData);
            Preconditions.checkNotNull(lastRollupTimestamp);
            // The window is (last, last + duration]. The 1 ms offset keeps a point at exactly the
            // previous boundary out of this window, because that boundary belonged to the previous
            // window.
            rollupDataStartTime = lastRollupTimestamp.plus(1);
            rollupDataEndTime = lastRollupTimestamp.plus(rollupDuration);
        } else {
            // start and requested time range: startTime - startTime + rollupPeriod - 1ms
            rollupDataEndTime = rollupDataStartTime.plus(rollupDuration).minus(1);
        }
        // don't do anything if the time hasn't elapsed yet
        if (rollupDataEndTime.isAfter(now)) {
        	return false;
        }
        
        LOG.info("Starting rollup from {} to rollup={} for rollupTimestamp={}",
                sourceRollupTable == null ? "raw" : 
                    sourceRollupTable.getTableInfo().getTableName(),
                rollupTables.rollup, rollupDataEndTime);
        final Instant startTime = Instant.now();
        // iterate over all the streams
        UnmodifiableIterator<TimeSeriesEntity> entityIterator = entityStore.getAllEntities();
        while (entityIterator.hasNext()) {
            final TimeSeriesEntity entity = entityIterator.next();
            Iterator<MetricInfo> metricIterator =
                    MetricSchema.getCurrentSchema().getMetricInfoForSource(
                            entity.getType()).iterator();
            while (metricIterator.hasNext()) {
                final MetricInfo metric = metricIterator.next();
                numStreamsChecked++;
                if (rollupStream(entity, metric, sourceRollupTable, rollupTables,
                        rollupDataStartTime, rollupDataEndTime, rawTable)) {
                  numStreamsRolledUp++;
                }
            }
        }
        LOG.info("Finished {} rollup: duration={}, " +
                        "numStreamsChecked={}, numStreamsRolledUp={}, timeStamp={}",
                rollupTables.rollup, new Duration(startTime, null),
                numStreamsChecked, numStreamsRolledUp, rollupDataEndTime);
        if (updateLastRollupTime) {
            // The time is advanced even when some streams failed or had no data, because
            // rollupStream swallows its exceptions. Failed windows are not retried.
            updateLastRollupTime(rollupTables, forMigratedData, rollupDataEndTime);
        }
        return true;
    }

    /** Runs one rollup
     *
     * @param sourceRollupTable the source rollup to use as
     *   input, or null for a raw rollup
     * @param rollupTables the tables for the rollup to be run
     * @param now time to run the rollup of anything in the future
     *   won't be rolled up
     * @param forMigratedData indicates whether the rollup should be run for migrated data
     *   or not
     */
    boolean runRollup(LDBTimeSeriesStreamRollupTable sourceRollupTable,
            RollupTables rollupTables, Instant now, boolean forMigratedData) {
        return runRollup(sourceRollupTable, rollupTables, now, forMigratedData, null, entityStore,
          rawTable, true);
    }

    private static void updateLastRollupTime(RollupTables rollupTables,
                                             boolean forMigratedData,
                                             Instant rollupTimestamp) {
        rollupTables.setLastRollupTime(rollupTimestamp, forMigratedData);
        LOG.info("Updated last {} rollup with timeStamp={}",
                rollupTables.rollup, rollupTimestamp);
    }
    
    /**
     * Perform rollup for a stream from an entity
     *
     * @param entity the entity the metric is from
     * @param metric the metric
     * @param sourceRollupTable the source rollup to use as
     *   input, or null for a raw rollup
     * @param rollupTables the tables for the rollup to be run
     * @param startTime start time of the rollup, inclusive
     * @param endTime end time of the rollup, exclusive
     * @return true if the stream was rolled up
     */
    @VisibleForTesting
    static boolean rollupStream(TimeSeriesEntity entity, MetricInfo metric,
            LDBTimeSeriesStreamRollupTable sourceRollupTable,
            RollupTables rollupTables, Instant startTime, Instant endTime,
            LDBTimeSeriesRawStreamTable rawTable) {
        Preconditions.checkNotNull(entity);
        Preconditions.checkNotNull(metric);
        Preconditions.checkNotNull(rollupTables);
        Preconditions.checkNotNull(startTime);
        Preconditions.checkNotNull(endTime);
        try {
            final AggregateDataPoint rollupDataPoint;
            if (sourceRollupTable == null) {
                String weightingMetricName = metric.getWeightingMetricName();
                // Cross-entity aggregates, other than totals, are stored in the raw table as
                // aggregate points, so they are rolled up like higher-level data.
                if (metric.isCrossEntityAggregate() && !metric.isCrossEntityTotalMetric()) {
                  rollupDataPoint = rollupFromAggregateData(entity, metric, rawTable,
                          startTime, endTime);
                } else if (weightingMetricName == null) {
                  rollupDataPoint = rollupFromRawData(entity, metric, startTime, endTime, rawTable);
                } else {
                  MetricInfo weightingMetric = MetricSchema.getCurrentSchema()
                          .getMetricInfoByName(weightingMetricName);
                  // A weighting metric name that is unknown to the current schema fails here. The
                  // failure is caught below and logged as a warning for this stream.
                  Preconditions.checkNotNull(weightingMetric);
                  rollupDataPoint = rollupFromRawWeightedGaugeData(entity, metric, weightingMetric,
                          startTime, endTime, rawTable);
                }
            } else {
                rollupDataPoint = rollupFromAggregateData(entity, metric, sourceRollupTable,
                        startTime, endTime);
            }
            
            if (rollupDataPoint == null) {
                return false;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Writing rollup point for {} at time={}, metric={}, point={}",
                        entity, endTime, metric.toString(), rollupDataPoint);
            }

            // The type table is written before the stream table. The stream table's last rollup
            // time is what gates the next level, and it is only set after all streams are
            // processed.
            rollupTables.typeRollupTable.write(entity, endTime,
                    ImmutableMap.of(metric, rollupDataPoint));
            rollupTables.streamRollupTable.write(entity, endTime,
                    ImmutableMap.of(metric, rollupDataPoint));
            return true;
        } catch (Exception e) {
          String msg;
          String sourceRollup = sourceRollupTable == null ? "RAW" :
              sourceRollupTable.getTableInfo().getRollup().name();
          // Entity and metric names are only included when debug is enabled on the throttled
          // logger.
          if (THROTTLED_LOG.isDebugEnabled()) {
            msg = String.format("Error rolling up stream: %s:%s for sourceRollup: %s",
                entity, metric.getName(), sourceRollup);
          } else {
            msg = String.format("Error rolling up stream for sourceRollup: %s", sourceRollup);
          }

          THROTTLED_LOG.warn(msg, e);
          return false;
        }
    }

    /**
     * Rollup data from aggregate data for the given time range
     *
     * @param entity the timeseries entity to rollup
     * @param metric the metric to rollup
     * @param table the {@link LDBTimeSeriesTable} to read the source data from
     * @param startTime start time of the rollup to be inclusive of the read
     * @param endTime end time of the rollup to be exclusive of the read
     * @return an {@link AggregateDataPoint} summarizing the values or null if no values found
     */
    private static AggregateDataPoint rollupFromAggregateData(TimeSeriesEntity entity,
            MetricInfo metric, LDBTimeSeriesStreamTable<?> table, Instant startTime, Instant endTime) {
        ReadResults<MetricInfo> results =
                table.read(entity, startTime, endTime, ImmutableSet.of(metric),
                        LDBTimeSeriesTable.NO_TIMEOUT);

        // This assumes the read result contains the entity and metric. A missing entry throws
        // NullPointerException, which rollupStream catches.
        List<DataPoint> dataPoints = results.getReadResults().get(entity).getResults().get(metric);
        if(dataPoints.isEmpty()) {
            return null;
        }
        for (DataPoint dp : dataPoints) {
            // Every source point must be an aggregate, otherwise the unchecked cast below would be
            // invalid.
            Preconditions.checkArgument(dp instanceof AggregateDataPoint);
        }

        return calculateRollupDataRollup((List<AggregateDataPoint>)(List)dataPoints, endTime);
    }

    /**
     * Calculate the rollup data summary given a list of data points
     * @param dataPoints the list of points to summarize
     *
     * Visible for testing
     */
    @VisibleForTesting
    static AggregateDataPoint calculateRollupDataRollup(List<? extends AggregateDataPoint> dataPoints,
            Instant endTime) {
        Preconditions.checkNotNull(dataPoints);
        Preconditions.checkArgument(dataPoints.size() > 0);
        
        final Iterator<? extends AggregateDataPoint> iterator = dataPoints.iterator();
        AggregateDataPoint current = iterator.next();
        long n = current.getCount();
        double min = current.getMin();
        long minTimestampMs = current.getMinTimestamp().getMillis();
        double max = current.getMax();
        long maxTimestampMs = current.getMaxTimestamp().getMillis();
        double m2 = current.getSecondMoment();
        double mean = current.getMean();
        // The sum is rebuilt as count * mean for every source point, so it carries any rounding in
        // the stored means.
        double sum = current.getCount() * current.getMean();
        String maxEntityName = current.getMaxEntityName();
        String minEntityName = current.getMinEntityName();
              
        // Entity rollup fields
        double totalEntities = current.getNumEntities();
        int totalPoints = 1;
        
        // Raw counter rollup fields - may be null
        boolean isNonCrossEntity = current instanceof RollupDataPointWrapper;
        Double counterDelta;
        {
          Double tmpCounterDelta = null;
          if (isNonCrossEntity) {
            RollupDataPointWrapper rdp = (RollupDataPointWrapper)current;
            if (rdp.getCounterDelta() != null) {
              tmpCounterDelta = rdp.getCounterDelta();
            }
          }
          counterDelta = tmpCounterDelta;
        }
        
        while (iterator.hasNext()) {
            current = iterator.next();
            if (current.getMin() < min) {
                min = current.getMin();
                minTimestampMs = current.getMinTimestamp().getMillis();
                minEntityName = current.getMinEntityName();
            }
            if (current.getMax() > max) {
                max = current.getMax();
                maxTimestampMs = current.getMaxTimestamp().getMillis();
                maxEntityName = current.getMaxEntityName();
            }
            // The entity counts are summed here and divided by totalPoints at the end. The result
            // is the average number of entities per source point, not a total.
            totalEntities += current.getNumEntities();
            totalPoints++;
            sum += current.getCount() * current.getMean();
            // oldN must be captured before n is increased, because the merge term below needs the
            // counts of both parts separately.
            final double oldN = n;
            final double curN = current.getCount();
            n += curN;
            final double meanDiff = current.getMean() - mean;
            // The mean is recomputed from the running sum rather than updated incrementally. The
            // meanDiff above must therefore be taken against the previous mean, before this line.
            mean = sum / n;
            // This merges second moments pairwise: M2 = M2a + M2b + delta^2 * nA * nB / (nA + nB).
            // Example: a point with n=2, mean=1, M2=0 merged with a point with n=2, mean=3, M2=0
            // gives 0 + 4*2*2/4 = 4.
            m2 += (current.getSecondMoment() + (meanDiff * meanDiff) * oldN * curN / n);
            
            // Sum up the counter deltas
            if (isNonCrossEntity) {
              RollupDataPointWrapper rdp = (RollupDataPointWrapper) current;
              if (rdp.getCounterDelta() != null) {
                // The delta stays null until some point has one, so a stream with no counter
                // deltas keeps a null delta instead of 0.
                if (counterDelta == null) {
                  // Must initialize counter delta to 0.0
                  counterDelta = 0.0d;
                }
                counterDelta += rdp.getCounterDelta();
              }
            }
        }

        // Return single entity rollup
        if (isNonCrossEntity) {
          return new RollupDataPointWrapper(endTime, RollupDataPoint.newBuilder()
              .setCount(n)
              .setMin(min)
              .setMinTimestampMs(minTimestampMs)
              .setMax(max)
              .setMaxTimestampMs(maxTimestampMs)
              .setMean(mean)
              .setSecondMoment(m2)
              .setSum(sum)
              .setSampleValue(current.getSampleValue())
              .setSampleCounterValue(current.getSampleCounterValue())
              .setSampleTimestampMs(current.getSampleTimestamp().getMillis())
              .setCounterDelta(counterDelta)
              .build());
        }

        // Return entity rollup
        return new RollupXEntityDataPointWrapper(endTime, RollupXEntityDataPoint.newBuilder()
            .setCount(n)
            .setMin(min)
            .setMinTimestampMs(minTimestampMs)
            .setMax(max)
            .setMaxTimestampMs(maxTimestampMs)
            .setMean(mean)
            .setSecondMoment(m2)
            .setSum(sum)
            .setMinEntityName(minEntityName)
            .setMaxEntityName(maxEntityName)
            .setNumEntities(totalEntities / totalPoints)
            .build());
    }

    /**
     * Modifies the input lists to only contain data points where there is a point in both the
     * gauge and counter data point lists for a specific timestamp. Assumes both the gauge points and
     * counter points have been ordered by increasing timestamp. If either list contains duplicate
     * points (i.e. at the same timestamp), then both will be rolled up still. If one list is empty
     * after running the code both will be empty.
     * @param gaugePoints a list of gauge data points
     * @param counterPoints a list of counter data points
     *
     * Visible for tests
     */
    @VisibleForTesting
    static void removeUnalignedWeightedGaugePoints(List<DataPoint> gaugePoints,
        List<DataPoint> counterPoints) {
      Preconditions.checkNotNull(gaugePoints);
      Preconditions.checkNotNull(counterPoints);
      if (counterPoints.isEmpty() || gaugePoints.isEmpty()) {
        counterPoints.clear();
        gaugePoints.clear();
        return;
      }

      Iterator<DataPoint> counterPointIterator = counterPoints.iterator();
      Iterator<DataPoint> gaugePointIterator = gaugePoints.iterator();

      Instant counterPtTime = counterPointIterator.next().getTimestamp();
      Instant gaugePtTime = gaugePointIterator.next().getTimestamp();
      // This is a two-pointer merge over lists sorted by timestamp. Whichever side is behind drops
      // its current point. On equal timestamps both advance, so only matching timestamps survive.
      while (true) {
        if (counterPtTime.isBefore(gaugePtTime)) {
          counterPointIterator.remove();
          if (counterPointIterator.hasNext()) {
            counterPtTime = counterPointIterator.next().getTimestamp();
          } else {
            gaugePointIterator.remove();
            break;
          }
        } else if (gaugePtTime.isBefore(counterPtTime)) {
        gaugePointIterator.remove();
        if (gaugePointIterator.hasNext()) {
          gaugePtTime = gaugePointIterator.next().getTimestamp();
        } else {
          counterPointIterator.remove();
          break;
        }
        } else {
          // Same timestamp, look for next point from each
          if (gaugePointIterator.hasNext() && counterPointIterator.hasNext()) {
            gaugePtTime = gaugePointIterator.next().getTimestamp();
            counterPtTime = counterPointIterator.next().getTimestamp();
          } else {
            // We've seen all the points
            break;
          }
        }
      }

      // Now remove the lists of points that were truncated
      while (counterPointIterator.hasNext()) {
        counterPointIterator.next();
        counterPointIterator.remove();
      }

      while (gaugePointIterator.hasNext()) {
        gaugePointIterator.next();
        gaugePointIterator.remove();
      }

      // Even after trimming, one side can end up empty while the other does not. Clearing both
      // keeps the promise that empty input on either side yields two empty lists.
      if (counterPoints.isEmpty()) {
        // Clear the opposite list to be safe
        gaugePoints.clear();
      } else if (gaugePoints.isEmpty()) {
        // Clear the opposite list to be safe
        counterPoints.clear();
      }
    }

    /**
     * Rollup data from raw weighted gauge data for the given time range
     *
     * @param entity the timeseries entity to rollup
     * @param metric the metric to rollup
     * @param weightingMetric the weighting metric to use for rollup
     * @param startTime start time of the rollup to be inclusive of the read
     * @param endTime end time of the rollup to be exclusive of the read
     * @return an {@link RollupDataPoint} summarizing the values or null if no values found
     */
    private static RollupDataPointWrapper rollupFromRawWeightedGaugeData(TimeSeriesEntity entity,
        MetricInfo metric, MetricInfo weightingMetric, Instant startTime, Instant endTime,
        LDBTimeSeriesRawStreamTable rawTable) {
      Preconditions.checkNotNull(entity);
      Preconditions.checkNotNull(metric);
      Preconditions.checkNotNull(weightingMetric);
      Preconditions.checkNotNull(startTime);
      Preconditions.checkNotNull(endTime);

      ReadResults<MetricInfo> results = rawTable.read(entity, startTime, endTime,
          ImmutableSet.of(metric, weightingMetric), LDBTimeSeriesTable.NO_TIMEOUT);
      Map<MetricInfo, List<DataPoint>> streams = results.getStreams(entity).getResults();

      List<DataPoint> gaugePoints = streams.get(metric);
      List<DataPoint> counterPoints = streams.get(weightingMetric);

      // Ensure that both the gauge metrics and corresponding counter metrics are aligned
      removeUnalignedWeightedGaugePoints(gaugePoints, counterPoints);

      if (gaugePoints.isEmpty()) {
        // counter points should be empty as well
        return null;
      }
      for (DataPoint counterPoint : counterPoints) {
        if (counterPoint instanceof RawDataPointResult
            && ((RawDataPointResult) counterPoint).isCounter()) {
          // expected result
        } else {
          THROTTLED_LOG.info("Expected counter RawDataPointResult for={} (time={}), entity={}, "
              + "startTime={}, endTime={}", weightingMetric, counterPoint.getTimestamp(), entity,
              startTime, endTime);
        }
      }

      final RollupDataPoint rollupDataPoint =
          calculateWeightedRawDataRollup(gaugePoints, counterPoints);

      return new RollupDataPointWrapper(endTime, rollupDataPoint);
    }

    /**
     * Compute a weighted gauge metric rollup data point summary from the passed in lists.
     * The mean and variance are computed with {@link Mean} and {@link Variance} from
     * apache commons math, using the counter deltas as weights.
     * @param gaugePoints List of gauge points
     * @param counterPoints List of counter points whose deltas are used as weights when
     *                computing the mean and variance; must be aligned with the gauge points
     * @return an {@link RollupDataPoint} summarizing the values
     * Visible for testing
     */
    @VisibleForTesting
    static RollupDataPoint calculateWeightedRawDataRollup(List<DataPoint> gaugePoints,
        List<DataPoint> counterPoints) {
      Preconditions.checkNotNull(gaugePoints);
      Preconditions.checkNotNull(counterPoints);
      Preconditions.checkArgument(gaugePoints.size() == counterPoints.size());
      Preconditions.checkArgument(gaugePoints.size() > 0);

      final int numPoints = gaugePoints.size();
      double[] values = new double[numPoints];
      double[] weights = new double[numPoints];

      DataPoint min = gaugePoints.get(0);
      DataPoint max = min;
      double sum = 0;
      long countSum = 0;

      for (int i = 0; i < numPoints; i++) {
        // Each counter point must line up with the gauge point at the same index and the same
        // timestamp. removeUnalignedWeightedGaugePoints is the step that establishes this.
        Preconditions.checkArgument(counterPoints.get(i) instanceof RawDataPointResult);
          DataPoint gaugePoint = gaugePoints.get(i);
          RawDataPointResult countPoint = (RawDataPointResult) counterPoints.get(i);
          Preconditions.checkArgument(countPoint.isCounter());
          Preconditions.checkArgument(gaugePoint.getTimestamp().equals(countPoint.getTimestamp()));
          // Negative counter deltas are clamped to a weight of 0, so those points add nothing to
          // the sum, the mean or the count. The delta is rounded to a whole number first.
          long weight = Math.max(Math.round(RawDataPointResult.getCounterDelta(countPoint)), 0);
          weights[i] = weight;
          countSum += weight;
          values[i] = gaugePoint.getValue();
          sum += (values[i] * weight);
          if (values[i] < min.getValue()) {
            min = gaugePoint;
          }
          if (values[i] > max.getValue()) {
            max = gaugePoint;
          }
      }

      // Mean and variance are only computed when there is a non-zero total weight
      final double mean;
      final double variance;
      // With all weights 0, the weighted Mean and Variance would divide by zero, so both are
      // forced to 0.
      if (countSum == 0) {
        mean = 0d;
        variance = 0d;
      } else {
        mean = new Mean().evaluate(values, weights);
        variance = new Variance().evaluate(values, weights, mean);
      }

      // Grab the first sample point as representative
      DataPoint samplePoint = gaugePoints.get(0);
      return RollupDataPoint.newBuilder()
          .setCount(countSum)
          .setMin(min.getValue())
          .setMinTimestampMs(min.getTimestamp().getMillis())
          .setMax(max.getValue())
          .setMaxTimestampMs(max.getTimestamp().getMillis())
          .setMean(mean)
          .setSecondMoment(variance * (countSum - 1))
          .setSum(sum)
          .setSampleValue(samplePoint.getValue())
          .setSampleCounterValue(null)
          .setSampleTimestampMs(samplePoint.getTimestamp().getMillis())
          .build();
    }

    /**
     * Rollup data from raw data for the given time range
     *
     * @param entity the timeseries entity to rollup
     * @param metric the metric to rollup
     * @param startTime start time of the rollup to be inclusive of the read
     * @param endTime end time of the rollup to be exclusive of the read
     * @return an {@link RollupDataPoint} summarizing the values or null if no values found
     */
    @VisibleForTesting
    static RollupDataPointWrapper rollupFromRawData(TimeSeriesEntity entity, MetricInfo metric,
                                             Instant startTime, Instant endTime,
                                             LDBTimeSeriesRawStreamTable rawTable) {
      final ReadResults<MetricInfo> results = rawTable.read(entity, startTime, endTime,
          ImmutableSet.of(metric), LDBTimeSeriesTable.NO_TIMEOUT);
      final List<DataPoint> dataPoints =
          results.getReadResults().get(entity).getResults().get(metric);

      if (dataPoints.isEmpty()) {
        // nothing to rollup
        return null;
      }

      final RollupDataPoint rollupDataPoint = calculateRawDataRollup(dataPoints, metric);
      if (rollupDataPoint == null) {
        return null;
      }

      return new RollupDataPointWrapper(endTime, rollupDataPoint);
    }

    /**
     * Compute a raw metric rollup data point summary from the passed in list
     *
     * list must not be null or empty
     * @return an {@link RollupDataPoint} summarizing the values, or null if no valid
     *   points remain
     */
    @VisibleForTesting
    static RollupDataPoint calculateRawDataRollup(List<DataPoint> dataPoints, MetricInfo metric) {
        Preconditions.checkNotNull(dataPoints);
        Preconditions.checkArgument(dataPoints.size() > 0);

        // We need to prune out the raw counter data points that are invalid
        if (metric.isCounter()) {
          Iterator<DataPoint> iterator = dataPoints.iterator();
          while (iterator.hasNext()) {
            DataPoint point = iterator.next();

            // Remove points with negative counter deltas
            double valueDelta = RawCounterDataPointResult.getCounterDelta(point);
            // Points with a negative counter delta are dropped.
            if (valueDelta < 0) {
              iterator.remove();
              continue;
            }

            // Remove points where the time delta exceeds the validity window
            Duration timeDelta = RawCounterDataPointResult.getTimeDelta(point);
            Duration maxTimeDelta = metric.getValidityWindow();
            // Points whose time delta exceeds the metric's validity window are dropped.
            if (timeDelta.isLongerThan(maxTimeDelta)) {
              iterator.remove();
              continue;
            }
          }
        }

        // Pruning can remove every point, so emptiness is checked again here. The caller treats
        // null as "nothing to roll up".
        if (dataPoints.isEmpty()) {
          // nothing to rollup
          return null;
        }

        final SummaryStatistics stats = new SummaryStatistics();
        //Pick any point as a sample whose value is min/max when they are tied.
        final Iterator<DataPoint> iterator = dataPoints.iterator();
        DataPoint pt = iterator.next();
        DataPoint min = pt;
        DataPoint max = pt;
        stats.addValue(pt.getValue());
        // Counter handling is decided by the type of the first point only.
        final boolean isRawCounterDataPoint = pt instanceof RawCounterDataPointResult;
        Double counterDelta;
        {
          Double tmpCounterDelta = null;
          if (isRawCounterDataPoint) {
            // The first point's delta is taken as is. Later points are added to it in the loop.
            tmpCounterDelta = RawDataPointResult.getCounterDelta(pt);
          }
          counterDelta = tmpCounterDelta;
        }

        while (iterator.hasNext()) {
            pt = iterator.next();
            stats.addValue(pt.getValue());
            // The comparisons are strict, so on ties the earliest point keeps the min or max.
            if (pt.getValue() < min.getValue()) {
              min = pt;
            }
            if (pt.getValue() > max.getValue()) {
              max = pt;
            }
            if (isRawCounterDataPoint) {
              if (counterDelta == null) {
                counterDelta = 0.0d;
              }
              counterDelta += RawDataPointResult.getCounterDelta(pt);
            }
        } 

        // After the loop, pt is the last point, so the sample is always the latest point in read
        // order.
        final double sampleValue = pt.getValue();
        final Double sampleCounterValue;
        {
          Double tmpSampleCounterValue = null;
          if (isRawCounterDataPoint) {
            tmpSampleCounterValue = RawDataPointResult.getCounterValue(pt);
          }
          sampleCounterValue = tmpSampleCounterValue;
        }

        return RollupDataPoint.newBuilder()
            .setCount(stats.getN())
            .setMin(min.getValue())
            .setMinTimestampMs(min.getTimestamp().getMillis())
            .setMax(max.getValue())
            .setMaxTimestampMs(max.getTimestamp().getMillis())
            .setMean(stats.getMean())
            .setSecondMoment(stats.getSecondMoment())
            .setSum(stats.getSum())
            .setSampleValue(sampleValue)
            .setSampleCounterValue(sampleCounterValue)
            .setSampleTimestampMs(pt.getTimestamp().getMillis())
            .setCounterDelta(counterDelta)
            .build();
    }
    
    public static String makeRollupName(String prefix, Duration rollupDuration) {
        Preconditions.checkNotNull(prefix);
        Preconditions.checkNotNull(rollupDuration);
        // The table name includes Duration.toString(), for example PT600S, so changing a rollup
        // duration gives it a different table.
        return String.format("%s_rollup_%s", prefix, rollupDuration);
    }
    
    /** Run the service */
    public void run() {
        // For normal rollups, we will subtract the configured rollup delay
        // to compute the "now" for the rollup. 
        Instant runTill = getDelayedRollupEndInstant();
        run(runTill, ROLLUP_FOR_CURRENT_DATA);
    }

    private Instant getDelayedRollupEndInstant() {
        // Delay the rollup by the configured number of minutes to allow new
        // incoming data to land before computing the rollup at "now".
        Duration delay = Duration.standardMinutes(
          CMONConfiguration.getSingleton().getRollupDelayMinutes());
        LOG.debug("Rollup delay minutes={}", delay);
        // The delay lets late-arriving raw data land before a window is rolled up.
        return Instant.now().minus(delay);
    }

    @VisibleForTesting
    void run(Instant runTill, boolean forMigratedData) {
        // Migrated-data rollups always run single threaded, even when a parallel manager exists.
        if (this.parallelRollupManager != null && !forMigratedData) {
            runMultiThreaded(runTill, forMigratedData);
        } else {
            runSingleThreaded(runTill, forMigratedData);
        }
    }

    @VisibleForTesting
    private LinkedList<RollupTask> getTasks(
        Instant timestamp, boolean forMigratedData, List<Instant> lastRollups) {
        Preconditions.checkNotNull(timestamp);
        final LinkedList<RollupTask> tasks = new LinkedList<RollupTask>();
        boolean continueRunning = true;
        while (continueRunning) {
          // We stay in the loop until we have no runnable rollups
          continueRunning = false;
          // The levels are scanned from highest to lowest, and the loop restarts after each task
          // is scheduled. This lets higher levels catch up as soon as their source window is
          // filled, and the loop ends when no level can advance.
          for (int i = rollups.size() - 1; i >= 0; i--) {
            LDBTimeSeriesRollup rollup = rollups.get(i);
            Instant lastRollupTimestamp = lastRollups.get(i);
            Instant rollupTimestamp = lastRollupTimestamp.plus(rollup.getRollupDuration());
            RollupTables rollupTables = rollup2tables.get(rollup);
            // For migrated data the rollup time is extended by one rollup duration
            Instant rollupNow = timestamp;
            if (forMigratedData) {
              // The same extension is used here as in the single-threaded path.
              rollupNow = timestamp.plus(rollupTables.getRollupDuration());
            }

            // A rollup is runnable once its next boundary, the last rollup time plus its duration,
            // is not after the run time.
            if (!rollupTimestamp.isAfter(rollupNow)) {
              // We have a rollup that can be done (wrt time)
              LDBTimeSeriesStreamRollupTable sourceRollup = null;
              if (i > 0) {
                // We need the new lower level rollup first
                LDBTimeSeriesRollup lowerRollup = rollups.get(i - 1);
                RollupTables lowerRollupTables = rollup2tables.get(lowerRollup);
                sourceRollup = lowerRollupTables.streamRollupTable;

                // A higher level may only roll up a window that the level below has already
                // covered. Otherwise it would read incomplete source data.
                if (rollupTimestamp.isAfter(lastRollups.get(i - 1))) {
                  // time is up, but the lower rollup is not done
                  continue;
                }
              }
              Instant last = lastRollups.get(i);

              final Instant nextStart = last.plus(1);
              final Instant nextEnd = last.plus(rollup.getRollupDuration());

              RollupTask rollupTask = new RollupTask(parallelRollupManager, entityStore,
                  rawTable, sourceRollup, rollupTables, rollupNow,
                  nextStart, nextEnd, forMigratedData);
              tasks.add(rollupTask);
              LOG.info("Adding task: {}", rollupTask);

              // The planned end time is advanced in this local list, not in the table. Later calls
              // to getTasks then continue from where planning left off, even though the stored
              // rollup times only change when tasks complete in order.
              lastRollups.set(i, nextEnd);
              continueRunning = true;
              // break out of the for loop and start from the top
              break;
            } else {
              // nothing to do for this rollup
            }
          }
        }
        return tasks;
    }

    /**
     * Runs the rollups in parallel.
     *
     * The task queue is set up by getTasks. With GREEDY_ROLLUP, new tasks are added on the
     * fly as time passes. Finished tasks update the last rollup times in queue order.
     */
    private void runMultiThreaded(Instant pEndTime, boolean forMigratedData) {
        Instant endTime = pEndTime;
        LOG.info("Running the multi threaded LDBTimeSeriesRollupManager at {}, forMigratedData={}",
                endTime, forMigratedData);

        List<Instant> lastRollups = new ArrayList<Instant>();
        for (LDBTimeSeriesRollup rollup : rollups) {
            RollupTables rollupTables = rollup2tables.get(rollup);
            lastRollups.add(rollupTables.getLastRollupTime(forMigratedData));
        }

        // setup the task queue
        LinkedList<RollupTask> tasks = getTasks(endTime, forMigratedData, lastRollups);
        // Tasks are started as their source level allows. The stored last rollup times, however,
        // are only advanced from the head of the queue.
        while (!tasks.isEmpty()) {
            // do not add a task if there isn't a free execution slot
            parallelRollupManager.waitForEmptySlot();
            // update the endTime
            if (GREEDY_ROLLUP) {
                // get a new endTime: system time with rollup delay
                endTime = getDelayedRollupEndInstant();
                LinkedList<RollupTask> newTasks = getTasks(endTime, forMigratedData, lastRollups);
                LOG.debug("Adding {} new tasks on the fly", newTasks.size());
                tasks.addAll(newTasks);
                if (newTasks.size() > 0) {
                    LOG.info("Task queue size is: {}", tasks.size());
                }
            }
            // add as many tasks as allowed by the parallelRollupManager
            int added = 0;
            for (RollupTask rt: tasks) {
                if (rt.canStart()) {
                    if (parallelRollupManager.addRollup(rt)) {
                        added++;
                    }
                }
                // if we cannot add a new rollup task, stop trying adding more
                if (!parallelRollupManager.canRunMore()) {
                    break;
                }
            }
            LOG.debug("Added count:{}", added);

            // Wait for a rollup to finish in the worst case.
            try {
                if (parallelRollupManager.canRunMore()) {
                    // When slots are still free, the wait is bounded. Tasks blocked on a lower
                    // level can then be rechecked after at most MAX_WAIT_FOR_ROLLUP_TO_FINISH ms.
                    parallelRollupManager.waitForRollupReady(MAX_WAIT_FOR_ROLLUP_TO_FINISH);
                } else {
                    // Wait as long as possible
                    parallelRollupManager.waitForRollupReady(Long.MAX_VALUE);
                }
            } catch (IllegalStateException e) {
                // There is nothing to wait for, we should exit from the running
                LOG.error("No running rollup, probably there is a problem with the task list.");
                // waitForRollupReady throws when nothing is running and no finish is pending. That
                // means no queued task could start, so the run is abandoned and the remaining
                // tasks are dropped.
                return;
            }

            // updates the stream table rollup time
            Iterator<RollupTask> it = tasks.iterator();
            int oldSize = tasks.size();
            // Completed tasks are committed strictly from the head of the queue. A finished task
            // behind an unfinished one waits, which keeps each level's last rollup time moving
            // only over a contiguous range.
            while (it.hasNext()) {
                RollupTask curr = it.next();
                if (curr.isReady()) {
                    // update the lastRollup time
                    curr.updateLastRollupTime();
                    it.remove();
                } else {
                    break;
                }
            }
            if (oldSize != tasks.size()) {
                LOG.info("Task queue size is: {}", tasks.size());
            }
        }
    }

    private enum RTState {
        NEW, RUNNING, READY
    }

    /** This class implement a task able to run one rollup operation.
     *
     * Running the task does not update the last rollup time; the caller updates it through
     * updateLastRollupTime in queue order, so a lower level rollup is finished before a higher
     * level rollup is updated.
     */
    private static class RollupTask implements Runnable {
        private SimpleDateFormat simpleDateFormat;
        private final ParallelRollupManager parent;
        private final TimeSeriesEntityStore entityStore;
        private final LDBTimeSeriesRawStreamTable rawTable;
        private final LDBTimeSeriesStreamRollupTable sourceRollupTable;
        private final RollupTables rollupTables;
        private final Instant rollupNow;
        private final Instant rollupStartTime;
        private final boolean forMigratedData;
        private final Instant rollupTimestamp;
        private String string;
        RTState state = RTState.NEW;

        RollupTask(ParallelRollupManager parent, TimeSeriesEntityStore entityStore,
                   LDBTimeSeriesRawStreamTable rawTable,
                   LDBTimeSeriesStreamRollupTable sourceRollupTable,
                   RollupTables rollupTables, Instant rollupNow, Instant rollupStartTime,
                   Instant rollupTimestamp, boolean forMigratedData) {
            this.parent = parent;
            this.entityStore = entityStore;
            this.rawTable = rawTable;
            this.sourceRollupTable = sourceRollupTable;
            this.rollupTables = rollupTables;
            this.rollupNow = rollupNow;
            this.rollupStartTime = rollupStartTime;
            this.rollupTimestamp = rollupTimestamp;
            this.forMigratedData = forMigratedData;

            // A per-task SimpleDateFormat is used because that class is not thread-safe.
            // Formatting is pinned to GMT.
            simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
            simpleDateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
        }

        public boolean isReady() {
            return state == RTState.READY;
        }

        boolean canStart() {
            // we can only start if the task is new and if the lower level
            // rollup allows running it.
            // Note: sourceRollupTable being null indicate raw level rollup
            return (state == RTState.NEW &&
                (sourceRollupTable == null ||
                 !sourceRollupTable.getLastRollupTime().isBefore(rollupTimestamp)));
        }

        @Override
        public void run() {
            // The last rollup time is not updated here, since that would be the false argument.
            // The timestamp is committed later, in queue order, by updateLastRollupTime.
            try {
                runRollup(sourceRollupTable, rollupTables, rollupNow,
                        forMigratedData, rollupStartTime, entityStore, rawTable, false);
                // This sets READY before notifying the manager. The state field is not volatile
                // and is read by the scheduling thread; the visibility it relies on comes from the
                // synchronized rollupFinished call.
                state = RTState.READY;
            } finally {
                // A failed rollup gives back its slot but never becomes READY, so its time is not
                // committed and a later run redoes it.
                parent.rollupFinished(this);
            }
        }

        void updateLastRollupTime() {
            LDBTimeSeriesRollupManager.updateLastRollupTime(
              rollupTables,
              forMigratedData,
              rollupTimestamp);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            RollupTask that = (RollupTask)o;
            // Equality goes through the cached string of source table, rollup and end time. Two
            // tasks for the same window are therefore equal, and addRollup rejects a duplicate.
            return this.toString().equals(that.toString());

        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }

        @Override
        public String toString() {
            if (string == null) {
                string = ((sourceRollupTable == null ?
                           "raw" :
                           sourceRollupTable.getTableInfo().getTableName())
                          +
                          '-'
                          +
                          rollupTables.rollup
                          +
                          '-'
                          +
                          simpleDateFormat.format(rollupTimestamp.getMillis()));
            }

            return string;
        }
    }

    /** This class keeps track of the currently running rollups
     */
    private static class ParallelRollupManager {
        private int maxThreads;
        private Set<RollupTask> runningTasks = new HashSet<RollupTask>();
        ThreadPoolExecutor executor;
        private int readyCount = 0;

        ParallelRollupManager(int maxThreads) {
            this.maxThreads = maxThreads;
            // The pool size is fixed at maxThreads with an unbounded queue. Concurrency is
            // actually limited by runningTasks, not by the executor.
            executor = new ThreadPoolExecutor(maxThreads, maxThreads, 0, TimeUnit.MILLISECONDS,
              new LinkedBlockingQueue<Runnable>(),
              new ThreadFactoryBuilder().setDaemon(true).
                setNameFormat("LDBTimeSeriesRollupManager-%d").
                build(), new ThreadPoolExecutor.AbortPolicy());
        }

        synchronized boolean canRunMore() {
            return runningTasks.size() < maxThreads;
        }

        /**
         * @return false if the task has already been added.
         */
        synchronized boolean addRollup(RollupTask rollupTask) {
            // The state is set to RUNNING only after this duplicate check. A rejected duplicate
            // keeps its existing state.
            if (runningTasks.contains(rollupTask)) {
                LOG.debug("Already added {}", rollupTask);
                return false;
            }

            rollupTask.state = RTState.RUNNING;
            // This runs while holding the monitor, but wait() releases it, so rollupFinished can
            // still notify.
            waitForEmptySlot();
            LOG.debug("Running " + runningTasks);
            if (runningTasks.add(rollupTask)) {
                // only start it if it was added, it has not been added so far
                LOG.debug("New " + rollupTask);
                executor.execute(rollupTask);
            }
            // we have finished successfully
            return true;
        }

        synchronized void rollupFinished(RollupTask rollupTask) {
            runningTasks.remove(rollupTask);
            // readyCount records finishes that happened while no one was waiting.
            // waitForRollupReady then returns at once instead of missing the notify.
            readyCount++;

            notify();
        }

        synchronized void waitForEmptySlot() {
            if (runningTasks.size() < maxThreads) {
                // There is still a spot for progress to be made, return immediately
                return;
            }

            try {
                // A single wait with no loop. A spurious or unrelated wakeup returns without a
                // free slot, and the callers recheck canRunMore.
                wait();
            } catch (InterruptedException e) {
                // we do nothing, just leave the method.
            }
        }

        synchronized void waitForRollupReady(long maxWait) {
            try {
                if (readyCount > 0) {
                    // there was a rollup finish, do not wait.
                    readyCount = 0;
                    return;
                }

                if (runningTasks.isEmpty()) {
                    // We are in the wrong state! If there is no task currently running
                    // we won't get a rollup finish message
                    throw new IllegalStateException("No running rollup");
                }

                wait(maxWait);
            } catch (InterruptedException e) {
                // we do nothing, just leave the method.
            }
        }
    }

    /**
     * Run a single threaded version of the rollup manager
     *
     * @param timestamp the time to run the rollup at
     * @param forMigratedData indicates whether the rollup of migrated data should be performed
     *      or not
     *
     * @see #runMigratedDataRollup(Instant, Instant)
     */
    private void runSingleThreaded(Instant timestamp, boolean forMigratedData) {
        Preconditions.checkNotNull(timestamp);
        LOG.info("Running the single threaded LDBTimeSeriesRollupManager at {}, forMigratedData={}",
                timestamp, forMigratedData);
        boolean continueRunning = true;
        while(continueRunning) {
            // We stay in the loop until we have no runnable rollups
            continueRunning = false;
            for(int i = rollups.size() - 1; i >= 0; i--) {
                LDBTimeSeriesRollup rollup = rollups.get(i);
                RollupTables rollupTables = rollup2tables.get(rollup);
                // For migrated data the rollup time is extended by one rollup duration
                Instant rollupTime = timestamp;
                if (forMigratedData) {
                  // The migrated-data bound is one rollup duration past the given end time. This
                  // way the window that contains the end time is also rolled up.
                  rollupTime = timestamp.plus(rollupTables.getRollupDuration());
                }
                Instant lastRollupTimestamp = rollupTables.getLastRollupTime(forMigratedData);
                Instant rollupTimestamp = lastRollupTimestamp.plus(rollup.getRollupDuration());
                if (!rollupTimestamp.isAfter(rollupTime)) {
                    // We have a rollup that can be done (wrt time)
                    LDBTimeSeriesStreamRollupTable sourceRollup = null;
                    if (i > 0) {
                        // We need the new lower level rollup first
                        LDBTimeSeriesRollup lowerRollup = rollups.get(i - 1);
                        RollupTables lowerRollupTables = rollup2tables.get(lowerRollup);
                        sourceRollup = lowerRollupTables.streamRollupTable;
                        // The same lower-level guard is used here as in getTasks, but it reads the
                        // stored times because each rollup updates them immediately.
                        if (rollupTimestamp.isAfter(lowerRollupTables.getLastRollupTime(
                                forMigratedData))) {
                          // time is up, but the lower rollup is not done
                          continue;
                        }
                    }
                    // This overload commits the new last rollup time before returning, so the next
                    // pass of the loop sees the progress.
                    runRollup(sourceRollup, rollupTables, rollupTime, forMigratedData);
                    continueRunning = true;
                    // break out of the for loop and start from the top
                    break;
                } else {
                    // nothing to do for this rollup
                }
            }
        }
    }

    /**
     * Rolls up migrated data.
     *
     * Initializes the migrated data rollup times that are not set yet from
     * firstDbPartitionStartTime and then runs the rollups single threaded up to
     * migratedDataEndTime. For each rollup level the rollup time is extended by one
     * rollup duration.
     *
     * @param firstDbPartitionStartTime start time used to initialize the migrated data
     *      rollup times
     * @param migratedDataEndTime last instant for which we have migrated data
     */
    public void runMigratedDataRollup(Instant firstDbPartitionStartTime, Instant migratedDataEndTime) {
        Preconditions.checkNotNull(firstDbPartitionStartTime);
        Preconditions.checkNotNull(migratedDataEndTime);
        // Initialize the migrated data rollup times that are not set yet
        initializeFirstRollupTimes(firstDbPartitionStartTime, ROLLUP_FOR_MIGRATED_DATA);
        // This always takes the single-threaded path, because run excludes migrated data from
        // parallel mode.
        run(migratedDataEndTime, ROLLUP_FOR_MIGRATED_DATA);
    }
}
