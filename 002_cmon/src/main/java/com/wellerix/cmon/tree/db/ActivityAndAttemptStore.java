/*
 * Stores jobs (activities) and their attempts in time-partitioned tables, together with each
 * entity's last metric values (LMVs) and, for activities, string attributes.
 * createPartitionService must run first: it replaces the shared partitionDesignator field, which
 * persistJob passes to its TreeEntityManager and persistAttempt uses to pick partition names. Each
 * persist call runs one transaction. It finds or creates the entity and copies stored LMV ids into
 * the incoming metric values. It then splits dirty metrics into inserts and updates and commits.
 * After the commit it copies generated ids back into the metric values and rebuilds the entity's
 * in-memory LMV map. A separate expiration service drops the same three tables' partitions after a
 * retention period that is rounded to whole rollup intervals.
 */
package com.wellerix.cmon.tree.db;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.enterprise.EnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.dbpartition.PartitionDesignator;
import com.wellerix.enterprise.dbpartition.PartitionEntityManager;
import com.wellerix.enterprise.dbpartition.PartitionExpirationService;
import com.wellerix.enterprise.dbpartition.PartitionService;
import com.wellerix.enterprise.dbutil.DbType;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Responsible for storing and retrieving Activities and/or Attempts
 * (MAPREDUCE) from time series database.
 */
public class ActivityAndAttemptStore {

    /** Index columns used when adding partitions to the partitioned tables. */
    private static final ImmutableList<String> ACTIVITY_LMV_INDEX_COLS = ImmutableList.of("ACTIVITY_ID");
    /**
     * Index columns for the attempt table, passed both when partitions are added here and to the
     * PartitionService table definition.
     */
    private static final ImmutableList<String> ATTEMPT_INDEX_COLS = ImmutableList.of("ACTIVITY_ID", "NAME");
    /**
     * Index columns for the attempt LMV table.
     */
    private static final ImmutableList<String> ATT_LMV_INDEX_COLS = ImmutableList.of("ATTEMPT_ID");

    private static Logger LOG = LoggerFactory.getLogger(ActivityAndAttemptStore.class);

    /**
     * Wraps LOG with a 30-minute duration; it is used only for the start-time-change message in
     * findOrCreateDbActivity, which may recur on each update of the same activity.
     */
    private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

    /**
     * Activity metrics that are never written as LMVs or attributes: updateWithRespect, updateLMVs
     * and the attribute loop in persistActivity all skip them.
     */
    @VisibleForTesting
    public static final Set<MetricEnum> ACTIVITY_METRICS_TO_IGNORE_FOR_ATTR_TABLES =
            ImmutableSet.of(MetricEnum.SUBMIT_TIME, MetricEnum.FINISH_TIME,
                            MetricEnum.MOD_TIME, MetricEnum.ACTIVITY_TYPE);

    /**
     * Attempt counterpart of the activity ignore set, applied in the same LMV paths for attempts.
     */
    private static final Set<MetricEnum> ATTEMPT_METRICS_TO_IGNORE_FOR_ATTR_TABLES =
            ImmutableSet.of(MetricEnum.START_TIME, MetricEnum.FINISH_TIME, MetricEnum.TASK_TYPE);

    private final EntityManagerFactory emf;
    /**
     * Starts as a default designator and is replaced on every createPartitionService call, so a
     * reference obtained earlier from getDesignator keeps pointing at the old instance.
     */
    private PartitionDesignator partitionDesignator = new PartitionDesignator();
    private final CMONConfiguration cmonConf;

    /**
     * Both arguments are required; the configuration supplies the rollup and purge durations read
     * later.
     */
    public ActivityAndAttemptStore(EntityManagerFactory emf, CMONConfiguration conf) {
        Preconditions.checkNotNull(emf);
        Preconditions.checkNotNull(conf);
        this.emf = emf;
        this.cmonConf = conf;
    }

    /**
     * The partition designator shouldn't be used until this has been called.
     * The PartitionService shares the partition designator defined here.
     * If there are tables where the partitionservice is being used, this function must be
     * called before the partition designator is handed to those other objects.
     * Additionally, if that service is closed, a new one should be created through this call.
     */
    public PartitionService createPartitionService() {
        // Holds its own transaction, which is used only to read partition info and add partitions;
        // it is closed in the finally block.
        PartitionEntityManager pem = new PartitionEntityManager(this.emf);
        Map<Class<?>, PartitionDesignator.PartitionRollup> classRollups = Maps.newHashMap();
        Map<Class<?>, List<String>> tblDefinition = Maps.newHashMap();

        // All three partitioned tables share one rollup interval, taken from the
        // activity-monitoring-tree pipeline settings.
        PartitionDesignator.PartitionRollup dpRollup =
                cmonConf.getTsPartitionRollup(FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE);
        classRollups.put(DbAttemptLastMetricValue.class, dpRollup);
        classRollups.put(DbAttempt.class, dpRollup);
        classRollups.put(DbActivityLastMetricValue.class, dpRollup);

        // The table definitions map each partitioned entity to the index columns that the
        // PartitionService uses for partitions it creates later.
        tblDefinition.put(DbAttemptLastMetricValue.class, ATT_LMV_INDEX_COLS);
        tblDefinition.put(DbAttempt.class, ATTEMPT_INDEX_COLS);
        tblDefinition.put(DbActivityLastMetricValue.class, ACTIVITY_LMV_INDEX_COLS);

        try {
            pem.begin();

            // The new designator is built from the partitions that already exist in the database,
            // so the missing-partition check below compares against the real state; it replaces
            // the field before any partition is added.
            this.partitionDesignator = new PartitionDesignator(classRollups, pem.lookupPartitionInfo());
            // On database types that cannot partition, the designator is still rebuilt but no
            // partitions are created.
            if (DbType.canHandlePartitioning(DbType.getDatabaseType(emf))) {
                // The range ends at now and reaches back one purge duration, so the partitions
                // cover the retention window; e.g. a 7-day attempt purge gives attempt partitions
                // from now minus 7 days up to now.
                DateTime endRange = new DateTime(new Instant());
                Duration attemptPurgeDuration = getAttemptPurgeDuration();
                Duration activityPurgeDuration = getActivityPurgeDuration();
                DateTime startAttemptRange = endRange.minus(attemptPurgeDuration);
                DateTime startActivityRange = endRange.minus(activityPurgeDuration);

                // Add partition for ATTEMPT_LMV
                addMissingPartitions(pem, this.partitionDesignator, DbAttemptLastMetricValue.class,
                                     ATT_LMV_INDEX_COLS, startAttemptRange, endRange);
                // Add partition for ATTEMPT
                addMissingPartitions(pem, this.partitionDesignator, DbAttempt.class,
                                     ATTEMPT_INDEX_COLS, startAttemptRange, endRange);
                // Add partition for ACTIVITY_LMV
                addMissingPartitions(pem, this.partitionDesignator, DbActivityLastMetricValue.class,
                                     ACTIVITY_LMV_INDEX_COLS, startActivityRange, endRange);
            }

            // The commit happens before the PartitionService is built, so the added partitions
            // exist in the database when the service first uses them.
            pem.commit();
            // The service receives the same designator instance held in the field, so both see
            // later changes to it.
            return new PartitionService(this.emf,
                                        tblDefinition, this.partitionDesignator);
        } finally {
            // Closing in finally releases the manager on every path; if an exception escapes
            // before commit, nothing is committed.
            pem.close();
        }
    }

    /** It is important that this relies on the start and endTimeRange. These time ranges
     *  decide how far back into the past and into the future from now, we allocate partitions
     *  for time series tables.
     *  This is useful for formally defining what the partitions should be ahead of the means
     *  by which they are created. A use case for this is because the partitionDesignator
     *  instance is held by the PartitionService and used there as well.
     */
    @VisibleForTesting
    void addMissingPartitions(PartitionEntityManager pem, PartitionDesignator designator,
                              Class<?> clazz, ImmutableList<String> indexColSet,
                              DateTime startTimeRange, DateTime endTimeRange) {
        Preconditions.checkNotNull(pem);
        Preconditions.checkNotNull(designator);
        Preconditions.checkNotNull(clazz);
        Preconditions.checkNotNull(indexColSet);
        Preconditions.checkNotNull(startTimeRange);
        Preconditions.checkNotNull(endTimeRange);

        // The designator works out which partitions for this entity class in the given time range
        // do not exist yet; an empty set adds nothing.
        ImmutableSet<PartitionDesignator.AddPartitionInfo> missingPartitions =
                designator.getAddPartitionInfoForMissingInitialPartitions(clazz, startTimeRange,
                                                                          endTimeRange);

        for (PartitionDesignator.AddPartitionInfo info: missingPartitions) {
            // Each missing partition is added under the designator's name with its upper time
            // bound and the table's index columns.
            pem.addPeriodicPartition(clazz, indexColSet, info.name, info.endTimestamp);
        }
    }

    /**
     * Returns a configured partition expiration service.
     */
    public EnterpriseService createPartitionExpirationService(CMONConfiguration conf) {
        // A linked map keeps insertion order: attempt LMV, attempt, then activity LMV.
        Map<Class<?>, Duration> tablesPurgeDuration = Maps.newLinkedHashMap();
        PartitionDesignator.PartitionRollup dpRollup =
                conf.getTsPartitionRollup(FirehosePipeline.PipelineType.ACTIVITY_MONITORING_TREE);
        // Durations come from the conf argument, not from the configuration held by this store.
        Duration activityPurgeDuration = conf.getActivityPurgeDuration();
        Duration attemptPurgeDuration = conf.getAttemptPurgeDuration();

        // The rollup interval is converted to a fixed-length duration so it can be compared with
        // the purge durations in milliseconds.
        Duration rollupDuration = dpRollup.getInterval().toPeriod().toStandardDuration();
        // Check that rollup duration is not greater than the retention for activities and attempts
        activityPurgeDuration = getValidExpirationDuration(activityPurgeDuration, rollupDuration, "activities");
        attemptPurgeDuration = getValidExpirationDuration(attemptPurgeDuration, rollupDuration, "attempts");

        // Both attempt tables share the attempt retention, so an attempt and its LMVs expire
        // together.
        tablesPurgeDuration.put(DbAttemptLastMetricValue.class, attemptPurgeDuration);
        tablesPurgeDuration.put(DbAttempt.class, attemptPurgeDuration);
        tablesPurgeDuration.put(DbActivityLastMetricValue.class, activityPurgeDuration);
        return new PartitionExpirationService(this.emf, tablesPurgeDuration,
                                              conf.getTsPartitionExpirationSleepInterval());
    }

    /**
     * Sanity checks the original purge duration and adjusts it if it's found to be off.
     * @param originalPurgeDuration The user specified purgeDuration
     * @param rollupDuration The rollup duration used for the partitions
     * @param periodFor A descriptive string used in logs to describe the purge duration/rollup
     *  duration
     * @return The validated duration. Throws a WARNING log every time the duration returned is
     *  different from the original.
     */
    @VisibleForTesting
    static Duration getValidExpirationDuration(Duration originalPurgeDuration, Duration rollupDuration, String periodFor) {
        Preconditions.checkNotNull(originalPurgeDuration);
        Preconditions.checkNotNull(rollupDuration);
        Preconditions.checkNotNull(periodFor);
        // Starts from the configured value, which is returned unchanged when it is at least one
        // rollup long and an exact multiple of it.
        Duration ret = new Duration(originalPurgeDuration); // defensive copy
        // A retention shorter than one rollup is raised to one rollup; e.g. a 1-day rollup with 12
        // hours of retention returns 1 day.
        if (rollupDuration.isLongerThan(originalPurgeDuration)) {
            LOG.warn("Partition rollup duration of {} is longer than the {} retention period of {}. Rollup duration will be used for retention period",
                     new Object[] { rollupDuration.toString(), periodFor, originalPurgeDuration.toString() });
            ret = new Duration(rollupDuration);
        } else if (originalPurgeDuration.getMillis() % rollupDuration.getMillis() != 0) {
            // Integer division truncates and the added 1 rounds up to the next whole rollup; e.g.
            // a 1-day rollup (86,400,000 ms) and 36 hours (129,600,000 ms) give 1 + 1 = 2, so
            // retention becomes 2 days.
            long roundedRatio = 1 + originalPurgeDuration.getMillis() / rollupDuration.getMillis(); // round up
            long purgeDurationMs = roundedRatio * rollupDuration.getMillis();
            LOG.warn("Retention period {} for {} is not a multiple of the rollup. Using: {}",
                     new Object[] { originalPurgeDuration.toString(), periodFor, new Duration(purgeDurationMs).toString() });
            ret = new Duration(purgeDurationMs);
        }
        return ret;
    }

    /**
     * Get the partition designator responsible for the activity and attempt tables. It returns
     * a mutable instance.
     */
    public PartitionDesignator getDesignator () {
        // Returns the live designator rather than a copy, so its contents change when
        // createPartitionService replaces it.
        return this.partitionDesignator;
    }

    public DbActivity persistJob(Long databaseId,
                                    String activityName, String serviceName,
                                    MetricSchema.ActivityType type,
                                    Instant startTime, Instant endTime, String parentName,
                                    Long parentDbId, Instant modTime,
                                    Map<MetricEnum, MetricValueForDb<Double>> metrics,
                                    Map<MetricEnum, MetricValueForDb<String>> strAttrs)
    {
        Preconditions.checkNotNull(activityName);
        Preconditions.checkNotNull(serviceName);
        Preconditions.checkNotNull(startTime);
        Preconditions.checkNotNull(metrics);
        Preconditions.checkNotNull(strAttrs);

        DbActivity activity = null;
        // One timestamp is taken per call and stamped on every LMV written by this call.
        Instant now = new Instant();
        // This manager receives the shared designator; persistAttempt instead passes explicit
        // partition names.
        TreeEntityManager tem = new TreeEntityManager(this.emf, this.partitionDesignator);
        try{
            tem.begin();
            DbActivity parentActivity = null;
            // The parent is looked up only when a parent name is given, by parentDbId if set and
            // otherwise by name, without loading its LMVs; if nothing is found, the parent link is
            // left as is.
            if(parentName != null)
            {
                parentActivity = tryFindActivity(tem, parentDbId, parentName, false);
            }
            // The activity is loaded with its LMVs because the next step needs them to match
            // incoming metrics to stored rows.
            activity = findOrCreateDbActivity(databaseId, tem, activityName, serviceName, type,
                                              startTime, endTime, modTime, parentActivity);
            // Copies stored LMV ids into the matching incoming metrics, so updateWithRespect
            // treats those metrics as updates rather than inserts.
            updateMetricsWithDatabaseIds(activity, metrics);

            // Identity maps key on the object reference, so each new LMV or attribute gets its own
            // entry whatever its equals method says.
            Map<DbActivityLastMetricValue, MetricValueForDb<Double>> metricDatabaseIdsToUpdate =
                    Maps.newIdentityHashMap();
            Map<DbActivityAttribute, MetricValueForDb<String>> attributeDatabaseIdsToUpdate =
                    Maps.newIdentityHashMap();

            persistActivity(now, metrics, strAttrs, activity, tem, metricDatabaseIdsToUpdate,
                            attributeDatabaseIdsToUpdate, ACTIVITY_METRICS_TO_IGNORE_FOR_ATTR_TABLES);
            // Generated ids are only read after the commit; saveDatabaseIds requires a
            // non-negative id on every new row.
            tem.commit();
            // Copies the generated LMV ids back into the caller's metric values, so a later call
            // with the same maps updates those rows instead of inserting them again.
            saveDatabaseIds(metricDatabaseIdsToUpdate);
            saveAttributeDatabaseIds(attributeDatabaseIdsToUpdate);
            // Rebuilds the activity's in-memory LMV map from this call's metrics, using the ids
            // saved just above.
            updateLMVs(activity, metrics, now, ACTIVITY_METRICS_TO_IGNORE_FOR_ATTR_TABLES);
        } finally {
            tem.close();
        }
        return activity;
    }

    public DbAttempt persistAttempt(DbActivity activity,
                                    Long attemptDbId, String attemptName,
                                    Instant startTime, Instant endTime, Instant attemptLastUpdateTime,
                                    int taskType, String hostname,
                                    Map<MetricEnum, MetricValueForDb<Double>> metrics)
    {
        Preconditions.checkNotNull(attemptName);
        Preconditions.checkNotNull(activity);
        // The activity's start time must be set and after the epoch, because both attempt
        // partitions are chosen from it.
        Preconditions.checkArgument(null != activity.getBegin() && activity.getBegin().getMillis() > 0);

        DbAttempt attempt = null;
        Instant actStartTime = activity.getBegin();
        // Attempts and their LMVs are placed by the parent activity's start time, not the
        // attempt's own, so all attempts of one activity share the same partitions.
        String attemptPartition = this.partitionDesignator.getPartition(DbAttempt.class, actStartTime);
        String attemptLmvPartition = this.partitionDesignator.getPartition(DbAttemptLastMetricValue.class, actStartTime);

        // No designator is passed here; every attempt operation below receives the partition names
        // computed above.
        TreeEntityManager tem = new TreeEntityManager(this.emf);
        try{
            tem.begin();

            boolean attemptCreated = false;
            // Stays true for a new attempt; for an existing one it is replaced by the result of
            // the field comparison.
            boolean needToUpdate = true;

            attempt = findAttempt(tem, attemptDbId, attemptName, activity, attemptPartition, attemptLmvPartition);

            if(null == attempt)
            {
                attempt = createAttempt(attemptName, startTime, endTime, taskType, activity, hostname);
                attemptCreated = true;
            } else {
                // This comparison also copies any changed begin, end or host onto the found
                // attempt.
                needToUpdate = needToUpdateAttempt(attempt, startTime, endTime, hostname);
            }

            updateMetricsWithDatabaseIds(attempt, metrics);
            // One timestamp is shared by every LMV written in this call.
            Instant now = new Instant();

            Map<DbAttemptLastMetricValue, MetricValueForDb<Double>> metricDatabaseIdsToUpdate = Maps.newIdentityHashMap();
            persistAttempt(now, metrics, attempt, attemptCreated, needToUpdate, tem, metricDatabaseIdsToUpdate,
                           ATTEMPT_METRICS_TO_IGNORE_FOR_ATTR_TABLES, attemptPartition, attemptLmvPartition);
            tem.commit();
            saveDatabaseIds(metricDatabaseIdsToUpdate);
            updateLMVs(attempt, metrics, now, ATTEMPT_METRICS_TO_IGNORE_FOR_ATTR_TABLES);
        }
        catch(RuntimeException e)
        {
            // Any runtime failure, including a failed commit, rolls the transaction back before
            // the exception is rethrown.
            tem.rollback();
            throw e;
        }
        finally
        {
            tem.close();
        }
        return attempt;
    }

    /**
     * Each of begin, end and host is compared null-safely and copied onto the attempt when it
     * differs. For example, the same times with a new host sets the host and returns true, and
     * identical values return false with nothing changed.
     */
    private boolean needToUpdateAttempt(DbAttempt attempt, Instant startTime, Instant endTime, String hostname) {
        Preconditions.checkNotNull(attempt);
        boolean ret = false;
        if(!Objects.equal(attempt.getBegin(), startTime)){
            attempt.setBegin(startTime);
            ret = true;
        }
        if(!Objects.equal(attempt.getEnd(), endTime)){
            attempt.setEnd(endTime);
            ret = true;
        }
        if(!Objects.equal(attempt.getHost(), hostname)){
            attempt.setHost(hostname);
            ret = true;
        }
        return ret;
    }

    private DbAttempt findAttempt(TreeEntityManager tem, Long attemptDbId, String attemptName, DbActivity activity,
                                  String attemptPartition, String attemptLmvPartition) {
        Preconditions.checkNotNull(attemptName);
        Preconditions.checkNotNull(activity);
        Preconditions.checkNotNull(attemptPartition);
        Preconditions.checkNotNull(attemptLmvPartition);

        DbAttempt attempt = null;
        // A known database id takes precedence; otherwise the lookup is by name, in both cases
        // within the given attempt and LMV partitions.
        if(attemptDbId != null) {
            attempt = tem.findAttempt(attemptDbId, attemptPartition, true, attemptLmvPartition);
        } else {
            attempt = tem.findAttemptByName(attemptName, attemptPartition, true, attemptLmvPartition);
        }

        if(null != attempt){
            // Make sure the found attempt points at the given activity.
            attempt.setActivity(activity);
        }
        // Null means no stored attempt, which makes the caller create one.
        return attempt;
    }

    /** Creates or updates the attempt and inserts/updates its last metric values. */
    private void persistAttempt(Instant now, Map<MetricEnum, MetricValueForDb<Double>> metrics,
                                DbAttempt attempt, boolean newAttempt, boolean attemptNeedsUpdate, TreeEntityManager tem,
                                Map<DbAttemptLastMetricValue, MetricValueForDb<Double>> databaseIdsToUpdate,
                                Set<MetricEnum> metricsToIgnore, String attemptPartition,
                                String lmvPartition) {
        Preconditions.checkNotNull(now);
        Preconditions.checkNotNull(attempt);
        Preconditions.checkNotNull(tem);
        Preconditions.checkNotNull(databaseIdsToUpdate);
        Preconditions.checkNotNull(metricsToIgnore);

        List<DbAttemptLastMetricValue> updatesToDo = Lists.newArrayList();

        // Dirty, non-ignored metrics are split: new LMVs go into databaseIdsToUpdate and are added
        // to the attempt, while those already stored go into updatesToDo.
        updateWithRespect(metrics.values(), attempt, now, updatesToDo, databaseIdsToUpdate, metricsToIgnore);

        // A new attempt row is created first, before its LMVs are inserted; an existing attempt is
        // written only when a field changed.
        if (newAttempt) {
            tem.createNewAttempt(attempt, attemptPartition);
        } else if(attemptNeedsUpdate) {
            tem.updateAttempt(attempt, attemptPartition);
        }
        // Inserts the new LMVs collected as map keys; their ids are copied back by the caller
        // after the commit.
        tem.insertAttemptLastMetrics(databaseIdsToUpdate.keySet(), attempt, lmvPartition);
        tem.updateAttemptLastMetrics(updatesToDo, lmvPartition);
    }

    private DbAttempt createAttempt(String attemptName, Instant startTime,
                                    Instant endTime, int taskType, DbActivity activity,
                                    String hostname) {
        Preconditions.checkNotNull(attemptName);
        Preconditions.checkNotNull(activity);

        // The attempt is built only in memory; persistAttempt stores it in the attempt partition.
        DbAttempt attempt = new DbAttempt();
        attempt.setName(attemptName);
        attempt.setBegin(startTime);
        attempt.setEnd(endTime);
        attempt.setAttemptType(taskType);
        attempt.setActivity(activity);
        attempt.setHost(hostname);
        return attempt;
    }

    private <LMV extends AbstractDbLastMetricValue> void updateMetricsWithDatabaseIds(
            AbstractDbTreeEntity<LMV> dbEntity, Map<MetricEnum,  MetricValueForDb<Double>> metrics) {
        Preconditions.checkNotNull(dbEntity);
        Preconditions.checkNotNull(metrics);

        // For each stored LMV, the incoming metric of the same kind gets that LMV's id; incoming
        // metrics with no stored LMV keep whatever id they already had.
        Map<Integer, LMV> lmvs = dbEntity.getLastMetricValues();
        for (LMV lmv: lmvs.values()) {
            MetricValueForDb<Double> metric = metrics.get(lmv.getMetric());
            if (null != metric) {
                metric.setDatabaseId(lmv.getId());
            }
        }
    }

    /**
     * Copies the data from the map of metric values into the map of lmv values.
     * Honors the metricsToIgnore
     */
    private <LMV extends AbstractDbLastMetricValue> void updateLMVs(
            AbstractDbTreeEntity<LMV> dbEntity,
            Map<MetricEnum, MetricValueForDb<Double>> metrics,
            Instant now, Set<MetricEnum> metricsToIgnore)
    {
        Preconditions.checkNotNull(dbEntity);
        Preconditions.checkNotNull(metrics);

        // A fresh map is built, so it replaces the entity's previous LMVs entirely; metrics
        // missing from this call drop out of the in-memory map.
        Map<Integer, LMV> lmvs = Maps.newHashMap();
        for (MetricValueForDb<Double> metric : metrics.values()) {
            if (metricsToIgnore.contains(metric.metric)) {
                continue;
            }

            // Every non-ignored metric is included whether dirty or not, keyed by its unique
            // metric id and carrying the metric's current database id.
            LMV lmv = createEntityLmv(dbEntity, now, metric);
            lmvs.put(metric.metric.getUniqueMetricId(), lmv);
        }
        dbEntity.setLastMetricValues(lmvs);
    }

    public DbActivity tryFindActivity(Long databaseId, String name, boolean retrieveLastMetricValues)
    {
        // At least one of id or name is required; when both are given, only the id is used.
        Preconditions.checkArgument((null != databaseId || null != name));

        DbActivity activity = null;
        TreeEntityManager tem = new TreeEntityManager(this.emf);
        try{
            // The lookup runs in a read-only transaction that is only closed, never committed.
            tem.beginForRollbackAndReadonly();

            if(databaseId != null) {
                activity = tem.findActivity(databaseId, retrieveLastMetricValues);
            } else {
                activity = tem.findActivityByName(name, retrieveLastMetricValues);
            }
        } finally {
            tem.close();
        }
        return activity;
    }

    /**
     * Same lookup as the public overload but inside the caller's transaction, so entities found
     * here take part in its commit.
     */
    private DbActivity tryFindActivity(TreeEntityManager tem, Long databaseId, String name, boolean retrieveLastMetricValues)
    {
        Preconditions.checkArgument(null != databaseId || null != name);

        DbActivity activity;

        if(databaseId != null) {
            activity = tem.findActivity(databaseId, retrieveLastMetricValues);
        } else {
            activity = tem.findActivityByName(name, retrieveLastMetricValues);
        }
        return activity;
    }

    /**
     * If activity is not found, create the activity with initial values provided from parameters.
     */
    private DbActivity findOrCreateDbActivity(Long databaseId, TreeEntityManager tem, String name,
                                              String serviceName, MetricSchema.ActivityType type,
                                              Instant begin, Instant end, Instant modTime,
                                              DbActivity parent){
        Preconditions.checkNotNull(tem);
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(serviceName);

        // The activity is loaded with its LMVs, which updateMetricsWithDatabaseIds needs.
        DbActivity activity = tryFindActivity(tem, databaseId, name, true);

        if(activity == null){
            activity = new DbActivity();
            activity.setServiceName(serviceName);
            activity.setName(name);
            // type is dereferenced only on this path, so it may be null only when the activity
            // already exists.
            activity.setActivityType(type.ordinal());

            // begin is applied only to a newly created activity; an existing activity keeps its
            // stored start time, and a difference is only logged below.
            if (begin != null) {
                activity.setBegin(begin);
            }
        }

        // Sanity
        if (!Objects.equal(activity.getBegin(), begin)) {
            // Throttled log.
            THROTTLED_LOG.info("Activity " + name + " start time changed from {} to {}",
                               activity.getBegin(), begin);
        }

        // end, parent and modTime overwrite stored values only when non-null, so a null argument
        // never clears them.
        if(end != null){
            activity.setEnd(end);
        }
        if(parent != null){
            activity.setParent(parent);
        }
        if(modTime != null)
        {
            activity.setModTime(modTime);
        }
        return activity;
    }

    private void persistActivity(Instant now, Map<MetricEnum,  MetricValueForDb<Double>> metrics,
                                 Map<MetricEnum, MetricValueForDb<String>> strAttrs,
                                 DbActivity activity, TreeEntityManager tem,
                                 Map<DbActivityLastMetricValue, MetricValueForDb<Double>> databaseIdsToUpdate,
                                 Map<DbActivityAttribute, MetricValueForDb<String>> attributeDatabaseIdsToUpdate,
                                 Set<MetricEnum> metricsToIgnore)
    {
        // Collects updates for LMVs that already exist; new ones are added to the activity and
        // recorded in databaseIdsToUpdate.
        List<DbActivityLastMetricValue> updatesToDo = Lists.newArrayList();
        updateWithRespect(metrics.values(), activity, now, updatesToDo, databaseIdsToUpdate, metricsToIgnore);

        for(MetricValueForDb<String> m : strAttrs.values()){
            // Only dirty, non-ignored attributes are written; an existing attribute for the same
            // unique metric id is updated in place, otherwise a new one is attached to the
            // activity.
            if(m.dirty && !metricsToIgnore.contains(m.metric)){
                DbActivityAttribute dbAttr = activity.getActivityAttributes().get(m.metric.getUniqueMetricId());
                if(dbAttr == null) {
                    dbAttr = new DbActivityAttribute();
                    dbAttr.setActivity(activity);
                    dbAttr.setStringAttribute(m.value);
                    dbAttr.setMetric(m.metric);
                    activity.getActivityAttributes().put(m.metric.getUniqueMetricId(), dbAttr);
                } else {
                    dbAttr.setStringAttribute(m.value);
                }
                // Every written attribute is recorded so that its database id can be copied back
                // after the commit.
                attributeDatabaseIdsToUpdate.put(dbAttr, m);
            }
        }

        // The activity is persisted before its LMVs are inserted or updated.
        tem.persistActivity(activity);
        tem.insertActivityLastMetrics(databaseIdsToUpdate.keySet(), activity);
        tem.updateActivityLastMetrics(updatesToDo, activity);
    }

    private <LMV extends AbstractDbLastMetricValue> void updateWithRespect(Collection<
                        MetricValueForDb<Double>> metrics, AbstractDbTreeEntity<LMV> dbEntity,
                        Instant timestamp, List<LMV> updatesToDo,
                        Map<LMV, MetricValueForDb<Double>> databaseIdsToUpdate,
                        Set<MetricEnum> metricsToIgnore) {
        for(MetricValueForDb<Double> m: metrics) {

            // Ignored and unchanged metrics are both skipped, so only dirty metrics reach the
            // database.
            if (metricsToIgnore.contains(m.metric)) {
                // Ignored metrics are not stored as last metric values.
                continue;
            }

            if (!m.dirty) {
                continue;
            }

            // A metric without an id is matched by unique metric id against the entity's loaded
            // LMVs: no match means a new LMV to insert, and a match adopts that LMV's id and falls
            // through to an update.
            if(m.getDatabaseId() == null) {
                LMV lmv = dbEntity.getLastMetricValues().get(m.metric.getUniqueMetricId());

                if(lmv == null)
                {
                    // The new LMV is attached to the entity and recorded so it is inserted and its
                    // generated id copied back after the commit.
                    lmv = dbEntity.addLastMetricValue(m.metric, timestamp, m.value);
                    databaseIdsToUpdate.put(lmv, m);
                    continue;
                }
                m.setDatabaseId(lmv.getId());
            }
            // Updates use a separate LMV object carrying the id, value and timestamp, not the
            // loaded entity. For example, a dirty metric with id 42 produces an update of row 42.
            updatesToDo.add(createEntityLmv(dbEntity, timestamp, m));
        }
    }

    private <LMV extends AbstractDbLastMetricValue> LMV createEntityLmv(
            AbstractDbTreeEntity<LMV> dbEntity,
            Instant timestamp, MetricValueForDb<Double> m) {
        Preconditions.checkNotNull(dbEntity);
        Preconditions.checkNotNull(timestamp);
        Preconditions.checkNotNull(m);

        // Builds a new, unattached LMV of the entity's type; the value is unboxed, so a metric
        // with a null value fails here.
        LMV lmv = dbEntity.createLMV();
        lmv.setId(m.getDatabaseId());
        lmv.setTimestamp(timestamp);
        lmv.setValue(m.value.doubleValue());
        lmv.setMetric(m.metric);
        return lmv;
    }

    private <LMV extends AbstractDbLastMetricValue> void saveDatabaseIds(
        Map<LMV, MetricValueForDb<Double>> databaseIdsToUpdate) {
        for(Map.Entry<LMV, MetricValueForDb<Double>> e: databaseIdsToUpdate.entrySet()) {
            // Called only after the commit; any row without a non-negative id fails with an
            // IllegalStateException before its id is copied.
            Preconditions.checkState(e.getKey().getId() >= 0);
            e.getValue().setDatabaseId(e.getKey().getId());
        }
    }


    private void saveAttributeDatabaseIds(Map<DbActivityAttribute, MetricValueForDb<String>> databaseIdsToUpdate) {
        for(Map.Entry<DbActivityAttribute, MetricValueForDb<String>> e: databaseIdsToUpdate.entrySet()) {
            // Same check and copy as saveDatabaseIds, for string attributes.
            Preconditions.checkState(e.getKey().getId() >= 0);
            e.getValue().setDatabaseId(e.getKey().getId());
        }
    }

    // Config values.
    public Duration getAttemptPurgeDuration() {
        return this.cmonConf.getAttemptPurgeDuration();
    }

    public Duration getActivityPurgeDuration() {
        return this.cmonConf.getActivityPurgeDuration();
    }

    /**
     * Returns true if the start time is set and still lies within the given retention period.
     */
    public static boolean isValidStartTime(Instant startTime, Duration retentionPeriod) {
        Preconditions.checkNotNull(retentionPeriod);
        // A missing start time or one at the epoch counts as unset and is never valid.
        if (null == startTime || 0 == startTime.getMillis()) {
            return false;
        }
        Instant now = new Instant();
        // The start must be strictly after now minus the retention; e.g. with 7 days of retention,
        // a start 8 days ago returns false and one 6 days ago returns true.
        return startTime.isAfter(now.minus(retentionPeriod));
    }

    public boolean isValidActivityStartTime(Instant synDataStartTime) {
        // Checks against the activity retention from this store's configuration, not against a
        // validated or rounded value.
        return isValidStartTime(synDataStartTime, this.cmonConf.getActivityPurgeDuration());
    }
}
