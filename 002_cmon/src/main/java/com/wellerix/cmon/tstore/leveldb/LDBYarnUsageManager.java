/*
 * Keeps one usage record per YARN application in a Guava cache that is bounded by size and access
 * time and mirrored into a versioned LevelDB table, so records survive restarts. The constructor
 * opens the table, rewriting older records through upgradeHandler, builds the cache and then
 * reloads every stored record into it. Metadata updates create records or set their end time,
 * while updateAppUsageData folds hourly usage into those records and sums the same values per
 * pool/user entity and per service entity for the time series store. run, called periodically,
 * reports the on-disk size of the table directory.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.Constants;
import com.wellerix.cmon.firehose.YarnApplicationUtils;
import com.wellerix.cmon.firehose.nozzle.AvroYarnAppUsage;
import com.wellerix.cmon.firehose.nozzle.AvroYarnAppUsageV1;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.polling.yarn.YarnHourlyAppUsageData;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.TsDataType;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.AvroUtil;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Charsets;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.RemovalListener;
import com.google.common.cache.RemovalNotification;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;
import com.google.common.collect.Sets;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;

import org.apache.avro.Schema;
import org.apache.commons.io.FileUtils;
import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Support class for saving all YARN application/container related data.
 *
 */
public class LDBYarnUsageManager extends PeriodicEnterpriseService implements Closeable {

  /**
   * Passed to openVersionedDB together with upgradeHandler, which writes this number as the
   * table's version once it has rewritten the records.
   */
  private static final long SCHEMA_VERSION = 2;
  /**
   * Subdirectory under the configured usage store directory; run also reports it as the table
   * name.
   */
  private static final String YARN_USAGE_MANAGER_TABLE_NAME = "usage";

  private final DB db;
  /**
   * Cache view keyed by application id; addAppUsage writes each entry here and to db, and
   * APP_REMOVAL_LISTENER deletes the db entry when the cache drops it.
   */
  private final ConcurrentMap<String, AvroYarnAppUsage> usage;
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LoggerFactory.getLogger(LDBYarnUsageManager.class),
      Duration.standardMinutes(15L));

  // needed for storing the data we generate
  private final TimeSeriesStore tstore;
  private final File usageStoreDirectory;
  private final String hostId;
  private final String hostname;
  private final String roleName;
  private final String roleType;

  // This removal listener deletes entries from levelDB when they are removed from the Guava cache,
  // to restrict the on-disk store.
  private final RemovalListener<String, AvroYarnAppUsage> APP_REMOVAL_LISTENER = new RemovalListener<String, AvroYarnAppUsage>() {
    @Override
    public void onRemoval(
        RemovalNotification<String, AvroYarnAppUsage> notification) {
      // wasEvicted is true only for expiry, size or collection removals, so explicit removes and
      // replacements are not logged.
      if (notification.wasEvicted()) {
        THROTTLED_LOG.warn(notification.getKey()
            + " was evicted from YARN Usage Manager.");
      }
      // Runs for every removal cause, including a put that replaces an existing key, so each
      // record's db write must come after its cache put.
      db.delete(convertKey(notification.getKey()));
    }
  };

  // Upgrade from schema V1
  @VisibleForTesting
  final LDBUpgradeHandler upgradeHandler = new LDBUpgradeHandler() {
    @Override
    public void upgrade(DB ldb) throws IOException {
      // The writer schema is read from the table itself so old bytes can be resolved against the
      // current AvroYarnAppUsage schema.
      Schema recordSchema = LDBUtils.getRecordSchema(ldb);
      // in case we don't have the schema, then assume that it is the V1 schema
      if (recordSchema == null) {
        THROTTLED_LOG.info("No record schema found.");
        recordSchema = AvroYarnAppUsageV1.SCHEMA$;
      }

      THROTTLED_LOG.info("Upgrading yarn app usage from schema version " + LDBUtils.getSchemaVersion(ldb));

      DBIterator it = ldb.iterator();
      it.seekToFirst();
      int upgradedRecordCnt = 0;
      int purgedRecordCnt = 0;
      while (it.hasNext()) {
        @SuppressWarnings("unchecked")
        Map.Entry<byte[], byte[]> kv = it.next();
        //don't do anything to our meta keys
        if (Arrays.equals(LDBUtils.SCHEMA_VERSION_KEY, kv.getKey()) ||
            Arrays.equals(LDBUtils.RECORD_SCHEMA_KEY, kv.getKey())) {
          continue;
        }

        String appId = getKey(kv.getKey());
        try {
          // Decodes with the stored writer schema and the current reader schema, then re-encodes
          // in the current schema under the same key.
          AvroYarnAppUsage appUsage = AvroUtil.specificFromBinary(
              recordSchema, AvroYarnAppUsage.SCHEMA$, kv.getValue());
          ldb.put(convertKey(appId), AvroUtil.specificToBinary(appUsage));
          upgradedRecordCnt++;
        } catch (RuntimeException ex) {
          THROTTLED_LOG.info("Failed to deserialize the binary to the record");
          ldb.delete(convertKey(appId));
          purgedRecordCnt++;
        }
      }

      // The new schema and version are stamped only after every record has been rewritten or
      // purged.
      LDBUtils.writeRecordSchema(ldb, AvroYarnAppUsage.SCHEMA$);
      LDBUtils.writeSchemaVersion(ldb, SCHEMA_VERSION);

      THROTTLED_LOG.info("Upgraded " + upgradedRecordCnt + " yarn app usage records to schema version "
                         + SCHEMA_VERSION + " and purged " + purgedRecordCnt + " yarn app usage records");
    }
  };

  public LDBYarnUsageManager(CMONConfiguration cmonConf, TimeSeriesStore tstore,
      ReadOnlyRoleDescriptor smonRole, ReadOnlyHostDescriptor smonHost) throws IOException {
    super(Constants.LDB_RESOURCE_METRICS_WRITE_FREQUENCY, LDBYarnUsageManager.class.getName());
    // This is the same directory whose size run reports.
    this.usageStoreDirectory = new File(cmonConf.getYarnUsageStoreDirectory(), YARN_USAGE_MANAGER_TABLE_NAME);

    // upgradeHandler is a field initializer, so it already exists here; field initializers run
    // before the constructor body.
    this.db = LDBUtils.openVersionedDB(JniDBFactory.factory,
        usageStoreDirectory.getAbsolutePath(), SCHEMA_VERSION, AvroYarnAppUsage.SCHEMA$,
        upgradeHandler);
    // Records untouched for the configured period or beyond the maximum count drop out, and either
    // way the listener deletes them from LevelDB.
    this.usage = CacheBuilder.newBuilder().
        expireAfterAccess(cmonConf.getYarnUsageAppsExpirationMs().getMillis(), TimeUnit.MILLISECONDS)
        .maximumSize(cmonConf.getMaxYarnUsageApps()).removalListener(APP_REMOVAL_LISTENER).build().asMap();
    this.tstore = tstore;
    this.hostId = smonHost.getHostId();
    this.hostname = smonHost.getName();
    this.roleName = smonRole.getName();
    this.roleType = smonRole.getRoleType();

    // Must follow the cache construction, because initialize fills that cache from db.
    initialize();
  }

  private byte[] convertKey(String appId) {
    return appId.getBytes(Charsets.UTF_8);
  }

  @VisibleForTesting
  String getKey(byte[] appIdBytes) {
    return new String(appIdBytes, Charsets.UTF_8);
  }

  /**
   * Loads every stored record; if the table holds more than the configured maximum, the size bound
   * evicts some during the load and the listener deletes them from LevelDB.
   */
  private void initialize() {
    Instant start = Instant.now();

    DBIterator it = db.iterator();
    it.seekToFirst();
    while (it.hasNext()) {
      @SuppressWarnings("unchecked")
      Map.Entry<byte[], byte[]> kv = it.next();
      //don't do anything to our meta keys
      if (Arrays.equals(LDBUtils.SCHEMA_VERSION_KEY, kv.getKey()) ||
          Arrays.equals(LDBUtils.RECORD_SCHEMA_KEY, kv.getKey())) {
        continue;
      }

      String appId = getKey(kv.getKey());
      // Decodes with the class schema only, relying on the open having left every record in the
      // current schema.
      AvroYarnAppUsage appUsage = AvroUtil.specificFromBinary(
          AvroYarnAppUsage.class, kv.getValue());
      usage.put(appId, appUsage);
    }

    Instant end = Instant.now();
    THROTTLED_LOG.info("Loaded " + usage.size() + " applications from usage table in "
                       + new Duration(start, end).getMillis() + " msecs.");
  }

  /**
   * The cache put comes first: replacing an existing key fires the listener's delete, and the
   * db.put below rewrites the record.
   */
  private void addAppUsage(String appId, AvroYarnAppUsage appUsage) {
    usage.put(appId, appUsage);

    // write to db
    db.put(convertKey(appId), AvroUtil.specificToBinary(appUsage));
  }

  private void addApp(String appId, AvroYarnApplicationDetails appDetails) {
    addAppUsage(appId, YarnApplicationUtils.createAvroYarnAppUsage(appDetails));
  }

  /**
   * Records an application only the first time it is seen; an existing record is left unchanged.
   */
  public void updateExecutingAppMetadata(AvroYarnApplicationDetails appDetails) {
    // This key is what updateAppUsageData must find in usage for that application's hourly data to
    // count.
    String appId = YarnApplicationUtils.jobToApplicationId(appDetails.getApplication().getId());
    AvroYarnAppUsage appUsage = usage.get(appId);

    if (appUsage != null) {
      // in theory we should actually check to the data, because if for instance
      // a rogue user submitted a new job with the same id but different information,
      // then that will be missed here.
      return;
    }

    // ok, so new entry
    addApp(appId, appDetails);
  }

  /**
   * With no record it creates one from the details; with a record lacking an end time it copies
   * the end time in and rewrites it; a record that already has an end time is left as is.
   */
  public void updateCompletedAppMetadata(AvroYarnApplicationDetails appDetails) {
    String appId = YarnApplicationUtils.jobToApplicationId(appDetails.getApplication().getId());
    AvroYarnAppUsage appUsage = usage.get(appId);

    if (appUsage != null && appUsage.getEndTimeMs() != null) {
      // in theory we should actually check to the data, because if for instance
      // a rogue user submitted a new job with the same id but different information,
      // then that will be missed here.
      return;
    }

    if (appUsage == null) {
      addApp(appId, appDetails);
    } else {
      appUsage.setEndTimeMs(appDetails.getApplication().getEndTimeMs());
      addAppUsage(appId, appUsage);
    }
  }

  /**
   * Adds value into metrics[entity][timestamp][metric], creating the inner maps on demand, so
   * repeated calls sum; for example 100 and 50 memory seconds for one entity and hour give 150.
   */
  private void updateMetrics(Map<TimeSeriesMetadataStore.TimeSeriesEntity, Map<Instant, Map<MetricDescription, Double>>> metrics,
      TimeSeriesMetadataStore.TimeSeriesEntity entity, Instant timestamp, MetricDescription metric, Double value) {
    if (!metrics.containsKey(entity)) {
      metrics.put(entity, Maps.<Instant, Map<MetricDescription, Double>>newHashMap());
    }
    Map<Instant, Map<MetricDescription, Double>> entityMap = metrics.get(entity);
    if (!entityMap.containsKey(timestamp)) {
      entityMap.put(timestamp, Maps.<MetricDescription, Double>newHashMap());
    }
    Map<MetricDescription, Double> metricMap = entityMap.get(timestamp);
    double val = 0;
    if (metricMap.containsKey(metric)) {
      val = metricMap.get(metric).doubleValue();
    }
    val += value;
    metricMap.put(metric, val);
  }

  /**
   * Returns the records of applications whose end time is at or before a usage timestamp seen in
   * this call, after removing them from the cache and, through the listener, from LevelDB.
   */
  public synchronized Map<String, AvroYarnAppUsage> updateAppUsageData(
      String yarnService, Multimap<String, YarnHourlyAppUsageData> data) {
    Map<String, AvroYarnAppUsage> ret = Maps.newHashMap();

    TimeSeriesEntity yarnEntity = TimeSeriesEntityRetriever.getService(tstore, yarnService);

    // entity -> timestamp -> metric -> value
    Map<TimeSeriesEntity, Map<Instant, Map<MetricDescription, Double>>> metrics = Maps.newHashMap();
    Set<String> appsWithoutMetadata = Sets.newHashSet();
    Set<String> appsWithMetadata = Sets.newHashSet();
    Set<String> appsToDelete = Sets.newHashSet();
    // An application with several hours of data appears once per hour, and its record accumulates
    // all of them.
    for (Map.Entry<String, YarnHourlyAppUsageData> kv : data.entries()) {
      String appId = kv.getKey();
      AvroYarnAppUsage appUsage = usage.get(appId);
      // Usage lacking a record, pool or user is counted in appsWithoutMetadata only; its values
      // reach neither the record nor the metrics.
      if (appUsage == null) {
        appsWithoutMetadata.add(appId);
        THROTTLED_LOG.warn("Got usage for " + appId + " without existing metadata");
        continue;
      }

      if (appUsage.getPool() == null) {
        appsWithoutMetadata.add(appId);
        THROTTLED_LOG.warn("Pool is missing for " + appId);
        continue;
      }

      if (appUsage.getUser() == null) {
        appsWithoutMetadata.add(appId);
        THROTTLED_LOG.warn("User is missing for " + appId);
        continue;
      }

      appsWithMetadata.add(appId);

      TimeSeriesEntity poolUserEntity = TimeSeriesEntityBuilder.getOrCreateYarnPoolUser(tstore,
          yarnService, appUsage.getPool(), appUsage.getUser());
      YarnHourlyAppUsageData usageData = kv.getValue();

      // memory seconds
      Instant ts = usageData.getUsageTimestamp();
      double  valToAdd = usageData.getUsedMemorySeconds();
      MetricEnum metricToAdd = MetricSchema.getCurrentSchema().getMetricEnumByName(
          "yarn_reports_containers_used_memory");
      // A null total means no usage yet, so the first value becomes the total; 3600 followed by
      // 1800 gives 5400. The sums below follow the same pattern.
      appUsage.setUsedMemorySeconds(appUsage.getUsedMemorySeconds() == null
          ? valToAdd : appUsage.getUsedMemorySeconds().doubleValue() + valToAdd);
      updateMetrics(metrics, poolUserEntity, ts, metricToAdd, valToAdd);
      updateMetrics(metrics, yarnEntity, ts, metricToAdd, valToAdd);

      // memory max
      double usedMemoryMax = usageData.getUsedMemoryMax();
      // The peak is the largest hourly maximum seen, not a sum.
      appUsage.setUsedMemoryMax(appUsage.getUsedMemoryMax() == null
          ? usedMemoryMax : Math.max(appUsage.getUsedMemoryMax().doubleValue(), usedMemoryMax));

      // cpu seconds
      valToAdd = usageData.getUsedCpuSeconds();
      metricToAdd = MetricSchema.getCurrentSchema().getMetricEnumByName(
          "yarn_reports_containers_used_cpu");
      appUsage.setUsedCpuSeconds(appUsage.getUsedCpuSeconds() == null
          ? valToAdd : appUsage.getUsedCpuSeconds().doubleValue() + valToAdd);
      updateMetrics(metrics, poolUserEntity, ts, metricToAdd, valToAdd);
      updateMetrics(metrics, yarnEntity, ts, metricToAdd, valToAdd);

      // vcore seconds
      valToAdd = usageData.getUsedVcoreSeconds();
      metricToAdd = MetricSchema.getCurrentSchema().getMetricEnumByName(
          "yarn_reports_containers_used_vcores");
      appUsage.setUsedVcoreSeconds(appUsage.getUsedVcoreSeconds() == null
          ? valToAdd : appUsage.getUsedVcoreSeconds().doubleValue() + valToAdd);
      updateMetrics(metrics, poolUserEntity, ts, metricToAdd, valToAdd);
      updateMetrics(metrics, yarnEntity, ts, metricToAdd, valToAdd);

      // allocated memory seconds
      valToAdd = usageData.getAllocatedMemorySeconds();
      metricToAdd = MetricSchema.getCurrentSchema().getMetricEnumByName(
          "yarn_reports_containers_allocated_memory");
      appUsage.setAllocatedMemorySeconds(appUsage.getAllocatedMemorySeconds() == null
          ? valToAdd : appUsage.getAllocatedMemorySeconds().doubleValue() + valToAdd);
      updateMetrics(metrics, poolUserEntity, ts, metricToAdd, valToAdd);
      updateMetrics(metrics, yarnEntity, ts, metricToAdd, valToAdd);

      // allocated vcore seconds
      valToAdd = usageData.getAllocatedVcoreSeconds();
      metricToAdd = MetricSchema.getCurrentSchema().getMetricEnumByName(
          "yarn_reports_containers_allocated_vcores");
      appUsage.setAllocatedVcoreSeconds(appUsage.getAllocatedVcoreSeconds() == null
          ? valToAdd : appUsage.getAllocatedVcoreSeconds().doubleValue() + valToAdd);
      updateMetrics(metrics, poolUserEntity, ts, metricToAdd, valToAdd);
      updateMetrics(metrics, yarnEntity, ts, metricToAdd, valToAdd);

      // Only advances a time that is already set; a null last-update time stays null here.
      if (appUsage.getLastUsageUpdateTimeMs() != null && new Instant(appUsage.getLastUsageUpdateTimeMs()).isBefore(ts)) {
        appUsage.setLastUsageUpdateTimeMs(ts.getMillis());
      }

      // usage at or after the app's end time: the app metadata is removed
      if (appUsage.getEndTimeMs() != null) {
        Instant endTime = new Instant(appUsage.getEndTimeMs());
        // For example, an end time of 10:30 with usage at 11:00 marks the application for removal,
        // while usage at 10:00 does not.
        if (endTime.isBefore(ts) || endTime.isEqual(ts)) {
          appsToDelete.add(appId);
        }
      }

      // store updated metadata
      addAppUsage(appId, appUsage);
    }

    // write metrics
    int ingestCounter = 0;
    // Each entity and timestamp gets one write carrying all of that hour's metrics, and
    // ingestCounter counts these writes, not individual metrics.
    for (Map.Entry<TimeSeriesEntity, Map<Instant, Map<MetricDescription, Double>>> kv
          : metrics.entrySet()) {
      for (Map.Entry<Instant, Map<MetricDescription, Double>> kv2
            : kv.getValue().entrySet()) {
        tstore.write(kv.getKey(), kv2.getKey(), kv2.getValue(), TsDataType.REPORTS);
        ingestCounter++;
      }
    }

    // These counts are of distinct application ids in this call, regardless of how many hours each
    // one reported.
    if (!appsWithoutMetadata.isEmpty()) {
      tstore.write(yarnEntity, Instant.now(), ImmutableMap.of(MetricSchema.
          getCurrentSchema().getMetricEnumByName("yarn_reports_usage_apps_without_metadata"),
          Double.valueOf(appsWithoutMetadata.size())), TsDataType.REPORTS);
      ingestCounter++;
    }

    if (!appsWithMetadata.isEmpty()) {
      tstore.write(yarnEntity, Instant.now(), ImmutableMap.of(MetricSchema.
          getCurrentSchema().getMetricEnumByName("yarn_reports_usage_apps_with_metadata"),
          Double.valueOf(appsWithMetadata.size())), TsDataType.REPORTS);
      ingestCounter++;
    }

    THROTTLED_LOG.info("Inserted " + ingestCounter + " new metrics to reports table.");

    // Removal happens after the metrics are written; the containsKey check keeps an entry the
    // cache has already dropped out of ret.
    for (String appId : appsToDelete) {
      if (usage.containsKey(appId)) {
        ret.put(appId, usage.remove(appId));
      }
    }
    return ret;
  }

  @Override
  public void close() throws IOException {
    db.close();
  }

  @VisibleForTesting
  DB getDB() {
    return db;
  }

  /**
   * This method returns the ConcurrentMap backing the guava Cache. This is needed for testing some
   * functionality.
   */
  @VisibleForTesting
  ConcurrentMap<String, AvroYarnAppUsage> getUsageMap() {
    return usage;
  }

  // This method is responsible for reporting the size of the usage store directory to the tstore
  @Override
  public void run() {
    // Sums file sizes in the directory and its subdirectories.
    long size = FileUtils.sizeOfDirectory(usageStoreDirectory);
    // Gets or creates the entity for this table, identified by role, host and directory path, then
    // records the size in bytes as CAPACITY_USED.
    TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateTimeSeriesTable(tstore, roleName, roleType,
        hostId, hostname, "yarn-application-monitoring", LDBTimeSeriesRollup.RAW, YARN_USAGE_MANAGER_TABLE_NAME, usageStoreDirectory.getAbsolutePath());
    tstore.write(entity, Instant.now(), ImmutableMap.of(MetricEnum.CAPACITY_USED, (double) size));
  }
}
