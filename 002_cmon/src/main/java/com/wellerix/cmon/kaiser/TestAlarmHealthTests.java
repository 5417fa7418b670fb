/*
 * Checks how HealthTestExecutionUtils evaluates alarm triggers against generated metrics, and how
 * it replaces $ placeholders in an expression with values looked up for a subject. Each alarm test
 * first writes jvm_heap_used_mb data for the base class's datanode series at the instant start. It
 * then opens a HealthCheckSession over the base class stores at that same instant and hands one or
 * more AlarmConfig objects, serialized to JSON, to runAlarmsOnSubject through a mocked config
 * descriptor. The binding tests mock the host, role or service lookups on a
 * ReadOnlyScmDescriptorPlus and assert that the bound text holds the looked-up values and no
 * leftover '$'.
 */
package com.wellerix.cmon.kaiser;

import static com.wellerix.cmf.version.CdhReleases.CDH4_0_0;
import static com.wellerix.cmon.MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.DATANODE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HDFS_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HOST_SUBJECT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryTestBase;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.collect.ImmutableList;

import java.util.List;
import java.util.SortedMap;

import org.antlr.runtime.RecognitionException;
import org.joda.time.Instant;
import org.junit.Before;
import org.junit.Test;

/**
 * The stores, managers, scmProxy and datanodeTsId used below all come from
 * TimeSeriesQueryTestBase, which is also where generateMetrics writes its data.
 */
public class TestAlarmHealthTests extends TimeSeriesQueryTestBase {
  private Instant start;
  private Instant end;

  @Before
  public void setUp() {
    // Taken from the wall clock, so each test gets a fresh instant; the metrics and the session
    // are both anchored to this same value.
    start = Instant.now();
    // Thirty seconds after start, computed as 30 * 1000 milliseconds.
    end = start.plus(30 * 1000L);
  }

  /**
   * Runs four single-alarm configurations in turn: one that does not fire, the same firing query
   * at YELLOW and then at RED, and a raw JSON alarm that yields no result at all.
   */
  @Test
  public void testSingleAlarm() throws RecognitionException {
    // Generate metrics for a metric that will be queried below.
    super.generateMetrics(ImmutableList.of(datanodeTsId), start, MetricSchema
        .getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));

    // Create a fake session through which to run tests.
    HealthCheckSession session =
        new HealthCheckSession(start, tsStore, ldbSubjectRecordStore, queryManager,
            yarnApplicationManager, scmProxy, FirehosePipeline.PipelineType.SERVICE_MONITORING, false);
    // The subject name must equal the series name used in generateMetrics, so the alarm reads the
    // data written just above.
    HealthTestSubject subject = new HealthTestSubject(DATANODE_SUBJECT_TYPE, datanodeTsId.getName(), CDH4_0_0);

    // The asserts that follow rely on the generated values making min > 1 false. With the
    // condition false the alarm stays GREEN whatever health it requests.
    String tsquery = "SELECT jvm_heap_used_mb WHERE roleType=DATANODE AND min(jvm_heap_used_mb) > 1";
    String alarmName = "test1";
    // YELLOW is the health the alarm would set only if it fired; since this query does not fire,
    // the expected result is GREEN.
    ReadOnlyConfigDescriptorPlus scmConfigDescriptor =
        getConfigDescriptorFor(alarmName, subject, tsquery, HealthTestResult.Summary.YELLOW);
    List<HealthTestResult> results =
        HealthTestExecutionUtils.runAlarmsOnSubject(session, subject, scmConfigDescriptor);

    // One alarm config yields exactly one result.
    assertEquals(1, results.size());
    // should always evaluate to green and include the alarm name.
    assertEquals(HealthTestResult.Summary.GREEN, results.get(0).getTestSummary());
    // The explanation text must name the alarm even when it did not fire.
    assertTrue(results.get(0).getTestResultExplanation().contains(alarmName));

    // Do a similar test but with a bad alarm. It will be yellow.
    tsquery = "SELECT jvm_heap_used_mb WHERE roleType=DATANODE AND max(jvm_heap_used_mb) <= 1";
    scmConfigDescriptor =
        getConfigDescriptorFor(alarmName, subject, tsquery, HealthTestResult.Summary.YELLOW);
    results = HealthTestExecutionUtils.runAlarmsOnSubject(session, subject, scmConfigDescriptor);

    assertEquals(1, results.size());
    assertEquals(HealthTestResult.Summary.YELLOW, results.get(0).getTestSummary());
    assertTrue(results.get(0).getTestResultExplanation().contains(alarmName));
    // A fired alarm's explanation also carries the full query text, not only its name.
    assertTrue(results.get(0).getTestResultExplanation().contains(tsquery));

    // We should get RED summary here too
    scmConfigDescriptor =
        getConfigDescriptorFor(alarmName, subject, tsquery, HealthTestResult.Summary.RED);
    results = HealthTestExecutionUtils.runAlarmsOnSubject(session, subject, scmConfigDescriptor);

    assertEquals(1, results.size());
    assertEquals(HealthTestResult.Summary.RED, results.get(0).getTestSummary());
    assertTrue(results.get(0).getTestResultExplanation().contains(alarmName));
    assertTrue(results.get(0).getTestResultExplanation().contains(tsquery));

    // This alarm is expected to produce no results.
    AlarmConfig alarmConfig = JsonUtil.valueFromString(AlarmConfig.class, 
        "{\"enabled\":true,\"streamThreshold\":0, " + 
            "\"triggerExpression\": \"IF (SELECT  1 WHERE hostId=$HOSTID) DO health:concerning\"," +
            "\"validityWindowInMs\":120000}");
    scmConfigDescriptor =
        getConfigDescriptorFor(alarmName, subject, ImmutableList.of(alarmConfig));
    results = HealthTestExecutionUtils.runAlarmsOnSubject(session, subject, scmConfigDescriptor);
    // For this alarm on the datanode subject the run returns an empty list rather than a GREEN
    // result.
    assertEquals(0, results.size());
  }

  /**
   * Two alarms in a single config are each evaluated and reported separately.
   */
  @Test
  public void testMultipleAlarm() throws RecognitionException {
    // Generate metrics for a metric that will be queried below.
    super.generateMetrics(ImmutableList.of(datanodeTsId), start, MetricSchema
        .getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));

    // Create a fake session through which to run tests.
    HealthCheckSession session =
        new HealthCheckSession(start, tsStore, ldbSubjectRecordStore, queryManager,
            yarnApplicationManager, scmProxy, FirehosePipeline.PipelineType.SERVICE_MONITORING, false);
    HealthTestSubject subject = new HealthTestSubject(DATANODE_SUBJECT_TYPE, datanodeTsId.getName(), CDH4_0_0);

    String tsquery = "SELECT jvm_heap_used_mb WHERE roleType=DATANODE AND min(jvm_heap_used_mb) > 1";
    String triggeringTsquery = "SELECT jvm_heap_used_mb WHERE roleType=DATANODE AND max(jvm_heap_used_mb) <= 1";

    // Have one green and one yellow alarm.
    String alarmName1 = "alarm1";
    String alarmName2 = "alarm2";
    // Although alarm1 requests RED, its query does not fire, so it is expected to be GREEN.
    AlarmConfig alarm1 = generateAlarmConfig(alarmName1, tsquery, HealthTestResult.Summary.RED);
    // alarm2's query fires, so its YELLOW health is applied.
    AlarmConfig alarm2 = generateAlarmConfig(alarmName2, triggeringTsquery,
        HealthTestResult.Summary.YELLOW);
    ReadOnlyConfigDescriptorPlus scmConfigDescriptor =
        getConfigDescriptorFor("test1", subject, ImmutableList.of(alarm1, alarm2));
    List<HealthTestResult> results =
        HealthTestExecutionUtils.runAlarmsOnSubject(session, subject, scmConfigDescriptor);

    // The loop below does not assume any result order; it matches each result by its descriptor's
    // unique name.
    assertEquals(2, results.size());
    boolean found1 = false;
    boolean found2 = false;
    for (HealthTestResult result : results) {
      if (result.getTestDescriptor().getUniqueName().contains(alarmName1)) {
        found1 = true;
        assertEquals(HealthTestResult.Summary.GREEN, result.getTestSummary());
        assertTrue(result.getTestResultExplanation().contains(alarmName1));
      } else if (result.getTestDescriptor().getUniqueName().contains(alarmName2)) {
        found2 = true;
        assertEquals(HealthTestResult.Summary.YELLOW, result.getTestSummary());
        assertTrue(result.getTestResultExplanation().contains(alarmName2));
        assertTrue(result.getTestResultExplanation().contains(triggeringTsquery));
      }
    }

    // These flags prove that each alarm produced its own result, which the size check alone does
    // not show.
    assertTrue(found1);
    assertTrue(found2);
  }

  /**
   * Binding for a host subject, where the subject name is used as the host id key.
   */
  @Test
  public void testHostExpressionBinding() {
    Long clusterId = 666L;
    String hostId = "boundHostId";
    String hostname = "boundHostname";
    HealthTestSubject hostSubject = new HealthTestSubject(HOST_SUBJECT_TYPE, hostId, CDH4_0_0);
    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    // Produces "$HOSTID=foo, $HOSTNAME=bar, $CLUSTERID=foobar", so all three host-level
    // placeholders must be resolved.
    String expression =
        String.format("%s=foo, %s=bar, %s=foobar", "$HOSTID",
            "$HOSTNAME", "$CLUSTERID");
    
    // Mock all the things.
    ReadOnlyHostDescriptor host = mock(ReadOnlyHostDescriptor.class);
    // A raw mocked map. Only get(hostId) is stubbed, so the host can be found only when the lookup
    // key is the subject's name.
    SortedMap<String, ReadOnlyHostDescriptor> hosts = mock(SortedMap.class);
    doReturn(hosts).when(descriptor).getHosts();
    doReturn(host).when(hosts).get(hostId);
    doReturn(hostId).when(host).getHostId();
    doReturn(hostname).when(host).getName();
    doReturn(clusterId).when(host).getClusterId();

    String boundExpression =
        HealthTestExecutionUtils.bindExpression(hostSubject, expression, descriptor);

    // An indexOf result of -1 means no placeholder is left unreplaced.
    assertEquals(-1, boundExpression.indexOf("$"));
    // The cluster id is compared in its decimal string form.
    assertTrue(boundExpression.contains(clusterId.toString()));
    assertTrue(boundExpression.contains(hostId));
    assertTrue(boundExpression.contains(hostname));
  }

  /**
   * Binding for a role subject, which resolves both role-level and host-level placeholders.
   */
  @Test
  public void testRoleExpressionBinding() {
    Long clusterId = 666L;
    String hostId = "boundHostId";
    String hostname = "boundHostname";
    String roleName = "boundRolename";
    String serviceName = "boundServiceName";
    HealthTestSubject roleSubject =
        new HealthTestSubject(ACTIVITYMONITOR_SUBJECT_TYPE, roleName, CDH4_0_0);
    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    // Five placeholders in all. $HOSTID, $HOSTNAME and $CLUSTERID can only be resolved by going
    // from the role to its host.
    String expression =
        String.format("%s=foo, %s=bar, %s=foobar, %s=bar, %s=foo", "$HOSTID",
            "$HOSTNAME", "$CLUSTERID", "$ROLENAME",
            "$SERVICENAME");
    // Mock all the things.
    ReadOnlyHostDescriptor host = mock(ReadOnlyHostDescriptor.class);
    ReadOnlyRoleDescriptor role = mock(ReadOnlyRoleDescriptor.class);
    SortedMap<String, ReadOnlyRoleDescriptor> roles = mock(SortedMap.class);
    doReturn(roles).when(descriptor).getRoles();
    // The role is found by the subject's name, here roleName.
    doReturn(role).when(roles).get(roleName);
    SortedMap<String, ReadOnlyHostDescriptor> hosts = mock(SortedMap.class);
    doReturn(hosts).when(descriptor).getHosts();
    doReturn(host).when(hosts).get(hostId);
    // The role's host id links the two mocks. hosts.get is stubbed only for this id, and an
    // unstubbed Mockito getter returns null, so without this line the host-level values could not
    // be reached.
    doReturn(hostId).when(role).getHostId();
    doReturn(hostId).when(host).getHostId();
    doReturn(hostname).when(host).getName();
    doReturn(clusterId).when(host).getClusterId();
    doReturn(roleName).when(role).getName();
    doReturn(serviceName).when(role).getServiceName();

    String boundExpression =
        HealthTestExecutionUtils.bindExpression(roleSubject, expression, descriptor);

    // Same drill here, make sure everything was bound.
    assertEquals(-1, boundExpression.indexOf("$"));
    assertTrue(boundExpression.contains(clusterId.toString()));
    assertTrue(boundExpression.contains(hostId));
    assertTrue(boundExpression.contains(hostname));
    assertTrue(boundExpression.contains(roleName));
    assertTrue(boundExpression.contains(serviceName));
  }

  /**
   * Binding for a service subject, first with a cluster id and then without one.
   */
  @Test
  public void testServiceExpressionBinding() {
    Long clusterId = 666L;
    String serviceName = "boundServiceName";
    HealthTestSubject serviceSubject =
        new HealthTestSubject(HDFS_SUBJECT_TYPE, serviceName, CDH4_0_0);
    ReadOnlyScmDescriptorPlus descriptor = mock(ReadOnlyScmDescriptorPlus.class);
    String expression =
        String.format("%s=foo, %s=bar", "$CLUSTERID", "$SERVICENAME");

    ReadOnlyServiceDescriptor service = mock(ReadOnlyServiceDescriptor.class);
    SortedMap<String, ReadOnlyServiceDescriptor> services = mock(SortedMap.class);
    doReturn(services).when(descriptor).getServices();
    // The service is found by the subject's name in the getServices map.
    doReturn(service).when(services).get(serviceName);
    doReturn(clusterId).when(service).getClusterId();
    doReturn(serviceName).when(service).getName();

    String boundExpression =
        HealthTestExecutionUtils.bindExpression(serviceSubject, expression, descriptor);

    assertEquals(-1, boundExpression.indexOf("$"));
    assertTrue(boundExpression.contains(clusterId.toString()));
    assertTrue(boundExpression.contains(serviceName));

    // Now have the service not belong to a cluster. The expression will not completely resolve.
    doReturn(null).when(service).getClusterId();
    boundExpression = HealthTestExecutionUtils.bindExpression(serviceSubject, expression, descriptor);
    // With a null cluster id, $CLUSTERID is left as-is at the start of the text, while
    // $SERVICENAME is still replaced.
    assertTrue(boundExpression.startsWith("$CLUSTERID"));
    assertTrue(boundExpression.contains(serviceName));
  }

  /**
   * A disabled alarm still produces a result, but its summary is DISABLED and it is not evaluated
   * into GREEN or YELLOW.
   */
  @Test
  public void testDisabledAlarms() throws RecognitionException {
    // Generate metrics for a metric that will be queried below.
    super.generateMetrics(ImmutableList.of(datanodeTsId), start, MetricSchema
        .getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));

    // Create a fake session through which to run tests.
    HealthCheckSession session =
        new HealthCheckSession(start, tsStore, ldbSubjectRecordStore, queryManager,
            yarnApplicationManager, scmProxy, FirehosePipeline.PipelineType.SERVICE_MONITORING, false);
    HealthTestSubject subject = new HealthTestSubject(DATANODE_SUBJECT_TYPE, datanodeTsId.getName(), CDH4_0_0);

    String tsquery = "SELECT jvm_heap_used_mb WHERE roleType=DATANODE AND min(jvm_heap_used_mb) > 1";
    String triggeringTsquery = "SELECT jvm_heap_used_mb WHERE roleType=DATANODE AND max(jvm_heap_used_mb) <= 1";

    // Have one green and one DISABLED alarm.
    String alarmName1 = "alarm1";
    String alarmName2 = "alarm2";
    AlarmConfig alarm1 = generateAlarmConfig(alarmName1, tsquery, HealthTestResult.Summary.RED);
    // The two false arguments mean disabled and not suppressed.
    AlarmConfig alarm2 = generateAlarmConfig(alarmName2, triggeringTsquery,
        HealthTestResult.Summary.YELLOW, false, false);
    ReadOnlyConfigDescriptorPlus scmConfigDescriptor =
        getConfigDescriptorFor("test1", subject, ImmutableList.of(alarm1, alarm2));
    List<HealthTestResult> results =
        HealthTestExecutionUtils.runAlarmsOnSubject(session, subject, scmConfigDescriptor);

    // Two results are expected: the disabled alarm counts as well.
    assertEquals(2, results.size());
    boolean sawGreenOne = false;
    boolean sawDisabledOne = false;
    for (HealthTestResult result : results) {
      if (HealthTestResult.Summary.GREEN.equals(result.getTestSummary())) {
        sawGreenOne = true;
        assertTrue(result.getTestResultExplanation().contains(alarmName1));
      } else if (HealthTestResult.Summary.DISABLED.equals(result.getTestSummary())) {
        assertTrue(result.getTestResultExplanation().contains(alarmName2));
        sawDisabledOne = true;
      }
    }

    assertTrue(sawGreenOne);
    assertTrue(sawDisabledOne);
  }

  /**
   * A suppressed alarm is still evaluated and reports its health; only isSuppressed marks it.
   */
  @Test
  public void testSuppressedAlarms() throws RecognitionException {
    // Generate metrics for a metric that will be queried below.
    super.generateMetrics(ImmutableList.of(datanodeTsId), start, MetricSchema
        .getCurrentSchema().getMetricInfoByName("jvm_heap_used_mb"));

    // Create a fake session through which to run tests.
    HealthCheckSession session =
        new HealthCheckSession(start, tsStore, ldbSubjectRecordStore, queryManager,
            yarnApplicationManager, scmProxy, FirehosePipeline.PipelineType.SERVICE_MONITORING, false);
    HealthTestSubject subject = new HealthTestSubject(DATANODE_SUBJECT_TYPE, datanodeTsId.getName(), CDH4_0_0);

    String tsquery = "SELECT jvm_heap_used_mb WHERE roleType=DATANODE AND min(jvm_heap_used_mb) > 1";
    String triggeringTsquery = "SELECT jvm_heap_used_mb WHERE roleType=DATANODE AND max(jvm_heap_used_mb) <= 1";

    // Have one green and one suppressed alarm.
    String alarmName1 = "alarm1";
    String alarmName2 = "alarm2";
    AlarmConfig alarm1 = generateAlarmConfig(alarmName1, tsquery, HealthTestResult.Summary.RED);
    // true, true means enabled and suppressed, so alarm2 still fires.
    AlarmConfig alarm2 = generateAlarmConfig(alarmName2, triggeringTsquery,
        HealthTestResult.Summary.YELLOW, true, true);
    ReadOnlyConfigDescriptorPlus scmConfigDescriptor =
        getConfigDescriptorFor("test1", subject, ImmutableList.of(alarm1, alarm2));
    List<HealthTestResult> results =
        HealthTestExecutionUtils.runAlarmsOnSubject(session, subject, scmConfigDescriptor);

    assertEquals(2, results.size());
    boolean sawGreenOne = false;
    boolean sawYellowOne = false;
    for (HealthTestResult result : results) {
      if (HealthTestResult.Summary.GREEN.equals(result.getTestSummary())) {
        sawGreenOne = true;
        assertTrue(result.getTestResultExplanation().contains(alarmName1));
        // The alarm that did not fire was built with suppressed false, and that flag must not leak
        // across alarms.
        assertFalse(result.isSuppressed());
      } else if (HealthTestResult.Summary.YELLOW.equals(result.getTestSummary())) {
        sawYellowOne = true;
        assertTrue(result.getTestResultExplanation().contains(alarmName2));
        // alarm2 fires YELLOW and carries its suppressed flag on the result.
        assertTrue(result.isSuppressed());
      }
    }

    assertTrue(sawGreenOne);
    assertTrue(sawYellowOne);
  }

  /**
   * Defaults to an enabled alarm that is not suppressed.
   */
  private AlarmConfig generateAlarmConfig(String alarmName, String tsquery, HealthTestResult.Summary summary) {
    return generateAlarmConfig(alarmName, tsquery, summary, true, false);
  }
  
  /**
   * Builds the trigger expression from the query and summary, then wraps it in an AlarmConfig with
   * the given flags.
   */
  private AlarmConfig generateAlarmConfig(String alarmName, String tsquery,
      HealthTestResult.Summary summary, boolean enabled, boolean suppressed) {
    // RED maps to the BAD health value; other summaries use their own name.
    String health;
    // For example, RED with query Q gives "IF (Q) DO health:BAD", while YELLOW gives "IF (Q) DO
    // health:YELLOW".
    if (HealthTestResult.Summary.RED.equals(summary)) {
      health = Enums.ScmHealth.BAD.name();
    } else {
      health = summary.name();
    }
    String alarmExpression = String.format("IF (%s) DO health:%s", tsquery, health);

    // The stream threshold is 0 and the validity window is the class default. enabled and
    // suppressed are passed through as given, and the last argument is null.
    return new AlarmConfig(alarmName, alarmExpression, 0, AlarmConfig.DEFAULT_VALIDITY_WINDOW, enabled, suppressed, null);
  }

  /**
   * Wraps a single generated alarm in a list and delegates to the list overload.
   */
  private ReadOnlyConfigDescriptorPlus getConfigDescriptorFor(String alarmName, HealthTestSubject subject,
      String tsquery, HealthTestResult.Summary summary) {
    AlarmConfig alarmConfig = generateAlarmConfig(alarmName, tsquery, summary);
    return getConfigDescriptorFor(alarmName, subject, ImmutableList.of(alarmConfig));
  }

  private ReadOnlyConfigDescriptorPlus getConfigDescriptorFor(String alarmName,
      HealthTestSubject subject, List<AlarmConfig> alarmConfigs) {
    // A Mockito mock, so any getConfig call other than the one stubbed below returns null.
    ReadOnlyConfigDescriptorPlus ret = mock(ReadOnlyConfigDescriptorPlus.class);
    // All alarms are serialized together as one JSON value, which is the form runAlarmsOnSubject
    // reads back.
    String alarmConfigJson = JsonUtil.valueAsString(alarmConfigs);
    // Stubbed only for this subject and its type's trigger config name. Results will differ if a
    // different subject or key is asked for.
    doReturn(alarmConfigJson).when(ret).getConfig(subject, subject.getSubjectType().getTriggerConfigName());
    return ret;
  }
}
