/*
 * Exercises YarnApplicationManager against the summary and details stores supplied by
 * WorkStoreTestBase, with the YARN usage manager mocked so that its calls can be counted. Most
 * tests push applications in through updateExecutingApplications or updateCompletedApplications,
 * built by createAppDetails or makeAppList. They then read them back through
 * getCompletedApplications, getExecutingApplications or getApplicationDetails, using filter
 * strings, user and service names, pagination and histogram requests. Other tests attach a
 * PeriodicCounterWriter, run it once before and once after a second ingested app, and check the
 * per-entity counter deltas. The rest build managers over mocked stores to check summary-iterator
 * windows, usage copying and the job-history cache rules.
 */
package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobConfiguration;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo.JobConfigurationProperty;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerSerialization;
import com.wellerix.cmf.cdhclient.common.yarn.MapReduceApplicationMasterJobInfo;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkResponse;
import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.YarnCounterDescription;
import com.wellerix.cmon.firehose.YarnApplicationManager.CompletedAppSource;
import com.wellerix.cmon.firehose.YarnApplicationManager.MrAppInfoFromRm;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.AvroMapReduceProgressDetail;
import com.wellerix.cmon.firehose.nozzle.AvroYarnAppUsage;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.cmon.firehose.polling.yarn.MRRunningAppPollerInfo;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.AvroLDBPartition;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataWrapper;
import com.wellerix.cmon.tstore.leveldb.LDBUtils;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryStore;
import com.wellerix.cmon.tstore.leveldb.LDBWorkSummaryTable;
import com.wellerix.cmon.tstore.leveldb.LDBYarnUsageManager;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentMap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Matchers;
import org.mockito.Mockito;

public class TestYarnApplicationManager extends WorkStoreTestBase {
  /**
   * Pool and user given to every application from createAppDetails. The pool filter, the user
   * filter and the pool and user time-series entities in the counter tests all rely on these exact
   * values.
   */
  private static final String QUEUE = "myQueue";
  private static final String USER = "root";
  /**
   * Request with no histogram attributes, passed wherever a test does not care about histograms.
   * The top and bottom item counts of 5 are still set so that the request is fully built.
   */
  private static final AvroHistogramsRequest EMPTY_HISTOGRAM_ATTRIBUTES = AvroHistogramsRequest
      .newBuilder().setNumBottomItems(5).setNumTopItems(5)
      .setHistogramRequests(ImmutableList.of()).build();
  /**
   * Tolerance for comparing numeric attributes that the getter parses from the string-valued
   * synthetic attributes.
   */
  private static final double EPSILON = 1e-7;

  /**
   * Rebuilt before each test, so state such as executingDetailsMap or incompleteJhsJobs does not
   * leak between tests. Tests that need other limits or stores build their own local manager
   * instead.
   */
  private YarnApplicationManager appManager;
  /**
   * Mock only, so tests can count how often the manager reports executing or completed app
   * metadata without any real usage store behind it.
   */
  private LDBYarnUsageManager usageManager;

  @Before
  public void initialize() {
    // A fresh mock per test keeps the never and times counts in the usage tests limited to that
    // test's own calls.
    usageManager = Mockito.mock(LDBYarnUsageManager.class);
    // Uses the short constructor with the base class's raw time-series store, applications store,
    // details store and SCM proxy.
    appManager =
        new YarnApplicationManager(rawTStore, applicationsStore, appDetailsStore, scmProxy,
            usageManager);
  }

  /**
   * Shorthand for an application without MR2 data. Pass a null endTime to describe an app that is
   * still executing.
   */
  public static AvroYarnApplicationDetails createAppDetails(String applicationId, long startTime,
      Long endTime) {
    return createAppDetails(applicationId, startTime, endTime, false);
  }

  public static AvroYarnApplicationDetails createAppDetails(String applicationId, long startTime,
      Long endTime, boolean includeMr2Data) {
    // Every app lives in service YARN-1 with user root and pool myQueue. Its RM state is FINISHED
    // and its job state SUCCEEDED whatever endTime is, so tests that need other RM states change
    // them after building. Allocated memory and vcore seconds are fixed at 100 and 200.
    AvroYarnApplication avroApp =
        AvroYarnApplication.newBuilder().setEndTimeMs(endTime).setStartTimeMs(startTime)
            .setName("name").setId(applicationId).setFinalApplicationStatus("final")
            .setJobState("SUCCEEDED").setProgress(100D).setPool(QUEUE).setServiceName("YARN-1")
            .setRmAppState("FINISHED").setUser(USER).setSyntheticAttributes(Maps.newHashMap())
            .setAllocatedMemorySeconds(100L).setAllocatedVcoreSeconds(200L).build();

    MR2ApplicationData mr2Data;
    if (includeMr2Data) {
      // Use real MR2 data in order to make sure it is being parsed correctly.
      mr2Data =
          YarnAnalysisRuleTestUtils.loadWithCounters("/mr2-job-counters-fixture.json").getMr2Data();
    } else {
      mr2Data = null;
    }
    // The synthetic attribute map starts empty and mutable. Tests such as the attribute-getter
    // test add entries to it after the app has been stored.
    return AvroYarnApplicationDetails.newBuilder().setApplication(avroApp).setMr2Data(mr2Data)
        .build();
  }

  /**
   * Queries completed apps of service YARN-1 in the given window, starting at offset 0 with at
   * most 10 items. It passes an empty filter, no user restriction and the empty histogram request.
   */
  private WorkResponse<YarnApplication> getCompletedApplications(long startTime, long endTime) {
    return appManager.getCompletedApplications(new Instant(startTime), new Instant(endTime), 0, 10,
        "", "YARN-1", null, EMPTY_HISTOGRAM_ATTRIBUTES, null);
  }

  /**
   * Same query shape for executing apps: offset 0, limit 10, empty filter, service YARN-1 and no
   * user restriction.
   */
  private WorkResponse<YarnApplication> getExecutingApplications(long startTime, long endTime) {
    return appManager.getExecutingApplications(new Instant(startTime), new Instant(endTime), 0, 10,
        "", "YARN-1", null);
  }

  /**
   * Completed apps are returned newest start first, and the offset and limit arguments page
   * through that order. Completed apps never appear in the executing results.
   */
  @Test
  public void testBasicCases() throws IOException {

    // Building three queries, starting at 100ms, 300ms, and 500ms,
    // respectively.
    appManager.updateCompletedApplications("YARN-1", ImmutableList.of(
        createAppDetails("test1", 100L, 200L), createAppDetails("test2", 300L, 400L),
        createAppDetails("test3", 500L, 600L)), CompletedAppSource.RESOURCEMANAGER, false);

    // Search from 50ms to 550ms, all three come back
    WorkResponse<YarnApplication> response = getCompletedApplications(50, 550);
    // All three match even though test3 ends at 600, after the window end of 550.
    assertEquals(3, response.getItems().size());
    // Expect to get them out in the reverse order
    assertEquals(500, response.getItems().get(0).getStartTime().getMillis());
    assertEquals(300, response.getItems().get(1).getStartTime().getMillis());

    // Search from 50ms to 550ms, but only one
    // finally gets returned due to pagination limit.
    response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 1, 1, "", "YARN-1",
            null, EMPTY_HISTOGRAM_ATTRIBUTES, null);
    // The full order is 500, 300, 100. Offset 1 with limit 1 skips the first entry and returns
    // only the app starting at 300.
    assertEquals(1, response.getItems().size());
    assertEquals(300, response.getItems().get(0).getStartTime().getMillis());

    // Search executing, should get nothing
    response = getExecutingApplications(50, 550);
    // None of the apps was sent through updateExecutingApplications, so the executing query finds
    // nothing.
    assertEquals(0, response.getItems().size());
  }

  /**
   * Tests update and search of executing applications, and that their usage is
   * only updated in update mode once they are running.
   */
  @Test
  @SuppressWarnings("unchecked")
  public void testExecutingApplications() throws IOException {

    // Building three queries, starting at 100ms, 300ms, and 500ms,
    // respectively.
    ImmutableList<AvroYarnApplicationDetails> executingApps =
        ImmutableList.of(createAppDetails("test1", 100L, null),
            createAppDetails("test2", 300L, null), createAppDetails("test3", 500L, null));
    // With updateMode false the apps are stored as executing, but usage is never reported for
    // them.
    appManager.updateExecutingApplications("YARN-1", executingApps, false);

    // Search from 50ms to 550ms, all are in range and sorted by their
    // start time
    WorkResponse<YarnApplication> response = getExecutingApplications(50, 550);
    assertEquals(3, response.getItems().size());
    // Executing apps come back oldest start first, the reverse of the completed ordering.
    assertEquals(100, response.getItems().get(0).getStartTime().getMillis());

    // Search from 50ms to 350ms, only two are in range.
    response = getExecutingApplications(50, 350);
    // The window now ends at 350, so test3 starting at 500 is left out and only the apps starting
    // at 100 and 300 remain.
    assertEquals(2, response.getItems().size());

    Mockito
        .verify(usageManager, Mockito.never())
        .updateExecutingAppMetadata(Matchers.any(AvroYarnApplicationDetails.class));

    // Run again, but in update mode this time. Since apps are not running,
    // we should not update usage.
    appManager.updateExecutingApplications("YARN-1", executingApps, true);
    // createAppDetails sets rmAppState to FINISHED, which does not count as running. Update mode
    // alone is therefore not enough to trigger usage reporting.
    Mockito
        .verify(usageManager, Mockito.never())
        .updateExecutingAppMetadata(Matchers.any(AvroYarnApplicationDetails.class));

    // Now update with the same apps but change their states.
    executingApps.get(0).getApplication().setRmAppState("NEW");
    // The list is immutable but the Avro records inside it are not. These setters change the same
    // objects that the next update call receives.
    executingApps.get(1).getApplication().setRmAppState("SUBMITTED");
    executingApps.get(2).getApplication().setRmAppState("ACCEPTED");
    // NEW, SUBMITTED and ACCEPTED are all pre-running states, so the update-mode call below still
    // reports nothing.
    appManager.updateExecutingApplications("YARN-1", executingApps, true);

    // Still shouldn't update usage, as apps are not running yet.
    Mockito
        .verify(usageManager, Mockito.never())
        .updateExecutingAppMetadata(Matchers.any(AvroYarnApplicationDetails.class));

    // Set the apps to 'RUNNING' state, now we should update usage.
    for (AvroYarnApplicationDetails app : executingApps) {
      app.getApplication().setRmAppState("RUNNING");
    }
    appManager.updateExecutingApplications("YARN-1", executingApps, true);
    // No earlier call reported anything, so exactly three calls means one report for each app in
    // the last batch.
    Mockito
        .verify(usageManager, Mockito.times(3))
        .updateExecutingAppMetadata(Matchers.any(AvroYarnApplicationDetails.class));
  }

  /**
   * A start time of -1 marks an app that has not started. It is still listed for a window that
   * begins at -1, and its duration reports as zero rather than a negative span.
   */
  @Test
  public void testNotStartedApplications() throws IOException {
    ImmutableList<AvroYarnApplicationDetails> executingApps =
        ImmutableList.of(createAppDetails("test", -1L, null));
    appManager.updateExecutingApplications("YARN-1", executingApps, false);

    WorkResponse<YarnApplication> response = getExecutingApplications(-1L, 10L);
    assertEquals(1, response.getItems().size());
    assertEquals(Duration.ZERO, response.getItems().get(0).getDuration());
  }

  @Test
  public void testUpdateExistingQuery() throws IOException {
    ImmutableList<AvroYarnApplicationDetails> executingApps =
        ImmutableList.of(createAppDetails("test", 100L, null));
    // First store of the executing app with id test.
    appManager.updateExecutingApplications("YARN-1", executingApps, false);

    WorkResponse<YarnApplication> response = getExecutingApplications(50, 550);
    assertEquals(1, response.getItems().size());

    executingApps = ImmutableList.of(createAppDetails("test", 100L, null));
    // Re-sending an executing app with the same id replaces the earlier entry instead of adding a
    // second one.
    appManager.updateExecutingApplications("YARN-1", executingApps, false);
    response = getExecutingApplications(50, 550);
    assertEquals(1, response.getItems().size());

    // Completing the same id moves it out of the executing set, even though it was never removed
    // through an executing update.
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test", 100L, 500L)), CompletedAppSource.RESOURCEMANAGER,
        false);
    response = getExecutingApplications(50, 550);
    // After completion the executing query is empty and the completed query holds the single app.
    assertEquals(0, response.getItems().size());

    response = getCompletedApplications(50, 550);
    assertEquals(1, response.getItems().size());
  }

  /**
   * Tests whether application usage is updated during run of completed app
   * updates.
   */
  @Test
  @SuppressWarnings("unchecked")
  public void testCompletedAppWithUsage() {
    // Without update mode, usage should not be updated.
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test", 100L, 500L), createAppDetails("test2", 200, 300L)),
        CompletedAppSource.RESOURCEMANAGER, false);

    // Without update mode, completed apps are stored but no usage metadata is reported.
    Mockito
        .verify(usageManager, Mockito.never())
        .updateCompletedAppMetadata(Matchers.any(AvroYarnApplicationDetails.class));

    // In update mode, usage is updated for each completed app.
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test3", 100L, 500L), createAppDetails("test4", 200, 300L)),
        CompletedAppSource.RESOURCEMANAGER, true);
    // Two calls, one for each completed app in the update-mode batch; the earlier non-update batch
    // added none.
    Mockito
    .verify(usageManager, Mockito.times(2))
    .updateCompletedAppMetadata(Matchers.any(AvroYarnApplicationDetails.class));
  }

  /**
   * A filter may join conditions with "or". The matching results keep the newest-first order of
   * completed apps.
   */
  @Test
  public void testImpalaQueryFilterString() throws IOException {
    // Building three queries, starting at 100ms, 300ms, and 500ms,
    // respectively.
    appManager.updateCompletedApplications("YARN-1", ImmutableList.of(
        createAppDetails("test1", 100L, 200L), createAppDetails("test2", 300L, 400L),
        createAppDetails("test3", 500L, 600L)), CompletedAppSource.RESOURCEMANAGER, false);

    WorkResponse<YarnApplication> response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, "application_id = test1 or application_id = test3", "YARN-1",
            null, EMPTY_HISTOGRAM_ATTRIBUTES, null);
    // test2 is dropped because its id matches neither side of the "or", which leaves test3 and
    // test1.
    assertEquals(2, response.getItems().size());
    // Expect to get them out in the reverse order
    assertEquals("test3", response.getItems().get(0).getId());
    assertEquals("test1", response.getItems().get(1).getId());
  }

  /**
   * Tests whether 'executing' attribute-value in filter query returns the
   * correct subset of data points.
   */
  @Test
  public void testExecutingBoolean() {
    // Add one completed and one executing application.
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("completed", 100L, 200L)),
        CompletedAppSource.RESOURCEMANAGER, false);

    // The completed and executing apps share a start time of 100, so only the executing attribute
    // and the query type separate them.
    ImmutableList<AvroYarnApplicationDetails> executingApps =
        ImmutableList.of(createAppDetails("executing", 100L, null));
    appManager.updateExecutingApplications("YARN-1", executingApps, false);

    WorkResponse<YarnApplication> response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5,
            "executing = true", "YARN-1", null, EMPTY_HISTOGRAM_ATTRIBUTES, null);
    // The completed-apps query does not return the executing app even when the filter asks for
    // executing = true.
    assertEquals(0, response.getItems().size());

    response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5,
            "executing = false", "YARN-1", null, EMPTY_HISTOGRAM_ATTRIBUTES, null);
    // The completed app matches executing = false.
    assertEquals(1, response.getItems().size());

    response =
        appManager.getExecutingApplications(new Instant(50), new Instant(550), 0, 5,
            "executing = true", "YARN-1", null);
    // The executing query returns the running app for executing = true.
    assertEquals(1, response.getItems().size());

    response =
        appManager.getExecutingApplications(new Instant(50), new Instant(550), 0, 5,
            "executing = false", "YARN-1", null);
    // The executing query returns nothing for executing = false, since its only app is running.
    assertEquals(0, response.getItems().size());
  }

  /**
   * getApplicationDetails looks in both the completed and the executing stores. Ids that match
   * nothing, such as badId, are left out of the result rather than mapped to null.
   */
  @Test
  public void testGetWorkDetails() throws IOException {
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test1", 100L, 200L)), CompletedAppSource.RESOURCEMANAGER,
        false);

    ImmutableList<AvroYarnApplicationDetails> executingApps =
        ImmutableList.of(createAppDetails("test2", 150L, null));
    appManager.updateExecutingApplications("YARN-1", executingApps, false);

    Map<String, AvroYarnApplicationDetails> details =
        appManager.getApplicationDetails(ImmutableList.of("test1", "test2", "badId"), "user", true);
    assertEquals(2, details.size());
    // Each id maps back to the details it was stored with: test1 from the completed update, test2
    // from the executing update.
    assertEquals(100, details.get("test1").getApplication().getStartTimeMs().longValue());
    assertEquals(150, details.get("test2").getApplication().getStartTimeMs().longValue());
  }

  /**
   * Closes the base class's first partition at 1500 ms and opens a second one from 1500 ms with no
   * end time, then asks for the stored-info time bounds.
   */
  @Test
  public void testGetStoredInfo() throws IOException {
    // Add a new partition and close the old one
    LDBPartitionManager<AvroLDBPartition<AvroYarnApplication>> partitionManager =
        applicationsStore.getTable().partitionManager;
    List<LDBPartitionMetadataWrapper> partitions = partitionManager.getAllPartitionMetadata();
    partitions.get(0).setEndTime(new Instant(1500));
    LDBPartitionMetadataWrapper testInfo =
        new LDBPartitionMetadataWrapper(applicationsStore.getTableName(), "newPartition",
            new Instant(1500), null, 1L, LDBUtils.SCHEMA_TEST_ONLY);
    // The new partition is registered with the partition manager the applications store uses, so
    // getStoredApplicationInfo sees both partitions.
    partitionManager.createAndAddPartitions(ImmutableList.of(testInfo));

    // Ensure it gives us the expected time windows
    GetStoredWorkInfoResponse storedInfo = appManager.getStoredApplicationInfo();
    // The oldest summary and details times both stay at 0 ms after the newer partition is added.
    assertEquals(0, storedInfo.getOldestSummaryTimeMs().longValue());
    assertEquals(0, storedInfo.getOldestDetailsTimeMs().longValue());

  }

  @Test
  public void testExpireOutExecutingApplications() throws IOException,
      InterruptedException {
    ImmutableList<AvroYarnApplicationDetails> executingApps =
        ImmutableList.of(createAppDetails("test2", 150L, null));
    // Stored with updateMode false; no later update refreshes this entry.
    appManager.updateExecutingApplications("YARN-1", executingApps, false);

    // If we wait, the executing applications should expire out
    Thread.sleep(1500);

    // After the 1.5 second sleep, the executing query is expected to return nothing for this app.
    WorkResponse<YarnApplication> response = getExecutingApplications(10, 100);
    assertEquals(0, response.getItems().size());

    // A query up to the current time confirms that the expired app was not turned into a completed
    // app, and that the query reports no errors.
    response = getCompletedApplications(10, System.currentTimeMillis());
    assertEquals(0, response.getItems().size());
    assertEquals(0, response.getErrors().size());
  }

  @Test
  public void testYarnApplicationMetadata() {
    // The Translator locale is set before asking for filter metadata, which must list at least one
    // filter.
    Translator.setLocale("en");
    GetFilterMetadataResponse response = appManager.getMetadata();
    assertFalse(response.getFilters().isEmpty());
  }

  /**
   * The service name is checked independently of the user. The app matches user root but lives in
   * YARN-1, so a query for WRONG_SERVICE returns nothing.
   */
  @Test
  public void testFilterQueriesByServiceName() {
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test2", 150, 300L)), CompletedAppSource.RESOURCEMANAGER,
        false);

    WorkResponse<YarnApplication> response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, "", "YARN-1",
            null, EMPTY_HISTOGRAM_ATTRIBUTES, null);
    assertEquals(1, response.getItems().size());

    response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, "",
            "WRONG_SERVICE", /* user = */"root", EMPTY_HISTOGRAM_ATTRIBUTES, null);
    assertEquals(0, response.getItems().size());
  }

  /**
   * A user restriction matches the stored user exactly: root finds the app and wrongUser finds
   * nothing.
   */
  @Test
  public void testFilterByUser() {
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test2", 150, 300L)), CompletedAppSource.RESOURCEMANAGER,
        false);

    WorkResponse<YarnApplication> response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, "", "YARN-1",
            "root", EMPTY_HISTOGRAM_ATTRIBUTES, null);
    assertEquals(1, response.getItems().size());

    response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, "", "YARN-1",
            "wrongUser", EMPTY_HISTOGRAM_ATTRIBUTES, null);
    assertEquals(0, response.getItems().size());
  }

  /**
   * Each filter test below hands testAppFilter one condition that matches the fixture-backed app
   * and one that must not.
   */
  @Test
  public void testFilterAppsByQueueName() {
    // myQueue is the pool createAppDetails assigns.
    testAppFilter("pool = myQueue", "pool = bogus");
  }

  @Test
  public void testFilterAppsByState() {
    // SUCCEEDED is the job state createAppDetails assigns.
    testAppFilter("state = SUCCEEDED", "state = bogus");
  }

  /**
   * Counter names match case-insensitively, with or without the counter: prefix, and by fully
   * qualified or short name. map_counter: and reduce_counter: select the per-phase values. In the
   * fixture the total of 6006 equals map 6003 plus reduce 3, so each condition checks a different
   * stored figure.
   */
  @Test
  public void testFilterAppsByCounterValues() {
    // Total counters by full name, with and without prefix
    testAppFilter("CoUnTER:org.apache.hadoop.MapREduce.FileSystemCounter.HDFS_READ_ops = 6006",
        "counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS = 20");
    testAppFilter("org.apache.hadoop.MapREduce.FileSystemCounter.HDFS_READ_ops = 6006",
        "org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS = 20");

    // Total counters by short name, with and without prefix
    testAppFilter("counter:HDFS_READ_ops = 6006", "counter:HDFS_READ_OPS = 20");
    testAppFilter("HDFS_READ_ops = 6006", "HDFS_READ_OPS = 20");

    // Map and reduce counters by full and short name
    testAppFilter("MAP_counter:org.apache.hadoop.mapreduce.fileSystemCounter.HDFS_read_OPS = 6003",
        "map_counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS = 17");
    testAppFilter("MAP_counter:HDFS_read_OPS = 6003", "map_counter:HDFS_READ_OPS = 17");
    testAppFilter("reduce_cOUnter:org.apache.hadOOp.mapreduce.FileSystemCounter.hdfs_READ_OPS = 3",
        "reduce_counter:org.apache.hadoop.mapreduce.FileSystemCounter.HDFS_READ_OPS = 4");
    // A partially qualified name, FileSystemCounter.hdfs_READ_OPS, also resolves to the reduce
    // counter.
    testAppFilter("reduce_cOUnter:FileSystemCounter.hdfs_READ_OPS = 3",
        "reduce_counter:HDFS_READ_OPS = 4");
  }

  /**
   * "is null" and "is not null" are checked against an absent attribute, a present string
   * attribute, the duration attribute and the boolean executing attribute. Each query must also
   * produce no errors or warnings.
   */
  @Test
  public void testIsNullFilter() {
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test2", 150, 300L)), CompletedAppSource.RESOURCEMANAGER,
        false);

    // Attribute the application doesn't have
    testFilter("pig_id is null", 1);
    // pig_id is never set on this app, so only the "is null" form matches.
    testFilter("pig_id is not null", 0);

    // Attributes the application has
    testFilter("state is null", 0);
    testFilter("state is not null", 1);

    // application_duration is present for a completed app that has both start and end times.
    testFilter("application_duration is not null", 1);
    testFilter("application_duration is null", 0);

    // Boolean attribute
    testFilter("executing is not null", 1);
    testFilter("executing is null", 0);
  }

  /**
   * Runs the filter against the completed applications and checks the number
   * of results, with no errors or warnings.
   */
  private void testFilter(String filter, int numExpectedResults) {
    // Fixed window 50 to 550 ms and user root, which the test2 app stored at 150 to 300 ms
    // satisfies.
    WorkResponse<YarnApplication> response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, filter,
            "YARN-1", "root", EMPTY_HISTOGRAM_ATTRIBUTES, null);
    // Errors and warnings are checked before the count, so a filter that fails to parse is
    // reported as a failure instead of as an empty result.
    assertEquals(0, response.getErrors().size());
    assertEquals(0, response.getWarnings().size());
    assertEquals(numExpectedResults, response.getItems().size());
  }

  /**
   * Tests the given filters against an application with MR2 data from a real
   * job: the valid filter should return the application and the bogus one
   * should return none.
   */
  private void testAppFilter(String filter, String bogusFilter) {
    // Create an application with MR2 data loaded from a real job.
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test2", 150, 300L, true)),
        CompletedAppSource.RESOURCEMANAGER, false);

    // Filtering on a real attribute should give data
    WorkResponse<YarnApplication> response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, filter,
            "YARN-1", "root", EMPTY_HISTOGRAM_ATTRIBUTES, null);
    // Each call stores the same id test2 again. Tests that call this helper several times in a row
    // still expect exactly one item.
    assertEquals(1, response.getItems().size());

    // Filtering on a bogus attribute should not give data
    response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, bogusFilter,
            "YARN-1", "root", EMPTY_HISTOGRAM_ATTRIBUTES, null);
    // The bogus value must filter the app out entirely instead of raising an error that would also
    // leave no items.
    assertEquals(0, response.getItems().size());
  }

  /**
   * Three apps are stored in separate updates, all with user root. A histogram requested on user
   * must then have exactly one bin.
   */
  @Test
  public void testApplicationHistograms() {
    // The package-visible bin threshold is lowered to 12 on this test's manager before the
    // histogram query.
    appManager.maxPointsBeforeCalculatingBins = 12;
    // Add three applications
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("entry1", 150, 300L)), CompletedAppSource.RESOURCEMANAGER,
        false);
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("entry2", 150, 300L)), CompletedAppSource.RESOURCEMANAGER,
        false);
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("entry3", 150, 300L)), CompletedAppSource.RESOURCEMANAGER,
        false);

    // Test basic request for histograms on a single attribute
    WorkResponse<YarnApplication> response =
        appManager.getCompletedApplications(new Instant(0), new Instant(5000), 0, 10, "",
            "YARN-1", null, CmonAvroUtil.buildHistogramRequest(ImmutableList.of("user")), null);
    // Expect to receive all three applications
    assertEquals(3, response.getItems().size());

    // Expect to receive a histogram with only one bin since all users are "root"
    assertNotNull(response.getHistograms());
    AvroHistogramsResponse histos = response.getHistograms();
    // There is one histogram for the single requested attribute.
    assertEquals(1, histos.getHistograms().size());
    assertEquals(1, histos.getHistograms().get(0).getBins().size());
  }

  /**
   * Asking for a histogram on application_id fails the whole query: it returns no items and one
   * error with this exact message.
   */
  @Test
  public void testInvalidHistogramAttributes() {
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("entry1", 150, 300L)), CompletedAppSource.RESOURCEMANAGER,
        false);
    WorkResponse<YarnApplication> response =
        appManager.getCompletedApplications(new Instant(0), new Instant(5000), 0, 10, "",
            "YARN-1", null,
            CmonAvroUtil.buildHistogramRequest(ImmutableList.of("application_id")), null);
    assertEquals(0, response.getItems().size());
    assertEquals(1, response.getErrors().size());
    assertEquals("Histograms are not supported for the attribute 'application_id'",
        response.getErrors().get(0));
  }

  /**
   * Ingests two apps with the same MR2 fixture and runs the counter writer after each. Each
   * entity's counters should then hold the second app's values as deltas.
   */
  @Test
  public void testQueryCounters() throws Exception {
    Instant now = new Instant();
    // The writer stores the counters this manager accumulates into rawTStore each time run() is
    // called.
    PeriodicCounterWriter counterWriter =
        new PeriodicCounterWriter(rawTStore, Duration.standardHours(1));
    // Built with counterWriter so that ingested apps feed the counters the writer later stores. It
    // uses the default YARN counter descriptions and attribute sets.
    YarnApplicationManager appManager =
        new YarnApplicationManager(counterWriter, rawTStore, applicationsStore, appDetailsStore,
            YarnCounterDescription.getDefaultCounterDescriptions(), new Duration(1000), 50, 1000,
            10, Constants.DEFAULT_YARN_WORKLOAD_ATTRIBUTES,
            Constants.DEFAULT_YARN_SINGLE_APPLICATION_ATTRIBUTES, 50, new Duration(300000), 10000,
            10000, scmProxy, /* usageManager = */Mockito.mock(LDBYarnUsageManager.class),
            new Duration(Constants.DEFAULT_JOB_HISTORY_INITIAL_POLLING_WINDOW), new Duration(
                Constants.DEFAULT_RESOURCE_MANAGER_INITIAL_POLLING_WINDOW), 2,
            new Duration(Constants.DEFAULT_YARN_APP_USAGE_UPDATE_WINDOW_MS));

    // Entity types under which the filesystem byte metrics are registered.
    ImmutableList<TimeSeriesEntityType> fsCounterEntityTypes =
        ImmutableList.of(MonitoringTypes.USER_ENTITY_TYPE, MonitoringTypes.YARN_POOL_ENTITY_TYPE,
            TimeSeriesEntityType.fromString("YARN"), MonitoringTypes.CLUSTER_ENTITY_TYPE);

    // Create all the work counters we expect to find later on, to make sure we
    // only read the ones we've created. This lets us make sure we can handle
    // the case where there are counters stored in the store that we don't know
    // about.
    MetricInfo hdfsBytesReadMetric =
        buildWorkMetric("yarn_application_hdfs_bytes_read", fsCounterEntityTypes, 2147483647L);
    MetricInfo hdfsBytesWrittenMetric =
        buildWorkMetric("yarn_application_hdfs_bytes_written", fsCounterEntityTypes, 2147483646L);
    MetricInfo s3aBytesReadMetric =
        buildWorkMetric("yarn_application_s3a_bytes_read", fsCounterEntityTypes, 2147483645L);
    MetricInfo s3aBytesWrittenMetric =
        buildWorkMetric("yarn_application_s3a_bytes_written", fsCounterEntityTypes, 2147483644L);
    MetricInfo adlBytesReadMetric =
        buildWorkMetric("yarn_application_adl_bytes_read", fsCounterEntityTypes, 2147483643L);
    MetricInfo adlBytesWrittenMetric =
        buildWorkMetric("yarn_application_adl_bytes_written", fsCounterEntityTypes, 2147483642L);

    // num_failed_maps is registered only for users, so only the user entity should receive data
    // points for it.
    MetricInfo mapsTotalMetric =
        buildWorkMetric("yarn_application_num_failed_maps",
            ImmutableList.of(MonitoringTypes.USER_ENTITY_TYPE), 2147483641L);
    // Application duration is registered for users and YARN services, not for pools or clusters.
    MetricInfo appDurationMetric =
        buildWorkMetric("yarn_application_application_duration",
            ImmutableList.of(MonitoringTypes.USER_ENTITY_TYPE,
                TimeSeriesEntityType.fromString("YARN")), 2147483640L);

    // Entities an app rolls up to: user root, pool myQueue of YARN-1, service YARN-1, and a
    // cluster that shares the service's cluster id of 15.
    TimeSeriesEntity userEntity = TimeSeriesEntityBuilder.getOrCreateUser(rawTStore, "root");
    TimeSeriesEntity poolEntity =
        TimeSeriesEntityBuilder.getOrCreateYarnPool(rawTStore, "YARN-1", "FAIR", QUEUE);
    TimeSeriesEntity serviceEntity =
        TimeSeriesEntityBuilder.getOrCreateService(rawTStore, "YARN-1", "YARN-1", "YARN", 15L);
    TimeSeriesEntity clusterEntity =
        TimeSeriesEntityBuilder.getOrCreateCluster(rawTStore, 15L, "clusterName",
            "clusterDisplayName", CdhReleases.CDH5_0_0);

    // Add the first application
    AvroYarnApplicationDetails appDetails = createAppDetails("entry1", 150, 300L, true);
    // Synthetic attributes computed from the MR2 fixture are stored on the app before the update,
    // so the counter values derived from them exist at ingestion.
    appDetails.getApplication().setSyntheticAttributes(
        appManager.processDetailedObject("YARN-1", appDetails));
    appManager.updateCompletedApplications("YARN-1", ImmutableList.of(appDetails),
        CompletedAppSource.RESOURCEMANAGER, false);

    // Write the initial value for all counters.
    counterWriter.run();
    // The short sleep keeps the second counter write at a later time than the first.
    Thread.sleep(5);

    // Read a second app with the same values, so that we can calculate the
    // counter deltas.
    appDetails = createAppDetails("entry2", 150, 300L, true);
    appDetails.getApplication().setSyntheticAttributes(
        appManager.processDetailedObject("YARN-1", appDetails));
    // The second app carries the same fixture values, so the delta between the two writes equals
    // one app's worth of each counter.
    appManager.updateCompletedApplications("YARN-1", ImmutableList.of(appDetails),
        CompletedAppSource.RESOURCEMANAGER, false);

    // Write the second set of values after reading the second app.
    counterWriter.run();

    // APPS_INGESTED counts apps taken in. One app arriving between the two writes gives a delta of
    // 1.
    MetricInfo numAppsMetric =
        MetricSchema.getCurrentSchema().getMetricInfo(MetricEnum.APPS_INGESTED.getUniqueMetricId());
    // Reads all four entities over the hour starting when the test began, asking for nine metrics.
    Map<TimeSeriesEntity, ReadResult<MetricInfo>> results =
        rawTStore.read(ImmutableList.of(userEntity, poolEntity, serviceEntity, clusterEntity), now,
            now.plus(Duration.standardHours(1)),
            ImmutableSet.of(numAppsMetric, hdfsBytesReadMetric, hdfsBytesWrittenMetric,
                s3aBytesReadMetric, s3aBytesWrittenMetric, adlBytesReadMetric, adlBytesWrittenMetric,
                mapsTotalMetric, appDurationMetric));
    assertEquals(4, results.size());

    // Show that user, pool, and service have the correct counter deltas. The
    // cluster is read back too, but its values are not checked.
    for (TimeSeriesEntity entity : new TimeSeriesEntity[] { poolEntity, userEntity, serviceEntity }) {
      ReadResult<MetricInfo> readResult = results.get(entity);
      // All nine requested metrics appear in each entity's result even when a metric has no
      // points, as the empty lists checked below show.
      assertEquals(9, readResult.getResults().size());

      Map<MetricInfo, List<DataPoint>> resultMap = readResult.getResults();

      assertEquals(1.0, RawDataPointResult.getCounterDelta(resultMap.get(numAppsMetric).get(0)),
          /* epsilon = */0.001);

      // The byte deltas come from the fixture's counters and are the same for every entity, since
      // one app fed them all.
      assertEquals(1.28649463e8,
          RawDataPointResult.getCounterDelta(resultMap.get(hdfsBytesReadMetric).get(0)),
          /* epsilon = */0.001);
      assertEquals(1.36377004e9,
          RawDataPointResult.getCounterDelta(resultMap.get(hdfsBytesWrittenMetric).get(0)),
          /* epsilon = */0.001);

      assertEquals(534, RawDataPointResult.getCounterDelta(resultMap.get(s3aBytesReadMetric).get(0)),
          /* epsilon = */0.001);
      assertEquals(535,
          RawDataPointResult.getCounterDelta(resultMap.get(s3aBytesWrittenMetric).get(0)),
          /* epsilon = */0.001);

      assertEquals(401,
          RawDataPointResult.getCounterDelta(resultMap.get(adlBytesReadMetric).get(0)),
          /* epsilon = */0.001);
      assertEquals(402,
          RawDataPointResult.getCounterDelta(resultMap.get(adlBytesWrittenMetric).get(0)),
          /* epsilon = */0.001);

      // Pool and service take this branch, because the failed-maps metric is registered only for
      // users.
      if (entity == poolEntity || entity == serviceEntity || entity == clusterEntity) {
        // Pool and Service don't have an attribute specific to YARN, for
        // counting maps.
        assertEquals(0, resultMap.get(mapsTotalMetric).size());
      } else {
        assertEquals(2.0, RawDataPointResult.getCounterDelta(resultMap.get(mapsTotalMetric).get(0)),
            /* epsilon = */0.001);
      }

      if (entity == serviceEntity || entity == userEntity) {
        // The duration delta is 150 because entry2 ends at 300 and starts at 150.
        assertEquals(150, RawDataPointResult.getCounterDelta(resultMap.get(appDurationMetric).get(0)),
            /* epsilon = */0.001);
      } else {
        // Only service and user have application duration
        assertEquals(0, resultMap.get(appDurationMetric).size());
      }
    }
  }

  @Test
  public void testJobToApplicationIdConversion() {
    // The job_ prefix is replaced by application_, and the numeric parts are kept unchanged.
    assertEquals("application_1375317893102_0001",
        appManager.jobToApplicationId("job_1375317893102_0001"));
  }

  @Test
  public void testExecutingNonMrAppRemovalOnCompletion() {
    // The non-MR case completes the app through the resource manager under its own application_
    // id.
    checkExecutingAppRemoval(false);
  }

  @Test
  public void testExecutingMrAppRemovalOnCompletion() {
    // The MR case completes the app through job history under the job_ form of the id.
    checkExecutingAppRemoval(true);
  }

  /**
   * Adds one executing app, completes it by the route chosen by isMR, and checks that
   * executingDetailsMap is empty afterwards.
   */
  private void checkExecutingAppRemoval(boolean isMR) {
    // Add one executing application.
    Instant now = Instant.now();
    appManager.updateExecutingApplications("YARN-1",
        makeAppList("application_", now.getMillis()),
            /* updateMode = */false);
    int numTotalEntries = 0;
    // executingDetailsMap holds one inner map per service, so the total entry count is summed
    // across all services.
    for (Map<String, AvroYarnApplicationDetails> serviceDetails : appManager.executingDetailsMap
        .values()) {
      numTotalEntries += serviceDetails.size();
    }
    assertEquals(1, numTotalEntries);

    if (!isMR) {
      // Complete the application (non-MR name). Completion of a non-MR app causes
      // the application to be removed from the executing applications list.
      appManager.updateCompletedApplications("YARN-1",
          makeAppList("application_", now.getMillis()),
          CompletedAppSource.RESOURCEMANAGER, false);
    } else {
      String appId = "application_" + now.getMillis();
      // RM information for the same application id is registered first, before the job-history
      // completion arrives.
      ResourceManagerPolledAppInfo.Application rmApp =
          new ResourceManagerPolledAppInfo.Application();
      rmApp.id = appId;

      appManager.updateMrAppInfoFromRm(ImmutableList.of(rmApp), "YARN-1", now.minus(5000));

      // The completion carries job_ plus the same number, and the executing entry stored under
      // application_ must still be removed.
      appManager.updateCompletedApplications("YARN-1",
          makeAppList("job_", now.getMillis()), CompletedAppSource.JOBHISTORY,
          false);
    }

    // After application is completed, it should be removed from the executing
    // map.
    numTotalEntries = 0;
    for (Map<String, AvroYarnApplicationDetails> serviceDetails : appManager.executingDetailsMap
        .values()) {
      numTotalEntries += serviceDetails.size();
    }
    assertEquals(0, numTotalEntries);
  }

  /**
   * Builds a minimal app whose start and end both equal millis, with user b, pool c and service
   * YARN-1. Arrays.asList gives a fixed-size list whose element can still be changed, as
   * testSimpleNames does with setMr2Data.
   */
  private List<AvroYarnApplicationDetails> makeAppList(String prefix, long millis) {
    AvroYarnApplication app = new AvroYarnApplication();
    app.setId(prefix + millis);
    app.setName("a");
    app.setStartTimeMs(millis);
    app.setEndTimeMs(millis);
    app.setUser("b");
    app.setPool("c");

    app.setServiceName("YARN-1");

    AvroYarnApplicationDetails details = new AvroYarnApplicationDetails();
    details.setApplication(app);
    return Arrays.asList(details);
  }

  @Test
  public void testEmptyExecutingUpdate() {
    Instant now = Instant.now();
    // The app is stored as executing even though its end time is set.
    appManager.updateExecutingApplications("YARN-1",
        makeAppList("application_", now.getMillis()),
            /* updateMode = */false);

    int numTotalEntries = 0;
    for (Map<String, AvroYarnApplicationDetails> serviceDetails : appManager.executingDetailsMap
        .values()) {
      numTotalEntries += serviceDetails.size();
    }
    assertEquals(1, numTotalEntries);

    // An executing update replaces the service's whole executing set, so an empty list leaves zero
    // entries.
    appManager.updateExecutingApplications("YARN-1", Collections.emptyList(),
            /* updateMode = */false);
    numTotalEntries = 0;
    for (Map<String, AvroYarnApplicationDetails> serviceDetails : appManager.executingDetailsMap
        .values()) {
      numTotalEntries += serviceDetails.size();
    }
    assertEquals(0, numTotalEntries);
  }

  /**
   * Loads a Hive job configuration fixture and stores it as the app's MR2 configuration. The
   * simple names mapper_class and reducer_class are then matched against the class names it holds.
   */
  @Test
  public void testSimpleNames() {
    String mapperSimpleKey = "mapper_class";
    String mapperExpectedValue = "ExecMapper";
    String reducerSimpleKey = "reducer_class";
    String reducerExpectedValue = "ExecReducer";

    JobConfiguration hiveConf =
        new JobHistoryServerSerialization().configuration(
            TestMR2HiveAnalysisRule.class.getResourceAsStream(
            "/yarn-analysis-hive-conf-fixture.json"));
    // Flattens the property list into the name-to-value map that MR2ApplicationData keeps; a
    // repeated name keeps its last value.
    Map<String, String> byProperty = Maps.newHashMap();
    for (JobConfigurationProperty prop : hiveConf.property) {
      byProperty.put(prop.name, prop.value);
    }
    MR2ApplicationData data = new MR2ApplicationData();
    data.setConfiguration(byProperty);
    // The counter list is empty, so only the configuration drives these filters.
    data.setCounters(Collections.emptyList());
    // The id becomes prefix100, and its start of 100 falls inside the 50 to 550 ms query window.
    List<AvroYarnApplicationDetails> details = makeAppList("prefix", 100);
    details.get(0).setMr2Data(data);

    appManager.updateCompletedApplications("YARN-1", details, CompletedAppSource.RESOURCEMANAGER,
        false);

    // The table should have only one entry in it.
    WorkResponse<YarnApplication> response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, mapperSimpleKey
            + " = " + mapperExpectedValue, "YARN-1", null, EMPTY_HISTOGRAM_ATTRIBUTES, null);
    assertEquals(1, response.getItems().size());

    // Multiple conditions joined with "and"
    response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, mapperSimpleKey
            + " RLIKE \".*Mapper\" and " + reducerSimpleKey + " = " + reducerExpectedValue, "YARN-1",
            null, EMPTY_HISTOGRAM_ATTRIBUTES, null);
    // RLIKE takes a quoted regular expression and combines with an equality condition through
    // "and".
    assertEquals(1, response.getItems().size());

    // Query with wrong classname
    response =
        appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, reducerSimpleKey
            + " = BadClass", "YARN-1", null, EMPTY_HISTOGRAM_ATTRIBUTES, null);
    // A class name the configuration does not hold matches nothing.
    assertEquals(0, response.getItems().size());
  }

  @Test
  public void testAppDetailsOnlyPersistedOnce() {
    // The three ids share a prefix and differ only in their final digit.
    String prefix = "OPSAPS-16094";
    String id1 = prefix + 1;
    String id2 = prefix + 2;
    String id3 = prefix + 3;
    AvroYarnApplicationDetails d1 = createAppDetails(id1, 100L, 200L);
    AvroYarnApplicationDetails d2 = createAppDetails(id2, 200L, 300L);
    // d3 reuses id1 with later times, so the second poll carries a duplicate of an already stored
    // app.
    AvroYarnApplicationDetails d3 = createAppDetails(id1, 300L, 400L);
    AvroYarnApplicationDetails d4 = createAppDetails(id3, 400L, 500L);

    List<AvroYarnApplicationDetails> firstPollResults = Lists.newArrayList(d1, d2);
    List<AvroYarnApplicationDetails> secondPollResults = Lists.newArrayList(d3, d4);

    appManager.updateCompletedApplications("YARN-1", firstPollResults,
        CompletedAppSource.RESOURCEMANAGER, false);
    appManager.updateCompletedApplications("YARN-1", secondPollResults,
        CompletedAppSource.RESOURCEMANAGER, false);

    // On retrieval, we should have the first-polled details for the applications
    Map<String, AvroYarnApplicationDetails> details =
        appManager
            .getApplicationDetails(Lists.newArrayList(id1, id2, id3), /* user = */"user", true);
    // id1 keeps its first-poll start of 100, not the 300 from the second poll; id2 and id3 each
    // appear only once.
    Map<String, Long> expectedStartTimes =
        ImmutableMap.<String, Long> builder().put(id1, 100L).put(id2, 200L).put(id3, 400L).build();
    for (Map.Entry<String, Long> entry : expectedStartTimes.entrySet()) {
      AvroYarnApplicationDetails appDetails = details.get(entry.getKey());
      AvroYarnApplication app = appDetails.getApplication();
      assertEquals(entry.getValue(), app.getStartTimeMs());
      // Each app was built to end 100 ms after its start, so id1 must end at 200, not 400.
      assertEquals(entry.getValue().longValue() + 100L, app.getEndTimeMs().longValue());
    }
  }

  @Test
  public void testIgnoreApplicationsOutsideAcceptanceWindow() {
    boolean originalEnforceAcceptanceWindow = YarnApplicationManager.ENFORCE_ACCEPTANCE_WINDOW;
    // The flag is static, so it affects every manager; the finally block restores it for the tests
    // that run afterwards.
    YarnApplicationManager.ENFORCE_ACCEPTANCE_WINDOW = true;
    try {
      appManager.updateCompletedApplications("YARN-1",
          ImmutableList.of(createAppDetails("test2", 150, 300L)), CompletedAppSource.RESOURCEMANAGER,
          false);

      WorkResponse<YarnApplication> response =
          appManager.getCompletedApplications(new Instant(50), new Instant(550), 0, 5, "", "YARN-1",
              "root", EMPTY_HISTOGRAM_ATTRIBUTES, null);
      // With enforcement on, the same app that testFilterByUser finds with an identical query is
      // not stored.
      assertEquals(0, response.getItems().size()); // should be ignored with the window
    } finally {
      YarnApplicationManager.ENFORCE_ACCEPTANCE_WINDOW = originalEnforceAcceptanceWindow;
    }
  }

  @Test
  public void testYarnApplicationAttributeGetterNumericAttributes() throws IOException {
    // Add one completed application.
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test1", 100L, 200L)), CompletedAppSource.RESOURCEMANAGER,
        false);

    WorkResponse<YarnApplication> response = getCompletedApplications(50L, 550L);
    assertEquals(1, response.getItems().size());

    YarnApplication application = Iterables.getOnlyElement(response.getItems());
    // The synthetic attribute map of the returned Avro record is changed in place, and the getter
    // reads from that map.
    application.getAvro().getSyntheticAttributes()
        .put("counter:test.counter", "3.0");
    application
        .getAvro()
        .getSyntheticAttributes()
        .put("map_counter:test.counter", "2.0");
    application
        .getAvro()
        .getSyntheticAttributes()
        .put("reduce_counter:test.counter", "1.0");

    // Attribute names are matched case-insensitively. A short name such as COUnter matches the
    // last segment of test.counter, and a name with no prefix reads the total counter.
    YarnApplicationAttributeGetter getter = new YarnApplicationAttributeGetter();

    // application_duration is not a synthetic attribute, yet the getter still resolves it.
    assertNotNull("Fetching of a non-synthetic attribute doesn't work.",
        getter.getNumericAttribute(application, "application_duration"));
    assertNull("Fetching of a non-existent attribute doesn't work.",
        getter.getNumericAttribute(application, "doesn't exist"));
    assertEquals("Fetching of a map counter by full name doesn't work.", 2.0,
        getter.getNumericAttribute(application,
            "MAp_counter:test.COUnter").doubleValue(),
        EPSILON);
    assertEquals("Fetching of a map counter by short name doesn't work.", 2.0,
        getter
          .getNumericAttribute(application,
                "MAp_counter:COUnter").doubleValue(),
            EPSILON);
    assertEquals("Fetching of a reduce counter by full name doesn't work.", 1.0,
        getter.getNumericAttribute(application,
            "REDuce_counter:test.COUnter").doubleValue(),
            EPSILON);
    assertEquals("Fetching of a reduce counter by short name doesn't work.", 1.0,
        getter.getNumericAttribute(application,
            "REDuce_counter:COUnter").doubleValue(),
            EPSILON);
    assertEquals("Fetching of a total counter by full name doesn't work.", 3.0,
        getter.getNumericAttribute(application,
            "COUnter:test.COUnter").doubleValue(),
            EPSILON);
    assertEquals("Fetching of a total counter by short name doesn't work.", 3.0,
        getter
          .getNumericAttribute(application,
                "Counter:COUnter").doubleValue(),
            EPSILON);

    // A bare name resolves to the total counter, 3.0, rather than the map value of 2.0.
    assertEquals("Fetching of a total counter with no prefix doesn't work.", 3.0,
        getter.getNumericAttribute(application, "COUnter").doubleValue(), EPSILON);

    // Non-synthetic attribute that can be null.
    assertNotNull("Fetching non-null progress works.",
        getter.getNumericAttribute(application, "progress"));
    // The spy changes only getProgress. All other attributes still come from the stored
    // application.
    YarnApplication spy = Mockito.spy(application);
    Mockito.when(spy.getProgress()).thenReturn(null);
    assertNull("Fetching null progress works.", getter.getNumericAttribute(spy, "progress"));
  }

  /**
   * Tests query counter reads and writes for YARN Applications.
   */
  @Test
  public void testApplicationCounters() throws Exception {
    // Start of the read window used for the counter query below.
    Instant now = new Instant();
    PeriodicCounterWriter counterWriter =
        new PeriodicCounterWriter(rawTStore, Duration.standardHours(1));

    // Make the list of completed apps always return zero elements: we want to
    // make sure that we can handle counters for apps that have been rolled off.
    LDBWorkSummaryStore summaryStore = Mockito.mock(LDBWorkSummaryStore.class);
    LDBWorkSummaryTable.WorkIterator wi = Mockito.mock(LDBWorkSummaryTable.WorkIterator.class);
    // Any summary-iterator request gets the same mocked iterator, whatever its window or flags.
    Mockito.when(summaryStore.getSummaryIterator(Mockito.any(Instant.class),
        Mockito.any(Instant.class), Mockito.any(Boolean.class), Mockito.any(Boolean.class)))
        .thenReturn(wi);
    // hasNext is always false, so every summary scan is empty, as if all stored apps had rolled
    // off.
    Mockito.when(wi.hasNext()).thenReturn(false);

    // Built over the mocked summary store and a mocked details store; only the counter writer and
    // rawTStore are real.
    appManager =
        new YarnApplicationManager(counterWriter, rawTStore, summaryStore,
            Mockito.mock(LDBWorkDetailsStore.class), YarnCounterDescription
                .getDefaultCounterDescriptions(), new Duration(1000), 50, 50, 50,
            Constants.DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES,
            Constants.DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES, 100, new Duration(300000), 10000,
            10000, scmProxy, /* usageManager = */Mockito.mock(LDBYarnUsageManager.class),
            new Duration(Constants.DEFAULT_JOB_HISTORY_INITIAL_POLLING_WINDOW), new Duration(
                Constants.DEFAULT_RESOURCE_MANAGER_INITIAL_POLLING_WINDOW), 2,
            new Duration(Constants.DEFAULT_YARN_APP_USAGE_UPDATE_WINDOW_MS));

    // Bytes written is registered for user, pool-user, pool and YARN service entities.
    MetricInfo bytesWrittenMetric =
        buildWorkMetric("yarn_application_file_bytes_written",
            ImmutableList.of(MonitoringTypes.USER_ENTITY_TYPE,
            MonitoringTypes.YARN_POOL_USER_ENTITY_TYPE, MonitoringTypes.YARN_POOL_ENTITY_TYPE,
            TimeSeriesEntityType.fromString("YARN")), Integer.MAX_VALUE);

    // The user and parent needed for an application's details.
    TimeSeriesEntity userTsid = TimeSeriesEntityBuilder.getOrCreateUser(rawTStore, USER);
    TimeSeriesEntity poolTsid =
        TimeSeriesEntityBuilder.getOrCreateYarnPool(rawTStore, "YARN-1", "FAIR", QUEUE);
    TimeSeriesEntity poolUserTsid =
        TimeSeriesEntityBuilder.getOrCreateYarnPoolUser(rawTStore, "YARN-1", QUEUE, USER);
    // The service has no cluster id here, unlike in testQueryCounters.
    TimeSeriesEntity serviceTsid =
        TimeSeriesEntityBuilder.getOrCreateService(rawTStore, "YARN-1", "YARN-1", "YARN",
            TimeSeriesEntityBuilder.NO_CLUSTER_ID);

    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test1", 100, 200L, true)),
        CompletedAppSource.RESOURCEMANAGER, false);

    // Write the initial value for all counters.
    counterWriter.run();
    // Keeps the second counter write at a later time than the first.
    Thread.sleep(5);

    // The second app repeats the fixture values, so the deltas equal one app's counters.
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test2", 100, 200L, true)),
        CompletedAppSource.RESOURCEMANAGER, false);

    // Write the values again, now that we have values for the delta.
    counterWriter.run();

    MetricInfo numAppsMetric =
        MetricSchema.getCurrentSchema().getMetricInfo(MetricEnum.APPS_INGESTED.getUniqueMetricId());
    Map<TimeSeriesEntity, ReadResult<MetricInfo>> results =
        rawTStore.read(ImmutableList.of(userTsid, poolUserTsid, poolTsid, serviceTsid), now,
            now.plus(Duration.standardHours(1)),
            ImmutableSet.of(numAppsMetric, bytesWrittenMetric));
    assertEquals(4, results.size());

    for (TimeSeriesEntity entity : new TimeSeriesEntity[] { poolTsid, userTsid, poolUserTsid,
        serviceTsid }) {
      ReadResult<MetricInfo> readResult = results.get(entity);
      // Each entity returns exactly the two requested metrics.
      assertEquals(2, readResult.getResults().size());
      Map<MetricInfo, List<DataPoint>> resultMap = readResult.getResults();
      assertEquals(1.0, RawDataPointResult.getCounterDelta(resultMap.get(numAppsMetric).get(0)),/* epsilon = */
          0.001);
      // Bytes-written delta taken from the MR2 fixture, the same for all four entities.
      assertEquals(1.33039287e9,
          RawDataPointResult.getCounterDelta(resultMap.get(bytesWrittenMetric).get(0)),/* epsilon = */
          0.001);
    }
  }

  /**
   * Verifies that the expected job details are merged with the RM data.
   */
  @Test
  public void testExecutingApplicationsWithMrProgress() throws IOException {
    ImmutableList<AvroYarnApplicationDetails> executingApps =
        ImmutableList.of(createAppDetails("test1", 100L, null),
            createAppDetails("test2", 300L, null), createAppDetails("test3", 500L, null));
    appManager.updateExecutingApplications("YARN-1", executingApps, false);

    // One job-info record per app, keyed by application id, each with distinct counts.
    Map<String, MapReduceApplicationMasterJobInfo> jobInfos = generateJobInfo(executingApps);

    AvroYarnApplicationDetails executingApp;
    for (Iterator iterator = executingApps.iterator(); iterator.hasNext();) {
      executingApp = (AvroYarnApplicationDetails) iterator.next();
      MRRunningAppPollerInfo mrRunningApp = fromDetails(executingApp);
      // The manager is keyed by the poller info's application id, which fromDetails takes from the
      // app's own id.
      appManager.updateExecutingApplication("YARN-1", mrRunningApp.getApplicationId(), jobInfos
          .get(executingApp.getApplication().getId()));
    }

    WorkResponse<YarnApplication> response = getExecutingApplications(50, 550);
    assertEquals(3, response.getItems().size());
    assertEquals(100, response.getItems().get(0).getStartTime().getMillis());

    for (YarnApplication item : response.getItems()) {
      Map<String, String> synAttributes = item.getSyntheticAttributes();
      assertNotNull(synAttributes);
      // Every returned app's synthetic attributes must equal the stringified fields of its own job
      // info.
      verifySynAttributes(jobInfos.get(item.getId()), synAttributes);
    }

    // Update progress on all apps
    jobInfos = updateProgress(jobInfos);
    // The updated infos are sent again. The returned items must now show the new values, not the
    // first ones.
    for (Iterator iterator = executingApps.iterator(); iterator.hasNext();) {
      executingApp = (AvroYarnApplicationDetails) iterator.next();
      MRRunningAppPollerInfo mrRunningApp = fromDetails(executingApp);
      appManager.updateExecutingApplication("YARN-1", mrRunningApp.getApplicationId(), jobInfos
          .get(executingApp.getApplication().getId()));
    }

    response = getExecutingApplications(50, 550);
    assertEquals(3, response.getItems().size());
    assertEquals(100, response.getItems().get(0).getStartTime().getMillis());

    for (YarnApplication item : response.getItems()) {
      Map<String, String> synAttributes = item.getSyntheticAttributes();
      assertNotNull(synAttributes);
      verifySynAttributes(jobInfos.get(item.getId()), synAttributes);
    }

    // Complete the apps and verify that the job polled info is not returned
    // anymore
    appManager.updateCompletedApplications("YARN-1",
        ImmutableList.of(createAppDetails("test1", 100L, 200L), createAppDetails("test2", 300L, 400L),
            createAppDetails("test3", 500L, 600L)), CompletedAppSource.RESOURCEMANAGER, false);

    // Completing all three apps clears the MR progress kept for the service, leaving an empty,
    // non-null map.
    Map<String, AvroMapReduceProgressDetail> progressDetailMap =
        appManager.getMapReduceProgress("YARN-1");
    assertNotNull(progressDetailMap);
    assertTrue(progressDetailMap.isEmpty());
  }

  /**
   * Progress entries are stored without any prior executing update. A later executing update then
   * trims them to the apps it lists.
   */
  @Test
  public void testHousekeepingOfExecutingApps() {
    ImmutableList<AvroYarnApplicationDetails> executingApps =
        ImmutableList.of(createAppDetails("test1", 100L, null),
            createAppDetails("test2", 300L, null), createAppDetails("test3", 500L, null));
    Map<String, MapReduceApplicationMasterJobInfo> jobInfos = generateJobInfo(executingApps);

    AvroYarnApplicationDetails executingApp;
    for (Iterator iterator = executingApps.iterator(); iterator.hasNext();) {
      executingApp = (AvroYarnApplicationDetails) iterator.next();
      MRRunningAppPollerInfo mrRunningApp = fromDetails(executingApp);
      appManager.updateExecutingApplication("YARN-1", mrRunningApp.getApplicationId(), jobInfos
          .get(executingApp.getApplication().getId()));
    }

    Map<String, AvroMapReduceProgressDetail> progressDetailMap =
        appManager.getMapReduceProgress("YARN-1");
    assertNotNull(progressDetailMap);
    // There is one progress entry per app sent through updateExecutingApplication.
    assertEquals(3, progressDetailMap.size());

    // Reset executing apps
    executingApps = ImmutableList.of(createAppDetails("test3", 500L, null));
    // This executing update lists only test3, so progress for test1 and test2 is dropped.
    appManager.updateExecutingApplications("YARN-1", executingApps, /* updateMode = */ false);
    // This reuses the map obtained before the update. The assertion relies on it reflecting the
    // later trimming rather than being a snapshot.
    assertEquals(1, progressDetailMap.size());
    assertTrue(progressDetailMap.containsKey("test3"));
  }

  /**
   * Changes each job info in place and returns a new map holding the same objects, so the old map
   * sees the new values as well. For the second app, maps go 5 to 6 with completed 3 to 4 and
   * pending 2 to 1, and reduces go 6 to 7 with completed 3 to 4 and pending 3 to 2.
   */
  private Map<String, MapReduceApplicationMasterJobInfo> updateProgress(
      Map<String, MapReduceApplicationMasterJobInfo> jobInfos) {

    Map<String, MapReduceApplicationMasterJobInfo> ret = Maps.newHashMap();
    MapReduceApplicationMasterJobInfo jobInfo;
    for (Iterator iterator = jobInfos.entrySet().iterator(); iterator.hasNext();) {
      Map.Entry<String, MapReduceApplicationMasterJobInfo> entry =
          (Map.Entry<String, MapReduceApplicationMasterJobInfo>) iterator.next();
      jobInfo = entry.getValue();
      jobInfo.retrievalDuration = jobInfo.retrievalDuration.plus(1);
      jobInfo.job.mapsTotal += 1;
      jobInfo.job.mapsCompleted += 1;
      jobInfo.job.reducesTotal += 1;
      jobInfo.job.reducesCompleted += 1;
      jobInfo.job.mapsPending -= 1;
      jobInfo.job.reducesPending -= 1;
      jobInfo.job.successfulReduceAttempts += 1;

      ret.put(entry.getKey(), jobInfo);
    }
    return ret;
  }

  /**
   * Compares each job field with its synthetic attribute through Long, Double or Boolean toString.
   * A progress of 50.0 must therefore appear as the string "50.0". Diagnostics are compared as
   * stored.
   */
  private void verifySynAttributes(MapReduceApplicationMasterJobInfo expectedAttr,
      Map<String, String> actualAttr) {
    assertEquals(Long.toString(expectedAttr.job.mapsTotal), actualAttr
        .get("maps_total"));
    assertEquals(Long.toString(expectedAttr.job.mapsCompleted), actualAttr
        .get("maps_completed"));
    assertEquals(Long.toString(expectedAttr.job.reducesTotal), actualAttr
        .get("reduces_total"));
    assertEquals(Long.toString(expectedAttr.job.reducesCompleted), actualAttr
        .get("reduces_completed"));
    assertEquals(Double.toString(expectedAttr.job.mapProgress), actualAttr
        .get("map_progress"));
    assertEquals(Double.toString(expectedAttr.job.reduceProgress), actualAttr
        .get("reduce_progress"));
    assertEquals(Long.toString(expectedAttr.job.mapsPending), actualAttr
        .get("maps_pending"));
    assertEquals(Long.toString(expectedAttr.job.mapsRunning), actualAttr
        .get("maps_running"));
    assertEquals(Long.toString(expectedAttr.job.reducesPending), actualAttr
        .get("reduces_pending"));
    assertEquals(Long.toString(expectedAttr.job.reducesRunning), actualAttr
        .get("reduces_running"));
    assertEquals(Long.toString(expectedAttr.job.reducesRunning), actualAttr
        .get("reduces_running"));
    assertEquals(Boolean.toString(expectedAttr.job.uberized), actualAttr
            .get("uberized"));
    assertEquals(expectedAttr.job.diagnostics,
            actualAttr.get("diagnostics"));
  }

  /**
   * One shared counter gives every app different values. For the first app, index 0 gives
   * retrievalDuration 0 ms, mapsTotal 1, mapsCompleted 1, reducesTotal 2, reducesCompleted 1,
   * mapsPending 0, reducesPending 1 and diagnostics "3". The second app then starts at 4:
   * mapsTotal 5, completed 3, reducesTotal 6, completed 3, diagnostics "7".
   */
  private Map<String, MapReduceApplicationMasterJobInfo> generateJobInfo(
      ImmutableList<AvroYarnApplicationDetails> executingApps) {
    Map<String, MapReduceApplicationMasterJobInfo> ret = Maps.newHashMap();

    MapReduceApplicationMasterJobInfo jobInfo;
    long index = 0;
    for (Iterator iterator = executingApps.iterator(); iterator.hasNext();) {
      AvroYarnApplicationDetails executingApp = (AvroYarnApplicationDetails) iterator.next();
      jobInfo = new MapReduceApplicationMasterJobInfo();
      jobInfo.retrievalDuration = Duration.millis(index++);
      jobInfo.trackingUrl = "http://somwhere:someport/someapp/";
      jobInfo.job = new MapReduceApplicationMasterJobInfo.Job();
      jobInfo.job.mapsTotal = index++;
      // Integer division of the already incremented index, so the first app gets 2 / 2 = 1.
      jobInfo.job.mapsCompleted = index / 2;
      jobInfo.job.reducesTotal = index++;
      jobInfo.job.reducesCompleted = index / 2;
      jobInfo.job.mapProgress = 50.0;
      jobInfo.job.reduceProgress = 50.0;
      jobInfo.job.mapsPending = jobInfo.job.mapsTotal - jobInfo.job.mapsCompleted;
      jobInfo.job.mapsRunning = 1L;
      jobInfo.job.reducesPending = jobInfo.job.reducesTotal - jobInfo.job.reducesCompleted;
      jobInfo.job.reducesRunning = 1L;
      jobInfo.job.uberized = false;
      jobInfo.job.diagnostics = Long.toString(index++);
      // Add some dummy reduce/map attempts
      jobInfo.job.newReduceAttempts = 1L;
      jobInfo.job.runningReduceAttempts = 1L;
      jobInfo.job.failedReduceAttempts = 1L;
      jobInfo.job.killedReduceAttempts = 1L;
      // Set equal to the reduces still pending, so it varies between apps.
      jobInfo.job.successfulReduceAttempts = jobInfo.job.reducesTotal - jobInfo.job.reducesCompleted;
      jobInfo.job.newMapAttempts = 1L;
      jobInfo.job.runningMapAttempts = 1L;
      jobInfo.job.failedMapAttempts = 1L;
      jobInfo.job.killedMapAttempts = 1L;
      jobInfo.job.successfulMapAttempts = 1L;

      ret.put(executingApp.getApplication().getId(), jobInfo);
    }
    return ret;
  }

  /**
   * Builds the minimal RM record, with only id and tracking URL set, that MRRunningAppPollerInfo
   * is created from.
   */
  private MRRunningAppPollerInfo fromDetails(AvroYarnApplicationDetails executingApp) {
    ResourceManagerPolledAppInfo.Application rmApp = new ResourceManagerPolledAppInfo.Application();
    rmApp.id = executingApp.getApplication().getId();
    rmApp.trackingUrl = "http://somwhere:someport/someapp/";

    return new MRRunningAppPollerInfo(rmApp);
  }

  @Test
  public void testshouldPutInIncompleteJhsCache() {
    Map<String, MrAppInfoFromRm> mrAppInfo = Maps.newHashMap();
    // With no RM info, an empty cache and no RM window recorded, the app is accepted into the
    // incomplete job-history cache.
    assertTrue(appManager.shouldPutInIncompleteJhsCache("application_1", "YARN-1", mrAppInfo, Instant.now().getMillis()));
    // the RM already has info for the application
    assertFalse(appManager.shouldPutInIncompleteJhsCache(
            "application_1",
            "YARN-1",
            ImmutableMap.of("application_1", Mockito.mock(MrAppInfoFromRm.class)),
            Instant.now().getMillis()));
    // cache is full
    for (int i = 0; i < appManager.maxMrAppInfoFromJhsInMemory; i++) {
      // Adds maxMrAppInfoFromJhsInMemory mock entries under service YARN-1 to reach the cache
      // limit.
      appManager.incompleteJhsJobs.put("YARN-1", Mockito.mock(AvroYarnApplicationDetails.class));
    }
    assertFalse(appManager.shouldPutInIncompleteJhsCache("application_1", "YARN-1", mrAppInfo, Instant.now().getMillis()));
    // After clearing, the same request is accepted again, which shows that the fill alone caused
    // the refusal.
    appManager.incompleteJhsJobs.clear();
    assertTrue(appManager.shouldPutInIncompleteJhsCache("application_1", "YARN-1", mrAppInfo, Instant.now().getMillis()));
    // job is completed within RM fetch window
    Instant jobEndTime =  Instant.now();
    // The RM window end is set 1 ms after the job's end, so the RM poll still covers the job and
    // it is not cached.
    appManager.rmPollerCurrentWindowEnd.put("YARN-1", jobEndTime.plus(1));
    assertFalse(appManager.shouldPutInIncompleteJhsCache("application_1", "YARN-1", mrAppInfo, jobEndTime.getMillis()));
  }

  @Test
  public void testUpdateMrJobWithRmInfo() {
    AvroYarnApplication mrJob = new AvroYarnApplication();
    ResourceManagerPolledAppInfo.Application rmInfo = new ResourceManagerPolledAppInfo.Application();
    rmInfo.memorySeconds = 1000L;
    rmInfo.vcoreSeconds = 2000L;

    // Memory and vcore seconds are copied into the allocated fields. Null RM tags leave the job's
    // tags null.
    appManager.updateMrJobWithRmInfo(mrJob, new MrAppInfoFromRm(rmInfo));
    assertEquals(1000L, mrJob.getAllocatedMemorySeconds().longValue());
    assertEquals(2000L, mrJob.getAllocatedVcoreSeconds().longValue());
    assertNull(mrJob.getApplicationTags());

    // try with tag information
    rmInfo.applicationTags = "foo,bar";
    // A comma-separated tag string becomes the list foo, bar, and the resource values are copied
    // again.
    appManager.updateMrJobWithRmInfo(mrJob, new MrAppInfoFromRm(rmInfo));
    assertEquals(1000L, mrJob.getAllocatedMemorySeconds().longValue());
    assertEquals(2000L, mrJob.getAllocatedVcoreSeconds().longValue());
    assertEquals(ImmutableList.of("foo", "bar"), mrJob.getApplicationTags());
  }

  @Test
  public void testUpdateUserIfNeeded() {
    AvroYarnApplication app = new AvroYarnApplication();
    app.setUser("hive");
    ImmutableMap<String, String> syntheticAttributes = ImmutableMap.<String, String> builder()
        .put("foo", "bar").build();
    // Without hive_sentry_subject_name the user stays hive and the returned map equals the input.
    ImmutableMap<String, String> output = appManager.updateUserIfNeeded(app, syntheticAttributes);
    assertEquals("hive", app.getUser());
    assertEquals(output, syntheticAttributes);

    syntheticAttributes = ImmutableMap.<String, String> builder().put("foo", "bar")
        .put("hive_sentry_subject_name", "systest").build();
    // With the subject present, the user becomes systest and the output adds original_user set to
    // the replaced user, hive.
    output = appManager.updateUserIfNeeded(app, syntheticAttributes);
    assertEquals("systest", app.getUser());

    ImmutableMap<String, String> expectedOutput = ImmutableMap.<String, String> builder()
        .putAll(syntheticAttributes)
        .put("original_user", "hive").build();
    assertEquals(expectedOutput, output);
  }

  /**
   * Tests that the set of recently completed apps is initialized correctly
   * when the YarnApplicationManager is constructed.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Test
  public void testInitializeRecentlyCompletedApps() {
    LDBWorkSummaryStore<YarnApplication, AvroYarnApplication> applicationsStore =
        Mockito.mock(LDBWorkSummaryStore.class);
    LDBWorkSummaryTable.WorkIterator<YarnApplication, AvroYarnApplication> appIter =
        Mockito.mock(LDBWorkSummaryTable.WorkIterator.class);
    Mockito.when(applicationsStore.getSummaryIterator(Mockito.any(Instant.class),
        Mockito.any(Instant.class), Mockito.any(Boolean.class), Mockito.any(Boolean.class)))
        .thenReturn(appIter);
    // The iterator yields foo and then bar before reporting no more items.
    Mockito.when(appIter.hasNext()).thenReturn(true, true, false);
    YarnApplication ya1 = Mockito.mock(YarnApplication.class);
    Mockito.when(ya1.getId()).thenReturn("foo");
    YarnApplication ya2 = Mockito.mock(YarnApplication.class);
    Mockito.when(ya2.getId()).thenReturn("bar");
    Mockito.when(appIter.next()).thenReturn(ya1, ya2);

    // A spied configuration returns a 10 ms job-history initial window and a 20 ms
    // resource-manager initial window.
    CMONConfiguration conf = Mockito.spy(CMONConfiguration.getSingleton());
    Mockito.when(conf.getJobHistoryInitialPollingWindow()).thenReturn(new Duration(10));
    Mockito.when(conf.getResourceManagerInitialPollingWindow()).thenReturn(new Duration(20));
    // Constructing the manager scans the summary store once to seed the recently completed set.
    YarnApplicationManager appManager =
        new YarnApplicationManager(Mockito.mock(PeriodicCounterWriter.class),
            Mockito.mock(TimeSeriesStore.class), applicationsStore,
            Mockito.mock(LDBWorkDetailsStore.class), ImmutableList
                .<YarnCounterDescription>of(), conf, Mockito.mock(PollingScmProxy.class),
            Mockito.mock(LDBYarnUsageManager.class));

    ArgumentCaptor<Instant> startTimeCaptor = ArgumentCaptor.forClass(Instant.class);
    ArgumentCaptor<Instant> endTimeCaptor = ArgumentCaptor.forClass(Instant.class);
    ArgumentCaptor<Boolean> includeWorkEndingAfterWindowCaptor =
        ArgumentCaptor.forClass(Boolean.class);
    ArgumentCaptor<Boolean> stopAtPartitionCaptor = ArgumentCaptor.forClass(Boolean.class);
    // verify without times checks that exactly one summary scan happened during construction.
    Mockito.verify(applicationsStore).getSummaryIterator(startTimeCaptor.capture(),
        endTimeCaptor.capture(), includeWorkEndingAfterWindowCaptor.capture(),
        stopAtPartitionCaptor.capture());

    // The scan spans 20 ms, the resource-manager window, rather than the 10 ms job-history one.
    // Both boolean flags are passed as false.
    assertEquals(20, endTimeCaptor.getValue().getMillis() - startTimeCaptor.getValue().getMillis());
    assertFalse(includeWorkEndingAfterWindowCaptor.getValue());
    assertFalse(stopAtPartitionCaptor.getValue());

    ConcurrentMap<String, Boolean> expected = Maps.newConcurrentMap();
    expected.put("foo", Boolean.TRUE);
    expected.put("bar", Boolean.TRUE);
    // Each scanned id is recorded with the value TRUE.
    assertEquals(expected, appManager.getRecentlyCompletedApplications());
  }

  /**
   * Tests updateCompletedAppsUsage.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  @Test
  public void testUpdateCompletedAppsUsage() {
    LDBWorkSummaryStore<YarnApplication, AvroYarnApplication> applicationsStore =
        Mockito.mock(LDBWorkSummaryStore.class);
    LDBWorkSummaryTable.WorkIterator<YarnApplication, AvroYarnApplication> appIter =
        Mockito.mock(LDBWorkSummaryTable.WorkIterator.class);
    Mockito.when(applicationsStore.getSummaryIterator(Mockito.any(Instant.class),
            Mockito.any(Instant.class), Mockito.any(Boolean.class), Mockito.any(Boolean.class)))
        .thenReturn(appIter);
    // The scan made during construction finds nothing, so no app is seeded.
    Mockito.when(appIter.hasNext()).thenReturn(false);

    CMONConfiguration conf = Mockito.spy(CMONConfiguration.getSingleton());
    Mockito.when(conf.getMaxPartitionsToUpdateForYarnAppUsage()).thenReturn(100);
    YarnApplicationManager appManager =
        new YarnApplicationManager(Mockito.mock(PeriodicCounterWriter.class),
            Mockito.mock(TimeSeriesStore.class), applicationsStore,
            Mockito.mock(LDBWorkDetailsStore.class), ImmutableList
                .<YarnCounterDescription> of(), conf, Mockito.mock(PollingScmProxy.class),
            Mockito.mock(LDBYarnUsageManager.class));

    // Reset mock, we don't care about constructor call.
    Mockito.reset(applicationsStore);
    // After the reset that follows construction, the iterator yields three stored apps. The reset
    // also removed the store's stubbing, which is why it is set again below.
    Mockito.when(appIter.hasNext()).thenReturn(true, true, true, false);

    Mockito.when(applicationsStore.getSummaryIterator(Mockito.any(Instant.class),
            Mockito.any(Instant.class), Mockito.any(Boolean.class), Mockito.any(Boolean.class)))
        .thenReturn(appIter);

    YarnApplication ya1 = Mockito.mock(YarnApplication.class);
    AvroYarnApplication aya1 = Mockito.mock(AvroYarnApplication.class);
    Mockito.when(ya1.getAvro()).thenReturn(aya1);
    // The stored id job_1 must be matched to usage keyed application_1, the same
    // job-to-application conversion tested above.
    Mockito.when(aya1.getId()).thenReturn("job_1");

    YarnApplication ya2 = Mockito.mock(YarnApplication.class);
    AvroYarnApplication aya2 = Mockito.mock(AvroYarnApplication.class);
    Mockito.when(ya2.getAvro()).thenReturn(aya2);
    Mockito.when(aya2.getId()).thenReturn("application_2");

    YarnApplication ya3 = Mockito.mock(YarnApplication.class);
    AvroYarnApplication aya3 = Mockito.mock(AvroYarnApplication.class);
    Mockito.when(ya3.getAvro()).thenReturn(aya3);
    // no_usage_app has no usage entry, so it must be neither updated nor persisted.
    Mockito.when(aya3.getId()).thenReturn("no_usage_app");

    Mockito.when(appIter.next()).thenReturn(ya1, ya2, ya3);

    Map<String, AvroYarnAppUsage> usage = Maps.newHashMap();
    AvroYarnAppUsage usage1 = makeAvroYarnAppUsage(1.0);
    // usage1 ends one hour ago, the latest of the three end times; the scan's end time must equal
    // it.
    long end1 =
        Instant.now().minus(org.joda.time.Duration.standardHours(1)).getMillis();
    Mockito.when(usage1.getEndTimeMs()).thenReturn(end1);

    AvroYarnAppUsage usage2 = makeAvroYarnAppUsage(10.0);
    Mockito.when(usage2.getEndTimeMs()).thenReturn(
        Instant.now().minus(org.joda.time.Duration.standardHours(2))
            .getMillis());

    // oldUsage ends ten hours ago, and very_old_app matches no stored app.
    AvroYarnAppUsage oldUsage = makeAvroYarnAppUsage(100.0);
    Mockito.when(oldUsage.getEndTimeMs()).thenReturn(
        Instant.now().minus(org.joda.time.Duration.standardHours(10))
            .getMillis());

    usage.put("application_1", usage1);
    usage.put("application_2", usage2);
    usage.put("very_old_app", oldUsage);

    appManager.updateCompletedAppsUsage(usage);

    // Check the most tricky attribute: start-time.
    ArgumentCaptor<Instant> startTimeCaptor = ArgumentCaptor.forClass(Instant.class);
    ArgumentCaptor<Instant> endTimeCaptor = ArgumentCaptor.forClass(Instant.class);
    ArgumentCaptor<Boolean> includeWorkEndingAfterWindowCaptor =
        ArgumentCaptor.forClass(Boolean.class);
    ArgumentCaptor<Boolean> stopAtPartitionCaptor = ArgumentCaptor.forClass(Boolean.class);
    Mockito.verify(applicationsStore).getSummaryIterator(startTimeCaptor.capture(),
        endTimeCaptor.capture(), includeWorkEndingAfterWindowCaptor.capture(),
        stopAtPartitionCaptor.capture());

    // The scan start must lie after now minus the configured update window, with two minutes of
    // slack for the time the test takes.
    assertTrue((new Instant(startTimeCaptor.getValue())).isAfter(
        Instant.now().minus(conf.getYarnAppUsageUpdateWindow())
            .minus(org.joda.time.Duration.standardMinutes(2))));
    assertEquals(end1, endTimeCaptor.getValue().getMillis());
    assertFalse(includeWorkEndingAfterWindowCaptor.getValue());
    assertFalse(stopAtPartitionCaptor.getValue());

    checkUsageUpdates(aya1, 1.0);
    checkUsageUpdates(aya2, 10.0);
    // Each matched summary is persisted once with a second argument of 100.
    // verifyNoMoreInteractions then rules out any other store calls, including a second scan.
    Mockito.verify(applicationsStore).persistSummary(ya1, 100);
    Mockito.verify(applicationsStore).persistSummary(ya2, 100);
    // Nothing happens to aya3 or oldUsage.
    Mockito.verifyNoMoreInteractions(applicationsStore);
  }

  // Helper to initialize different YarnApplicationUsage mocks to test
  // updateCompletedAppsUsage
  private AvroYarnAppUsage makeAvroYarnAppUsage(double baseUsage) {
    // Each usage field is a distinct multiple of the base value, so a value copied into the wrong
    // field is caught. A base of 10 gives used memory 10, cpu 20, vcore 30, allocated memory 40,
    // allocated vcore 50 and maximum memory 100.
    AvroYarnAppUsage usage = Mockito.mock(AvroYarnAppUsage.class);
    Mockito.when(usage.getUsedMemorySeconds()).thenReturn(baseUsage);
    Mockito.when(usage.getUsedCpuSeconds()).thenReturn(baseUsage * 2);
    Mockito.when(usage.getUsedVcoreSeconds()).thenReturn(baseUsage * 3);
    Mockito.when(usage.getAllocatedMemorySeconds()).thenReturn(baseUsage * 4);
    Mockito.when(usage.getAllocatedVcoreSeconds()).thenReturn(baseUsage * 5);
    Mockito.when(usage.getUsedMemoryMax()).thenReturn(baseUsage * 10);
    return usage;
  }

  // The inverse of the usage mock setup above. This helps validate that
  // the real usage object gets the right values copied from the given arg.
  private void checkUsageUpdates(AvroYarnApplication aya, double baseUsage) {
    // Expects the same multiples in the container fields of the Avro app: used memory, cpu and
    // vcore seconds, allocated memory and vcore seconds, and maximum used memory.
    Mockito.verify(aya).setContainerUsedMemorySeconds(baseUsage);
    Mockito.verify(aya).setContainerUsedCpuSeconds(baseUsage * 2);
    Mockito.verify(aya).setContainerUsedVcoreSeconds(baseUsage * 3);
    Mockito.verify(aya).setContainerAllocatedMemorySeconds(baseUsage * 4);
    Mockito.verify(aya).setContainerAllocatedVcoreSeconds(baseUsage * 5);
    Mockito.verify(aya).setContainerUsedMemoryMax(baseUsage * 10);
  }

}
