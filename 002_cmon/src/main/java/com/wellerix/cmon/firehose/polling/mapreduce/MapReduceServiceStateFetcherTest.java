/*
 * Tests the MapReduce service poller: building per-JobTracker HA client configuration, reporting
 * each JobTracker's HA state, parsing host names out of TaskTracker names, and turning polled
 * cluster status into TaskTracker metrics. Each test starts from setupHa or setupNonHa, which
 * supply a poller, a service, a spied descriptor, JobTracker and TaskTracker roles and a Hadoop
 * configuration. mockFactory hands the poller mocked JobClients, so doWork sees scripted cluster
 * status or a scripted failure. Polling tests call doWork and then postWork. They then read
 * SLAVE_MASTER_CONNECTIVITY back from tStore and the blacklisted status from
 * KaiserSubjectRecordFactory.
 */
package com.wellerix.cmon.firehose.polling.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.mockito.Matchers.anyObject;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verifyZeroInteractions;

import com.wellerix.cmf.cdhclient.HadoopConfiguration;
import com.wellerix.cmf.cdhclient.common.mapred.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient.HAServiceState;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobStatus;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.MetricWindowUtil;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.kaiser.mapreduce.TaskTrackerBlacklistedStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Relies on the base class for mockFactory, which produces the JobClients the poller talks to, and
 * for tStore, where polled TaskTracker metrics land.
 */
public class MapReduceServiceStateFetcherTest extends MapReducePollingTestBase {
  @Test
  public void testJtHaConfigurationMaker() throws IOException {
    doTestJtHaConfigurationMaker(false);
  }

  @Test
  public void testSecureJtHaConfigurationMaker() throws IOException {
    doTestJtHaConfigurationMaker(true);
  }

  /**
   * Runs once unsecured and once secured, so the security-only keys checked in
   * verifyJobtrackerHaConfig are exercised only on the secured run.
   */
  private void doTestJtHaConfigurationMaker(boolean secured) throws IOException {
    HaSetup setup = setupHa(RoleState.RUNNING, secured);
    ImmutableMap<String,String> jtHaConfig = setup.poller.getHaConfigForJt(setup.jt1, setup.service,
        setup.spyDescriptor, setup.hadoopConfig);
    verifyJobtrackerHaConfig(jtHaConfig, setup.jt1, setup.hadoopConfig);

    // The other should be the same as well.
    jtHaConfig = setup.poller.getHaConfigForJt(setup.jt2, setup.service,
        setup.spyDescriptor, setup.hadoopConfig);
    verifyJobtrackerHaConfig(jtHaConfig, setup.jt2, setup.hadoopConfig);

    // Now add an override and verify it is used.
    Map<String, String> overrides =
        ImmutableMap.of("name1", "value1", "name2", "value2");
    // Stubbing the spy replaces only this lookup on the real descriptor, so the next call picks up
    // the two override pairs while every other descriptor method keeps its real behaviour.
    doReturn(overrides).when(setup.spyDescriptor).getClientConfigOverridesForService(
        setup.service, "smon_client_config_overrides");
    jtHaConfig = setup.poller.getHaConfigForJt(setup.jt2, setup.service,
        setup.spyDescriptor, setup.hadoopConfig);
    verifyJobtrackerHaConfig(jtHaConfig, setup.jt2, setup.hadoopConfig, overrides);
  }

  /**
   * Passing null tells the four-argument check to skip override verification.
   */
  private void verifyJobtrackerHaConfig(ImmutableMap<String,String> jtHaConfig,
      RoleDescriptor jt, FirehoseClientConfiguration hadoopConfig) {
    verifyJobtrackerHaConfig(jtHaConfig, jt, hadoopConfig, null);
  }

  private void verifyJobtrackerHaConfig(ImmutableMap<String,String> jtHaConfig,
      RoleDescriptor jt, FirehoseClientConfiguration hadoopConfig,
      Map<String, String> overrides) {
    // The per-JobTracker HA id comes from the role id, so jt1 and jt2 get different ids and
    // different RPC address keys under the same logical name.
    String jtId = HadoopConfiguration.constructHaJtId(
        jt.getRoleId().toString());
    // Common logical name
    assertEquals("logicaljt", jtHaConfig.get("mapred.job.tracker"));
    // This is HA specific and based on our logical id
    String jtHaPortConfigKey = HadoopConfiguration.constructHaJtRpcAddress(
        "logicaljt", jtId);
    // Whatever value hadoopConfig holds for this JobTracker's RPC address key must appear
    // unchanged in the HA map, and the same holds for the ZKFC port.
    assertEquals(hadoopConfig.getString(jtHaPortConfigKey),
        jtHaConfig.get(jtHaPortConfigKey));
    assertEquals(hadoopConfig.getString("mapred.ha.zkfc.port"),
        jtHaConfig.get("mapred.ha.zkfc.port"));
    assertEquals(jtId, jtHaConfig.get("mapred.ha.jobtracker.id"));
    assertEquals(Boolean.TRUE.toString(), jtHaConfig.get("mapred.ha.automatic-failover.enabled"));
    assertEquals("shell(/bin/true)", jtHaConfig.get("mapred.ha.fencing.methods"));
    // When the configuration is not secure, these two keys are not asserted at all, so their
    // presence or absence is left open.
    if (hadoopConfig.isSecure()) {
      assertEquals("dr_who", jtHaConfig.get("hadoop.security.service.user.name.key"));
      assertEquals("clean_wire", jtHaConfig.get("hadoop.rpc.protection"));
    }

    // Every override pair must appear with exactly its given value, so an override also wins over
    // any value the poller would otherwise set for the same key.
    if (null != overrides) {
      for (Map.Entry<String,String> entry : overrides.entrySet()) {
        assertEquals(entry.getValue(), jtHaConfig.get(entry.getKey()));
      }
    }
  }

  /**
   * Verifies the HA state reported for each JT, including when a JT throws.
   */
  @Test
  public void testGetJtHaStatus() throws IOException {
    // Two JobTrackers exist here; the behaviour object makes jt1 report ACTIVE and jt2 report
    // INITIALIZING, as the assertions below show.
    HaSetup setup = setupHa(RoleState.RUNNING, true);
    // JT1 returns active
    JtHaStateBehavior behavior =
        new JtHaStateBehavior(HAServiceState.ACTIVE,
        HAServiceState.INITIALIZING, setup);

    Map<ReadOnlyRoleDescriptor, JTHAServiceState> states =
        setup.poller.getJobTrackersHaState(setup.spyDescriptor, setup.service,
        setup.hadoopConfig);
    assertEquals(2, states.size());

    assertEquals(JTHAServiceState.ACTIVE, states.get(setup.jt1));
    assertEquals(JTHAServiceState.INITIALIZING, states.get(setup.jt2));

    // Now set JT1 to throw
    behavior.setThrow(true, false);
    states = setup.poller.getJobTrackersHaState(setup.spyDescriptor, setup.service,
        setup.hadoopConfig);
    assertEquals(2, states.size());

    assertEquals(JTHAServiceState.UNKNOWN, states.get(setup.jt1));
    assertEquals(JTHAServiceState.INITIALIZING, states.get(setup.jt2));
  }

  @Test
  public void testGetJtNonHaStatus() throws IOException {
    // Without HA, the single running JobTracker is reported ACTIVE without asking the factory for
    // any client, which verifyZeroInteractions confirms.
    NonHaSetup setup = setupNonHa(RoleState.RUNNING, true);
    Map<ReadOnlyRoleDescriptor, JTHAServiceState> states =
        setup.poller.getJobTrackersHaState(setup.spyDescriptor, setup.service,
        setup.hadoopConfig);
    assertEquals(1, states.size());
    // jt1 is the only jobtracker. Just assert that it reports as active.
    assertEquals(JTHAServiceState.ACTIVE, states.get(setup.jt1));
    verifyZeroInteractions(mockFactory);

    // Test stopped jt server role returns jt ha state NOT_RUNNING,
    // with no cdhclient interactions
    setup = setupNonHa(RoleState.STOPPED, false);
    // A stopped JobTracker maps to NOT_RUNNING, again with no client created through the factory.
    states = setup.poller.getJobTrackersHaState(setup.spyDescriptor, setup.service,
        setup.hadoopConfig);
    assertEquals(1, states.size());
    // jt1 is the only jobtracker. Just assert that it reports as not running.
    assertEquals(JTHAServiceState.NOT_RUNNING, states.get(setup.jt1));
    verifyZeroInteractions(mockFactory);
  }

  @Test
  public void testTaskTrackerNameParsing() {
    String name = "tracker_foo.bar.com:whatever/20.20.1.1:1234";
    assertEquals("foo.bar.com", MapReduceServiceState.taskTrackerNameToHostName(
        "tracker_foo.bar.com:whatever/20.20.1.1:1234"));
  }

  @Test
  public void testFailedHaJobClientCall() throws Exception {
    HaSetup setup = setupHa(RoleState.RUNNING, true);
    new JtHaStateBehavior(HAServiceState.ACTIVE,
        HAServiceState.INITIALIZING, setup);
    doWorkTestFailedJobClientCall(setup);
  }

  @Test
  public void testFailedNonHaJobClientCall() throws Exception {
    NonHaSetup setup = setupNonHa(RoleState.RUNNING, true);
    doWorkTestFailedJobClientCall(setup);
  }

  /**
   * Takes NonHaSetup so the HA test can pass its HaSetup to the same steps.
   */
  private void doWorkTestFailedJobClientCall(NonHaSetup setup) throws Exception {
    JobClient jobClient = mock(JobClient.class);
    // Any address and any configuration get the same mock, so whichever JobTracker the poller
    // contacts hits the failing getClusterStatus.
    doReturn(jobClient).when(mockFactory).getJobClient(
        (InetSocketAddress)anyObject(),
        (ImmutableMap<String, String>)anyObject());
    // doWork must let this IOException escape with its message intact, which the catch below
    // checks.
    doThrow(new IOException("Boom getClusterStatus()")).when(jobClient).getClusterStatus();

    try {
      setup.poller.doWork(setup.hadoopConfig, false);
      // fail() throws an AssertionError, which is an Error and not an Exception, so the catch
      // block cannot swallow it when doWork returns normally.
      fail();
    } catch (Exception ex) {
      assertEquals("Boom getClusterStatus()", ex.getMessage());
    }

    // Complete this test by calling postWork before verifying the tStore.
    setup.poller.postWork(setup.hadoopConfig);
    // Even after the failed poll, postWork must have written a connectivity point for every
    // TaskTracker, with value UNKNOWN.
    verifyUnknownConnectivity(setup);
  }

  /**
   * For each TaskTracker role, finds its time-series entity by role name and reads connectivity
   * over the valid window ending now. The latest point must decode to UNKNOWN, and the blacklisted
   * status must be UNKNOWN too. Iterables.getLast throws on an empty list, so a missing data point
   * fails the test.
   */
  private void verifyUnknownConnectivity(NonHaSetup setup) {
    Instant now = Instant.now();
    for (ReadOnlyRoleDescriptor ttRole : setup.tts) {
      TimeSeriesEntity tsGroupId = tStore.lookupTimeSeriesEntity(
          MonitoringTypes.TASKTRACKER_ENTITY_TYPE,
          ttRole.getName());
      assertNotNull(ttRole.getName(), tsGroupId);
      Map<MetricEnum, List<DataPoint>> metrics = tStore.read(
          tsGroupId,
          MetricWindowUtil.getValidStartInstant(now),
          now,
          ImmutableSet.of(MetricEnum.SLAVE_MASTER_CONNECTIVITY)).getResults();
      assertNotNull(metrics);
      // The stored point value is numeric, so it is cast to int and decoded back into the enum.
      SlaveMasterConnectivity status =
          SlaveMasterConnectivity.fromInt((int) Iterables.getLast(
              metrics.get(MetricEnum.SLAVE_MASTER_CONNECTIVITY)).getValue());
      // SlaveMasterConnectivity will be UNKNOWN
      assertEquals(SlaveMasterConnectivity.UNKNOWN, status);
      assertEquals(TaskTrackerBlacklistedStatus.UNKNOWN,
          KaiserSubjectRecordFactory.getTaskTrackerBlacklistedStatus(ttRole.getName()));
    }
  }

  /**
   * The three forms a TaskTracker may report its host in; the poller must map each form to the
   * same roles.
   */
  private enum TTNamingScheme {IP, FQDN, HOSTNAME};

  @Test
  public void testGoodClusterFQDNs() throws Exception {
    NonHaSetup setup = setupNonHa(RoleState.RUNNING, true);
    testGoodCluster(TTNamingScheme.FQDN, setup);
  }

  @Test
  public void testGoodClusterHostnames() throws Exception {
    NonHaSetup setup = setupNonHa(RoleState.RUNNING, true);
    testGoodCluster(TTNamingScheme.HOSTNAME, setup);
  }

  @Test
  public void testGoodClusterIps() throws Exception {
    NonHaSetup setup = setupNonHa(RoleState.RUNNING, true);
    testGoodCluster(TTNamingScheme.IP, setup);
  }

  @Test
  public void testHaGoodClusterFQDNs() throws Exception {
    HaSetup setup = setupHa(RoleState.RUNNING, false);
    new JtHaStateBehavior(HAServiceState.ACTIVE,
        HAServiceState.STANDBY, setup);
    testGoodCluster(TTNamingScheme.FQDN, setup);
  }

  @Test
  public void testHaGoodClusterHostnames() throws Exception {
    HaSetup setup = setupHa(RoleState.RUNNING, false);
    new JtHaStateBehavior(HAServiceState.ACTIVE,
        HAServiceState.STANDBY, setup);
    testGoodCluster(TTNamingScheme.HOSTNAME, setup);
  }

  @Test
  public void testHaGoodClusterIps() throws Exception {
    HaSetup setup = setupHa(RoleState.RUNNING, false);
    new JtHaStateBehavior(HAServiceState.ACTIVE,
        HAServiceState.STANDBY, setup);
    testGoodCluster(TTNamingScheme.IP, setup);
  }

  private void testGoodCluster(TTNamingScheme namingScheme, final NonHaSetup setup) throws Exception {
    String ttNameFormat = "tracker_%s:localhost/127.0.0.1:54167";
    final List<String> activeTts = Lists.newArrayList();
    final List<String> blacklistedTts = Lists.newArrayList();
    // We test with 4 TTs: 1-3 are good, 4 is blacklist
    switch (namingScheme) {
      case IP:
        // verifyGoodStatus expects setup.tts entries 0 to 2 connected and entry 3 blacklisted, so
        // the poller must match these four names to those roles in this order.
        activeTts.add(String.format(ttNameFormat, "1.2.3.4"));
        activeTts.add(String.format(ttNameFormat, "1.2.3.6"));
        activeTts.add(String.format(ttNameFormat, "1.2.3.8"));
        blacklistedTts.add(String.format(ttNameFormat, "1.2.3.10"));
        break;
      case FQDN:
        activeTts.add(String.format(ttNameFormat, "hostname1.foo.com"));
        activeTts.add(String.format(ttNameFormat, "hostname2.foo.com"));
        activeTts.add(String.format(ttNameFormat, "hostname3.foo.com"));
        blacklistedTts.add(String.format(ttNameFormat, "hostname4.foo.com"));
        break;
      case HOSTNAME:
        // Splitting on an escaped dot keeps only the first label, so "hostname1.foo.com" becomes
        // "hostname1".
        activeTts.add(String.format(ttNameFormat, "hostname1.foo.com".split("\\.")[0]));
        activeTts.add(String.format(ttNameFormat, "hostname2.foo.com".split("\\.")[0]));
        activeTts.add(String.format(ttNameFormat, "hostname3.foo.com".split("\\.")[0]));
        blacklistedTts.add(String.format(ttNameFormat, "hostname4.foo.com".split("\\.")[0]));
        break;
    }

    JobClient jobClient = mock(JobClient.class);
    doReturn(jobClient).when(mockFactory).getJobClient(
        (InetSocketAddress)anyObject(),
        (ImmutableMap<String, String>)anyObject());

    // An empty job array means no running jobs, so only the cluster status drives the TaskTracker
    // results.
    doReturn(new JobStatus[0]).when(jobClient).jobsToComplete();
    // A fresh ClusterStatus is built on each call from the two name lists. The lists are final so
    // the anonymous Answer can capture them, and the first argument is the number of TaskTracker
    // roles in the setup.
    doAnswer(new Answer<ClusterStatus>() {
      @Override
      public ClusterStatus answer(InvocationOnMock invocation) throws Throwable {
        return new ClusterStatus(setup.tts.size(), 1, 0,
            0L, 0, 0, 0, 0,
            ClusterStatus.State.RUNNING, activeTts, blacklistedTts);
      }
    }).when(jobClient).getClusterStatus();

    // Metrics are checked only after postWork, and they are read at an instant taken after both
    // calls so the new points fall inside the window.
    setup.poller.doWork(setup.hadoopConfig, false);
    setup.poller.postWork(setup.hadoopConfig);
    verifyGoodStatus(setup, ImmutableList.of(setup.tts.get(0),
        setup.tts.get(1), setup.tts.get(2)),
        ImmutableList.of(setup.tts.get(3)), Instant.now());
  }

  /**
   * Active TaskTrackers are checked through the latest stored connectivity point; blacklisted ones
   * are checked only through KaiserSubjectRecordFactory, and their connectivity is not asserted.
   */
  private void verifyGoodStatus(NonHaSetup setup, List<RoleDescriptor> activeTts,
      List<RoleDescriptor> blacklistedTts, Instant instant) {
    // Iterate over all TaskTrackers, and verify
    //   (a) active = SlaveMasterConnectivity.CONNECTED
    //   (b) blacklisted = BLACKLISTED_FOR_ALL_JOBS
    for (RoleDescriptor ttRole : activeTts) {
      TimeSeriesEntity tsGroupId = tStore.lookupTimeSeriesEntity(
          MonitoringTypes.TASKTRACKER_ENTITY_TYPE, ttRole.getName());
      assertNotNull(tsGroupId);
      Map<MetricEnum, List<DataPoint>> metrics = tStore.read(
          tsGroupId,
          MetricWindowUtil.getValidStartInstant(instant),
          instant,
          ImmutableSet.of(MetricEnum.SLAVE_MASTER_CONNECTIVITY)).getResults();
      assertNotNull(metrics);
      SlaveMasterConnectivity status =
          SlaveMasterConnectivity.fromInt((int) Iterables.getLast(
              metrics.get(MetricEnum.SLAVE_MASTER_CONNECTIVITY)).getValue());
      // The role name is the assertion message, so a failure shows which TaskTracker was not
      // CONNECTED.
      assertEquals(ttRole.getName(), SlaveMasterConnectivity.CONNECTED, status);
    }

    for (RoleDescriptor ttRole : blacklistedTts) {
      assertEquals(TaskTrackerBlacklistedStatus.BLACKLISTED_FOR_ALL_JOBS,
          KaiserSubjectRecordFactory.getTaskTrackerBlacklistedStatus(ttRole.getName()));
    }

  }

}
