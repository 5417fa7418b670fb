/*
 * Unit tests for EntityMetricHealthRunner that call getResult against a mocked session, config
 * descriptor, role status and time-series store, then check the returned summary and explanation
 * text. before() builds a NameNode-scoped test (AVG aggregation, GT comparison, yellow 3.0, red
 * 5.0, ten-second window) and stubs each lookup so the runner can reach the data read. Each test
 * then overrides one stub or supplies data to force a single outcome. The Joda clock is fixed at
 * NOW so the read window and data point timestamps are predictable, and after() restores it.
 */
package com.wellerix.cmon.kaiser.generic;

import static org.junit.Assert.assertEquals;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricInfo.MetricType;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.SubjectType;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.RawCounterDataPointResult;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.csd.descriptors.health.CsdAggregationFunction;
import com.wellerix.csd.descriptors.health.CsdComparisonOperator;
import com.wellerix.csd.descriptors.health.EntityMetricHealthTestDescriptor;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTimeUtils;
import org.joda.time.Instant;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class EntityMetricHealthTestRunnerTest {

  /**
   * Fixed wall-clock time in millis. It is 11 ms later than the session timestamp stubbed in
   * before(), so the read stub in mockTimeSeriesStore matches only a window that ends at this
   * clock value, not at the session time.
   */
  private static final long NOW = 123456800L;

  /**
   * Startup grace period in millis, read from the configuration singleton when the test instance
   * is created; before() places the role start exactly this far before the session timestamp.
   */
  private long roleStartupTolerance = CMONConfiguration.getSingleton().
      getRoleStartupTolerance().getMillis();

  private HealthTestDescriptor descriptor;

  /**
   * Test definition with metric, thresholds, aggregation and message templates. Tests change it
   * after the runner is built, such as adding a divisor or widening the window, and expect the
   * change to take effect.
   */
  private EntityMetricHealthTestDescriptor desc;

  private HealthTestSubject subject;

  private EntityMetricHealthRunner runner;

  /**
   * Mocks shared by every test: before() gives them defaults, and single tests replace one stub
   * with doReturn.
   */
  private HealthCheckSession session = mock(HealthCheckSession.class);

  private ReadOnlyConfigDescriptorPlus scm = mock(ReadOnlyConfigDescriptorPlus.class);

  private RoleStatus roleStatus = mock(RoleStatus.class);

  private MetricInfo metricInfo = mock(MetricInfo.class);

  private TimeSeriesEntity timeSeriesEntity = mock(TimeSeriesEntity.class);

  private LDBTimeSeriesStore tsStore = mock(LDBTimeSeriesStore.class);

  @Before
  public void before() {
    // Must run before the stubs below, because they refer to the subject, descriptor and desc that
    // init creates.
    init(MonitoringTypes.NAMENODE_SUBJECT_TYPE);

    doReturn(new Instant(123456789)).when(session).getTimestamp();
    // The test counts as enabled only while this returns "true"; testEnableToggle flips it to
    // "false".
    doReturn("true").when(scm).getConfig(subject, descriptor.getEnableParamName());
    // Fills ${foo} in each message template, which is why "bar" appears in every expected
    // explanation.
    doReturn("bar").when(scm).getConfig(subject, "foo");

    doReturn(RoleState.RUNNING).when(roleStatus).getScmRoleState();
    // Role start is exactly one tolerance period before the session time, the earliest start the
    // tests treat as past startup; testRoleRecentlyStarted moves it 1 ms later.
    doReturn(session.getTimestamp().minus(roleStartupTolerance).getMillis())
        .when(roleStatus).getRoleStartTimeMillis();

    doReturn(roleStatus).when(session).getStatusRecord(subject);
    // DOUBLE marks the main metric as a gauge; counter tests switch it to COUNTER and
    // testMetricWrongType to STATUS.
    doReturn(MetricType.DOUBLE).when(metricInfo).getType();
    doReturn(123).when(metricInfo).getUniqueMetricId();
    doReturn(metricInfo).when(session).getMetricInfoByName(desc.getMetric());

    doReturn(168L).when(timeSeriesEntity).getId();
    doReturn(MonitoringTypes.NAMENODE_ENTITY_TYPE).when(timeSeriesEntity).getType();
    doReturn("nn1").when(timeSeriesEntity).getName();
    doReturn(timeSeriesEntity).when(session).lookupTimeSeriesEntity(subject);
    doReturn(tsStore).when(session).getTimeSeriesStore();
    // Fixing the clock makes new Instant() in the data point helpers return NOW and sets the
    // window end the read stub expects.
    DateTimeUtils.setCurrentMillisFixed(NOW);
  }

  @After
  public void after() {
    // Restores the real clock so the fixed time does not leak into other tests.
    DateTimeUtils.setCurrentMillisSystem();
  }

  /**
   * Rebuilds descriptor, desc, subject and runner for the given scope; before() calls it first,
   * and tests that need another scope call it again.
   */
  private void init(SubjectType scope) {
    descriptor = (new HealthTestDescriptor.Builder())
      .setDescriptionKey("description")
      .setSubjectScope(scope)
      .setUniqueName("entity.metric.test")
      .setNextGen(true)
      .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
      .build();
    desc = new EntityMetricHealthTestDescriptor();
    desc.setName("foo.bar");
    desc.setLabel("Test Name");
    desc.setDescription("Test description");
    desc.setComparisonOperator(CsdComparisonOperator.GT);
    desc.setAggregationFunction(CsdAggregationFunction.AVG);
    // ${metric.value} receives the aggregated value, shown as "2" for a whole number and "26.33"
    // for 79/3 in the assertions below.
    desc.setGreenMessage(String.format("Green message ${foo} : ${%s} below threshold",
        "metric.value"));
    // With GT, an aggregate above 3.0 is yellow and above 5.0 red, so 2 is green, 4 yellow and 6
    // red.
    desc.setYellowThreshold(3.0);
    desc.setYellowMessage(String.format("Yellow message ${foo} : ${%s} crossed yellow "
        + "threshold", "metric.value"));
    desc.setRedThreshold(5.0);
    desc.setRedMessage(String.format("Red message ${foo} : ${%s} crossed red threshold "
        + "of 5.0", "metric.value"));
    desc.setMetric("foo.bar");
    // mockTimeSeriesStore derives the read start from this value: NOW minus 10000 ms.
    desc.setTimeWindowSec(10L);

    subject = new HealthTestSubject(descriptor.getSubjectScope(), "foo1",
        CdhReleases.CDH5_0_0);
    runner = new EntityMetricHealthRunner(descriptor, desc);
  }

  @Test
  public void testEnableToggle() {
    // A disabled flag yields DISABLED without any status or data checks being needed.
    doReturn("false").when(scm).getConfig(subject, descriptor.getEnableParamName());
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

  @Test(expected = RuntimeException.class)
  public void testHostScope() {
    // Host-scoped subjects are not handled by this runner, so getResult is expected to throw.
    init(MonitoringTypes.HOST_SUBJECT_TYPE);
    runner.getResult(subject, session, scm);
  }

  @Test
  public void testServiceNotRunning() {
    // HDFS is a service scope, so the status record is a ServiceStatus rather than a RoleStatus; a
    // stopped service disables the test.
    init(MonitoringTypes.HDFS_SUBJECT_TYPE);
    ServiceStatus serviceStatus = mock(ServiceStatus.class);
    doReturn(serviceStatus).when(session).getStatusRecord(subject);
    doReturn(ServiceState.STOPPED).when(serviceStatus).getScmServiceState();

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testNoRoleStatus() {
    // A missing status record gives NOT_AVAIL rather than DISABLED.
    doReturn(null).when(session).getStatusRecord(subject);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.NOT_AVAIL, result.getTestSummary());
  }

  @Test
  public void testRoleStopped() {
    // Any role state other than RUNNING, here STOPPED and STARTING below, disables the test.
    doReturn(RoleState.STOPPED).when(roleStatus).getScmRoleState();
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testRoleStarting() {
    doReturn(RoleState.STARTING).when(roleStatus).getScmRoleState();
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testRoleRecentlyStarted() {
    // Start moves 1 ms past the boundary, so the role has run for one millisecond less than the
    // tolerance and is still treated as starting up.
    doReturn(roleStatus.getRoleStartTimeMillis() + 1).when(roleStatus).getRoleStartTimeMillis();
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testRoleStartValidButNoFullWindow() {
    doReturn(roleStatus.getRoleStartTimeMillis()).when(roleStatus).getRoleStartTimeMillis();
    // The role has run for tolerance millis, but the window is now 2 × tolerance seconds, so a
    // full window of data cannot exist yet.
    desc.setTimeWindowSec(2 * roleStartupTolerance);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testNoMetricInfo() {
    // An unknown metric name disables the test instead of reporting missing data.
    doReturn(null).when(session).getMetricInfoByName(desc.getMetric());
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testMetricWrongType() {
    // STATUS is not a numeric gauge or counter, so the runner refuses it.
    doReturn(MetricType.STATUS).when(metricInfo).getType();
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testNoTimeSeriesEntity() {
    // Without a time-series entity there is nothing to read, so the test is disabled.
    doReturn(null).when(session).lookupTimeSeriesEntity(subject);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

  @Test
  public void testNoData() {
    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    // The metric is known but has no points in the window, which gives NOT_AVAIL.
    tseries.put(metricInfo, createDataPoints());
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.NOT_AVAIL, result.getTestSummary());
  }

  /**
   * Builds gauge points with the given values, each timestamped at the fixed NOW.
   */
  private List<DataPoint> createDataPoints(double... values) {
    List<DataPoint> dps = Lists.newArrayList();
    for (double value : values) {
      DataPoint dp = mock(RawDataPointResult.class);
      doReturn(value).when(dp).getValue();
      doReturn(new Instant()).when(dp).getTimestamp();
      dps.add(dp);
    }
    return dps;
  }

  private void mockTimeSeriesStore(Map<MetricInfo, List<? extends DataPoint>> tseries) {
    Instant end = new Instant(NOW);
    // Start and end must equal the runner's own read range exactly, and the metric set must equal
    // the map's keys; any other arguments return Mockito's default null.
    Instant start = end.minus(TimeUnit.SECONDS.toMillis(desc.getTimeWindowSec()));
    ReadResult<MetricInfo> result = mock(ReadResult.class);

    doReturn(tseries).when(result).getResults();
    doReturn(result).when(tsStore).read(timeSeriesEntity, start, end, tseries.keySet());
  }

  @Test
  public void testGaugeGreen() {
    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    // Average of 1, 2, 3 is 2, which is not above 3.0, so the result is green and shown as "2".
    tseries.put(metricInfo, createDataPoints(1.0, 2.0, 3.0));
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.GREEN, result.getTestSummary());
    assertEquals("Green message bar : 2 below threshold", result.getTestResultExplanation());
  }

  @Test
  public void testGaugeYellow() {
    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    // Average 4 is above 3.0 but not above 5.0, giving yellow.
    tseries.put(metricInfo, createDataPoints(3.0, 4.0, 5.0));
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.YELLOW, result.getTestSummary());
    assertEquals("Yellow message bar : 4 crossed yellow threshold",
        result.getTestResultExplanation());
  }

  @Test
  public void testGaugeRed() {
    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    // Average 6 is above 5.0, giving red.
    tseries.put(metricInfo, createDataPoints(5.0, 6.0, 7.0));
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.RED, result.getTestSummary());
    assertEquals("Red message bar : 6 crossed red threshold of 5.0",
        result.getTestResultExplanation());
  }

  @Test
  public void testMetricValueFormat() {
    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    // (13 + 29 + 37) / 3 = 26.333…, shown rounded to "26.33".
    tseries.put(metricInfo, createDataPoints(13.0, 29.0, 37.0));
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.RED, result.getTestSummary());
    assertEquals("Red message bar : 26.33 crossed red threshold of 5.0",
        result.getTestResultExplanation());
  }

  @Test
  public void testDivisor() {
    // Divisor is set after the runner is built, so the runner must also look it up and request it
    // in the same read.
    desc.setDivisorMetric("divisor");
    MetricInfo divisorMetric = mock(MetricInfo.class);
    doReturn(MetricType.DOUBLE).when(divisorMetric).getType();
    doReturn(189).when(divisorMetric).getUniqueMetricId();
    doReturn(divisorMetric).when(session).getMetricInfoByName(desc.getDivisorMetric());

    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    tseries.put(metricInfo, createDataPoints(10.0, 20.0, 30.0));
    // Expected 4 matches the average of the numerator (20) divided by the average of the divisor
    // (5); averaging per-point ratios 10, 5 and 3 would give 6, which is red.
    tseries.put(divisorMetric, createDataPoints(1.0, 4.0, 10.0));
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.YELLOW, result.getTestSummary());
    assertEquals("Yellow message bar : 4 crossed yellow threshold",
        result.getTestResultExplanation());
  }

  @Test
  public void testDivisorMetricSameType() {
    desc.setDivisorMetric("divisor");
    MetricInfo divisorMetric = mock(MetricInfo.class);
    // Divisor is a COUNTER while the main metric is DOUBLE; the runner disables the test even
    // though data is present.
    doReturn(MetricType.COUNTER).when(divisorMetric).getType();
    doReturn(189).when(divisorMetric).getUniqueMetricId();
    doReturn(divisorMetric).when(session).getMetricInfoByName(desc.getDivisorMetric());

    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    tseries.put(metricInfo, createDataPoints(10.0, 20.0, 30.0));
    tseries.put(divisorMetric, createCounterDataPoints(1.0, 4.0, 10.0));
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

  /**
   * Builds counter points whose value is a running total starting at 12345. Results follow the
   * deltas, not the totals: deltas 1, 2, 3 give totals 12346, 12348 and 12351, yet the expected
   * aggregate is 2.
   */
  private List<? extends DataPoint> createCounterDataPoints(double... counterDeltas) {
    List<RawCounterDataPointResult> dps = Lists.newArrayList();
    // Arbitrary nonzero base, so raw values differ clearly from the deltas.
    double counter = 12345;
    for (double counterDelta : counterDeltas) {
      counter += counterDelta;
      RawCounterDataPointResult dp = mock(RawCounterDataPointResult.class);
      when(dp.getTimestamp()).thenReturn(new Instant());
      when(dp.getCounterDelta()).thenReturn(counterDelta);
      when(dp.getValue()).thenReturn(counter);
      dps.add(dp);
    }
    return dps;
  }

  @Test
  public void testCounterGreen() {
    doReturn(MetricType.COUNTER).when(metricInfo).getType();
    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    // Average of deltas 1, 2, 3 is 2, giving green.
    tseries.put(metricInfo, createCounterDataPoints(1.0, 2.0, 3.0));
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.GREEN, result.getTestSummary());
    assertEquals("Green message bar : 2 below threshold", result.getTestResultExplanation());
  }

  @Test
  public void testCounterYellow() {
    doReturn(MetricType.COUNTER).when(metricInfo).getType();
    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    // Average of deltas 3, 4, 5 is 4, giving yellow.
    tseries.put(metricInfo, createCounterDataPoints(3.0, 4.0, 5.0));
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.YELLOW, result.getTestSummary());
    assertEquals("Yellow message bar : 4 crossed yellow threshold",
        result.getTestResultExplanation());
  }

  @Test
  public void testCounterRed() {
    doReturn(MetricType.COUNTER).when(metricInfo).getType();
    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    // Average of deltas 5, 6, 7 is 6, giving red.
    tseries.put(metricInfo, createCounterDataPoints(5.0, 6.0, 7.0));
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.RED, result.getTestSummary());
    assertEquals("Red message bar : 6 crossed red threshold of 5.0",
        result.getTestResultExplanation());
  }

  @Test
  public void testCounterIgnoreNegative() {
    doReturn(MetricType.COUNTER).when(metricInfo).getType();
    Map<MetricInfo, List<? extends DataPoint>> tseries = Maps.newHashMap();
    // The negative delta is skipped, so the average is (5 + 6 + 7) / 3 = 6 and red; counting it
    // would give 8 / 4 = 2, which is green.
    tseries.put(metricInfo, createCounterDataPoints(5.0, 6.0, -10.0, 7.0));
    mockTimeSeriesStore(tseries);

    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.RED, result.getTestSummary());
    assertEquals("Red message bar : 6 crossed red threshold of 5.0",
        result.getTestResultExplanation());
  }
}
