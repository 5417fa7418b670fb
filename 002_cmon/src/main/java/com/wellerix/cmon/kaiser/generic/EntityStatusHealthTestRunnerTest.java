/*
 * Tests how EntityStatusHealthRunner turns a window of stored entity status records into a health
 * summary and explanation. before() stubs a mocked session, config and store to look like a
 * NameNode role that has been RUNNING for exactly the startup tolerance and has a STATUS metric
 * with a time-series entity. Each test then changes one stub, or feeds encoded status records
 * through mockSubjectStore, and checks the outcome. The checks cover both the gating outcomes
 * (DISABLED, NOT_AVAIL, an exception) and the GREEN/YELLOW/RED outcomes with ${...} message
 * substitution. The Joda clock is fixed to NOW for each test and reset afterwards.
 */
package com.wellerix.cmon.kaiser.generic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.EntityStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.AvroEntityStatus;
import com.wellerix.cmon.firehose.nozzle.AvroEntityStatusType;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.csd.descriptors.health.EntityStatusHealthTestDescriptor;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EntityStatusHealthTestRunnerTest {

  // Some arbitrary time
  private static final long NOW = 123456800L;
  /**
   * Read once per test instance, in millis; before() uses it to place the role start time exactly
   * on the tolerance edge.
   */
  private long roleStartupTolerance = CMONConfiguration.getSingleton()
      .getRoleStartupTolerance().getMillis();

  /**
   * These four are rebuilt by init(), so a test that calls init() with another scope gets a fresh
   * runner and subject.
   */
  private HealthTestDescriptor descriptor;
  private EntityStatusHealthTestDescriptor desc;
  private HealthTestSubject subject;
  private EntityStatusHealthRunner runner;

  /**
   * Shared mock that carries every lookup the runner makes; its stubs are set in before() and some
   * are replaced by single tests.
   */
  private HealthCheckSession session =
      mock(HealthCheckSession.class);
  private ReadOnlyConfigDescriptorPlus scm =
      mock(ReadOnlyConfigDescriptorPlus.class);
  private RoleStatus roleStatus = mock(RoleStatus.class);
  private MetricInfo metricInfo = mock(MetricInfo.class);
  private TimeSeriesMetadataStore.TimeSeriesEntity timeSeriesEntity =
      mock(TimeSeriesMetadataStore.TimeSeriesEntity.class);
  private LDBSubjectRecordStore subjectStore = mock(LDBSubjectRecordStore.class);

  @Before
  public void before() {
    init(MonitoringTypes.NAMENODE_SUBJECT_TYPE);

    doReturn(new Instant(123456789L)).when(session).getTimestamp();

    // The enable parameter must read "true" or the runner returns DISABLED, as testEnableToggle
    // shows.
    doReturn("true").when(scm)
        .getConfig(subject, descriptor.getEnableParamName());
    // Supplies the value for the ${foo} placeholder, which is why every expected explanation
    // contains "bar".
    doReturn("bar").when(scm).getConfig(subject, "foo");

    doReturn(RoleState.RUNNING).when(roleStatus).getScmRoleState();
    // Start = 123456789 - tolerance, so the role has been up exactly the tolerance;
    // testRoleRecentlyStarted moves this 1 ms later to fall short.
    doReturn(session.getTimestamp().minus(roleStartupTolerance)
        .getMillis())
        .when(roleStatus).getRoleStartTimeMillis();
    doReturn(roleStatus).when(session).getStatusRecord(subject);

    doReturn(MetricInfo.MetricType.STATUS).when(metricInfo).getType();
    doReturn(123).when(metricInfo).getUniqueMetricId();
    // The metric is looked up by the descriptor's status name "foo.bar" and must be of type
    // STATUS.
    doReturn(metricInfo).when(session).getMetricInfoByName(desc.getStatus());

    // Id 168 becomes part of the SubjectRecordId key that mockSubjectStore stubs readSeries with.
    doReturn(168L).when(timeSeriesEntity).getId();
    doReturn(MonitoringTypes.NAMENODE_ENTITY_TYPE).when(timeSeriesEntity)
        .getType();
    doReturn("nn1").when(timeSeriesEntity).getName();
    doReturn(timeSeriesEntity).when(session).lookupTimeSeriesEntity(subject);

    doReturn(subjectStore).when(session).getSubjectStore();

    // Fixes the clock at NOW = 123456800, 11 ms after the session timestamp; mockSubjectStore
    // builds its window end from the same NOW.
    DateTimeUtils.setCurrentMillisFixed(NOW);
  }

  @After
  public void after() {
    // Restores the real clock so the fixed time does not carry into other tests.
    DateTimeUtils.setCurrentMillisSystem();
  }

  /**
   * Builds the generic descriptor for the given scope and the entity-status descriptor with
   * thresholds, messages and a 10 s window, then the runner over both.
   */
  private void init(SubjectType scope) {
    descriptor = new HealthTestDescriptor.Builder()
        .setDescriptionKey("description")
        .setSubjectScope(scope)
        .setUniqueName("entity.status.test")
        .setNextGen(true)
        .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
            .build();

    desc = new EntityStatusHealthTestDescriptor();
    desc.setName("foo.bar");
    desc.setLabel("Test Name");
    desc.setDescription("Test description");
    desc.setGreenMessage(String.format("Green message ${foo} : ${%s} OK : ${%s}",
        "status.count",
        "status.message"));
    // Warning threshold 3 and failure threshold 2 are what the record-list tests count against.
    desc.setWarningThreshold(3);
    desc.setYellowMessage(String.format("Yellow message ${foo} : ${%s} WARNING >= threshold of ${%s} : ${%s}",
        "status.count",
        "status.threshold",
        "status.message"));
    desc.setFailureThreshold(2);
    desc.setRedMessage(String.format("Red message ${foo} : ${%s} FAILURE >= threshold of ${%s} : ${%s}",
        "status.count",
        "status.threshold",
        "status.message"));
    desc.setStatus("foo.bar");
    // 10 s window: mockSubjectStore queries from NOW - 10000 to NOW, and records sit at NOW -
    // 5000, inside it.
    desc.setTimeWindowSec(10L);

    subject = new HealthTestSubject(descriptor.getSubjectScope(),
        "foo1", CdhReleases.CDH5_0_0);

    runner = new EntityStatusHealthRunner(descriptor, desc);
  }

  @Test
  public void testEnableToggle() {
    doReturn("false").when(scm).getConfig(subject,
        descriptor.getEnableParamName());
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  @Test(expected = RuntimeException.class)
  public void testHostScope() {
    // A host-scoped subject is expected to make getResult throw a RuntimeException.
    init(MonitoringTypes.HOST_SUBJECT_TYPE);
    runner.getResult(subject, session, scm);
  }

  @Test
  public void testServiceNotRunning() {
    // Service scope: the status record is a ServiceStatus instead of a RoleStatus, and a STOPPED
    // service gives DISABLED.
    init(MonitoringTypes.HDFS_SUBJECT_TYPE);

    ServiceStatus serviceStatus = mock(ServiceStatus.class);
    doReturn(serviceStatus).when(session).getStatusRecord(subject);

    doReturn(ServiceState.STOPPED).when(serviceStatus)
        .getScmServiceState();

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testNoRoleStatus() {
    // With no status record at all the result is NOT_AVAIL, not DISABLED.
    doReturn(null).when(session).getStatusRecord(subject);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.NOT_AVAIL, result.getTestSummary());
  }

  @Test
  public void testRoleStopped() {
    doReturn(RoleState.STOPPED).when(roleStatus).getScmRoleState();

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testRoleStarting() {
    doReturn(RoleState.STARTING).when(roleStatus).getScmRoleState();

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testRoleRecentlyStarted() {
    // Check for < startup tolerance
    doReturn(roleStatus.getRoleStartTimeMillis() + 1)
        .when(roleStatus).getRoleStartTimeMillis();
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  // The role has been up for the startup tolerance, but the time window
  // reaches back further than the role's start time.
  @Test
  public void testRoleStartValidButNoFullWindow() {
    doReturn(roleStatus.getRoleStartTimeMillis()).when(roleStatus)
        .getRoleStartTimeMillis();

    // The window in seconds is numerically twice the tolerance in millis, so it reaches well
    // before the role start time.
    desc.setTimeWindowSec(roleStartupTolerance * 2);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testNoMetricInfo() {
    // Without metric info no record key can be built, and the test expects DISABLED.
    doReturn(null).when(session).getMetricInfoByName(desc.getStatus());
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testNoTimeSeriesEntity() {
    // A missing time-series entity likewise gives DISABLED.
    doReturn(null).when(session).lookupTimeSeriesEntity(subject);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.DISABLED, result.getTestSummary());
  }

  /**
   * Shorthand for a record without a message; the ${status.message} placeholder then expands to
   * nothing.
   */
  private LDBSubjectRecordStore.SubjectRecord createSubjectRecord(
      AvroEntityStatusType type) {
    return createSubjectRecord(type, null);
  }

  private LDBSubjectRecordStore.SubjectRecord createSubjectRecord(
      AvroEntityStatusType type,
      String msg) {
    // All records share one timestamp, 5 s before NOW, so each falls inside the 10 s window.
    Instant timestamp = new Instant(NOW - 5000);
    EntityStatus status = EntityStatus.createEntityStatus(
        AvroEntityStatus.newBuilder()
        .setType(type)
        .setMessage(msg)
        .setTimestampMillis(timestamp.getMillis())
        .build());
    // Wraps the encoded EntityStatus bytes in a SubjectRecord keyed by the same timestamp.
    return new LDBSubjectRecordStore.SubjectRecord(
        timestamp,
        0,
        status.encode());
  }

  /**
   * Mockito answers readSeries only for exactly this key, start and end; any other arguments get
   * the default null, which reads as no data.
   */
  private void mockSubjectStore(List<LDBSubjectRecordStore.SubjectRecord> records) {
    Instant end = new Instant(NOW);
    // Reads the window at call time, so a test that changes the window must do so before calling
    // this.
    Instant start = end.minus(TimeUnit.SECONDS.toMillis(desc.getTimeWindowSec()));

    SubjectRecordId srId = SubjectRecordId.createForEntityStatus(
        timeSeriesEntity.getId(), metricInfo);
    doReturn(records).when(subjectStore)
        .readSeries(srId.toString(), start, end);
  }

  @Test
  public void testOk() {
    // 3 OK and 1 WARNING: warnings 1 < 3 and failures 0 < 2, so GREEN with count 3 OK and an empty
    // message after the last colon.
    List<LDBSubjectRecordStore.SubjectRecord> records = Lists.newArrayList();
    records.add(createSubjectRecord(AvroEntityStatusType.OK));
    records.add(createSubjectRecord(AvroEntityStatusType.OK));
    records.add(createSubjectRecord(AvroEntityStatusType.OK));
    records.add(createSubjectRecord(AvroEntityStatusType.WARNING));

    mockSubjectStore(records);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.GREEN, result.getTestSummary());
    assertEquals("Green message bar : 3 OK : ",
        result.getTestResultExplanation());
  }

  @Test
  public void testWarning() {
    // Warnings = 3 reaches the threshold of 3, giving YELLOW; the message comes from the one
    // record that has one.
    List<LDBSubjectRecordStore.SubjectRecord> records = Lists.newArrayList();
    // Warnings total just at the edge of a warning threshold.
    records.add(createSubjectRecord(AvroEntityStatusType.WARNING));
    records.add(createSubjectRecord(AvroEntityStatusType.OK));
    records.add(createSubjectRecord(AvroEntityStatusType.WARNING));
    records.add(createSubjectRecord(AvroEntityStatusType.OK));
    records.add(createSubjectRecord(AvroEntityStatusType.WARNING, "Kinda slow"));

    mockSubjectStore(records);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.YELLOW, result.getTestSummary());
    assertEquals("Yellow message bar : 3 WARNING >= threshold of 3 : Kinda slow",
        result.getTestResultExplanation());
  }

  @Test
  public void testFailureCountTowardsWarning() {
    // 2 WARNING + 1 FAILURE = 3 toward the warning threshold of 3, while 1 failure stays below the
    // failure threshold of 2, so YELLOW not RED.
    List<LDBSubjectRecordStore.SubjectRecord> records = Lists.newArrayList();
    // Warnings total just at the edge of a warning threshold, but the failure
    // count counts as a warning, too.
    records.add(createSubjectRecord(AvroEntityStatusType.WARNING));
    records.add(createSubjectRecord(AvroEntityStatusType.OK));
    records.add(createSubjectRecord(AvroEntityStatusType.OK));
    records.add(createSubjectRecord(AvroEntityStatusType.FAILURE));
    records.add(createSubjectRecord(AvroEntityStatusType.WARNING, "Kinda slow"));

    mockSubjectStore(records);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.YELLOW, result.getTestSummary());
    assertEquals("Yellow message bar : 3 WARNING >= threshold of 3 : Kinda slow",
        result.getTestResultExplanation());
  }

  @Test
  public void testFailure() {
    // 2 FAILURE reaches the failure threshold of 2, so RED, with "Broken" as the status message.
    List<LDBSubjectRecordStore.SubjectRecord> records = Lists.newArrayList();
    records.add(createSubjectRecord(AvroEntityStatusType.OK));
    records.add(createSubjectRecord(AvroEntityStatusType.WARNING));
    records.add(createSubjectRecord(AvroEntityStatusType.FAILURE));
    records.add(createSubjectRecord(AvroEntityStatusType.FAILURE, "Broken"));
    records.add(createSubjectRecord(AvroEntityStatusType.OK));

    mockSubjectStore(records);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.RED, result.getTestSummary());
    assertEquals("Red message bar : 2 FAILURE >= threshold of 2 : Broken",
        result.getTestResultExplanation());
  }

  @Test
  public void testInsufficientData() {
    List<LDBSubjectRecordStore.SubjectRecord> records = Lists.newArrayList();
    // A single record is not enough data, so NOT_AVAIL even though it is OK.
    records.add(createSubjectRecord(AvroEntityStatusType.OK));

    mockSubjectStore(records);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.NOT_AVAIL, result.getTestSummary());
  }

  @Test
  public void testNoData() {
    // A null series from the store also gives NOT_AVAIL.
    mockSubjectStore(null);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.NOT_AVAIL, result.getTestSummary());
  }

  @Test
  public void testAllUnknownDefaultMessage() {
    // No unavailable message is set here, so the explanation comes from the runner's own default,
    // checked only for non-null.
    List<LDBSubjectRecordStore.SubjectRecord> records = Lists.newArrayList();
    records.add(createSubjectRecord(AvroEntityStatusType.UNKNOWN));
    records.add(createSubjectRecord(AvroEntityStatusType.UNKNOWN));
    records.add(createSubjectRecord(AvroEntityStatusType.UNKNOWN));

    mockSubjectStore(records);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.NOT_AVAIL, result.getTestSummary());
    // Exercise the default string.
    assertNotNull(result.getTestResultExplanation());
  }

  @Test
  public void testAllUnknown() {
    // A custom unavailable message gets the count of UNKNOWN records and the message "Clueless".
    desc.setUnavailableMessage(String.format("Unavailable message ${foo} : ${%s} UNKNOWN : ${%s}",
        "status.count",
        "status.message"));

    List<LDBSubjectRecordStore.SubjectRecord> records = Lists.newArrayList();
    records.add(createSubjectRecord(AvroEntityStatusType.UNKNOWN));
    records.add(createSubjectRecord(AvroEntityStatusType.UNKNOWN));
    records.add(createSubjectRecord(AvroEntityStatusType.UNKNOWN, "Clueless"));

    mockSubjectStore(records);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.NOT_AVAIL, result.getTestSummary());
    assertEquals("Unavailable message bar : 3 UNKNOWN : Clueless",
        result.getTestResultExplanation());
  }

  @Test
  public void testSufficientDataNoThresholdsMet() {
    // Neither the failure nor the warning threshold is reached.
    List<LDBSubjectRecordStore.SubjectRecord> records = Lists.newArrayList();
    // 1 failure < 2, and 1 warning + 1 failure = 2 < 3; the three UNKNOWN records do not stop the
    // result from being GREEN.
    records.add(createSubjectRecord(AvroEntityStatusType.FAILURE));
    records.add(createSubjectRecord(AvroEntityStatusType.WARNING));
    records.add(createSubjectRecord(AvroEntityStatusType.OK));
    records.add(createSubjectRecord(AvroEntityStatusType.UNKNOWN));
    records.add(createSubjectRecord(AvroEntityStatusType.UNKNOWN));
    records.add(createSubjectRecord(AvroEntityStatusType.UNKNOWN));

    mockSubjectStore(records);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(HealthTestResult.Summary.GREEN, result.getTestSummary());
  }

}
