/*
 * Tests of SwapMemoryRunner for an impalad role, checking the summary getResult gives for given
 * swap readings. before() calls init to build the descriptor, subject and runner, then stubs the
 * mocked session, config descriptor, role status and time-series store so the role is running and
 * the check enabled, and fixes the Joda clock. Each test feeds values through mockTimeSeriesStore
 * and compares the summary. Thresholds come either from the role config (warning 200, critical
 * 500) or, after mockConfigInheritance, from host-level thresholds (10000 and 20000). after() puts
 * the system clock back.
 */
package com.wellerix.cmon.kaiser;

import static com.wellerix.cmon.kaiser.host.HostThresholdConstants.HOST_DEFAULT_PROCESS_MEMORY_SWAPPING_THRESHOLDS_NAME;
import static org.junit.Assert.assertEquals;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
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

public class SwapMemoryRunnerTest {

  /**
   * Fixed clock time, also used as the end of the read window stubbed in mockTimeSeriesStore.
   */
  private static final long NOW = 123456800L;
  public static final String CONTEXT_KEY = "role1";

  /**
   * Read from the CMON configuration singleton when the test instance is created, and used in
   * before() to place the role start time.
   */
  private long roleStartupTolerance =
      CMONConfiguration.getSingleton().getRoleStartupTolerance().getMillis();

  private HealthTestDescriptor descriptor;
  private HealthTestSubject subject;
  private SwapMemoryRunner runner;
  private HealthCheckSession session = mock(HealthCheckSession.class);
  private ReadOnlyConfigDescriptorPlus scm = mock(ReadOnlyConfigDescriptorPlus.class);
  private RoleStatus roleStatus = mock(RoleStatus.class);
  private MetricInfo metricInfo = mock(MetricInfo.class);
  private TimeSeriesEntity timeSeriesEntity = mock(TimeSeriesEntity.class);
  private LDBTimeSeriesStore tsStore = mock(LDBTimeSeriesStore.class);
  private String uniqueName;

  @Before
  public void before() {
    // Must run before the stubbing below, since those stubs use subject, descriptor and
    // uniqueName, which stay null until init sets them.
    init(MonitoringTypes.IMPALAD_SUBJECT_TYPE);

      // Common stubbing
    doReturn("true").when(scm).getConfig(subject, descriptor.getEnableParamName());
    // The boundary tests feed 199, 200 and 500 against these values and expect GREEN, YELLOW and
    // RED, so a reading equal to a threshold counts as reaching it.
    doReturn("{\"warning\":200.0, \"critical\":500.0}").when(scm).getConfig(subject,
        "process_swap_memory_thresholds");
    doReturn(RoleState.RUNNING).when(roleStatus).getScmRoleState();
    doReturn(roleStatus).when(session).getStatusRecord(subject);
    doReturn(123).when(metricInfo).getUniqueMetricId();
    doReturn(168L).when(timeSeriesEntity).getId();
    doReturn(MonitoringTypes.IMPALAD_ENTITY_TYPE).when(timeSeriesEntity).getType();
    doReturn("impala1").when(timeSeriesEntity).getName();
    doReturn(timeSeriesEntity).when(session).lookupTimeSeriesEntity(subject);
    doReturn(tsStore).when(session).getTimeSeriesStore();
    // With the clock fixed, each new Instant() in mockTimeSeriesStore returns NOW, so every data
    // point gets the same timestamp.
    DateTimeUtils.setCurrentMillisFixed(NOW);
    doReturn(metricInfo).when(session).getMetricInfoByName(uniqueName);
    doReturn(new Instant(123456789L)).when(session).getTimestamp();
    // Start time is 123456789 minus the tolerance, so at the session timestamp the role has been
    // up for exactly the startup tolerance.
    doReturn(session.getTimestamp().minus(roleStartupTolerance).getMillis()).when(roleStatus)
        .getRoleStartTimeMillis();

  }

  @After
  public void after() {
    DateTimeUtils.setCurrentMillisSystem();
  }

  /**
   * Parameterized creation of descriptor and subject
   */
  private void init(SubjectType subjectType) {
    // The same name is stubbed in before() as the key for getMetricInfoByName, so a change here
    // must match that lookup.
    uniqueName = subjectType.getHealthTestPrefix() + "_SWAP_MEMORY_USAGE";
    descriptor = new HealthTestDescriptor.Builder().setSubjectScope(subjectType)
        .setUniqueName(uniqueName).setVersionScope(subjectType.getApplicableReleaseRange())
        .setDescriptionKey("health.test.mem_swap.description")
        .setShortDescriptionKey("health.test.mem_swap.description.short").build();
    subject = new HealthTestSubject(subjectType, CONTEXT_KEY, CdhReleases.CDH5_0_0);
    runner = new SwapMemoryRunner(descriptor);
  }

  /**
   * Each value becomes a mocked raw data point under MEM_SWAP, and both the store read and the
   * session's per-subject metrics return that one map.
   */
  private void mockTimeSeriesStore(double... values) {
    List<DataPoint> dps = Lists.newArrayList();

    for (double value : values) {
      DataPoint dp = mock(RawDataPointResult.class);
      doReturn(value).when(dp).getValue();
      doReturn(new Instant()).when(dp).getTimestamp();
      dps.add(dp);
    }

    Map<MetricEnum, List<? extends DataPoint>> tseries = Maps.newHashMap();
    tseries.put(MetricEnum.MEM_SWAP, dps);

    Instant end = new Instant(NOW);
    // TimeUnit.SECONDS.toSeconds(1) is 1, and Instant.minus takes milliseconds, so start is NOW
    // minus 1 ms.
    Instant start = end.minus(TimeUnit.SECONDS.toSeconds(1));

    ReadResult<MetricInfo> result = mock(ReadResult.class);
    doReturn(tseries).when(result).getResults();
    doReturn(result).when(tsStore).read(timeSeriesEntity, start, end,
        tseries.keySet());
    // Matches any Instant, so the result does not depend on the time the runner passes in.
    doReturn(tseries).when(session).getMetricsForSubject(eq(subject), (Instant) any());
  }

  @Test
  public void testGaugeGreen() {
    // Both 0 and 199 are below the warning value of 200.
    mockTimeSeriesStore(0, 199);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.GREEN, result.getTestSummary());
  }

  @Test
  public void testGaugeYellow() {
    mockTimeSeriesStore(200);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.YELLOW, result.getTestSummary());
  }

  @Test
  public void testGaugeRed() {
    mockTimeSeriesStore(500);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.RED, result.getTestSummary());
  }

  private void mockConfigInheritance() {
    // %f prints six decimal places, so the role config becomes the subject type's default warning
    // and critical values written as JSON numbers.
    String defaultConfig =
        String.format("{\"warning\":%f, \"critical\":%f}", subject.getSubjectType()
            .getProcessSwapMemoryWarningThreshold(), subject.getSubjectType()
            .getProcessSwapMemoryCriticalThreshold());
    doReturn(defaultConfig).when(scm).getConfig(subject, "process_swap_memory_thresholds");
    // Host-level thresholds the inheritance tests expect to apply: warning 10000 and critical
    // 20000.
    doReturn("{\"warning\":10000.0, \"critical\":20000.0}").when(scm).getConfigForHostOfRoleOrHost(
        subject, HOST_DEFAULT_PROCESS_MEMORY_SWAPPING_THRESHOLDS_NAME);

  }

  @Test
  public void testGaugeGreenInheritance() {
    mockConfigInheritance();
    // 9999 is one below the inherited warning of 10000, so GREEN is expected.
    mockTimeSeriesStore(0, 9999);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.GREEN, result.getTestSummary());
  }

  @Test
  public void testGaugeYellowInheritance() {
    mockConfigInheritance();
    mockTimeSeriesStore(10000);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.YELLOW, result.getTestSummary());
  }

  @Test
  public void testGaugeRedInheritance() {
    mockConfigInheritance();
    mockTimeSeriesStore(20000);
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.RED, result.getTestSummary());
  }

  @Test
  public void testEnableToggle() {
    // The enable parameter is still stubbed "true" from before(). Only the thresholds change here,
    // to -2 each, and DISABLED is expected without any time series being stubbed.
    doReturn("{\"warning\":-2, \"critical\":-2}").when(scm).getConfig(subject,
        "process_swap_memory_thresholds");
    HealthTestResult result = runner.getResult(subject, session, scm);
    assertEquals(Summary.DISABLED, result.getTestSummary());
  }

}
