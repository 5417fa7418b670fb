/*
 * Exercises ImpalaQueryManager end to end. Most tests build Impala runtime profiles as Thrift
 * trees, compress them into agent updates, pass them through updateQueries, and then check what
 * the executing-query, completed-query, profile, metadata, histogram and counter calls return. The
 * static helpers at the bottom form a chain of createQueryUpdate overloads. They fill in defaults
 * (random id, IMPALA_USER, a fixed statement, one row produced, the test service name, the current
 * time) and finish as one ImpalaQueryUpdate in a one-element list. The static queryManager field
 * is read by the private fetch helpers, so a test must assign it before calling them. Two tests
 * change static switches and restore them in finally blocks.
 */
package com.wellerix.cmon.firehose;

import static com.wellerix.cmon.MonitoringTypes.CLUSTER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.IMPALA_POOL_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.USER_ENTITY_TYPE;
import static com.wellerix.cmon.firehose.CmonAvroUtil.buildHistogramRequest;
import static com.wellerix.cmon.firehose.CmonAvroUtil.toImpalaRuntimeProfile;
import static com.wellerix.cmon.firehose.ImpalaQueryManager.ENFORCE_ACCEPTANCE_WINDOW;
import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.model.Work;
import com.wellerix.cmf.tsquery.Comparator;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.WorkResponse;
import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.AbstractWorkManager.ConditionalAggregate;
import com.wellerix.cmon.firehose.event.AgentAvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.event.ImpalaQueryUpdate;
import com.wellerix.cmon.firehose.nozzle.AvroFilterMetadata;
import com.wellerix.cmon.firehose.nozzle.AvroFilterType;
import com.wellerix.cmon.firehose.nozzle.AvroHistogram;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsRequest;
import com.wellerix.cmon.firehose.nozzle.AvroHistogramsResponse;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.GetFilterMetadataResponse;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesRequest;
import com.wellerix.cmon.firehose.nozzle.GetImpalaQueryProfilesResponse;
import com.wellerix.cmon.firehose.nozzle.GetStoredWorkInfoResponse;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryCounters;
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
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.MetricDescription;
import com.wellerix.enterprise.ThriftUtil;
import com.wellerix.enterprise.Translator;
import com.wellerix.impala.thrift.TCounter;
import com.wellerix.impala.thrift.TRuntimeProfileNode;
import com.wellerix.impala.thrift.TRuntimeProfileTree;
import com.wellerix.impala.thrift.TUnit;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.wellerix.ipe.util.ImpalaRuntimeProfileUtils;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import org.apache.thrift.protocol.TCompactProtocol;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.joda.time.format.DateTimeFormat;
import org.junit.Test;

/**
 * rawTStore, impalaStore, profilesStore and scmProxy are inherited from WorkStoreTestBase. Tests
 * write queries, profiles and counters into those stores through the manager and then read them
 * back.
 */
public class TestImpalaQueryManager  extends WorkStoreTestBase {

  /**
   * The private getExecutingQueries and getCompletedQueries helpers read this static field. Each
   * test therefore assigns a fresh manager first, or it would query whatever manager an earlier
   * test left behind. A few tests declare a local manager of the same name and call it directly
   * instead.
   */
  private static ImpalaQueryManager queryManager;

  /**
   * Written into every generated Summary node when no user is given. testFilterByUser relies on
   * it: fetching with this user returns the query, while fetching with "otherUser" does not.
   */
  public static final String IMPALA_USER = "IMPALA-TEST-USER";
  /**
   * A null continuation string, passed on first-page requests of getCompletedQueries. A follow-up
   * page passes response.getEncodedContinuationInfo() instead. testOffsetAndLimit also passes it
   * in the user position of getExecutingQueries, where it simply means no user restriction.
   */
  public static final String NO_CONTINUATION_INFO = null;
  /**
   * Mockito mock handed to the manager in testConditionalAggregate, so that the exact counter map
   * given to incrementCounters can be verified.
   */
  private final PeriodicCounterWriter counterWriter = mock(PeriodicCounterWriter.class);

  /**
   * Proxy mock whose getScmDescriptor returns a bare descriptor mock. Nothing else on either mock
   * is stubbed. Compare getMockDescriptor, which adds one IMPALA service.
   */
  public static PollingScmProxy getMockScmProxy() {
    ReadOnlyScmDescriptorPlus desc = mock(ReadOnlyScmDescriptorPlus.class);
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(desc).when(scmProxy).getScmDescriptor();
    return scmProxy;
  }

  /**
   * Four-argument constructor over the real base-class stores, including rawTStore, and the
   * base-class proxy. Most tests use this form.
   */
  private ImpalaQueryManager createTestQueryManager() {
    return new ImpalaQueryManager(
        rawTStore,
        impalaStore,
        profilesStore,
        scmProxy);
  }

  /**
   * Static form for callers outside this class. It rejects a null proxy and replaces the raw
   * time-series store with a Mockito mock, so only the summary and details stores hold real data.
   */
  public static ImpalaQueryManager createTestQueryManager(PollingScmProxy scmProxy) {
    Preconditions.checkNotNull(scmProxy);
    return new ImpalaQueryManager(
        mock(TimeSeriesStore.class),
        impalaStore,
        profilesStore,
        scmProxy);
  }

  /**
   * Full constructor with a null first argument, which is the slot testQueryCounters fills with a
   * PeriodicCounterWriter. The raw store is mocked. The Duration is 10 * 60 * 1000 = 600000 ms,
   * the slot testExpireOutExecutingQueries sets to 1000 ms to expire running queries quickly. Time
   * formats, states, types and attribute lists are the Constants defaults.
   */
  public static ImpalaQueryManager createTestQueryManagerWithAllAnalysisRules() {
    return new ImpalaQueryManager(null,
        mock(TimeSeriesStore.class),
        impalaStore,
        profilesStore,
        createScmProxy(),
        new Duration(10 * 60 * 1000),
        10,
        Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS,
        Constants.DEFAULT_IMPALA_QUERY_STATES,
        Constants.DEFAULT_IMPALA_QUERY_TYPES,
        1000,
        10,
        Constants.DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES,
        Constants.DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES);
  }

  /**
   * Executing queries in [start, end] for the test service, with offset 0, limit 10, no filter
   * string and a null last argument. testFilterByUser shows that this last argument is the user.
   */
  private WorkResponse<ImpalaQuery> getExecutingQueries(long start, long end) {
    return queryManager.getExecutingQueries(
        new Instant(start),
        new Instant(end),
        0,
        10,
        null,
        "IMPALA-TEST-SERVICE",
        null);
  }

  /**
   * Same call with a filter in the search syntax, such as "rows_produced > 3". A bad filter
   * produces entries in response.getErrors() rather than an exception.
   */
  private WorkResponse<ImpalaQuery> getExecutingQueries(long start, long end, String filterQuery) {
    return queryManager.getExecutingQueries(
        new Instant(start),
        new Instant(end),
        0,
        10,
        filterQuery,
        "IMPALA-TEST-SERVICE",
        null);
  }

  /**
   * Completed queries, first page, offset 0, limit 10, no filter or user. The histogram request is
   * built from an empty attribute list, so no histogram is asked for.
   */
  private WorkResponse<ImpalaQuery> getCompletedQueries(long start, long end) {
    return queryManager.getCompletedQueries(
        new Instant(start),
        new Instant(end),
        0,
        10,
        null,
        "IMPALA-TEST-SERVICE",
        null,
        buildHistogramRequest(ImmutableList.<String>of()),
        NO_CONTINUATION_INFO);
  }

  /**
   * Completed-query fetch with a filter string. The histogram request and continuation are
   * otherwise the same as the overload above.
   */
  private WorkResponse<ImpalaQuery> getCompletedQueries(long start, long end, String filterQuery) {
    return queryManager.getCompletedQueries(
        new Instant(start),
        new Instant(end),
        0,
        10,
        filterQuery,
        "IMPALA-TEST-SERVICE",
        null,
        buildHistogramRequest(Lists.<String>newArrayList()),
        NO_CONTINUATION_INFO);
  }

  @Test
  public void testBasicCases() throws IOException {
    queryManager = createTestQueryManager();
    // One update with three completed queries, each with a random id: [10000, 20000], [5000,
    // 25000] and [8000, 12000] ms.
    queryManager.updateQueries(
        createQueryUpdate(
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(
                createQueryUpdate(10000, 20000L),
                createQueryUpdate(5000, 25000L),
                createQueryUpdate(8000, 12000L))),
        "myHost");

    // No executing profiles were sent, so even an overlapping window lists nothing as executing.
    WorkResponse<ImpalaQuery> response = getExecutingQueries(15000, 21000);
    assertEquals(0, response.getItems().size());

    // The window 15000–21000 overlaps the first two queries; the third ended at 12000, before the
    // window opens. Completed results come with the latest end first (see
    // testQueriesEndingAtSameTime). So the query ending at 25000 (start 5000) precedes the one
    // ending at 20000 (start 10000).
    response = getCompletedQueries(15000, 21000);
    assertEquals(2, response.getItems().size());
    assertEquals(5000, response.getItems().get(0).getStartTime().getMillis());
    assertEquals(10000, response.getItems().get(1).getStartTime().getMillis());
  }

  @Test
  public void testOffsetAndLimit() throws IOException {
    queryManager = createTestQueryManager();
    // Three executing and three completed profiles, all built with fresh random ids. The executing
    // ones therefore stay executing, and the lists are independent.
    queryManager.updateQueries(
        createQueryUpdate(
                ImmutableList.of(
                    createQueryUpdate(10000, null),
                    createQueryUpdate(5000, null),
                    createQueryUpdate(8000, null)),
                ImmutableList.of(
                    createQueryUpdate(10000, 20000L),
                    createQueryUpdate(5000, 25000L),
                    createQueryUpdate(8000, 12000L))),
        "myHost");

    // Offset 1 and limit 1 over three executing queries: one query is skipped and one is returned.
    WorkResponse<ImpalaQuery> response = queryManager.getExecutingQueries(
        new Instant(15000),
        new Instant(21000),
        1,
        1,
        null,
        "IMPALA-TEST-SERVICE", NO_CONTINUATION_INFO);
    assertEquals(1, response.getItems().size());
    assertEquals(1, response.getSkipped());

    // Offset 4 runs past the three executing queries. getSkipped reports only the 3 that existed,
    // and no items remain.
    response = queryManager.getExecutingQueries(
        new Instant(15000),
        new Instant(21000),
        4,
        1,
        null,
        "IMPALA-TEST-SERVICE", NO_CONTINUATION_INFO);
    assertEquals(0, response.getItems().size());
    assertEquals(3, response.getSkipped());

    // Of the completed queries, only two reach into the window; the one ending at 12000 misses
    // 15000. Offset 1 and limit 1 return the second match.
    response = queryManager.getCompletedQueries(
        new Instant(15000),
        new Instant(21000),
        1,
        1,
        null,
        "IMPALA-TEST-SERVICE",
        null,
        buildHistogramRequest(Lists.<String>newArrayList()),
        NO_CONTINUATION_INFO);
    assertEquals(1, response.getItems().size());
    assertEquals(1, response.getSkipped());

    // Offset 4 over two completed matches skips both, so getSkipped is 2, not 4.
    response = queryManager.getCompletedQueries(
        new Instant(15000),
        new Instant(21000),
        4,
        1,
        null,
        "IMPALA-TEST-SERVICE",
        null,
        buildHistogramRequest(Lists.<String>newArrayList()),
        NO_CONTINUATION_INFO);
    assertEquals(0, response.getItems().size());
    assertEquals(2, response.getSkipped());
  }

  @Test
  public void testQueriesEndingAtSameTime() throws IOException {
    queryManager = createTestQueryManager();
    // Two queries share the end time 20000, to show how ties are ordered.
    queryManager.updateQueries(
        createQueryUpdate(
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(
                createQueryUpdate(10000, 20000L),
                createQueryUpdate(5000, 20000L),
                createQueryUpdate(8000, 25000L))),
        "myHost");

    WorkResponse<ImpalaQuery> response = getExecutingQueries(15000, 30000);
    assertEquals(0, response.getItems().size());

    // All three end after 15000. Expected order is by end time descending: 25000 first, then the
    // two 20000 ends. The test does not fix which of the tied queries comes first.
    response = getCompletedQueries(15000, 30000);
    assertEquals(3, response.getItems().size());
    assertEquals(25000, response.getItems().get(0).getEndTime().getMillis());
    assertEquals(20000, response.getItems().get(1).getEndTime().getMillis());
    assertEquals(20000, response.getItems().get(2).getEndTime().getMillis());
  }

  @Test
  public void testExecutingQueriesOrdering() throws IOException {
    queryManager = createTestQueryManager();
    queryManager.updateQueries(
        createQueryUpdate(
            ImmutableList.of(
                createQueryUpdate(10000, null),
                createQueryUpdate(5000, null),
                createQueryUpdate(8000, null)),
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of()), "myHost");

    // Executing queries are listed by start time ascending (5000, 8000, 10000), the opposite
    // direction to the completed list.
    WorkResponse<ImpalaQuery> response = getExecutingQueries(15000, 30000);
    assertEquals(3, response.getItems().size());
    assertEquals(5000, response.getItems().get(0).getStartTime().getMillis());
    assertEquals(8000, response.getItems().get(1).getStartTime().getMillis());
    assertEquals(10000, response.getItems().get(2).getStartTime().getMillis());

    response = getCompletedQueries(15000, 30000);
    assertEquals(0, response.getItems().size());
  }

  @Test
  public void testExecutingQuery() throws IOException {
    queryManager = createTestQueryManager();
    queryManager.updateQueries(
        createQueryUpdate(
            ImmutableList.of(createQueryUpdate(5000, null)),
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of()),
        "myHost");

    // A query started at 5000 with no end time is listed for a window that opens at 10000, because
    // it is still running inside that window.
    WorkResponse<ImpalaQuery> response= getExecutingQueries(10000, 20000);
    assertEquals(1, response.getItems().size());

    response = getCompletedQueries(10000, 20000);
    assertEquals(0, response.getItems().size());

    response = getCompletedQueries(15000, 20000);
    assertEquals(0, response.getItems().size());
  }

  @Test
  public void testUpdateExistingQuery() throws IOException {
    queryManager = createTestQueryManager();
    // A fixed id lets the second update refer to the same query.
    String queryId = UUID.randomUUID().toString();
    AgentAvroImpalaRuntimeProfile profile = createQueryUpdate(5000, null, queryId);
    queryManager.updateQueries(createQueryUpdate(ImmutableList.of(profile),
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of()), "myHost");

    WorkResponse<ImpalaQuery> response = getExecutingQueries(1000, 6000);
    assertEquals(1, response.getItems().size());
    // While executing, the query has no end time.
    assertNull(response.getItems().iterator().next().getEndTime());

    response = getCompletedQueries(1000, 6000);
    assertEquals(0, response.getItems().size());

    // Same id and start, now with end 10000, sent in the completed list. The query leaves the
    // executing list and appears exactly once among completed queries, carrying the new end time.
    AgentAvroImpalaRuntimeProfile copyProfile = createQueryUpdate(5000, 10000L, queryId);
    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(copyProfile)), "myHost");

    response = getExecutingQueries(1000, 12000);
    assertEquals(0, response.getItems().size());

    response = getCompletedQueries(1000, 12000);
    assertEquals(1, response.getItems().size());
    assertEquals(10000, response.getItems().iterator().next().getEndTime().getMillis());
  }

  @Test
  public void testImpalaQueryFilterString() throws IOException {
    queryManager = createTestQueryManager();

    String queryId1 = UUID.randomUUID().toString();
    String queryId2 = UUID.randomUUID().toString();
    String queryId3 = UUID.randomUUID().toString();
    String queryId4 = UUID.randomUUID().toString();

    // Rows produced: query1 (still executing) 5, query2 3, query3 8, query4 14. Only query2 to
    // query4 can appear in completed results.
    AgentAvroImpalaRuntimeProfile query1 = createQueryUpdate(5000, null, queryId1, 5);
    AgentAvroImpalaRuntimeProfile query2 = createQueryUpdate(5000, 8000L, queryId2, 3);
    AgentAvroImpalaRuntimeProfile query3 = createQueryUpdate(4000, 12000L, queryId3, 8);
    AgentAvroImpalaRuntimeProfile query4 = createQueryUpdate(6000, 20000L, queryId4, 14);

    queryManager.updateQueries(createQueryUpdate(
            ImmutableList.of(query1),
            ImmutableList.of(query2, query3, query4)),
        "myHost");

    // Matches 3 and 8. Either may come first, so the first item is only checked for membership.
    WorkResponse<ImpalaQuery> response = getCompletedQueries(1000, 50000,
            "rows_produced = 3 or rows_produced = 8");
    List<ImpalaQuery> queries = response.getItems();
    assertEquals(2, queries.size());
    assertTrue(queries.get(0).getQueryId().equals(queryId2) ||
                queries.get(0).getQueryId().equals(queryId3));

    // The strict bounds keep only 8 (query3). 3 fails "> 3" and 14 fails "< 14".
    response = getCompletedQueries(1000, 50000,
        "rows_produced > 3 and rows_produced < 14");
    queries = response.getItems();
    assertEquals(1, queries.size());
    assertTrue(queries.get(0).getQueryId().equals(queryId3));

    // Inclusive bounds keep 3, 8 and 14. The executing query1 (5 rows) is not in the completed
    // list.
    response = getCompletedQueries(1000, 50000,
            "rows_produced >= 3 and rows_produced <= 14");
    queries = response.getItems();
    assertEquals(3, queries.size());

    // "> 3" removes query2 and "!= 8" removes query3, leaving query4 with 14 rows.
    response = getCompletedQueries(1000, 50000,
            "rows_produced > 3 and rows_produced != 8");
    queries = response.getItems();
    assertEquals(1, queries.size());
    assertTrue(queries.get(0).getQueryId().equals(queryId4));

    // Check we can filter the executing queries too
    response = getExecutingQueries(1000, 5000,
        "rows_produced > 3 and rows_produced != 8");
    // Executing filtering uses the same syntax. query1 has 5 rows, passes both terms and is the
    // only executing query.
    queries = response.getItems();
    assertEquals(1, queries.size());
    assertTrue(queries.get(0).getQueryId().equals(queryId1));
  }

  @Test
  public void testAttributeAliases() throws IOException {
    // Uses the full-constructor manager with the resource profile supplied by
    // TestImpalaRuntimeProfile.
    queryManager = createTestQueryManagerWithAllAnalysisRules();
    AgentAvroImpalaRuntimeProfile update = TestImpalaRuntimeProfile.getRuntimeProfileUpdate();
    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(update)), "myHost");
    // bytesStreamed and totalHDFSBytesRead are not lowercase, while testImpalaQueryMetadata
    // requires every metadata name to be lowercase. Each filter still matches the one query, so
    // these camel-case names are accepted as aliases.
    WorkResponse<ImpalaQuery> response = getCompletedQueries(1000, Instant.now().getMillis(),
        "bytesStreamed >= 0");
    List<ImpalaQuery> queries = response.getItems();
    assertEquals(1, queries.size());

    response = getCompletedQueries(1000, Instant.now().getMillis(),
        "totalHDFSBytesRead >= 0");
    queries = response.getItems();
    assertEquals(1, queries.size());
  }

  @Test
  public void testQueryDuration() {
    queryManager = createTestQueryManager();

    String queryId1 = UUID.randomUUID().toString();

    // Runs from 5000 to 10000 ms, a duration of 5000 ms.
    AgentAvroImpalaRuntimeProfile query1 = createQueryUpdate(5000, 10000L, queryId1, 5);

    queryManager.updateQueries(createQueryUpdate(
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(query1)),
        "myHost");

    // 5000 ms < 6 s. The test expects the unit suffix to be converted before the comparison.
    WorkResponse<ImpalaQuery> response = getCompletedQueries(1000, 50000,
            "query_duration < 6s");
    List<ImpalaQuery> queries = response.getItems();
    assertEquals(1, queries.size());

    // A zero bound with an ms suffix also parses, and a 5000 ms duration passes ">= 0ms".
    response = getCompletedQueries(1000, 50000,
            "query_duration >= 0ms");
    queries = response.getItems();
    assertEquals(1, queries.size());
  }

  @Test
  public void testStringFilterOperations() throws IOException {
    queryManager = createTestQueryManager();

    // The statement becomes the Summary node's Sql Statement string. Start 5000, end 10000.
    AgentAvroImpalaRuntimeProfile query = createQueryUpdateWithStatement(5000, 10000L,
        "select count from table7");
    queryManager.updateQueries(createQueryUpdate(
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(query)),
        "myHost");

    // The window 100–5000 ends exactly at the query's start of 5000, and the query still matches.
    // A start equal to the window end therefore counts as inside.
    WorkResponse<ImpalaQuery> response = getCompletedQueries(100, 5000,
            "statement = \"select count from table7\"");
    assertEquals(1, response.getItems().size());
    response = getCompletedQueries(100, 5000,
            "statement = \"select count from table7\"");
    assertEquals(1, response.getItems().size());

    // "!=" with the exact text excludes the query; with different text ("table8") it matches.
    response = getCompletedQueries(100, 5000,
            "statement != \"select count from table7\"");
    assertEquals(0, response.getItems().size());
    response = getCompletedQueries(100, 5000,
            "statement != \"select count from table8\"");
    assertEquals(1, response.getItems().size());

    // rlike takes a regular expression. The pattern ending in 7 matches "table7"; the one ending
    // in 8 does not.
    response = getCompletedQueries(100, 5000,
            "statement rlike \"select count from .*7\"");
    assertEquals(1, response.getItems().size());
    response = getCompletedQueries(100, 5000,
            "statement rlike \"select count from .*8\"");
    assertEquals(0, response.getItems().size());
  }

  @Test
  public void testExecutingBoolean() {
    queryManager = createTestQueryManager();
    AgentAvroImpalaRuntimeProfile completedQuery = createQueryUpdate(6000, 10000L);
    AgentAvroImpalaRuntimeProfile executingQuery = createQueryUpdate(5000, null);
    queryManager.updateQueries(createQueryUpdate(ImmutableList.of(executingQuery),
        ImmutableList.of(completedQuery)), "myHost");

    // The only completed query has executing false, so "executing = true" matches nothing and
    // "executing = false" returns the query started at 6000.
    WorkResponse<ImpalaQuery> response = getCompletedQueries(100, 50000,
            "executing = true");
    assertEquals(0, response.getItems().size());
    response = getCompletedQueries(100, 50000,
            "executing = false");
    assertEquals(1, response.getItems().size());
    assertEquals(6000L, response.getItems().get(0).getStartTime().getMillis());

    // Executing queries
    response = getExecutingQueries(100, 50000,
            "executing = true");
    // Among executing queries, only the one started at 5000 exists, and it has executing true.
    assertEquals(1, response.getItems().size());
    assertEquals(5000L, response.getItems().get(0).getStartTime().getMillis());
    response = getExecutingQueries(100, 50000,
            "executing = false");
    assertEquals(0, response.getItems().size());
  }

  @Test
  public void testNumberFilterOperatorSemantics() {
    queryManager = createTestQueryManager();
    // The numbers we happen to use here does not matter since the error will come up due to
    // bad operator usage not bad values.
    for (Comparator filterOp : Comparator.values()) {
      // Builds strings such as "query_duration> 300". The comparator text is appended directly
      // after the attribute name, with the space only before the value.
      WorkResponse<ImpalaQuery> response = getCompletedQueries(100, 5000,
          "query_duration" + filterOp.getComparator() + " 300");

      // Numeric attributes accept the six equality and ordering comparators. Every other
      // Comparator value must produce exactly one entry in getErrors(), not an exception, since an
      // exception would fail the loop.
      if (filterOp.equals(Comparator.EQUAL) ||
          filterOp.equals(Comparator.NOT_EQUAL) ||
          filterOp.equals(Comparator.GREATER) ||
          filterOp.equals(Comparator.GREATER_EQUAL) ||
          filterOp.equals(Comparator.LESS) ||
          filterOp.equals(Comparator.LESS_EQUAL)) {
        assertEquals(0, response.getErrors().size());
      } else {
        assertEquals(1, response.getErrors().size());
      }
    }
  }

  @Test
  public void testStringFilterOperatorSemantics() {
    queryManager = createTestQueryManager();
    for (Comparator filterOp : Comparator.values()) {
      WorkResponse<ImpalaQuery> response = getCompletedQueries(100, 5000,
        "statement " + filterOp.getComparator() + " \"300\"");

      // String attributes accept only equality, inequality and rlike. The quoted value "300" is a
      // valid string, so any error comes from the operator.
      if (filterOp.equals(Comparator.EQUAL) ||
          filterOp.equals(Comparator.NOT_EQUAL) ||
          filterOp.equals(Comparator.RLIKE)) {
        assertEquals(0, response.getErrors().size());
      } else {
        assertEquals(1, response.getErrors().size());
      }
    }
  }

  @Test
  public void testInvalidQuerySyntax() {
    queryManager = createTestQueryManager();
    // A term with no operator is a syntax error. No items are returned, and the one error message
    // contains "Invalid syntax".
    WorkResponse<ImpalaQuery> response = getCompletedQueries(100, 500, "noOperator");
    assertEquals(0, response.getItems().size());
    assertEquals(1, response.getErrors().size());
    assertTrue(response.getErrors().get(0).contains("Invalid syntax"));
  }

  @Test
  public void testInvalidFilterPredicate() {
    queryManager = createTestQueryManager();
    WorkResponse<ImpalaQuery> response = getCompletedQueries(100, 5000, "unknownFilterPredicate = 4");
    assertEquals(0, response.getItems().size());
    assertEquals(1, response.getErrors().size());
    // The message quotes the failing term, names the unknown attribute, and then repeats the whole
    // filter string.
    assertEquals("Invalid filter predicate in 'unknownFilterPredicate = 4', " +
        "'unknownFilterPredicate' is an unknown filter. 'unknownFilterPredicate = 4'",
        response.getErrors().get(0));
  }

  @Test
  public void testInvalidQuerySemantics() {
    queryManager = createTestQueryManager();
    // The unquoted value str is echoed back in quotes. Duration values must carry a time unit such
    // as 5s.
    WorkResponse<ImpalaQuery> response = getCompletedQueries(100, 5000, "query_duration = str");
    assertEquals(0, response.getItems().size());
    assertEquals(1, response.getErrors().size());
    assertEquals("Invalid filter value in 'query_duration = \"str\"', " +
        "'str' must be specified in time format (for example, 5s). " +
        "'query_duration = str'", response.getErrors().get(0));
    // rlike on a numeric duration is rejected. The message names the operator in upper case and
    // appends the full filter text.
    response = getCompletedQueries(100, 5000, "query_duration rlike \"45\"");
    assertEquals(0, response.getItems().size());
    assertEquals(1, response.getErrors().size());
    assertEquals("Invalid operator in 'query_duration rlike \"45\"', " +
        "'RLIKE' not supported. " +
        "Original query: 'query_duration rlike \"45\"'", response.getErrors().get(0));
  }

  @Test
  public void testSyntheticAttributes() throws IOException {
    queryManager = createTestQueryManagerWithAllAnalysisRules();
    AgentAvroImpalaRuntimeProfile update = TestImpalaRuntimeProfile.getRuntimeProfileUpdate();
    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(update)), "myHost");
    // Filters on hdfs_bytes_read and file_formats, which the profile summary strings do not carry
    // directly; they are synthetic attributes derived from the stored profile. The window runs
    // from 0 to now.
    WorkResponse<ImpalaQuery> response = getCompletedQueries(0, new Instant().getMillis(),
        "hdfs_bytes_read >= 1.0 and file_formats rlike \".*TEXT/NONE.*\"");
    assertEquals(1, response.getItems().size());
    // Byte attributes accept size suffixes such as 1KB, and rate attributes accept Bps.
    response = getCompletedQueries(0, new Instant().getMillis(), "hdfs_bytes_read >= 1KB");
    assertEquals(1, response.getItems().size());
    response = getCompletedQueries(0, new Instant().getMillis(), "hdfs_scanner_average_bytes_read_per_second >= 1Bps");
    assertEquals(1, response.getItems().size());

    // With window 100–5000, even an "or" of the two terms is expected to match nothing.
    response = getCompletedQueries(100, 5000,
        "hdfs_bytes_read = 2 or file_formats rlike \".*PARQUET.*\"");
    assertEquals(0, response.getItems().size());
  }

  @Test
  public void testGetImpalaRuntimeProfiles() throws IOException {
    String queryId1 = UUID.randomUUID().toString();
    String queryId2 = UUID.randomUUID().toString();
    String queryId3 = UUID.randomUUID().toString();
    // Two completed queries are stored. queryId3 is requested below but never sent.
    AgentAvroImpalaRuntimeProfile update1 = createQueryUpdate(5000, 6000L, queryId1);
    AgentAvroImpalaRuntimeProfile update2 = createQueryUpdate(5000, 8000L, queryId2);
    queryManager = createTestQueryManagerWithAllAnalysisRules();
    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(update1, update2)), "myHost");

    GetImpalaQueryProfilesResponse response =
        queryManager.getRuntimeProfilesWithQueries(GetImpalaQueryProfilesRequest.newBuilder()
            .setQueryIds(ImmutableList.of(queryId1, queryId2, queryId3))
            .setUser("user")
            .setIsAdmin(true)
            .build());
    // Only ids with stored profiles appear in the map. The unknown queryId3 is left out without an
    // error.
    assertEquals(2, response.getProfiles().size());
    // Compares the lengths of the compressed byte arrays sent and returned for each id, not their
    // contents.
    assertEquals(update1.getCompressedRuntimeProfile().array().length,
        response.getProfiles().get(queryId1).getCompressedRuntimeProfile().array().length);
    assertEquals(update2.getCompressedRuntimeProfile().array().length,
        response.getProfiles().get(queryId2).getCompressedRuntimeProfile().array().length);
  }

  @Test
  public void testStoredQueryInfoWithNoQueries() throws InterruptedException {
    queryManager = createTestQueryManager();
    Instant start = new Instant();
    // The 100 ms sleep puts the current time clearly after start. With no queries stored, newest
    // minus oldest must still exceed 50 ms, and newest must be later than start.
    Thread.sleep(100);
    GetStoredWorkInfoResponse storedData = queryManager.getStoredQueryInfo();
    long newest = storedData.getNewestSummaryTimeMs();
    long oldest = storedData.getOldestSummaryTimeMs();
    assertTrue(newest - oldest > 50);
    assertTrue(newest > start.getMillis());

    // The details (profile) time range follows the same rule.
    newest = storedData.getNewestDetailsTimeMs();
    oldest = storedData.getOldestDetailsTimeMs();
    assertTrue(newest - oldest > 50);
  }

  @Test
  public void testGetStoredInfo() throws IOException {
    queryManager = createTestQueryManager();

    // close out the first partition and add a new one after it
    LDBPartitionManager<AvroLDBPartition<AvroImpalaQuery>> partitionManager =
        impalaStore.getTable().partitionManager;
    List<LDBPartitionMetadataWrapper> partitions =
        partitionManager.getAllPartitionMetadata();
    // The first summary partition is pinned to end at 1500 ms, and a second one is added from 1500
    // ms with no end time.
    partitions.get(0).setEndTime(new Instant(1500));
    LDBPartitionMetadataWrapper testInfo =
        new LDBPartitionMetadataWrapper(impalaStore.getTableName(), "newPartition",
            new Instant(1500), null, 1, LDBUtils.SCHEMA_TEST_ONLY);
    partitionManager.createAndAddPartitions(ImmutableList.of(testInfo));

    GetStoredWorkInfoResponse storedInfo =
        queryManager.getStoredQueryInfo();

    // The (long) casts unbox the returned values, so a null oldest time would throw instead of
    // failing the assertion. Both are expected to be 0.
    assertEquals(0, (long)storedInfo.getOldestSummaryTimeMs());
    assertEquals(0, (long)storedInfo.getOldestDetailsTimeMs());
  }

  @Test
  public void testExecutingRuntimeProfiles() {
    String queryId1 = UUID.randomUUID().toString();
    String queryId2 = UUID.randomUUID().toString();

    AgentAvroImpalaRuntimeProfile update1 = createQueryUpdate(5000, null, queryId1);
    AgentAvroImpalaRuntimeProfile update2 = createQueryUpdate(5000, null, queryId2);

    queryManager = createTestQueryManager();
    queryManager.updateQueries(createQueryUpdate(
            ImmutableList.of(update1, update2),
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of()),
        "myHost");

    // Profiles of queries that are still executing are returned as well.
    GetImpalaQueryProfilesResponse response = queryManager.getRuntimeProfilesWithQueries(
        GetImpalaQueryProfilesRequest.newBuilder()
                .setQueryIds(ImmutableList.of(queryId1, queryId2))
                .setUser("user")
                .setIsAdmin(true)
                .build());
    Map<String, AvroImpalaRuntimeProfile> profiles = response.getProfiles();
    assertEquals(2, profiles.size());
    // Round trip: each returned Avro profile is parsed with the default time formats and turned
    // into an ImpalaQuery, which the manager must report as having a runtime profile.
    ImpalaRuntimeProfile profile1 = toImpalaRuntimeProfile(
        profiles.get(queryId1), ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS);
    ImpalaQuery query1 = ImpalaQuery.fromProfile(profile1);
    assertTrue(queryManager.runtimeProfileAvailable(query1));

    ImpalaRuntimeProfile profile2 = toImpalaRuntimeProfile(
        profiles.get(queryId2), ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS);
    ImpalaQuery query2 = ImpalaQuery.fromProfile(profile2);
    assertTrue(queryManager.runtimeProfileAvailable(query2));

    // Now update with an update where query1 now has an end-time
    AgentAvroImpalaRuntimeProfile update3 = createQueryUpdate(5000, 8000L, queryId1);
    // query2 is still listed as executing and query1 now arrives as completed, so exactly one
    // query remains executing.
    queryManager.updateQueries(createQueryUpdate(
            ImmutableList.of(update2),
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(update3)),
            "myHost");
    WorkResponse<ImpalaQuery> queryResponse = getExecutingQueries(1000, 50000, "");
    assertEquals(1, queryResponse.getItems().size());
  }

  @Test
  public void testUnchangedExecutingRuntimeProfiles() {
    String queryId1 = UUID.randomUUID().toString();
    String queryId2 = UUID.randomUUID().toString();
    String queryId3 = UUID.randomUUID().toString();

    AgentAvroImpalaRuntimeProfile update1 = createQueryUpdate(5000, null, queryId1);
    AgentAvroImpalaRuntimeProfile update2 = createQueryUpdate(5000, null, queryId2);
    AgentAvroImpalaRuntimeProfile update3 = createQueryUpdate(5000, null, queryId3);

    queryManager = createTestQueryManager();
    // Two ImpalaQueryUpdate objects go into one updateQueries call. The first carries full
    // profiles for queries 1 and 2. The second carries query3 and names 1 and 2 only as unchanged
    // executing ids.
    ImpalaQueryUpdate impalaQueryUpdate1 = createQueryUpdate(
        ImmutableList.of(update1, update2),
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of())
            .get(0);
    ImpalaQueryUpdate impalaQueryUpdate2 = createQueryUpdate(
        ImmutableList.of(update3),
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(queryId1, queryId2))
            .get(0);
    queryManager.updateQueries(
        Arrays.asList(impalaQueryUpdate1, impalaQueryUpdate2),
        "myHost");

    // All three ids resolve. Naming a query as unchanged keeps the profile sent earlier in the
    // same batch instead of dropping it.
    GetImpalaQueryProfilesResponse response = queryManager.getRuntimeProfilesWithQueries(
        GetImpalaQueryProfilesRequest.newBuilder()
                .setQueryIds(ImmutableList.of(queryId1, queryId2, queryId3))
                .setUser("user")
                .setIsAdmin(true)
                .build());
    Map<String, AvroImpalaRuntimeProfile> profiles = response.getProfiles();
    assertEquals(3, profiles.size());
    ImpalaRuntimeProfile profile1 = toImpalaRuntimeProfile(
        profiles.get(queryId1), ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS);
    ImpalaQuery query1 = ImpalaQuery.fromProfile(profile1);
    assertTrue(queryManager.runtimeProfileAvailable(query1));

    ImpalaRuntimeProfile profile2 = toImpalaRuntimeProfile(
        profiles.get(queryId2), ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS);
    ImpalaQuery query2 = ImpalaQuery.fromProfile(profile2);
    assertTrue(queryManager.runtimeProfileAvailable(query2));

    ImpalaRuntimeProfile profile3 = toImpalaRuntimeProfile(
        profiles.get(queryId3), ImpalaRuntimeProfile.DEFAULT_TIME_FORMATS);
    ImpalaQuery query3 = ImpalaQuery.fromProfile(profile2);
    assertTrue(queryManager.runtimeProfileAvailable(query3));

    AgentAvroImpalaRuntimeProfile update4 = createQueryUpdate(5000, 8000L, queryId1);
    // Next update: update1 still executing, update2 now completed, and query3 not mentioned at
    // all. Only query1 is expected to remain executing, so a running query left out of an update
    // drops from the list.
    queryManager.updateQueries(createQueryUpdate(
            ImmutableList.of(update1),
            ImmutableList.<AgentAvroImpalaRuntimeProfile>of(update2)),
            "myHost");
    WorkResponse<ImpalaQuery> queryResponse = getExecutingQueries(1000, 50000, "");
    assertEquals(1, queryResponse.getItems().size());
    assertEquals(queryId1, queryResponse.getItems().get(0).getQueryId());
  }

  /**
   * A later update names a running query only as unchanged: its profile is still served.
   */
  @Test
  public void testUnchangedExecutingProfileKeptAcrossUpdates() {
    String queryId = UUID.randomUUID().toString();
    queryManager = createTestQueryManager();
    queryManager.updateQueries(createQueryUpdate(
        ImmutableList.of(createQueryUpdate(5000, null, queryId)),
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of()), "myHost");
    // The second update carries no profiles, only the id in the unchanged list.
    queryManager.updateQueries(createQueryUpdate(
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(queryId)), "myHost");

    // Direct lookup by id list, user name and admin flag. It returns the profile map keyed by
    // query id.
    Map<String, AvroImpalaRuntimeProfile> profiles = queryManager.getRuntimeProfiles(
        ImmutableList.of(queryId), "user", true);
    assertEquals(1, profiles.size());
  }

  @Test
  public void testExpireOutExecutingQueries() throws IOException, InterruptedException {
    queryManager = new ImpalaQueryManager(null,
        mock(TimeSeriesStore.class),
        impalaStore,
        profilesStore,
        scmProxy,
        // Set it really low so it will expire out immediately
        new Duration(1000),
        50,
        Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS,
        Constants.DEFAULT_IMPALA_QUERY_STATES,
        Constants.DEFAULT_IMPALA_QUERY_TYPES,
        1000,
        10,
        Constants.DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES,
        Constants.DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES);

    // A single query that starts at 5000 and is never completed.
    AgentAvroImpalaRuntimeProfile update = createQueryUpdate(5000, null);
    queryManager.updateQueries(createQueryUpdate(ImmutableList.of(update),
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of()), "myHost");

    // 1500 ms is longer than the 1000 ms expiry given to the constructor.
    Thread.sleep(1500);

    // Fetching either executing or completed queries should get rid of the old executing
    // query.
    WorkResponse<ImpalaQuery> response = getExecutingQueries(10, System.currentTimeMillis());
    assertEquals(0, response.getItems().size());
    response = getCompletedQueries(10, System.currentTimeMillis());
    assertEquals(0, response.getItems().size());
    // Expiring the stale query adds nothing to the errors list.
    assertEquals(0, response.getErrors().size());
  }

  @Test
  public void testImpalaQueryMetadata() {
    queryManager = createTestQueryManagerWithAllAnalysisRules();
    // Descriptions are translated, so the locale is fixed to English before the text comparison
    // below.
    Translator.setLocale("en");
    GetFilterMetadataResponse response = queryManager.getMetadata();
    // Exact number of filter attributes the full-constructor manager exposes. Adding or removing
    // an attribute changes this expectation.
    assertEquals(67, response.getFilters().size());
    // Counts how many of the four checked names are seen, so a renamed or dropped attribute fails
    // the final assertion instead of being skipped silently.
    int found = 0;
    for (AvroFilterMetadata metadata : response.getFilters()) {
      // Verify that by default any supported default attribute supports histograms.
      assertTrue(metadata.getSupportsHistograms() || !metadata.getWorkloadDefault());
      if (metadata.getName().equals("rows_produced")) {
        assertEquals("The number of rows produced by the query. Called 'rows_produced' in " +
            "searches.", metadata.getDescription());
        assertEquals(AvroFilterType.NUMBER, metadata.getFilterType());
        assertTrue(metadata.getSupportsHistograms());
        assertFalse(metadata.getWorkloadDefault());
        assertFalse(metadata.getSingleItemDefault());
        found++;
      }
      if (metadata.getName().equals("file_formats")) {
        assertTrue(metadata.getDescription().contains("alphabetical"));
        assertEquals(AvroFilterType.STRING, metadata.getFilterType());
        assertFalse(metadata.getSupportsHistograms());
        assertFalse(metadata.getWorkloadDefault());
        assertFalse(metadata.getSingleItemDefault());
        found++;
      }
      if (metadata.getName().equals("user")) {
        assertTrue(metadata.getSupportsHistograms());
        assertTrue(metadata.getWorkloadDefault());
        assertTrue(metadata.getSingleItemDefault());
        found++;
      }
      if (metadata.getName().equals("hdfs_bytes_read")) {
        assertTrue(metadata.getSupportsHistograms());
        assertTrue(metadata.getWorkloadDefault());
        assertTrue(metadata.getSingleItemDefault());
        found++;
      }

      // Verify that all attribute names are lowercase
      assertTrue(metadata.getName().equals(metadata.getName().toLowerCase()));
    }

    // Verify we found the bits we verified for
    assertEquals(4, found);
  }

  @Test
  public void testFilterQueriesByServiceName() {
    queryManager = createTestQueryManager();

    String queryId1 = UUID.randomUUID().toString();
    // Both queries run 1000–5000. The window 0–1000 ends exactly at their start, which still
    // counts as overlapping.
    AgentAvroImpalaRuntimeProfile update =  createQueryUpdate(1000, 5000L, queryId1);

    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(update)), "myHost");

    String queryId2 = UUID.randomUUID().toString();
    AgentAvroImpalaRuntimeProfile update2 =  createQueryUpdate(1000, 5000L, queryId2);

    // The second query is sent under service IMPALA2 through the serviceName overload. Each
    // service argument then sees only its own query.
    queryManager.updateQueries(
        createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(update2), "IMPALA2"),
        "myHost");

    // query able to match only one query by using the service name argument
    WorkResponse<ImpalaQuery> response = queryManager.getCompletedQueries(
        new Instant(0),
        new Instant(1000),
        0, 5,
        null,
        "IMPALA-TEST-SERVICE",
        null,
        buildHistogramRequest(Lists.<String>newArrayList()),
        NO_CONTINUATION_INFO);
    assertEquals(1, response.getItems().size());
    assertEquals(queryId1, response.getItems().get(0).getQueryId());

    response = queryManager.getCompletedQueries(
        new Instant(0),
        new Instant(1000),
        0, 5,
        null,
        "IMPALA2",
        null,
        buildHistogramRequest(Lists.<String>newArrayList()),
        NO_CONTINUATION_INFO);
    assertEquals(1, response.getItems().size());
    assertEquals(queryId2, response.getItems().get(0).getQueryId());

    // same queries but match on the service_name attribute as well
    response = queryManager.getCompletedQueries(
        new Instant(0),
        new Instant(1000),
        0, 5,
        // filter based on service name
        "service_name = IMPALA-TEST-SERVICE",
        "IMPALA-TEST-SERVICE",
        null,
        buildHistogramRequest(Lists.<String>newArrayList()),
        NO_CONTINUATION_INFO);
    // The service_name filter agrees with the service argument, so query1 is still the single
    // result.
    assertEquals(1, response.getItems().size());
    assertEquals(queryId1, response.getItems().get(0).getQueryId());

    // The filter names IMPALA2 while the service argument is IMPALA-TEST-SERVICE. Both
    // restrictions apply together, so nothing matches.
    response = queryManager.getCompletedQueries(
        new Instant(0),
        new Instant(1000),
        0, 5,
        // filter based on service name
        "service_name = IMPALA2",
        "IMPALA-TEST-SERVICE",
        null,
        buildHistogramRequest(Lists.<String>newArrayList()),
        NO_CONTINUATION_INFO);
    assertEquals(0, response.getItems().size());
  }

  @Test
  public void testFilterByUser() {
    queryManager = createTestQueryManager();

    String queryId1 = UUID.randomUUID().toString();
    // No user is given, so the Summary node carries IMPALA_USER.
    AgentAvroImpalaRuntimeProfile update =  createQueryUpdate(1000, null, queryId1);

    queryManager.updateQueries(createQueryUpdate(ImmutableList.of(update),
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of()), "myHost");

    // The last argument is the user: the exact IMPALA_USER returns the query and "otherUser"
    // returns none.
    WorkResponse<ImpalaQuery> response = queryManager.getExecutingQueries(
        new Instant(0),
        new Instant(5000),
        0, 5,
        null,
        "IMPALA-TEST-SERVICE",
        IMPALA_USER);
    assertEquals(1, response.getItems().size());

    response = queryManager.getExecutingQueries(
        new Instant(0),
        new Instant(5000),
        0, 5,
        null,
        "IMPALA-TEST-SERVICE",
        "otherUser");
    assertEquals(0, response.getItems().size());

    // Do the same for completed queries
    update =  createQueryUpdate(1000, 3000L, queryId1);

    // The same id now completes at 3000. Completed-query fetches take the user in the position
    // before the histogram request.
    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(update)), "myHost");

    response = queryManager.getCompletedQueries(
        new Instant(0),
        new Instant(5000),
        0, 5,
        null,
        "IMPALA-TEST-SERVICE",
        IMPALA_USER,
        buildHistogramRequest(Lists.<String>newArrayList()),
        NO_CONTINUATION_INFO);
    assertEquals(1, response.getItems().size());

    response = queryManager.getCompletedQueries(
        new Instant(0),
        new Instant(5000),
        0, 5,
        null,
        "IMPALA-TEST-SERVICE",
        "otherUser",
        buildHistogramRequest(Lists.<String>newArrayList()),
        NO_CONTINUATION_INFO);
    assertEquals(0, response.getItems().size());
  }

  @Test
  public void testConditionalAggregateRejected() throws IOException {
    // Rejected query: only queries_rejected should count. success is false, so queries_successful
    // stays at 0.0.
    testConditionalAggregate("queries_rejected", "REJECTED_QUERY", "admin", false);
  }

  @Test
  public void testConditionalAggregateSuccessful() throws IOException {
    // Here metricName is queries_successful itself, so both branches of the expectation give it
    // 1.0.
    testConditionalAggregate("queries_successful", "QUERY_WITH_PLANNER_TIMELINE", "root", true);
  }

  @Test
  public void testConditionalAggregateMemorySpilled() throws IOException {
    // Memory-spilled query: success is expected together with queries_spilled_memory.
    testConditionalAggregate("queries_spilled_memory", "QUERY_MEMORY_SPILLED", "", true);
  }

  /**
   * Shared body. It parses a resource profile, runs processDetailedObject and updateWorkCounters
   * on a manager built with the mocked counterWriter, and verifies a single incrementCounters call
   * for the user entity with the exact expected map.
   */
  private void testConditionalAggregate(String metricName, String profileResource, String user, boolean success)
      throws IOException {
    MetricSchema schema = MetricSchema.getCurrentSchema();
    MetricInfo queriesIngested = schema.getMetricInfo(MetricEnum.QUERIES_INGESTED.getUniqueMetricId());
    MetricInfo metric = schema.getMetricInfoByName(metricName);
    MetricInfo queriesSuccessful = schema.getMetricInfoByName("queries_successful");

    // Mockito's verify compares arguments with equals. This entity must therefore equal the one
    // the manager resolves, which means user must be the user inside the profile resource.
    TimeSeriesEntity userEntity = TimeSeriesEntityBuilder.getOrCreateUser(rawTStore, user);

    ImpalaRuntimeProfile testProfile = TestImpalaRuntimeProfile.getRuntimeProfile(profileResource);

    queryManager = new ImpalaQueryManager(
        counterWriter,
        rawTStore,
        impalaStore,
        profilesStore,
        scmProxy);

    // processDetailedObject returns the synthetic attributes for the profile. They are copied onto
    // a query built from the same profile before its counters are updated.
    ImmutableMap<String, String> syntheticAttributes =
        queryManager.processDetailedObject("host", testProfile);
    ImpalaQuery q = ImpalaQuery.fromProfile(testProfile);
    q.setSyntheticAttributes(syntheticAttributes);
    // Counter updates go to the mocked writer, not to rawTStore, so verify sees every increment.
    queryManager.updateWorkCounters(q);

    // Make sure all of the query-specific conditional aggregate counters are incremented.
    Map<MetricDescription, Double> expected = Maps.newHashMap();
    // One expected entry per conditional aggregate. It is 0.0 unless it is the metric under test,
    // or queries_successful on a successful query. The map is compared whole, so an aggregate
    // incremented unexpectedly also fails.
    for (ConditionalAggregate<ImpalaQuery> agg : queryManager.getConditionalAggregates()) {
      double value;
      if (agg.metric == queriesSuccessful && success) {
        value = 1.0;
      } else if (agg.metric == metric) {
        value = 1.0;
      } else  {
        value = 0.0;
      }
      expected.put(agg.metric, value);
    }
    // The ingested-query count is added after the loop at 1.0 for the single counted query.
    expected.put(queriesIngested, 1.0);
    verify(counterWriter).incrementCounters(userEntity, expected);
  }

  @Test
  public void testBadProfiles() throws IOException {
    queryManager = createTestQueryManager();

    // Profiles with an unreadable Thrift body and with unreadable compression. The test has no
    // assertions and passes as long as updateQueries does not throw for either.
    AgentAvroImpalaRuntimeProfile profile =
        TestImpalaRuntimeProfile.getRuntimeProfileUpdate("badThriftFormatProfile");
    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(profile)), "myHost");
      profile = TestImpalaRuntimeProfile.getRuntimeProfileUpdate("badCompressionProfile");
      queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
          ImmutableList.of(profile)),
          "myHost");
  }

  @Test
  public void testPartialNodesTree() throws IOException {
    queryManager = createTestQueryManager();

    // No nodes
    AgentAvroImpalaRuntimeProfile profile = createNoNodeProfile();
    // A tree with zero nodes yields no stored query at all.
    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(profile)), "myHost");
    WorkResponse<ImpalaQuery> response = getCompletedQueries(0, new Instant().getMillis(), "");
    assertEquals(0, response.getItems().size());

    // One node with no info strings--just the basic TRuntimeProfileNode
    String queryId = UUID.randomUUID().toString();
    // A lone root node that carries only the id in its name is still stored. The fields it lacks
    // get the defaults checked by validateBadImpalaQuery.
    profile = createOneNodeProfile(queryId);
    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
       ImmutableList.of(profile)), "myHost");
    response = getCompletedQueries(0, new Instant().getMillis(), "");
    assertEquals(1, response.getItems().size());

    validateBadImpalaQuery(response.getItems().get(0));

    // Executing with just one node
    String queryId2 = UUID.randomUUID().toString();
    profile = createOneNodeProfile(queryId2);
    // The same shape sent as executing is listed, with no end time and no rows produced.
    queryManager.updateQueries(createQueryUpdate(ImmutableList.of(profile),
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of()), "myHost");
    response = getExecutingQueries(0, new Instant().getMillis(), "");
    assertEquals(1, response.getItems().size());
    ImpalaQuery query = response.getItems().get(0);
    assertNull(query.getEndTime());
    assertNull(query.getRowsProduced());
  }

  @Test
  public void testBadSummaryNodeTree() {
    queryManager = createTestQueryManager();

    // Query whose summary node has unparseable times, state and type
    String queryId = UUID.randomUUID().toString();
    AgentAvroImpalaRuntimeProfile profile = createBadSummaryNodeProfile(queryId, "user1");
    // The summary strings cannot be read, yet the query is stored as completed with defaulted
    // fields.
    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(profile)), "myHost");
    WorkResponse<ImpalaQuery> response =
        getCompletedQueries(0, new Instant().getMillis(), "");
    assertEquals(1, response.getItems().size());
    validateBadImpalaQuery(response.getItems().get(0));

    GetImpalaQueryProfilesResponse profilesResponse =
        queryManager.getRuntimeProfilesWithQueries(GetImpalaQueryProfilesRequest.newBuilder()
            .setQueryIds(ImmutableList.of(queryId))
            .setUser("user")
            .setIsAdmin(true)
            .build());
    Map<String, AvroImpalaRuntimeProfile> profiles = profilesResponse.getProfiles();
    // Query with start time not parseable gets skipped on serializing the profile.
    assertEquals(0, profiles.size());

    // Make sure the same thing happens with executing queries
    queryManager.updateQueries(createQueryUpdate(ImmutableList.of(profile),
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of()), "myHost");
    response = getExecutingQueries(0, new Instant().getMillis(), "");
    assertEquals(1, response.getItems().size());
    profilesResponse =
        queryManager.getRuntimeProfilesWithQueries(GetImpalaQueryProfilesRequest.newBuilder()
            .setQueryIds(ImmutableList.of(queryId))
            .setUser("user")
            .setIsAdmin(true)
            .build());
    profiles = profilesResponse.getProfiles();
    assertEquals(0, profiles.size());
  }

  /**
   * Expected defaults for a query built from an incomplete profile. Statement and database read
   * "Unknown". Start, end, type and state are still filled in. Rows produced stays null. The
   * service name comes from the update, not from the profile.
   */
  private static void validateBadImpalaQuery(ImpalaQuery query) {
    assertEquals("Unknown", query.getStatement());
    assertEquals("Unknown", query.getDefaultDatabase());
    assertNotNull(query.getEndTime());
    assertNotNull(query.getStartTime());
    assertEquals("IMPALA-TEST-SERVICE", query.getServiceName());
    assertNull(query.getRowsProduced());
    assertNotNull(query.getQueryType());
    assertNotNull(query.getQueryState());
  }

  /**
   * Test the consecutive calls for getting query histograms.
   */
  @Test
  public void testQueryHistograms() {
    queryManager = createTestQueryManager();
    // maxPointsBeforeCalculatingBins is set to 12, below the 40 queries stored before the first
    // fetch.
    queryManager.maxPointsBeforeCalculatingBins = 12;
    // 40 completed queries, one per update: 10 for user1, 20 for user2, then 10 more for user1,
    // all running 1000–2000.
    for (int i = 0; i < 10; i++) {
      AgentAvroImpalaRuntimeProfile completedProfile =
          createQueryUpdate(1000, 2000L, UUID.randomUUID().toString(), "user1");
      queryManager.updateQueries(createQueryUpdate(
          ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), ImmutableList.of(completedProfile)), "myHost");
    }

    for (int i = 0; i < 20; i++) {
      AgentAvroImpalaRuntimeProfile completedProfile =
          createQueryUpdate(1000, 2000L, UUID.randomUUID().toString(), "user2");
      queryManager.updateQueries(createQueryUpdate(
          ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), ImmutableList.of(completedProfile)), "myHost");
    }

    for (int i = 0; i < 10; i++) {
      AgentAvroImpalaRuntimeProfile completedProfile =
          createQueryUpdate(1000, 2000L, UUID.randomUUID().toString(), "user1");
      queryManager.updateQueries(createQueryUpdate(
          ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), ImmutableList.of(completedProfile)), "myHost");
    }

    // The item page is limited to 10, while histograms are requested for user and rows_produced.
    WorkResponse<ImpalaQuery> response = queryManager.getCompletedQueries(
        new Instant(0),
        new Instant(5000),
        0, 10,
        "",
        "IMPALA-TEST-SERVICE",
        null,
        buildHistogramRequest(ImmutableList.of("user", "rows_produced")),
        NO_CONTINUATION_INFO);
    assertEquals(10, response.getItems().size());
    assertNotNull(response.getHistograms());
    AvroHistogramsResponse histos = response.getHistograms();
    // One histogram per requested attribute. The user histogram is found by its display name,
    // "User".
    assertEquals(2, histos.getHistograms().size());
    AvroHistogram userHisto = null;
    for (AvroHistogram potentialHistogram : histos.getHistograms()) {
      if (potentialHistogram.getDisplayName().equals("User")) {
        userHisto = potentialHistogram;
        break;
      }
    }
    // Two distinct users give two bins.
    assertEquals(2, userHisto.getBins().size());

    // Ten more user1 queries make 30 for user1. The "user = user1" filter below leaves one user
    // bin, labelled user1.
    for (int i = 0; i < 10; i++) {
      AgentAvroImpalaRuntimeProfile completedProfile =
          createQueryUpdate(1000, 2000L, UUID.randomUUID().toString(), "user1");
      queryManager.updateQueries(createQueryUpdate(
          ImmutableList.<AgentAvroImpalaRuntimeProfile>of(), ImmutableList.of(completedProfile)), "myHost");
    }
    response = queryManager.getCompletedQueries(
        new Instant(0),
        new Instant(5000),
        0, 10,
        "user = user1",
        "IMPALA-TEST-SERVICE",
        null,
        buildHistogramRequest(ImmutableList.of("user", "rows_produced")),
        NO_CONTINUATION_INFO);
    assertEquals(10, response.getItems().size());
    assertNotNull(response.getHistograms());
    histos = response.getHistograms();
    assertEquals(2, histos.getHistograms().size());
    userHisto = null;
    for (AvroHistogram potentialHistogram : histos.getHistograms()) {
      if (potentialHistogram.getDisplayName().equals("User")) {
        userHisto = potentialHistogram;
        break;
      }
    }
    assertEquals(1, userHisto.getBins().size());
    assertEquals("user1", userHisto.getBins().get(0).getLabel());
  }

  /**
   * Test a histogram that sums an attribute per group.
   */
  @Test
  public void testHistogramsWithSummingAttribute() {
    ImpalaQueryManager queryManager = createTestQueryManager();
    // Threshold 4, below the 10 queries stored.
    queryManager.maxPointsBeforeCalculatingBins = 4;

    // Each query sets rows_produced to i, so the rows total 0 + 1 + … + 9 = 45.
    for (int i = 0; i < 10; i++) {
      AgentAvroImpalaRuntimeProfile completedProfile =
          createQueryUpdate(1000, 2000L, UUID.randomUUID().toString(), "" /* statement */,
              "user1", new Long(i));
      queryManager.updateQueries(
          createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
          ImmutableList.of(completedProfile)), "myHost");
    }
    // Groups by user and sums rows_produced within each group, instead of counting queries.
    AvroHistogramRequest histoRequest = AvroHistogramRequest.newBuilder()
        .setGroupingAttribute("user")
        .setSummingAttribute("rows_produced")
        .build();

    // Top and bottom item counts of 5 each.
    AvroHistogramsRequest request = AvroHistogramsRequest.newBuilder()
        .setHistogramRequests(ImmutableList.of(histoRequest))
        .setNumTopItems(5)
        .setNumBottomItems(5)
        .build();
    WorkResponse<ImpalaQuery> response = queryManager.getCompletedQueries(
        new Instant(0),
        new Instant(5000),
        0, 10,
        "",
        "IMPALA-TEST-SERVICE",
        null,
        request,
        NO_CONTINUATION_INFO);
    assertEquals(1, response.getHistograms().getHistograms().size());
    AvroHistogram histo = response.getHistograms().getHistograms().get(0);
    // All ten queries belong to user1, so there is a single bin holding the sum 45.
    assertEquals(1, histo.getBins().size());
    assertEquals(45, histo.getBins().get(0).getValue(), 0.001);
  }


  /**
   * Test that unknown histogram attributes are reported as errors.
   */
  @Test
  public void testQueryHistogramsInvalidAttributes() {
    ImpalaQueryManager queryManager = createTestQueryManager();
    WorkResponse<ImpalaQuery> response = queryManager.getCompletedQueries(
        new Instant(0),
        new Instant(5000),
        0, 10,
        "user = user1",
        "IMPALA-TEST-SERVICE",
        null,
        buildHistogramRequest(ImmutableList.of("unknown2", "user", "unknown1")),
        NO_CONTINUATION_INFO);
    // Only the two unknown names are reported, in request order and joined by a comma and a space.
    // The valid user attribute between them does not prevent the error.
    assertEquals(1, response.getErrors().size());
    assertEquals("Unknown attributes specified: unknown2, unknown1", response.getErrors().get(0));
  }

  /**
   * Proxy whose descriptor lists exactly one service under the given name, of type IMPALA at
   * CdhReleases.CDH5_0_0, so service lookups by that name succeed.
   */
  private static PollingScmProxy getMockDescriptor(String impalaService) {
    Preconditions.checkNotNull(impalaService);
    ReadOnlyScmDescriptorPlus desc = mock(ReadOnlyScmDescriptorPlus.class);
    PollingScmProxy scmProxy = mock(PollingScmProxy.class);
    doReturn(desc).when(scmProxy).getScmDescriptor();

    ReadOnlyServiceDescriptor service = mock(ReadOnlyServiceDescriptor.class);
    doReturn("IMPALA").when(service).getServiceType();
    doReturn(CdhReleases.CDH5_0_0).when(service).getServiceVersion();

    TreeMap<String, ReadOnlyServiceDescriptor> map = Maps.newTreeMap();
    map.put(impalaService, service);
    doReturn(map).when(desc).getServices();

    return scmProxy;
  }

  @Test
  public void testQueryCounters() throws Exception {
    Instant now = new Instant();
    // Real counter writer over rawTStore with a one-hour period. The test calls run() itself
    // instead of waiting for the period.
    PeriodicCounterWriter counterWriter = new PeriodicCounterWriter(rawTStore, Duration.standardHours(1));

    // Summary and details stores are mocks, so only the counters reach a real store.
    queryManager = new ImpalaQueryManager(
        counterWriter,
        rawTStore,
        mock(LDBWorkSummaryStore.class),
        mock(LDBWorkDetailsStore.class),
        getMockDescriptor("IMPALA-TEST-SERVICE"),
        // Set it really low so it will expire out immediately
        new Duration(1000),
        50,
        Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS,
        Constants.DEFAULT_IMPALA_QUERY_STATES,
        Constants.DEFAULT_IMPALA_QUERY_TYPES,
        1000,
        10,
        Constants.DEFAULT_IMPALA_WORKLOAD_ATTRIBUTES,
        Constants.DEFAULT_IMPALA_SINGLE_QUERY_ATTRIBUTES);

    // The entity-type lists mark where each metric is expected. Bytes read is kept for user, pool,
    // IMPALA service and cluster; CPU time for user only; duration for user and service. The
    // checks below expect data at exactly these levels.
    MetricInfo bytesReadMetric =
        buildWorkMetric("impala_query_hdfs_bytes_read",
            ImmutableList.of(
                USER_ENTITY_TYPE,
                IMPALA_POOL_ENTITY_TYPE,
                TimeSeriesEntityType.fromString("IMPALA"),
                CLUSTER_ENTITY_TYPE),
        2147483647L);

    MetricInfo cpuTimeMetric =
        buildWorkMetric("impala_query_thread_cpu_time",
            ImmutableList.of(USER_ENTITY_TYPE),
        2147483646L);

    MetricInfo queryDurationMetric =
        buildWorkMetric("impala_query_query_duration",
            ImmutableList.of(USER_ENTITY_TYPE, TimeSeriesEntityType.fromString("IMPALA")),
        2147483645L);

    // The QUERY_WITH_POOL resource is turned back into a Thrift tree and recompressed into an
    // agent update. The entities below use user mj and pool root.queueA from it.
    ImpalaRuntimeProfile profile = TestImpalaRuntimeProfile
        .getRuntimeProfile("QUERY_WITH_POOL");
    TRuntimeProfileTree thriftTree = profile.generateThriftProfile();
    AgentAvroImpalaRuntimeProfile completedProfile = convertTreeToQueryUpdate(thriftTree);

    // The entities are created first so the read below can address them directly.
    TimeSeriesEntity userEntity = TimeSeriesEntityBuilder.getOrCreateUser(rawTStore, "mj");
    TimeSeriesEntity poolEntity = TimeSeriesEntityBuilder.getOrCreateImpalaPool(rawTStore,
        "IMPALA-TEST-SERVICE", "root.queueA");
    TimeSeriesEntity serviceEntity = TimeSeriesEntityBuilder.getOrCreateService(rawTStore,
        "IMPALA-TEST-SERVICE", "IMPALA-TEST-SERVICE", "IMPALA", 10L);
    TimeSeriesEntity clusterEntity = TimeSeriesEntityBuilder.getOrCreateCluster(rawTStore,
        10L, "clusterName",
        "clusterDisplayName", CdhReleases.CDH5_0_0);

    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(completedProfile)), "myHost");

    // explicitly sleep so we have two counter values in the timeseries store
    counterWriter.run();
    // A short sleep separates the two counter writes in time.
    Thread.sleep(5);

    // now make a duplicate profile update
    queryManager.updateQueries(createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(completedProfile)), "myHost");

    // The second run writes counters after the duplicate update of the same completed profile.
    counterWriter.run();

    MetricInfo numQueriesMetric =
        MetricSchema.getCurrentSchema().getMetricInfo(MetricEnum.QUERIES_INGESTED.getUniqueMetricId());

    // Reads a one-hour window from test start for all four entities and all four metrics.
    Map<TimeSeriesEntity, ReadResult<MetricInfo>> results = rawTStore.read(
        ImmutableList.of(userEntity, poolEntity, serviceEntity, clusterEntity),
        now,
        now.plus(Duration.standardHours(1)),
        ImmutableSet.of(numQueriesMetric, bytesReadMetric, cpuTimeMetric, queryDurationMetric));
    assertEquals(4, results.size());
    // Each entity's result map has all four metrics, even where a metric's point list is empty.
    for (TimeSeriesEntity entity : new TimeSeriesEntity[] {poolEntity, userEntity, serviceEntity, clusterEntity}) {
      ReadResult<MetricInfo> readResult = results.get(entity);
      assertEquals(4, readResult.getResults().size());

      Map<MetricInfo, List<DataPoint>> resultMap = readResult.getResults();

      // We have a duplicate value since we count queries received. So even though there are 2
      // uploaded, this gets collated even though the agent reset out the counter.
      assertEquals(1.0, RawDataPointResult.getCounterDelta( resultMap.get(numQueriesMetric).get(0)), 0.001);
      assertEquals(7.53867192E8, RawDataPointResult.getCounterDelta( resultMap.get(bytesReadMetric).get(0)), 0.001);

      // only the user level supports cpu time
      if (entity == poolEntity || entity == serviceEntity || entity == clusterEntity) {
        // No CPU-time points exist at pool, service or cluster level.
        assertEquals(0, resultMap.get(cpuTimeMetric).size());
      } else {
        assertEquals(31913, RawDataPointResult.getCounterDelta(resultMap.get(cpuTimeMetric).get(0)), 0.001);
      }

      // only support queryDuration at user and service level
      if (entity == serviceEntity || entity == userEntity) {
        assertEquals(6225, RawDataPointResult.getCounterDelta(resultMap.get(queryDurationMetric).get(0)), 0.001);
      } else {
        assertEquals(0, resultMap.get(queryDurationMetric).size());
      }
    }

  }

  @Test
  public void testContinuations() throws IOException {
    // The static minimum is saved and restored in the finally block, so later tests see the
    // default.
    int initialMin = LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN;
    try {
      // Allow for the use of the next_call hint
      LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN = 2;
      queryManager = createTestQueryManager();

      LDBPartitionManager<AvroLDBPartition<AvroImpalaQuery>> partitionManager =
          impalaStore.getTable().partitionManager;
      List<LDBPartitionMetadataWrapper> partitions =
          partitionManager.getAllPartitionMetadata();
      // Three partitions: up to 2500, 2500–3500, and from 3500 with no end. The two new ones use
      // the AvroImpalaQuery schema.
      partitions.get(0).setEndTime(new Instant(2500));
      LDBPartitionMetadataWrapper testInfo =
          new LDBPartitionMetadataWrapper(impalaStore.getTableName(), "newPartition",
              new Instant(2500), new Instant(3500), 1, AvroImpalaQuery.SCHEMA$.toString());
      LDBPartitionMetadataWrapper testInfo2 =
          new LDBPartitionMetadataWrapper(impalaStore.getTableName(), "newPartition2",
              new Instant(3500), null, 1, AvroImpalaQuery.SCHEMA$.toString());
      partitionManager.createAndAddPartitions(ImmutableList.of(testInfo, testInfo2));

      // Three queries spread over the partitions
      String queryId1 = UUID.randomUUID().toString();
      String queryId2 = UUID.randomUUID().toString();
      String queryId3 = UUID.randomUUID().toString();
      // Queries 1000–2000, 2000–3000 and 3000–4000, spread across the time bands.
      queryManager.updateQueries(createQueryUpdate(
          ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
          ImmutableList.of(
              createQueryUpdate(1000, 2000L, queryId1),
              createQueryUpdate(2000, 3000L, queryId2),
              createQueryUpdate(3000, 4000L, queryId3))),
          "myHost");

      // Although the limit is 10, the test expects only q3 then q2, newest first, plus a
      // continuation. The histogram carries two raw rows_produced values, one for each returned
      // item.
      WorkResponse<ImpalaQuery> response = queryManager.getCompletedQueries(
          new Instant(500),
          new Instant(4500),
          0, 10,
          "",
          "IMPALA-TEST-SERVICE",
          null,
          buildHistogramRequest(ImmutableList.of("rows_produced")),
          NO_CONTINUATION_INFO);
      assertEquals(2, response.getItems().size());
      assertEquals(queryId3, response.getItems().get(0).getQueryId());
      assertEquals(queryId2, response.getItems().get(1).getQueryId());
      // Verify we return the correct amount of raw data points
      assertEquals(1, response.getHistograms().getHistograms().size());
      AvroHistogram histo = response.getHistograms().getHistograms().get(0);
      assertEquals(2, histo.getRawNumericValues().size());

      // The token from the first response is passed back with the same window and page.
      response = queryManager.getCompletedQueries(
          new Instant(500),
          new Instant(4500),
          0, 10,
          "",
          "IMPALA-TEST-SERVICE",
          null,
          buildHistogramRequest(ImmutableList.of("rows_produced")),
          response.getEncodedContinuationInfo());
      assertEquals(3, response.getItems().size());
      // Now get all 3 and verify that no duplicates are returned
      assertEquals(queryId3, response.getItems().get(0).getQueryId());
      assertEquals(queryId2, response.getItems().get(1).getQueryId());
      assertEquals(queryId1, response.getItems().get(2).getQueryId());
      // Verify no raw data points since they have already been returned but we still return
      // all data buckets
      assertEquals(1, response.getHistograms().getHistograms().size());
      histo = response.getHistograms().getHistograms().get(0);
      assertEquals(0, histo.getRawNumericValues().size());
      assertEquals(1, histo.getBins().size());

      // A fresh first page with offset 1 returns one item and one raw value.
      response = queryManager.getCompletedQueries(
          new Instant(500),
          new Instant(4500),
          1, 10,
          "",
          "IMPALA-TEST-SERVICE",
          null,
          buildHistogramRequest(ImmutableList.of("rows_produced")),
          NO_CONTINUATION_INFO);
      assertEquals(1, response.getItems().size());
      // Test the corner case that we request using just an offset so the continuation is on
      // the boundary for the 2 partitions.
      assertEquals(1, response.getHistograms().getHistograms().size());
      // Verify not all the results are returned for raw data
      histo = response.getHistograms().getHistograms().get(0);
      assertEquals(1, histo.getRawNumericValues().size());

      response = queryManager.getCompletedQueries(
          new Instant(500),
          new Instant(4500),
          1, 10,
          "",
          "IMPALA-TEST-SERVICE",
          null,
          buildHistogramRequest(ImmutableList.of("rows_produced")),
          response.getEncodedContinuationInfo());
      // Make sure this offset is respected. Had there been too much offset this array
      // would have been length 0;
      assertEquals(2, response.getItems().size());
      assertEquals(1, response.getHistograms().getHistograms().size());
      histo = response.getHistograms().getHistograms().get(0);
      assertEquals(0, histo.getRawNumericValues().size());
      assertEquals(1, histo.getBins().size());
    } finally {
      LDBWorkSummaryTable.MIN_NEXT_CALLS_FOR_PARTITION_SCAN = initialMin;
    }
  }

  @Test
  public void testOnlyQueriesWithProfiles() throws IOException {

    Instant now = new Instant();

    // one query with a bad profile, it will*not* appear in tsqueries
    String queryId = UUID.randomUUID().toString();
    // Its summary times cannot be parsed, so it has no usable profile.
    AgentAvroImpalaRuntimeProfile update1 = createBadSummaryNodeProfile(queryId, "user1");
    // one query with a good profile, it will appear in tsqueries
    String queryId2 = UUID.randomUUID().toString();
    AgentAvroImpalaRuntimeProfile update2 = createQueryUpdate(1000, 2000L, queryId2);

    queryManager = createTestQueryManager();
    queryManager.updateQueries(createQueryUpdate(
        ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
        ImmutableList.of(update1, update2)
    ), "myHost");

    WorkResponse<ImpalaQuery> response =
        getCompletedQueries(500, now.plus(Duration.standardMinutes(1)).getMillis());

    // Both queries appear in all queries list.
    assertEquals(2, response.getItems().size());

    // The context mock supplies the tsquery window from 500 ms to now, plus mocked counters.
    TimeSeriesQueryContext context = mock(TimeSeriesQueryContext.class);
    doReturn(new Instant(500)).when(context).getQueryStartTime();
    doReturn(new Instant()).when(context).getQueryEndTime();
    doReturn(mock(TimeSeriesQueryCounters.class)).when(context).getQueryCounters();

    // The test service's work list setting is ALL, so visibility settings hide neither query.
    Map<String, Work.WorkListSetting> visibilitySettings = Maps.newHashMap();
    visibilitySettings.put("IMPALA-TEST-SERVICE", Work.WorkListSetting.ALL);

    response = queryManager.getWorkForTsquery(context,
        0,
        5,
        "user",
        new AbstractWorkManager.WorkVisibilitySettings(false, visibilitySettings),
        false);
    assertEquals(1, response.getItems().size());
    assertEquals(queryId2, response.getItems().get(0).getQueryId());

    // close out the first details partition and add a new one after it
    @SuppressWarnings("unchecked")
    LDBPartitionManager<AvroLDBPartition<AvroImpalaRuntimeProfile>> partitionManager =
        profilesStore.detailsTable.partitionManager;
    List<LDBPartitionMetadataWrapper> partitions =
        partitionManager.getAllPartitionMetadata();
    partitions.get(0).setEndTime(new Instant(2500));
    LDBPartitionMetadataWrapper testMetadata =
        new LDBPartitionMetadataWrapper("queries", "newPartition",
            new Instant(2500), null, 1, LDBUtils.SCHEMA_TEST_ONLY);
    partitionManager.createAndAddPartitions(ImmutableList.of(testMetadata));

    ///////////////////////////////////////////////////
    // Simulate the case when partition is discarded //
    ///////////////////////////////////////////////////
    partitionManager.expirePartitions(ImmutableList.of(partitions.get(0)));

    // The same tsquery after the first details partition is expired.
    response = queryManager.getWorkForTsquery(context,
        0,
        5,
        "user",
        new AbstractWorkManager.WorkVisibilitySettings(false, visibilitySettings),
        false);
    // With that partition expired, the query with a good profile is no longer returned either.
    assertEquals(0, response.getItems().size());
  }

  /**
   * Random id, default statement and user, one row produced. A null endTime makes an executing
   * profile.
   */
  public static AgentAvroImpalaRuntimeProfile createQueryUpdate(long startTime,
      Long endTime) {
    return createQueryUpdate(startTime, endTime, null);
  }

  public static AgentAvroImpalaRuntimeProfile createQueryUpdate(long startTime,
      Long endTime, String queryId) {
    return createQueryUpdate(startTime, endTime, queryId, "select count(*) from table", null, 1L);
  }

  /**
   * rowsProduced becomes the coordinator node's RowsProduced counter, which the rows_produced
   * filter reads.
   */
  public static AgentAvroImpalaRuntimeProfile createQueryUpdate(long startTime,
      Long endTime, String queryId, long rowsProduced) {
    return createQueryUpdate(startTime, endTime, queryId, "select count(*) from table", null,
        rowsProduced);
  }

  /**
   * Fixed id with a chosen user, used by the histogram tests to build groups.
   */
  public static AgentAvroImpalaRuntimeProfile createQueryUpdate(long startTime,
      Long endTime, String queryId, String user) {
    return createQueryUpdate(startTime, endTime, queryId, "select count(*) from table", user, 1L);
  }

  /**
   * Chosen statement text with a random id and the default user.
   */
  public static AgentAvroImpalaRuntimeProfile createQueryUpdateWithStatement(long startTime,
      Long endTime, String statement) {
    return createQueryUpdate(startTime, endTime, null, statement, null, 1L);
  }

  // Create a profile with no nodes
  private static AgentAvroImpalaRuntimeProfile createNoNodeProfile() {
    TRuntimeProfileTree tree = new TRuntimeProfileTree();
    tree.setNodes(ImmutableList.<TRuntimeProfileNode>of());
    return convertTreeToQueryUpdate(tree);
  }

  // Create a profile with just one node--which has no information in it
  private static AgentAvroImpalaRuntimeProfile createOneNodeProfile(String queryId) {
    TRuntimeProfileNode root = new TRuntimeProfileNode();
    root.setName("Query (id=" + queryId + ")");
    // Missing the information
    root.setCounters(Lists.<TCounter>newArrayList());
    root.setChild_counters_map(Maps.<String, Set<String>>newHashMap());
    root.setInfo_strings(Maps.<String, String>newHashMap());

    // Zero children makes the root the whole tree.
    root.setNum_children(0);
    root.setInfo_strings_display_order(Collections.<String>emptyList());

    TRuntimeProfileTree tree = new TRuntimeProfileTree();
    tree.setNodes(ImmutableList.of(root));
    return convertTreeToQueryUpdate(tree);
  }

  // Create a profile where the summary node is bad.
  private static AgentAvroImpalaRuntimeProfile createBadSummaryNodeProfile(String queryId,
      String user) {
    TRuntimeProfileNode root = new TRuntimeProfileNode();
    root.setName("Query (id=" + queryId + ")");
    // Missing the information
    root.setCounters(Lists.<TCounter>newArrayList());
    root.setChild_counters_map(Maps.<String, Set<String>>newHashMap());
    root.setInfo_strings(Maps.<String, String>newHashMap());

    // One child makes the following Summary node the root's only child.
    root.setNum_children(1);
    root.setInfo_strings_display_order(Collections.<String>emptyList());

    // A summary node with bad timestamps in it.
    TRuntimeProfileNode summaryNode = new TRuntimeProfileNode();
    summaryNode.setName("Summary");
    summaryNode.setCounters(Lists.<TCounter>newArrayList());
    summaryNode.setChild_counters_map(Maps.<String, Set<String>>newHashMap());
    // Only User holds a real value. The two times are not dates, and state and type are not known
    // names.
    summaryNode.setInfo_strings(ImmutableMap.of(
        "End Time", "badTime",
        "Start Time", "badTime",
        "Query State", "badState",
        "Query Type", "badType",
        "User", user));
    summaryNode.setNum_children(0);
    summaryNode.setInfo_strings_display_order(Collections.<String>emptyList());

    TRuntimeProfileTree tree = new TRuntimeProfileTree();
    tree.setNodes(ImmutableList.of(root, summaryNode));
    return convertTreeToQueryUpdate(tree);
  }

  /**
   * Core builder. The flat node list encodes the tree by child counts: root has 3 children
   * (Summary, the createEmptyNode(0, …) node and the execution node), and the execution node has 1
   * child, the coordinator fragment, so the five nodes are used exactly.
   */
  public static AgentAvroImpalaRuntimeProfile createQueryUpdate(long startTime,
      Long endTime, String queryId, String statement, String user, long rowsProduced) {
    String queryIdToUse = queryId;
    if (queryIdToUse == null) {
      queryIdToUse = UUID.randomUUID().toString();
    }
    String userToUse = user;
    if (userToUse == null) {
      userToUse = IMPALA_USER;
    }

    TRuntimeProfileNode root = new TRuntimeProfileNode();
    root.setName("Query (id=" + queryIdToUse + ")");
    root.setCounters(Lists.<TCounter>newArrayList());
    root.setChild_counters_map(Maps.<String, Set<String>>newHashMap());
    root.setInfo_strings(Maps.<String, String>newHashMap());

    root.setNum_children(3);
    root.setInfo_strings_display_order(Collections.<String>emptyList());

    TRuntimeProfileNode summary = new TRuntimeProfileNode();
    summary.setName("Summary");
    summary.setCounters(Lists.<TCounter>newArrayList());
    summary.setChild_counters_map(Maps.<String, Set<String>>newHashMap());
    summary.setInfo_strings(generateSummaryMap(startTime, endTime, queryId, statement, userToUse));
    summary.setNum_children(0);
    // Display order lists every summary key, in the HashMap's iteration order.
    summary.setInfo_strings_display_order(Lists.<String>newArrayList(summary.getInfo_strings().keySet()));

    TRuntimeProfileNode impalaServerNode = createEmptyNode(0, queryId);
    TRuntimeProfileNode executionProfileNode = createEmptyNode(1, queryId);
    // TotalTime of 1000 ns on the execution-profile node.
    executionProfileNode.setCounters(Lists.newArrayList(new TCounter("TotalTime",
        TUnit.TIME_NS, 1000L)));

    // Use the coordinator fragment node to test the counters
    TRuntimeProfileNode coordinator = new TRuntimeProfileNode();
    coordinator.setName("Coordinator Fragment Query " + queryIdToUse);
    // RowsProduced comes from the argument. TotalCpuTime is 301000000 ns, which is 301 ms.
    coordinator.setCounters(Lists.newArrayList(
        new TCounter("RowsProduced", TUnit.UNIT, rowsProduced)
        , new TCounter("TotalCpuTime", TUnit.TIME_NS, 301000000)
    ));
    coordinator.setChild_counters_map(Maps.<String, Set<String>>newHashMap());
    coordinator.setInfo_strings(Maps.<String, String>newHashMap());
    coordinator.setNum_children(0);
    coordinator.setInfo_strings_display_order(ImmutableList.of(""));

    TRuntimeProfileTree tree = new TRuntimeProfileTree();
    tree.setNodes(ImmutableList.of(root, summary, impalaServerNode, executionProfileNode,
        coordinator));
    return convertTreeToQueryUpdate(tree);
  }

  /**
   * Serializes the tree with the Thrift compact protocol, compresses it with
   * ImpalaRuntimeProfileUtils.compressProfile and wraps the bytes in an agent update. Either
   * failure ends the test through fail().
   */
  private static AgentAvroImpalaRuntimeProfile convertTreeToQueryUpdate(TRuntimeProfileTree tree) {
    // Compress the runtime profile
    byte[] raw = null, compressed = null;
    try {
      raw = ThriftUtil.write(tree, new TCompactProtocol.Factory());
    } catch (IOException e) {
      fail(e.getMessage());
    }
    try {
      compressed = ImpalaRuntimeProfileUtils.compressProfile(raw);
    } catch (Exception e) {
      fail(e.getMessage());
    }
    // fail throws an AssertionError. If this line is reached, compressed is non-null and the null
    // check in createQueryUpdate(byte[]) passes.
    return createQueryUpdate(compressed);
  }

  /**
   * Placeholder node named after the id, with no counters or info strings. Only its child count
   * shapes the tree.
   */
  private static TRuntimeProfileNode createEmptyNode(int numChildren, String queryId) {
    TRuntimeProfileNode node = new TRuntimeProfileNode();
    node.setName("Query " + queryId);
    node.setCounters(Lists.<TCounter>newArrayList());
    node.setChild_counters_map(Maps.<String, Set<String>>newHashMap());
    node.setInfo_strings(Maps.<String, String>newHashMap());
    node.setNum_children(numChildren);
    node.setInfo_strings_display_order(Collections.<String>emptyList());
    return node;
  }

  /**
   * Info strings for the Summary node. Times are printed with the first pattern of
   * Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS in JodaUtil.TZ_DEFAULT, so the
   * millisecond arguments are epoch offsets; 5000 is five seconds after the epoch in that zone.
   * State is always FINISHED and type QUERY.
   */
  private static Map<String, String> generateSummaryMap(long startTime,
      Long endTime, String queryId, String statement, String user) {
    Map<String, String> ret = Maps.newHashMap();
    ret.put("Start Time", DateTimeFormat
        .forPattern(Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS.get(0))
        .withZone(JodaUtil.TZ_DEFAULT).print(startTime));
    ret.put("Query State", "FINISHED");
    ret.put("Query Type", "QUERY");
    ret.put("Default Db", "my_db");
    ret.put("User", user);
    if (statement != null) {
      ret.put("Sql Statement", statement);
    }
    // With no End Time entry the profile looks unfinished. The tests send such profiles in the
    // executing list.
    if (endTime != null) {
      ret.put("End Time", DateTimeFormat
          .forPattern(Constants.DEFAULT_IMPALA_RUNTIME_PROFILE_TIME_FORMATS.get(0))
          .withZone(JodaUtil.TZ_DEFAULT).print(endTime));
    }
    return ret;
  }

  /**
   * Agent update carrying only the compressed profile bytes, wrapped without copying. A null array
   * is rejected.
   */
  public static AgentAvroImpalaRuntimeProfile createQueryUpdate(
      byte[] compressedRuntimeProfile) {
    Preconditions.checkNotNull(compressedRuntimeProfile);
    return AgentAvroImpalaRuntimeProfile.newBuilder()
        .setCompressedRuntimeProfile(ByteBuffer.wrap(compressedRuntimeProfile)).build();
  }

  /**
   * Explicit timestamp for the update header. testIgnoreQueriesOutsideAcceptanceWindow passes
   * Instant(0) through here.
   */
  public static List<ImpalaQueryUpdate> createQueryUpdate(
      List<AgentAvroImpalaRuntimeProfile> executing,
      List<AgentAvroImpalaRuntimeProfile> completed,
      Instant timestamp) {
    return createQueryUpdate(
        executing, completed, Collections.<String>emptyList(), "IMPALA-TEST-SERVICE", timestamp);
  }

  /**
   * Header stamped with the current time, no unchanged ids, test service.
   */
  public static List<ImpalaQueryUpdate> createQueryUpdate(
      List<AgentAvroImpalaRuntimeProfile> executing,
      List<AgentAvroImpalaRuntimeProfile> completed) {
    return createQueryUpdate(executing, completed, Instant.now());
  }

  /**
   * Adds the list of executing query ids whose profiles did not change since the last update.
   */
  public static List<ImpalaQueryUpdate> createQueryUpdate(
      List<AgentAvroImpalaRuntimeProfile> executing,
      List<AgentAvroImpalaRuntimeProfile> completed,
      List<String> unchanged) {
    return createQueryUpdate(executing, completed, unchanged, "IMPALA-TEST-SERVICE");
  }

  /**
   * Builds an ImpalaQuery directly from an AvroImpalaQuery, without any profile, with one row
   * produced.
   */
  public static ImpalaQuery createQuery() {
    return createQuery(1L);
  }

  /**
   * Start and end come from two separate Instant calls, so they may differ by a millisecond.
   */
  public static ImpalaQuery createQuery(Long rowsProduced) {
    return createQuery(rowsProduced, new Instant().getMillis(), new Instant().getMillis());
  }

  /**
   * The duration is fixed at one second whatever start and end are, and endTime may be null.
   */
  public static ImpalaQuery createQuery(Long rowsProduced, long startTime, Long endTime) {
    return new ImpalaQuery(AvroImpalaQuery.newBuilder()
        .setQueryId(UUID.randomUUID().toString())
        .setStatement("select 1")
        .setQueryType("QUERY")
        .setStartTimeMillis(startTime)
        .setEndTimeMillis(endTime)
        .setQueryState("FINISHED")
        .setRowsProduced(rowsProduced)
        .setUser(IMPALA_USER)
        .setDefaultDatabase("myDb")
        .setDurationMillis(Duration.standardSeconds(1).getMillis())
        .setServiceName("IMPALA-TEST-SERVICE")
        .setFrontEndHostId("myHost")
        .setEstimatedTimes(false)
        .setRuntimeProfileAvailable(true)
        .setSyntheticAttributes(Maps.<String, String>newHashMap())
        .build());
  }

  /**
   * Same update under a chosen service name, used to send queries for IMPALA2.
   */
  public static List<ImpalaQueryUpdate> createQueryUpdate(
      List<AgentAvroImpalaRuntimeProfile> executing,
      List<AgentAvroImpalaRuntimeProfile> completed,
      String serviceName) {
    return createQueryUpdate(executing, completed, Collections.<String>emptyList(),
        serviceName);
  }

  /**
   * Current time as the header timestamp.
   */
  public static List<ImpalaQueryUpdate> createQueryUpdate(
      List<AgentAvroImpalaRuntimeProfile> executing,
      List<AgentAvroImpalaRuntimeProfile> completed,
      List<String> unchanged,
      String serviceName) {
    return createQueryUpdate(executing, completed, unchanged, serviceName, new Instant());
  }

  /**
   * Final overload. tsSecs is the timestamp in whole seconds, so Instant(0) gives 0 and 1999 ms
   * gives 1. The Impala version and role name are fixed.
   */
  public static List<ImpalaQueryUpdate> createQueryUpdate(
      List<AgentAvroImpalaRuntimeProfile> executing,
      List<AgentAvroImpalaRuntimeProfile> completed,
      List<String> unchanged,
      String serviceName,
      Instant timestamp) {
    return Arrays.asList(ImpalaQueryUpdate.newBuilder()
      .setExecutingQueryProfiles(executing)
      .setCompletedQueryProfiles(completed)
      .setUnchangedExecutingQueryProfileIds(unchanged)
      .setImpalaVersion("0.7")
      .setRoleName("IMPALAD")
      .setServiceName(serviceName)
      .setTsSecs(timestamp.getMillis() / 1000)
      .build());
  }

  @Test
  public void testGetRuntimeProfilesWithQueries() throws Exception {
    queryManager = createTestQueryManagerWithAllAnalysisRules();
    AgentAvroImpalaRuntimeProfile update = TestImpalaRuntimeProfile.getRuntimeProfileUpdate();
    queryManager.updateQueries(
        createQueryUpdate(ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
            ImmutableList.of(update)),
        "myHost");

    // The id must match the one inside the default resource profile. The response carries both the
    // query record and its profile.
    GetImpalaQueryProfilesResponse response = queryManager.getRuntimeProfilesWithQueries(
        GetImpalaQueryProfilesRequest.newBuilder()
            .setQueryIds(ImmutableList.of("1b1f6d11efb847d1:abf5399dc84e4d9d"))
            .setUser("user")
            .setIsAdmin(true)
            .build());
    assertEquals(1, response.getQueries().size());
    AvroImpalaQuery avroQuery = getOnlyElement(response.getQueries().values());
    assertNotNull(avroQuery);
    assertEquals("1b1f6d11efb847d1:abf5399dc84e4d9d", avroQuery.getQueryId());
    // The returned query record includes a non-empty synthetic attribute map.
    assertFalse(avroQuery.getSyntheticAttributes().isEmpty());

    assertEquals(1, response.getProfiles().size());
    AvroImpalaRuntimeProfile avroProfile = getOnlyElement(
        response.getProfiles().values());
    assertNotNull(avroProfile);
  }

  @Test
  public void testEmptyExecutingUpdate() {
    queryManager = createTestQueryManager();

    // First get an update with some executing data in it
    ImpalaQueryUpdate update = createQueryUpdate(
        Lists.newArrayList(createQueryUpdate(100L, null, "a")),
        Collections.<AgentAvroImpalaRuntimeProfile>emptyList(),
        "IMPALA-TEST-SERVICE")
        .get(0);
    // Query "a" started at 100 ms and is still executing.
    queryManager.updateQueries(Arrays.asList(update), "myHost");
    int numExecuting = 0;
    // executingDetailsMap is a map of maps, so the executing total is the sum of the inner map
    // sizes.
    for (Map<String, ImpalaRuntimeProfile> queries : queryManager.executingDetailsMap.values()) {
      numExecuting += queries.size();
    }
    assertEquals(1, numExecuting);

    // Now get an empty update
    update = createQueryUpdate(Collections.<AgentAvroImpalaRuntimeProfile>emptyList(),
        Collections.<AgentAvroImpalaRuntimeProfile>emptyList(),
        "IMPALA-TEST-SERVICE")
        .get(0);
    // An update for the same service that lists no executing queries drops query "a".
    queryManager.updateQueries(Arrays.asList(update), "myHost");
    numExecuting = 0;
    for (Map<String, ImpalaRuntimeProfile> queries : queryManager.executingDetailsMap.values()) {
      numExecuting += queries.size();
    }
    // Everything expired out
    assertEquals(0, numExecuting);
  }

  @Test
  public void testExecutingSyntheticAttributes() throws IOException {
    queryManager = createTestQueryManagerWithAllAnalysisRules();
    AgentAvroImpalaRuntimeProfile update =
        TestImpalaRuntimeProfile.getRuntimeProfileUpdate("EXECUTING_QUERY");
    List<ImpalaQueryUpdate> updates = createQueryUpdate(
        Lists.newArrayList(update),
        Collections.<AgentAvroImpalaRuntimeProfile>emptyList(),
        "IMPALA-TEST-SERVICE");
    queryManager.updateQueries(updates, "myHost");
    // query_status is read from the executing profile's attributes, and the filter must parse
    // without errors.
    WorkResponse<ImpalaQuery> response = getExecutingQueries(0, new Instant().getMillis(),
        "query_status = \"OK\"");
    assertEquals(0, response.getErrors().size());
    assertEquals(1, response.getItems().size());

    // Make sure the cached values work
    response = getExecutingQueries(0, new Instant().getMillis(),
        "query_status = \"OK\"");
    assertEquals(0, response.getErrors().size());
    assertEquals(1, response.getItems().size());
  }

  @Test
  public void testIgnoreQueriesOutsideAcceptanceWindow() {
    // The static flag is saved and restored in the finally block, so other tests keep the default.
    boolean originalEnforceAcceptanceWindow = ENFORCE_ACCEPTANCE_WINDOW;

    ENFORCE_ACCEPTANCE_WINDOW = true;
    try {
      queryManager = createTestQueryManager();
      // Header stamped at Instant(0), so tsSecs is 0. With the window enforced, the update's query
      // is ignored.
      queryManager.updateQueries(
          createQueryUpdate(
              ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
              ImmutableList.of(
                  createQueryUpdate(10000, 20000L)),
                  new Instant(0)),
          "myHost");

      WorkResponse<ImpalaQuery> response = getCompletedQueries(15000, 21000);
      assertEquals(0, response.getItems().size());

      // The same query stamped with the current time is accepted and listed.
      queryManager.updateQueries(
          createQueryUpdate(
              ImmutableList.<AgentAvroImpalaRuntimeProfile>of(),
              ImmutableList.of(
                  createQueryUpdate(10000, 20000L)),
                  Instant.now()),
          "myHost");

      response = getCompletedQueries(15000, 21000);
      assertEquals(1, response.getItems().size());
    } finally {
      ENFORCE_ACCEPTANCE_WINDOW = originalEnforceAcceptanceWindow;
    }
  }

  @Test
  public void testUpdateUserIfNeeded() {
    // Test query with no domain
    AvroImpalaQuery query = new AvroImpalaQuery();
    query.setUser("someuser");
    ImmutableMap<String, String> syntheticAttributes =
        ImmutableMap.<String, String>builder()
            .put("foo", "bar")
            .build();
    ImpalaQueryManager queryManager = createTestQueryManager();
    // A user with no @ is left alone, and the attribute map is returned unchanged.
    ImmutableMap<String, String> output = queryManager.updateUserIfNeeded(query,
        syntheticAttributes);
    assertEquals("someuser", query.getUser());
    assertEquals(output, syntheticAttributes);

    // Test query with domain
    query.setUser("systest@CORP.EXAMPLE");
    output = queryManager.updateUserIfNeeded(query,
        syntheticAttributes);
    // The realm after @ is stripped from the user. The full name is added as original_user to a
    // new map, which is returned instead of the input.
    assertEquals("systest", query.getUser());
    ImmutableMap<String, String> expectedOutput =
        ImmutableMap.<String, String>builder().putAll(syntheticAttributes)
            .put("original_user", "systest@CORP.EXAMPLE")
            .build();
    assertEquals(expectedOutput, output);
  }
}
