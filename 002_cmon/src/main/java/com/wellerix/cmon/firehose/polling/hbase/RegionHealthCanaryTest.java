/*
 * Exercises the HBase region health canary against mocked HBase objects: the admin lists tables,
 * each mocked table hands out regions and result scanners, and a mocked publisher records the
 * events the canary sends. The connection, admin, configuration spies and Hadoop config come from
 * the shared test base, while this class adds the table and publisher mocks before each test.
 * Tests drive the canary at several levels, from a single region read through checkTable and
 * checkTables up to doWork followed by postWork, which publishes the summary event. Helpers build
 * table mocks, wire the admin to a table list, supply timed scanners and match published events by
 * selected attributes.
 */
package com.wellerix.cmon.firehose.polling.hbase;

import static com.wellerix.enterprise.Translator.t;
import static com.google.common.collect.Iterables.getOnlyElement;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.anyObject;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.reset;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.CdhContext;
import com.wellerix.cmf.cdhclient.CdhHbaseObjectFactory;
import com.wellerix.cmf.cdhclient.common.hbase.HRegionInfo;
import com.wellerix.cmf.cdhclient.common.hbase.HTable;
import com.wellerix.cmf.cdhclient.common.hbase.HTableDescriptor;
import com.wellerix.cmf.cdhclient.common.hbase.Result;
import com.wellerix.cmf.cdhclient.common.hbase.ResultScanner;
import com.wellerix.cmf.cdhclient.common.hbase.Scan;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.HBaseRegionHealthCanaryEventBuilder;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.polling.AbstractHConnectionClientTask;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hamcrest.Description;
import org.hamcrest.Matcher;
import org.hamcrest.TypeSafeMatcher;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;
import org.mockito.Matchers;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Every field is rebuilt in setUpCanary before each test, so stubbing added by one test never
 * leaks into another.
 */
public class RegionHealthCanaryTest extends HConnectionClientTaskTestBase {
  /**
   * mockAdmin stubs createTable on this factory with doAnswer, so the factory the current context
   * hands back must be a Mockito mock or spy.
   */
  private CdhHbaseObjectFactory hbaseFactory;
  private EventStorePublishAPI publisher;
  private HTable table;
  private HTableDescriptor tableInfo;
  private final String tableName = "table1";
  /**
   * Used as the raw region name bytes of the first region in several tests.
   */
  private final String regionNameStr = "region1";

  @Before
  public void setUpCanary() throws IOException {
    hbaseFactory = CdhContext.getCurrentContext().getHbaseFactory();
    publisher = mock(EventStorePublishAPI.class);
    table = mockTable(tableName);
    tableInfo = mockTableDescriptor(tableName);

    // Make safeGetRegionHost() always return "host1"
    when(
        connectionMock.safeGetRegionHost(any(byte[].class), anyString(),
            any(HRegionInfo.class))).thenReturn("host1");
  }

  @Test
  public void testNoTables() throws Exception {
    // With an empty table array the canary has nothing to scan, yet the test still expects exactly
    // one summary event from postWork.
    doReturn(new HTableDescriptor[0]).when(admin).listTables(anyBoolean());

    RegionHealthCanary canary = newCanary(false);
    canary.doWork(hadoopConfMock, false);
    canary.postWork(hadoopConfMock);

    // times(1) proves a run with zero tables still publishes one event rather than none.
    verify(publisher, times(1)).publishEvent(any(Event.class));
  }

  @Test
  public void testResultsWithInitializationFailure() throws Exception {
    RegionHealthCanary canary = newCanary(false);
    // postWork is called without any doWork, which the canary must report as an initialization
    // failure instead of a zero-region success.
    canary.postWork(hadoopConfMock);

    // The expected event is built only to compare its attributes; eventMatcher ignores the
    // timestamp, so Instant.now() need not match the canary's clock.
    HBaseRegionHealthCanaryEventBuilder builder = new HBaseRegionHealthCanaryEventBuilder();
    builder.setCanaryDuration(Duration.ZERO);
    builder.setService(service.getName());
    builder.setTimestamp(Instant.now().getMillis());
    builder.setSeverity(EventSeverity.IMPORTANT);
    builder.setNumUnhealthyRegions(0L);
    builder.setTotalNumRegions(0L);
    // The matcher checks that the published content contains this text, so the canary may add more
    // wording around it.
    builder.setContent("Canary initialization failed. Canary did not run");

    verify(publisher, times(1)).publishEvent(
        Matchers.argThat(eventMatcher(builder.build())));
  }

  @Test
  public void testGetExcludedTables() throws IOException, InterruptedException {
    RegionHealthCanary canary = newCanary(false);
    // The raw setting has a comma followed by four spaces; the expected set {"table1", "table2"}
    // shows the canary splits on commas and trims each name.
    doReturn("table1,    table2").when(plusDescriptorSpy).getConfigForService(
        service.getName(), service.getServiceType(),
        service.getServiceVersion(), "hbase_region_health_canary_exclude_tables");
    Set<String> tables = canary.getExcludedTables();
    assertEquals(2, tables.size());
    assertTrue(tables.contains("table1"));
    assertTrue(tables.contains("table2"));
  }

  @Test
  public void testCheckTable() throws IOException {
    RegionHealthCanary canary = newCanary(false);

    // Simple case - a valid table with no regions, then a disabled table.
    RegionHealthCanary.TableResult result =
        canary.checkTable(connectionMock, table, tableName, 100);
    assertNull(result.error);
    assertFalse(result.disabled);
    assertTrue(result.regionResults.isEmpty());

    // Once the table reports disabled, the result is flagged disabled and no regions are read,
    // without counting it as an error.
    when(admin.isTableDisabled(table.getTableName())).thenReturn(true);
    result = canary.checkTable(connectionMock, table, tableName, 100);
    assertNull(result.error);
    assertTrue(result.disabled);
    assertTrue(result.regionResults.isEmpty());

    // Test failure to check whether table is disabled.
    reset(admin);
    when(admin.isTableDisabled(any(byte[].class)))
        .thenThrow(new IOException("boom"));
    result = canary.checkTable(connectionMock, table, tableName, 100);
    assertNotNull(result.error);
    assertTrue(result.error instanceof IOException);
    assertFalse(result.disabled);
    assertTrue(result.regionResults.isEmpty());

    // Test where table is not disabled and has three regions.
    reset(admin);
    doReturn(false).when(admin).isTableDisabled(any(byte[].class));
    // Three regions with adjacent key ranges 10-20, 21-30 and 31-40, reused by the later cases
    // below.
    HRegionInfo region1 =
        new HRegionInfo("10".getBytes(), "20".getBytes(), false, 1,
            regionNameStr.getBytes(), "region1", "region1", false);
    HRegionInfo region2 =
        new HRegionInfo("21".getBytes(), "30".getBytes(), false, 1,
            "region2".getBytes(), "region2", "region2", false);
    HRegionInfo region3 =
        new HRegionInfo("31".getBytes(), "40".getBytes(), false, 1,
            "region3".getBytes(), "region3", "region3", false);
    when(table.getRegions()).thenReturn(
        ImmutableList.of(region1, region2, region3));
    // The same scanner serves every region; its next returns null at once, so each region read is
    // one empty, fast call.
    when(table.getScanner(Matchers.any(Scan.class))).thenReturn(
        getResultScanner(0 /*scanDelayMillis*/));

    // A limit of 3 equals the region count, so all three regions are read and yield three results.
    result = canary.checkTable(connectionMock, table, tableName, 3);
    assertNull(result.error);
    assertFalse(result.disabled);
    assertEquals(3, result.regionResults.size());

    // Test where table disables during canary.
    table = mockTable(tableName);
    // The first region read succeeds and the second throws; Mockito repeats the last stubbed
    // action for any later call.
    when(table.getScanner(Matchers.any(Scan.class)))
        .thenReturn(getResultScanner(0 /*scanDelayMillis*/))
        .thenThrow(new IOException("Boom"));
    when(table.getRegions()).thenReturn(
        ImmutableList.of(region1, region2, region3));
    // Returns false for the first disabled check and true from then on, so the canary sees the
    // table go disabled after the failed read and stops with one result and no error.
    when(admin.isTableDisabled(any(byte[].class))).thenReturn(false, true);

    result = canary.checkTable(connectionMock, table, tableName, 3);
    assertNull(result.error);
    assertTrue(result.disabled);
    assertEquals(1, result.regionResults.size());

    // Test where a region read fails and checking whether the table is
    // disabled fails as well.
    table = mockTable(tableName);
    reset(admin);
    when(table.getScanner(Matchers.any(Scan.class)))
        .thenReturn(getResultScanner(0 /*scanDelayMillis*/))
        .thenThrow(new IOException("boom"));
    when(table.getRegions()).thenReturn(
        ImmutableList.of(region1, region2, region3));
    // Here the recheck after the failed read throws, so the result carries that IOException, is
    // not marked disabled and keeps only the first region's result.
    when(admin.isTableDisabled(any(byte[].class))).thenReturn(false)
        .thenThrow(new IOException("boom"));

    result = canary.checkTable(connectionMock, table, tableName, 3);
    assertNotNull(result.error);
    assertTrue(result.error instanceof IOException);
    assertFalse(result.disabled);
    assertEquals(1, result.regionResults.size());

    // Test where number of regions > number to check.
    table = mockTable(tableName);
    reset(admin);
    doReturn(false).when(admin).isTableDisabled(any(byte[].class));
    when(table.getRegions()).thenReturn(
        ImmutableList.of(region1, region2, region3));
    when(table.getScanner(Matchers.any(Scan.class))).thenReturn(
        getResultScanner(0 /*scanDelayMillis*/));

    // Asking for 2 of the 3 regions caps regionResults at 2, so the limit bounds reads per call,
    // not just reporting.
    result = canary.checkTable(connectionMock, table, tableName, 2);
    assertNull(result.error);
    assertFalse(result.disabled);
    assertEquals(2, result.regionResults.size());
  }

  @Test
  public void testCheckTableLimitRegionResults() throws Exception {
    List<HTable> tables = ImmutableList.of(table);
    RegionHealthCanary canary = newCanary(false);
    HRegionInfo region1 =
        new HRegionInfo("10".getBytes(), "20".getBytes(), false, 1,
            regionNameStr.getBytes(), "region1", "region1", false);
    HRegionInfo region2 =
        new HRegionInfo("21".getBytes(), "30".getBytes(), false, 1,
            "region2".getBytes(), "region2", "region2", false);
    HRegionInfo region3 =
        new HRegionInfo("31".getBytes(), "40".getBytes(), false, 1,
            "region3".getBytes(), "region3", "region3", false);
    when(table.getRegions()).thenReturn(
        ImmutableList.of(region1, region2, region3));
    when(table.getScanner(Matchers.any(Scan.class))).thenReturn(
        getResultScanner(0 /*scanDelayMillis*/));

    // checkTables appends into a list owned by the caller rather than returning one.
    List<RegionHealthCanary.TableResult> results =
        Lists.newArrayListWithCapacity(tables.size());
    mockAdmin(tables);

    // Check 1 of the 3 regions.
    canary.checkTables(connectionMock, hadoopConfMock.asStringMap(), admin,
        ImmutableList.of(tableInfo), results, 1);

    // Check the TableResult.
    RegionHealthCanary.TableResult result = getOnlyElement(results);
    assertNull(result.error);
    assertFalse(result.disabled);
    assertEquals(1, result.regionResults.size());

    // Check the CanaryResult.
    mockAdmin(tables);
    canary.doWork(hadoopConfMock, false);
    RegionHealthCanary.CanaryResult canaryResult = canary.getCanaryResult();
    // totalNumRegions is 3 even though only one region was read in the earlier call, so the total
    // counts every region of the table.
    assertEquals(3, canaryResult.totalNumRegions);
  }

  @Test
  public void testCheckTables() throws Exception {
    // Create 3 tables with one region each.
    HTable table1 = mockTable("table1");
    HTableDescriptor table1Info = mockTableDescriptor("table1");
    when(table1.getScanner(Matchers.any(Scan.class))).thenReturn(
        getResultScanner(0 /*scanDelayMillis*/));
    when(table1.getRegions()).thenReturn(
        ImmutableList.of(new HRegionInfo("1".getBytes(), "10".getBytes(),
            false, 1, "region0".getBytes(), "region1", "region1", false)));

    HTable table2 = mockTable("table2");
    HTableDescriptor table2Info = mockTableDescriptor("table2");
    when(table2.getScanner(Matchers.any(Scan.class))).thenReturn(
        getResultScanner(0 /*scanDelayMillis*/));
    when(table2.getRegions()).thenReturn(
        ImmutableList.of(new HRegionInfo("11".getBytes(), "20".getBytes(),
            false, 1, "region1".getBytes(), "region2", "region2", false)));

    HTable table3 = mockTable("table3");
    HTableDescriptor table3Info = mockTableDescriptor("table3");
    when(table3.getScanner(Matchers.any(Scan.class))).thenReturn(
        getResultScanner(0 /*scanDelayMillis*/));
    when(table3.getRegions()).thenReturn(
        ImmutableList.of(new HRegionInfo("21".getBytes(), "30".getBytes(),
            false, 1, "region2".getBytes(), "region3", "region3", false)));

    // Check the first 2 of the 3 tables.
    List<HTable> tables = ImmutableList.of(table1, table2, table3);
    RegionHealthCanary canary = newCanary(false);
    List<RegionHealthCanary.TableResult> results = Lists.newLinkedList();
    mockAdmin(tables);
    // The limit of 2 is shared across tables: table1 gets 1 read, table2 gets 1, and table3 gets 0
    // once the budget is spent.
    canary.checkTables(connectionMock, hadoopConfMock.asStringMap(), admin,
        ImmutableList.of(table1Info, table2Info, table3Info), results, 2);

    // Check the TableResults.
    assertEquals(3, results.size());
    for (int i = 0; i < 3; i++) {
      // numRegions is 1 for all three tables, including table3, so region counts are recorded even
      // for tables whose regions were not read.
      assertEquals(1, results.get(i).numRegions.intValue());
    }
    assertEquals(1, results.get(0).regionResults.size());
    assertEquals(1, results.get(1).regionResults.size());
    assertEquals(0, results.get(2).regionResults.size());

    // Check the CanaryResult.
    mockAdmin(tables);
    canary.doWork(hadoopConfMock, false);
    RegionHealthCanary.CanaryResult canaryResult = canary.getCanaryResult();
    // The run total sums the region counts of the three tables: 1 + 1 + 1 = 3.
    assertEquals(3, canaryResult.totalNumRegions);
  }

  @Test
  public void testHealthyRegion() throws IOException {
    // An unstubbed mock scanner returns null from next, so the read finishes immediately with no
    // error.
    ResultScanner rs = mock(ResultScanner.class);

    RegionHealthCanary canary = newCanary(false);

    RegionHealthCanary.RegionResult result = checkRegion(canary, rs);

    // We should not have found it unhealthy.
    assertFalse(canary.isRegionUnhealthy(result));
    assertFalse(canary.isRegionError(result));
    assertFalse(canary.isRegionSlowToRespond(result));
  }

  /**
   * Checks an arbitrary region using the provided result scanner.
   */
  private RegionHealthCanary.RegionResult checkRegion(
      RegionHealthCanary canary, ResultScanner mockResultScanner)
      throws IOException {
    // The encoded name differs from the display name only so the region is distinct; the key range
    // matches region1 used elsewhere.
    HRegionInfo region =
        new HRegionInfo("10".getBytes(), "20".getBytes(), false, 1,
            regionNameStr.getBytes(), "region1", "encoded", false);

    // Every scan on the shared table returns the given scanner, so the caller's scanner decides
    // whether the read fails or is slow.
    when(table.getScanner(Matchers.any(Scan.class))).thenReturn(
        mockResultScanner);

    // Passing connectionMock lets the setUp stub report "host1" as the region host.
    return canary.checkRegion(connectionMock, table, region);
  }

  @Test
  public void testRegionWithError() throws IOException {
    ResultScanner rs = mock(ResultScanner.class);
    // A failing next makes the read an error; since its duration is not over the threshold, the
    // region must not also count as slow.
    doThrow(IOException.class).when(rs).next();

    RegionHealthCanary canary = newCanary(false);

    RegionHealthCanary.RegionResult result = checkRegion(canary, rs);

    // Check that the region was considered unhealthy.
    assertTrue(canary.isRegionUnhealthy(result));
    assertFalse(canary.isRegionSlowToRespond(result));
    assertTrue(canary.isRegionError(result));
  }

  @Test
  public void testSlowRegion() throws IOException {
    // Make the slow read threshold 1 millisecond. Since we are sleeping
    // 5 milliseconds in this test, we should get a slow region.
    doReturn(new Duration(1)).when(configSpy).getHBaseRegionHealthCanarySlowReadThreshold();

    RegionHealthCanary canary = newCanary(false);

    // A 5 ms delay against the 1 ms threshold makes the read slow, while a null row with no
    // exception keeps it from being an error.
    RegionHealthCanary.RegionResult result = checkRegion(canary, getResultScanner(5/*scanDelayMillis*/));

    assertTrue(canary.isRegionUnhealthy(result));
    assertFalse(canary.isRegionError(result));
    assertTrue(canary.isRegionSlowToRespond(result));
  }

  @Test
  public void testCheckOtherTablesAfterFailure() throws Exception {
    // Add a table that will throw a failure.
    String badTableName = "badTable";
    HTable badTable = mockTable(badTableName);
    // getRegions throws only for this table, so the failure occurs inside the per-table check, not
    // while listing tables.
    doThrow(new IOException()).when(badTable).getRegions();

    // Run the canary on 2 tables, "badTable" and "table1".
    mockAdmin(ImmutableList.of(badTable, table));
    RegionHealthCanary canary = newCanary(false);
    canary.doWork(hadoopConfMock, false);
    RegionHealthCanary.CanaryResult canaryResult = canary.getCanaryResult();

    // We should have 2 results, one that is an error, and one that is not.
    assertEquals(2, canaryResult.tableResults.size());
    // Exactly one of the two table results should hold an error, showing the failure in badTable
    // did not stop the canary from checking table1.
    int numErrors = 0;
    for (RegionHealthCanary.TableResult tableResult : canaryResult.tableResults) {
      if (tableResult.error != null) {
        numErrors++;
      }
    }
    assertEquals(1, numErrors);
  }

  @Test
  public void testCreateRegionContentString() {
    String regionNameStr = "region1";
    // With a 1 ms duration and no error, the content is the translated read-duration message with
    // 1 as its argument.
    RegionHealthCanary.RegionResult regionResult =
        new RegionHealthCanary.RegionResult(regionNameStr, new Duration(1),
            "host1", null);
    assertEquals(
        t("event.hbase.canary.regionReadDuration", 1),
        RegionHealthCanary.makeRegionResultContent(regionResult));

    IOException exception = new IOException("Error!");
    // With an exception present, the error message, built from exception.toString(), takes the
    // place of the duration message.
    regionResult =
        new RegionHealthCanary.RegionResult(regionNameStr, new Duration(1),
            "host1", exception);
    assertEquals(t("event.hbase.canary.regionReadError", exception.toString()),
        RegionHealthCanary.makeRegionResultContent(regionResult));
  }

  @Test
  public void testMakeTableMetrics() {
    RegionHealthCanary canary = newCanary(false);

    // Test a table with 3 regions. One is healthy, one has an error, and one
    // will be slow to respond.
    List<RegionHealthCanary.RegionResult> regionResults =
        ImmutableList.of(new RegionHealthCanary.RegionResult("region1",
            Duration.millis(1), "host1", null),
            new RegionHealthCanary.RegionResult("region2",
                Duration.standardDays(2), "host1", null),
            new RegionHealthCanary.RegionResult("region3", null, "host1",
                new IOException()));
    // numRegions is set to the number of region results, 3.
    RegionHealthCanary.TableResult tableResult =
        new RegionHealthCanary.TableResult("table1", regionResults,
            regionResults.size(), null);

    Map<MetricEnum, Double> metrics = canary.makeTableMetrics(tableResult);
    // Exactly three metrics are produced, each category counting one region; REGIONS itself is not
    // among them.
    assertEquals(3, metrics.size());
    assertEquals(1.0, metrics.get(MetricEnum.REGIONS_HEALTHY), 0.001);
    assertEquals(1.0, metrics.get(MetricEnum.REGIONS_WITH_ERRORS), 0.001);
    assertEquals(1.0, metrics.get(MetricEnum.REGIONS_SLOW_TO_RESPOND), 0.001);

    // Test a table with no regions.
    tableResult = new RegionHealthCanary.TableResult("table1",
        Lists.<RegionHealthCanary.RegionResult> newArrayList(), null, null);
    metrics = canary.makeTableMetrics(tableResult);
    assertEquals(3, metrics.size());
    assertNull(metrics.get(MetricEnum.REGIONS));
    assertEquals(0.0, metrics.get(MetricEnum.REGIONS_HEALTHY), 0.001);
    assertEquals(0.0, metrics.get(MetricEnum.REGIONS_WITH_ERRORS), 0.001);
    assertEquals(0.0, metrics.get(MetricEnum.REGIONS_SLOW_TO_RESPOND), 0.001);
  }

  @Test
  public void testNewClientStateHandling() throws Exception {
    // The base class's shared test builds canaries through the factory below and checks how each
    // one handles a new client state.
    mockAdmin(ImmutableList.of(table));
    testHandleNewClientState(new HConnectionTaskFactory() {
      @Override
      public AbstractHConnectionClientTask newTask(boolean handleNewClientState) {
        return RegionHealthCanaryTest.this.newCanary(handleNewClientState);
      }
    });
  }

  /**
   * All three name accessors are stubbed from the same string so lookups by bytes, by string and
   * by the safe getter agree; mockAdmin matches on safeGetTableName.
   */
  private HTable mockTable(String tableName) throws IOException {
    HTable ret = mock(HTable.class);
    when(ret.safeGetTableName()).thenReturn(tableName);
    when(ret.getTableName()).thenReturn(tableName.getBytes());
    when(ret.getTableNameAsString()).thenReturn(tableName);
    return ret;
  }

  private HTableDescriptor mockTableDescriptor(String tableName) {
    HTableDescriptor ret = mock(HTableDescriptor.class);
    when(ret.getNameAsString()).thenReturn(tableName);
    when(ret.getName()).thenReturn(tableName.getBytes());
    return ret;
  }

  /**
   * Makes the admin list exactly these tables, in list order, and makes the factory open each one
   * by name; asking for a name not in the list throws "Unknown table name".
   */
  private void mockAdmin(final List<HTable> tables) throws IOException {
    HTableDescriptor[] tableDescriptors =
        new HTableDescriptor[tables.size()];
    for (int ii = 0; ii < tables.size(); ii++) {
      HTable table = tables.get(ii);
      // The descriptors are fresh mocks whose names are copied from each table, so descriptor and
      // table always agree.
      HTableDescriptor tableDesc = mock(HTableDescriptor.class);
      doReturn(table.getTableNameAsString()).when(tableDesc).getNameAsString();
      doReturn(table.getTableName()).when(tableDesc).getName();
      tableDescriptors[ii] = tableDesc;
    }
    // anyBoolean makes the listing the same whatever flag the canary passes.
    doReturn(tableDescriptors).when(admin).listTables(anyBoolean());
    doAnswer(new Answer<HTable>() {
      @Override
      public HTable answer(InvocationOnMock invocation) throws Throwable {
        // The second argument of createTable is the table name bytes; decoding them with the
        // default charset matches how mockTable encoded them with getBytes.
        String theTableName =
            new String((byte[]) invocation.getArguments()[1]);
        for (HTable table : tables) {
          if (table.safeGetTableName().equals(theTableName)) {
            return table;
          }
        }
        throw new Exception("Unknown table name");
      }
    }).when(hbaseFactory).createTable((ImmutableMap) anyObject(),
        (byte[]) anyObject());
  }

  /**
   * next sleeps for the given delay and then returns null, so one call ends the read and the delay
   * sets how long the canary measures it as taking.
   */
  private ResultScanner getResultScanner(final int scanDelayMillis) {
    return new ResultScanner() {
      @Override
      public Result next() throws IOException {
        try {
          Thread.sleep(scanDelayMillis);
        } catch (InterruptedException e) {
          // next may throw only IOException, so an interrupt is wrapped in an unchecked exception.
          throw new RuntimeException(e);
        }

        return null;
      }

      @Override
      public void close() {}
    };
  }

  /**
   * Builds the canary from the base's collaborators and this class's publisher mock, so published
   * events can be verified.
   */
  private RegionHealthCanary newCanary(boolean handleNewClientState) {
    return new RegionHealthCanary(plusDescriptorSpy, service, configSpy,
        tStore, connMgr, publisher);
  }

  /**
   * Matches an event on duration, service, severity and the two region-count attributes, ignores
   * the timestamp, and accepts any content that contains the expected text.
   */
  private Matcher<Event> eventMatcher(final SimpleEvent event) {
    return new TypeSafeMatcher<Event>() {
      @Override
      public void describeTo(Description description) {
        description.appendText("Event: ").appendText(event.toString());
      }

      @Override
      protected boolean matchesSafely(Event other) {
        // Attributes are keyed by EventAttribute name; Objects.equal counts both-null as equal, so
        // an attribute absent from both events still matches.
        Map<String, List<String>> attr = event.getAttributes();
        Map<String, List<String>> otherAttr = other.getAttributes();
        // Specific assertions.
        if (!Objects.equal(attr.get(EventAttribute.DURATION_MS.name()),
            otherAttr.get(EventAttribute.DURATION_MS.name()))) {
          return false;
        }
        if (!Objects.equal(attr.get(EventAttribute.SERVICE.name()),
            otherAttr.get(EventAttribute.SERVICE.name()))) {
          return false;
        }
        if (!Objects.equal(attr.get(EventAttribute.SEVERITY.name()),
            otherAttr.get(EventAttribute.SEVERITY.name()))) {
          return false;
        }
        if (!Objects.equal(
            attr.get(EventAttribute.HBASE_CANARY_UNHEALTHY_REGION_COUNT.name()),
            otherAttr.get(EventAttribute.HBASE_CANARY_UNHEALTHY_REGION_COUNT
                .name()))) {
          return false;
        }
        if (!Objects.equal(
            attr.get(EventAttribute.HBASE_CANARY_TOTAL_REGIONS.name()),
            otherAttr.get(EventAttribute.HBASE_CANARY_TOTAL_REGIONS.name()))) {
          return false;
        }

        // Timestamps are not compared.

        if (!other.getContent().contains(event.getContent())) {
          return false;
        }
        return true;
      }
    };
  }
}
