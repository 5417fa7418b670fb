/*
 * Tests the LevelDB-backed YARN usage manager against a real temporary database and a mocked
 * time-series store. Setup builds a manager whose mocked config caps tracked apps at MAX_APPS, and
 * whose store returns fixed entities for the service and two pool-user names. Tests feed the
 * manager app metadata and hourly usage. They then check the in-memory map, the on-disk rows read
 * back by getLDBTableContents, and the writes the mocked store received, through
 * verifyTstoreMetricWritten. The upgrade tests plant schema-version-1 rows directly in the
 * manager's DB, run its upgrade handler, and check the rows with compareResults.
 */
package com.wellerix.cmon.tstore.leveldb;

import static com.wellerix.cmon.MetricSchema.getCurrentSchema;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesStoreTestBase;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.Constants;
import com.wellerix.cmon.firehose.nozzle.AvroYarnAppUsage;
import com.wellerix.cmon.firehose.nozzle.AvroYarnAppUsageV1;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.polling.yarn.YarnHourlyAppUsageData;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.AvroUtil;
import com.google.common.base.Charsets;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Maps;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.rules.TestName;

/**
 * Exercises the LDBYarnUsageManager.
 */
public class LDBYarnUsageManagerTest {
  private LDBYarnUsageManager usageManager;
  private TimeSeriesStore tstore;
  /**
   * Cap on tracked apps, passed to the manager through the mocked config;
   * testUpdateExecutingAppMetadata adds one app past it.
   */
  private static final int MAX_APPS = 5;
  /**
   * Distinct mocked entities the store hands back, so each verify call can tell which entity a
   * write was aimed at.
   */
  private TimeSeriesMetadataStore.TimeSeriesEntity yarnEntity;
  private TimeSeriesMetadataStore.TimeSeriesEntity poolUserFooEntity;
  private TimeSeriesMetadataStore.TimeSeriesEntity poolUserBarEntity;
  private static final String YARN = "YARN-1";
  private static final String POOL = "root.pool";
  private static final String USER_FOO = "foo";
  private static final String USER_BAR = "bar";

  @Before
  public void setup() throws IOException, NoSuchAlgorithmException {
    MetricSchema.initializeSchemaForTests();
    File ldbFile = TimeSeriesStoreTestBase.getTempLDBDirectory(new TestName());
    CMONConfiguration conf = mock(CMONConfiguration.class);
    when(conf.getYarnUsageStoreDirectory()).thenReturn(ldbFile.getPath());
    when(conf.getYarnUsageAppsExpirationMs())
        .thenReturn(new Duration(Constants.DEFAULT_YARN_USAGE_APPS_EXPIRATION_MS));
    when(conf.getMaxYarnUsageApps()).thenReturn(MAX_APPS);
    tstore = mock(TimeSeriesStore.class);
    // Each of these mocks ensures that when we call lookupTimeSeriesEntity(type, name),
    // a specific entity will be returned.
    yarnEntity = mock(TimeSeriesMetadataStore.TimeSeriesEntity.class);
    when(tstore.lookupTimeSeriesEntity(MonitoringTypes.SERVICE_ENTITY_TYPE, YARN))
        .thenReturn(yarnEntity);
    poolUserFooEntity = mock(TimeSeriesMetadataStore.TimeSeriesEntity.class);
    // Pool-user entities are looked up by service, pool and user joined with colons, such as
    // "YARN-1:root.pool:foo"; any other lookup gets Mockito's default null.
    when(tstore.lookupTimeSeriesEntity(MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE,
        String.format("%s:%s:%s", YARN, POOL, USER_FOO))).thenReturn(poolUserFooEntity);
    poolUserBarEntity = mock(TimeSeriesMetadataStore.TimeSeriesEntity.class);
    when(tstore.lookupTimeSeriesEntity(MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE,
        String.format("%s:%s:%s", YARN, POOL, USER_BAR))).thenReturn(poolUserBarEntity);

    usageManager = new LDBYarnUsageManager(conf, tstore,
        mock(ReadOnlyRoleDescriptor.class), mock(ReadOnlyHostDescriptor.class));
  }

  @After
  public void clear() throws IOException {
    // Running in @After closes the manager even when a test fails partway through its assertions.
    usageManager.close();
  }

  /**
   * Builds mocked details with the pool fixed to POOL; endTimeMs is null for apps still running
   * and set for those passed to updateCompletedAppMetadata.
   */
  private AvroYarnApplicationDetails makeDetails(String appId, long startTimeMs, String user, Long endTimeMs) {
    // orig app details
    AvroYarnApplicationDetails appDetails = mock(AvroYarnApplicationDetails.class);
    AvroYarnApplication app = mock(AvroYarnApplication.class);
    when(appDetails.getApplication()).thenReturn(app);

    when(app.getId()).thenReturn(appId);
    when(app.getUser()).thenReturn(user);
    when(app.getPool()).thenReturn(POOL);
    when(app.getStartTimeMs()).thenReturn(startTimeMs);
    when(app.getEndTimeMs()).thenReturn(endTimeMs);
    return appDetails;
  }

  /**
   * Function for retrieving the "on disk" contents of the LDB table
   */
  private Map<String, AvroYarnAppUsage> getLDBTableContents() {
    Map<String, AvroYarnAppUsage> ret = Maps.newHashMap();
    DBIterator it = usageManager.getDB().iterator();
    // Walks every key from the first, decodes keys with the manager's own getKey and values as
    // AvroYarnAppUsage, so the result is keyed by app id.
    for (it.seekToFirst(); it.hasNext();) {
      Map.Entry<byte[], byte[]> kv = it.next();
      // Both metadata keys live in the same DB as the app rows, so without this skip they would be
      // decoded as usage records.
      if (Arrays.equals(LDBUtils.SCHEMA_VERSION_KEY, kv.getKey()) ||
          Arrays.equals(LDBUtils.RECORD_SCHEMA_KEY, kv.getKey())) {
        // bypass the schema key
        continue;
      }
      String appId = usageManager.getKey(kv.getKey());
      AvroYarnAppUsage appUsage = AvroUtil.specificFromBinary(AvroYarnAppUsage.class, kv.getValue());
      ret.put(appId, appUsage);
    }
    return ret;
  }

  /**
   * We have a cap of only MAX_APPS for our usage map. Add apps over the limit and see that the
   * old ones don't get stored
   */
  @Test
  public void testUpdateExecutingAppMetadata() {
    // Fills the store to exactly MAX_APPS running apps, with ids application0 through
    // application4.
    for (int i = 0; i < MAX_APPS; i++) {
      usageManager.updateExecutingAppMetadata(makeDetails("application" + String.valueOf(i), 1, "foo", null));
    }
    assertEquals(5, usageManager.getUsageMap().size());
    assertEquals(MAX_APPS, getLDBTableContents().size());

    // add some more
    usageManager.updateExecutingAppMetadata(makeDetails("application_9999", 1, "foo", null));
    // One app over the cap still leaves MAX_APPS entries, both in the usage map and on disk, so an
    // entry is dropped from each.
    assertEquals(MAX_APPS, usageManager.getUsageMap().size());
    assertEquals(MAX_APPS, getLDBTableContents().size());
    assertFalse(usageManager.getUsageMap().containsKey("application_0"));
    assertFalse(getLDBTableContents().containsKey("application_0"));
  }

  /**
   * and a bit of help to verify the mocked behavior.
   */
  private void verifyTstoreMetricWritten(TimeSeriesMetadataStore.TimeSeriesEntity entity,
      long ts, double usedMemory, double usedCpu, double usedVcores,
      double allocatedMemory, double allocatedVcores) {
    // ImmutableMap equality ignores insertion order, so this matches the manager's map only if it
    // holds exactly these five metrics with these values.
    Map<MetricEnum, Double> values = ImmutableMap.of(
        getCurrentSchema().getMetricEnumByName("yarn_reports_containers_used_memory"), usedMemory,
        getCurrentSchema().getMetricEnumByName("yarn_reports_containers_used_cpu"), usedCpu,
        getCurrentSchema().getMetricEnumByName("yarn_reports_containers_used_vcores"), usedVcores,
        getCurrentSchema().getMetricEnumByName("yarn_reports_containers_allocated_memory"), allocatedMemory,
        getCurrentSchema().getMetricEnumByName("yarn_reports_containers_allocated_vcores"), allocatedVcores);
    // Mockito's verify defaults to exactly one matching call, so this fails if the write with
    // these arguments happened zero times or more than once.
    verify(tstore).write(entity, new Instant(ts), values, TimeSeriesDataStore.TsDataType.REPORTS);
  }

  /**
   * Get an AvroYarnAppUsageV1 sample for testing.
   */
  private AvroYarnAppUsageV1 getAppUsageV1Sample() {
    // Version-1 record with values (start 1, end 10, 1.1 and 2.1) that differ from the new-format
    // sample, so compareResults can tell the two rows apart.
    AvroYarnAppUsageV1 appUsageV1 = new AvroYarnAppUsageV1();
    appUsageV1.setUser("foo");
    appUsageV1.setPool("root.pool");
    appUsageV1.setStartTimeMs(1L);
    appUsageV1.setEndTimeMs(10L);
    appUsageV1.setUsedMemorySeconds(1.1);
    appUsageV1.setUsedVcoreSeconds(2.1);
    return appUsageV1;
  }

  /**
   * Get an AvroYarnAppUsage sample for testing.
   */
  private AvroYarnAppUsage getAppUsageSample() {
    // New-format sample whose numbers (start 2, end 20, 1.2 and 2.2) differ from the V1 sample.
    AvroYarnAppUsage appUsage = new AvroYarnAppUsage();
    appUsage.setUser("foo");
    appUsage.setPool("root.pool");
    appUsage.setStartTimeMs(2L);
    appUsage.setEndTimeMs(20L);
    appUsage.setUsedMemorySeconds(1.2);
    appUsage.setUsedVcoreSeconds(2.2);
    return appUsage;
  }

  /**
   * Checks every app row in db against the sample it was written from, and returns how many keys
   * it iterated, the two metadata keys included; any app id other than old_app_1 or new_app_1
   * fails the test.
   */
  private int compareResults(DB db) {
    AvroYarnAppUsageV1 appUsageV1Sample = getAppUsageV1Sample();
    AvroYarnAppUsage appUsageSample = getAppUsageSample();

    DBIterator it = db.iterator();
    int recordNum = 0;
    for (it.seekToFirst(); it.hasNext();) {
      // Counted before the metadata skip, so a DB with one app row and both metadata keys returns
      // 3.
      recordNum++;
      Map.Entry<byte[], byte[]> kv = it.next();
      if (Arrays.equals(LDBUtils.SCHEMA_VERSION_KEY, kv.getKey()) ||
          Arrays.equals(LDBUtils.RECORD_SCHEMA_KEY, kv.getKey())) {
        // bypass the schema key
        continue;
      }
      String appId = usageManager.getKey(kv.getKey());
      if ("old_app_1".equals(appId)) {
        // Reading the old row with the new record class checks that the upgrade rewrote its bytes;
        // only the fields the V1 sample sets are compared.
        AvroYarnAppUsage appUsage = AvroUtil.specificFromBinary(AvroYarnAppUsage.class, kv.getValue());
        assertEquals(appUsageV1Sample.getUser(), appUsage.getUser());
        assertEquals(appUsageV1Sample.getPool(), appUsage.getPool());
        assertEquals(appUsageV1Sample.getStartTimeMs(), appUsage.getStartTimeMs());
        assertEquals(appUsageV1Sample.getEndTimeMs(), appUsage.getEndTimeMs());
        assertEquals(appUsageV1Sample.getUsedMemorySeconds(), appUsage.getUsedMemorySeconds(), 0.0001);
        assertEquals(appUsageV1Sample.getUsedVcoreSeconds(), appUsage.getUsedVcoreSeconds(), 0.0001);
      } else if ("new_app_1".equals(appId)) {
        AvroYarnAppUsage appUsage = AvroUtil.specificFromBinary(AvroYarnAppUsage.class, kv.getValue());
        assertEquals(appUsageSample.getUser(), appUsage.getUser());
        assertEquals(appUsageSample.getPool(), appUsage.getPool());
        assertEquals(appUsageSample.getStartTimeMs(), appUsage.getStartTimeMs());
        assertEquals(appUsageSample.getEndTimeMs(), appUsage.getEndTimeMs());
        assertEquals(appUsageSample.getUsedMemorySeconds(), appUsage.getUsedMemorySeconds(), 0.0001);
        assertEquals(appUsageSample.getUsedVcoreSeconds(), appUsage.getUsedVcoreSeconds(), 0.0001);
      } else {
        fail("invalid appId: " + appId);
      }
    }
    return recordNum;
  }

  /**
   * Test the upgrade app usage from the v1 schema without AvroYarnAppUsage as the record schema
   */
  @Test
  public void testUpgradeAppUsageV1DataWithoutSchema() throws IOException {
    AvroYarnAppUsageV1 appUsageV1 = getAppUsageV1Sample();

    // Writes go straight into the manager's open DB, bypassing its API, so version-1 data can be
    // planted.
    DB db = usageManager.getDB();
    // The data is written with the old schema version
    LDBUtils.writeSchemaVersion(db, 1L);
    // delete the record schema
    db.delete(LDBUtils.RECORD_SCHEMA_KEY);

    db.put("old_app_1".getBytes(Charsets.UTF_8), AvroUtil.specificToBinary(appUsageV1));
    assertEquals(1L,
        LDBUtils.getSchemaVersion(db).longValue());

    // The upgrade is run by hand on the planted data; afterwards the version is 2 and the record
    // schema key holds the new schema, even though it was deleted beforehand.
    usageManager.upgradeHandler.upgrade(db);
    assertEquals(2L,
        LDBUtils.getSchemaVersion(db).longValue());
    assertEquals(AvroYarnAppUsage.SCHEMA$, LDBUtils.getRecordSchema(db));

    // Verify the upgraded records.
    assertEquals(3, compareResults(db));
  }

  /**
   * Test the upgrade app usage from the v1 schema with AvroYarnAppUsageV1 schema as the record schema
   */
  @Test
  public void testUpgradeAppUsageV1DataWithV1Schema() throws IOException {
    AvroYarnAppUsageV1 appUsageV1 = getAppUsageV1Sample();

    DB db = usageManager.getDB();
    LDBUtils.writeSchemaVersion(db, 1L);
    // Unlike the previous test, the record schema key names the V1 schema; both starting states
    // must end in the same upgraded result.
    LDBUtils.writeRecordSchema(db, AvroYarnAppUsageV1.SCHEMA$);

    db.put("old_app_1".getBytes(Charsets.UTF_8), AvroUtil.specificToBinary(appUsageV1));

    assertEquals(1L,
        LDBUtils.getSchemaVersion(db).longValue());

    usageManager.upgradeHandler.upgrade(db);
    assertEquals(2L,
        LDBUtils.getSchemaVersion(db).longValue());
    assertEquals(AvroYarnAppUsage.SCHEMA$, LDBUtils.getRecordSchema(db));

    // Verify the upgraded records.
    assertEquals(3, compareResults(db));
  }

  /**
   * Test the upgrade app usage with mixed old and new data
   */
  @Test
  public void testUpgradeAppUsageWithMixedData() throws IOException {
    AvroYarnAppUsageV1 appUsageV1 = getAppUsageV1Sample();
    AvroYarnAppUsage appUsage = getAppUsageSample();

    DB db = usageManager.getDB();
    LDBUtils.writeSchemaVersion(db, 1L);
    // delete the record schema
    db.delete(LDBUtils.RECORD_SCHEMA_KEY);

    // One row in V1 bytes and one already in the new format sit under the same version-1 marker,
    // and both must decode correctly after the upgrade.
    db.put("old_app_1".getBytes(Charsets.UTF_8), AvroUtil.specificToBinary(appUsageV1));
    db.put("new_app_1".getBytes(Charsets.UTF_8), AvroUtil.specificToBinary(appUsage));
    assertEquals(1L,
        LDBUtils.getSchemaVersion(db).longValue());

    usageManager.upgradeHandler.upgrade(db);
    assertEquals(2L,
        LDBUtils.getSchemaVersion(db).longValue());
    assertEquals(AvroYarnAppUsage.SCHEMA$, LDBUtils.getRecordSchema(db));

    // Four keys: the two metadata keys plus old_app_1 and new_app_1.
    assertEquals(4, compareResults(db));
  }

  @Test
  public void testUpdateAppUsageData() {
    // Three running apps in POOL, two for user foo and one for bar.
    usageManager.updateExecutingAppMetadata(makeDetails("application_1", 1, USER_FOO, null));
    usageManager.updateExecutingAppMetadata(makeDetails("application_2", 2, USER_FOO, null));
    usageManager.updateExecutingAppMetadata(makeDetails("application_3", 3, USER_BAR, null));
    assertEquals(3, getLDBTableContents().size());

    Multimap<String, YarnHourlyAppUsageData> usageData = LinkedHashMultimap.create();
    // The second through sixth constructor arguments are the five usage values, and the last is
    // the hour's timestamp, as the sums verified below show.
    usageData.put("application_1", new YarnHourlyAppUsageData(1, 1, 2, 3, 4, 5, 6));
    usageData.put("application_2", new YarnHourlyAppUsageData(10, 10, 20, 30, 40, 50, 6));
    usageData.put("application_3", new YarnHourlyAppUsageData(100, 100, 200, 300, 400, 500, 6));
    usageManager.updateAppUsageData(YARN, usageData);

    // Apps 1 and 2 share pool and user, so their hour-6 values are summed into one write: 1+10=11,
    // 2+20=22 and so on.
    verifyTstoreMetricWritten(poolUserFooEntity, 6, 11, 22, 33, 44, 55);
    verifyTstoreMetricWritten(poolUserBarEntity, 6, 100, 200, 300, 400, 500);
    // The service entity sums all three apps for the hour: 1+10+100=111 used memory.
    verifyTstoreMetricWritten(yarnEntity, 6, 111, 222, 333, 444, 555);
    // Usage updates alone remove nothing, so all three running apps stay stored.
    assertEquals(3, getLDBTableContents().size());

    // mark the apps finished.
    usageManager.updateCompletedAppMetadata(makeDetails("application_1", 1, USER_FOO, 50L));
    usageManager.updateCompletedAppMetadata(makeDetails("application_2", 2, USER_FOO, 10L));
    usageManager.updateCompletedAppMetadata(makeDetails("application_3", 3, USER_BAR, 15L));

    // The end times just set are 50, 10 and 15, and the latest hour in the next batch is 15.
    usageData.clear();
    usageData.put("application_1", new YarnHourlyAppUsageData(1001, 1001, 1002, 1003, 1004, 1005, 15));
    usageData.put("application_2", new YarnHourlyAppUsageData(111, 111, 222, 333, 444, 555, 15));
    usageData.put("application_3", new YarnHourlyAppUsageData(1, 1, 2, 3, 4, 5, 15));
    // A second entry for application_3, at hour 10; the LinkedHashMultimap keeps both, so one app
    // can report several hours in one call.
    usageData.put("application_3", new YarnHourlyAppUsageData(11, 11, 22, 33, 44, 55, 10));
    // Per the assertions below, application_2 (end 10) and application_3 (end 15) come back
    // finished, while application_1 (end 50) does not.
    Map<String, AvroYarnAppUsage> finished = usageManager.updateAppUsageData(YARN, usageData);

    // two apps finished
    assertEquals(2, finished.size());
    checkUsage(10+111, 20+222, 30+333, 40+444, 50+555, finished.get("application_2"));
    // application_3's totals span both batches: 100+1+11=112 used memory, written here as 1+111.
    checkUsage(1+111, 2+222, 3+333, 4+444, 5+555, finished.get("application_3"));

    verifyTstoreMetricWritten(poolUserFooEntity, 15, 1001+111, 1002+222, 1003+333, 1004+444, 1005+555);
    // Each hour goes out as a separate write; for the bar user, hour 10 holds only application_3's
    // second entry.
    verifyTstoreMetricWritten(poolUserBarEntity, 10, 11, 22, 33, 44, 55);
    verifyTstoreMetricWritten(poolUserBarEntity, 15, 1, 2, 3, 4, 5);
    verifyTstoreMetricWritten(yarnEntity, 10, 11, 22, 33, 44, 55);
    // Hour 15 on the service sums application_1, application_2 and application_3: 1001+111+1=1113
    // used memory.
    verifyTstoreMetricWritten(yarnEntity, 15, 1001+111+1, 1002+222+2, 1003+333+3,
        1004+444+4, 1005+555+5);

    // The two finished apps are gone from disk, leaving only application_1.
    assertEquals(1, getLDBTableContents().size());
    AvroYarnAppUsage usage = getLDBTableContents().get("application_1");
    // application_1's stored totals add both batches: 1+1001=1002, 2+1002=1004, up to 5+1005=1010.
    checkUsage(1001+1, 1001+3, 1001+5, 1001+7, 1001+9, usage);
  }

  /**
   * Compares all five cumulative totals with a 0.0001 tolerance for double rounding.
   */
  void checkUsage(double expectedUsedMemorySeconds, double expectedUsedCpuSeconds,
      double expectedUsedVcoreSeconds, double expectedAllocatedMemorySeconds,
      double expectedAllocatedVcoreSeconds, AvroYarnAppUsage usage) {
    assertEquals(expectedUsedMemorySeconds, usage.getUsedMemorySeconds(), 0.0001);
    assertEquals(expectedUsedCpuSeconds, usage.getUsedCpuSeconds(), 0.0001);
    assertEquals(expectedUsedVcoreSeconds, usage.getUsedVcoreSeconds(), 0.0001);
    assertEquals(expectedAllocatedMemorySeconds, usage.getAllocatedMemorySeconds(), 0.0001);
    assertEquals(expectedAllocatedVcoreSeconds, usage.getAllocatedVcoreSeconds(), 0.0001);
  }
}
