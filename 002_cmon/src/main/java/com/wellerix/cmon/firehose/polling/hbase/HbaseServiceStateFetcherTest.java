/*
 * Exercises HbaseServiceStateFetcher against stubbed HBase admin calls and checks what it writes
 * for the master and region server roles. mockConnection wires Mockito answers that read a shared,
 * mutable FactoryBehavior on every call, so a test can switch a failure on between polls. Each
 * test runs doWork on a fresh fetcher, then postWork, and only then reads the stored results.
 * Master roles are checked through KaiserSubjectRecordFactory and region servers through the
 * SLAVE_MASTER_CONNECTIVITY metric in tStore.
 */
package com.wellerix.cmon.firehose.polling.hbase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyBoolean;
import static org.mockito.Mockito.doAnswer;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;

import com.wellerix.cmf.cdhclient.common.hbase.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.hbase.ServerName;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.polling.AbstractHConnectionClientTask;
import com.wellerix.cmon.firehose.polling.FirehoseClientConfiguration;
import com.wellerix.cmon.kaiser.KaiserSubjectRecordFactory;
import com.wellerix.cmon.kaiser.SlaveMasterConnectivity;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.ReadResult;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.junit.Test;
import org.mockito.invocation.InvocationOnMock;
import org.mockito.stubbing.Answer;

/**
 * Fixtures such as service, admin, connMgr, tStore, connectionMock and now are inherited, so every
 * fetcher built here writes to the same tStore.
 */
public class HbaseServiceStateFetcherTest extends HConnectionClientTaskTestBase {
  /**
   * Passed with each master role name when reading back its status in verifyMasterStatus.
   */
  private static final Duration MASTER_ROLE_STATUS_VALIDITY_WINDOW = Duration.standardMinutes(3);
  /**
   * Chooses how the stubbed master and region server hosts are named: dotted IPs, full names, or
   * only the first label of the full name.
   */
  private static enum RSNamingScheme {
    IP,
    FQDN,
    HOSTNAME;
  }
  /**
   * Read lazily by the answers in mockConnection, so changing a field after mockConnection still
   * changes the next stubbed call.
   */
  private static class FactoryBehavior {
    RSNamingScheme rsNamingScheme = RSNamingScheme.FQDN;
    /**
     * Returned as-is by getServers; empty unless a test adds servers.
     */
    Collection<ServerName> clusterStatusServers = new ArrayList<ServerName>();
    /**
     * When set, getClusterStatus, getServers or getActiveMasterHostname throws
     * IOException("Boom!"), the message the tests assert on.
     */
    boolean throwOnClusterStatus = false;
    boolean throwOnGetActiveMasterHostname;
    boolean throwOnGetServers;
  };
  
  @Test
  public void testDisabledCluster() throws Exception {
    // Set master role state to STOPPED
    for (ReadOnlyRoleDescriptor master : ReadOnlyScmDescriptorPlus.getRolesByType(service, "MASTER")) {
      ((RoleDescriptor) master).setConfiguredStatus(RoleState.STOPPED);
    }
    
    // The master is marked STOPPED before the fetcher is built, and mockConnection is not called
    // in this test.
    HbaseServiceStateFetcher serviceStateFetcher = newFetcher();
    serviceStateFetcher.doWork(ImmutableMap.of(), connectionMock);
    serviceStateFetcher.postWork(hadoopConfMock);
    
    // Since the master isn't running, everyone should be in a bad state
    verifyMasterStatus(MasterRoleStatus.NOT_RUNNING);
    verifyRegionserversMetrics(SlaveMasterConnectivity.MASTER_NOT_RUNNING);
  }
  
  @Test
  public void testGoodClusterFQDN() throws Exception {
    testGoodCluster(RSNamingScheme.FQDN);
  }
  
  @Test
  public void testGoodClusterHostnames() throws Exception {
    testGoodCluster(RSNamingScheme.HOSTNAME);
  }
  
  @Test
  public void testGoodClusterIps() throws Exception {
    testGoodCluster(RSNamingScheme.IP);
  }

  @Test
  public void testExceptionOnclusterStatus() throws Exception {
    // Set up a mock where HBase is good, but clusterStatus blows up.
    FactoryBehavior behavior = new FactoryBehavior();
    behavior.throwOnClusterStatus = true;
    // getServers is never reached here because getClusterStatus itself throws.
    mockConnection(behavior);
    
    HbaseServiceStateFetcher serviceStateFetcher = newFetcher();
    try {
      serviceStateFetcher.doWork(ImmutableMap.of(), connectionMock);
      fail("Expectd doWork to blow up");
    } catch (IOException ex) {
      assertEquals("Boom!", ex.getMessage());
    }
    
    serviceStateFetcher.postWork(hadoopConfMock);
    verifyMasterStatus(MasterRoleStatus.UNKNOWN);
    verifyRegionserversMetrics(SlaveMasterConnectivity.UNKNOWN);
  }
  
  @Test
  public void testExceptionOnActiveMasterHostname() throws Exception {
    // Set up a mock where HBase is good, but getActiveMasterHostname blows up.
    FactoryBehavior behavior = new FactoryBehavior();
    behavior.throwOnGetActiveMasterHostname = true;
    mockConnection(behavior);
    
    HbaseServiceStateFetcher serviceStateFetcher = newFetcher();
    try {
      serviceStateFetcher.doWork(ImmutableMap.of(), connectionMock);
      fail("Expectd doWork to blow up");
    } catch (IOException ex) {
      assertEquals("Boom!", ex.getMessage());
    }
    
    serviceStateFetcher.postWork(hadoopConfMock);
    verifyMasterStatus(MasterRoleStatus.UNKNOWN);
    verifyRegionserversMetrics(SlaveMasterConnectivity.UNKNOWN);
  }

  @Test
  public void testExceptionOnGetServers() throws Exception {
    // Set up a mock where HBase is good, but getServers blows up.
    FactoryBehavior behavior = new FactoryBehavior();
    behavior.throwOnGetServers = true;
    mockConnection(behavior);
    
    HbaseServiceStateFetcher serviceStateFetcher = newFetcher();
    try {
      serviceStateFetcher.doWork(ImmutableMap.of(), connectionMock);
      fail("Expectd doWork to blow up");
    } catch (IOException ex) {
      assertEquals("Boom!", ex.getMessage());
    }
    
    serviceStateFetcher.postWork(hadoopConfMock);
    // Only the server list fails, so the master result is still expected to be ACTIVE while region
    // servers fall back to UNKNOWN.
    verifyMasterStatus(MasterRoleStatus.ACTIVE);
    verifyRegionserversMetrics(SlaveMasterConnectivity.UNKNOWN);
  }
  
  @Test
  public void testExceptionAfterGoodPoll() throws Exception {
    // A failed poll after a good one must not write the good poll's statuses again.
    FactoryBehavior behavior = new FactoryBehavior();
    behavior.clusterStatusServers.add(getServerNameForHostOrIp("hostname2.foo.com"));
    behavior.clusterStatusServers.add(getServerNameForHostOrIp("hostname3.foo.com"));
    mockConnection(behavior);

    HbaseServiceStateFetcher serviceStateFetcher = newFetcher();
    serviceStateFetcher.doWork(ImmutableMap.of(), connectionMock);
    serviceStateFetcher.postWork(hadoopConfMock);
    verifyRegionserversMetrics(SlaveMasterConnectivity.CONNECTED);

    // Takes effect without re-stubbing because the answer checks this flag on each
    // getClusterStatus call.
    behavior.throwOnClusterStatus = true;
    try {
      serviceStateFetcher.doWork(ImmutableMap.of(), connectionMock);
      fail("Expected doWork to blow up");
    } catch (IOException ex) {
      assertEquals("Boom!", ex.getMessage());
    }
    serviceStateFetcher.postWork(hadoopConfMock);
    // The region server check demands exactly one data point per server, so the second postWork
    // must leave UNKNOWN as the single value in the window, not CONNECTED.
    verifyRegionserversMetrics(SlaveMasterConnectivity.UNKNOWN);
  }

  @Test
  public void testHandleNewClientState() throws Exception {
    FactoryBehavior behavior = new FactoryBehavior();
    mockConnection(behavior);
    // The factory ignores handleNewClientState and always returns a fresh fetcher from newFetcher.
    testHandleNewClientState(new HConnectionClientTaskTestBase.HConnectionTaskFactory() {      
      @Override
      public AbstractHConnectionClientTask newTask(boolean handleNewClientState) {
        return newFetcher();
      }
    });
  }
  
  /**
   * Tests that the connection to HBase is closed when there's an exception in doWork()
   */
  @Test
  public void testCloseConnectionOnException() throws Exception {
    // The first getConnection call fails, so doWork(conf, false) is expected to surface that
    // IOException.
    doThrow(new IOException("Boom!")).when(connMgr)
        .getConnection(any(FirehoseClientConfiguration.class), anyBoolean());
    HbaseServiceStateFetcher serviceStateFetcher = newFetcher();
    
    try {
      serviceStateFetcher.doWork(hadoopConfMock, false);
      fail();
    } catch (Exception ex) {
      assertEquals("Boom!", ex.getMessage());
    }
    
    // Re-stubs connMgr to succeed so the second fetcher gets past getConnection.
    doReturn(connectionMock).when(connMgr).getConnection(
        any(FirehoseClientConfiguration.class), anyBoolean());
    serviceStateFetcher = newFetcher();

    try {
      FirehoseClientConfiguration newConf = mock(FirehoseClientConfiguration.class);
      serviceStateFetcher.doWork(newConf, false);
      fail();
    } catch (NullPointerException e) {
      // this is the exception we expect because newConf is a mock
    }
  }
  
  /**
   * Builds each fetcher from the shared fixtures; results from earlier fetchers stay in tStore.
   */
  private HbaseServiceStateFetcher newFetcher() {
    return new HbaseServiceStateFetcher(plusDescriptorSpy, service, configSpy,
        tStore, connMgr);
  }

  /**
   * Maps the stored integer for each MASTER role back to a MasterRoleStatus and compares it with
   * the expected one.
   */
  private void verifyMasterStatus(MasterRoleStatus status) {
    for (ReadOnlyRoleDescriptor master : ReadOnlyScmDescriptorPlus.getRolesByType(service, "MASTER")) {
      assertEquals(
          status,
          MasterRoleStatus.fromInt(KaiserSubjectRecordFactory.getMasterRoleStatusValue(master.getName(),
            MASTER_ROLE_STATUS_VALIDITY_WINDOW).intValue()));
    }
  }

  private ServerName getServerNameForHostOrIp(String ipAddressHost) {
    // hostname and port don't matter for anything except the equality/unique
    // check.
    return new ServerName(ipAddressHost + ",5000, 4", ipAddressHost, 5000, 4);
  }
  
  private void testGoodCluster(RSNamingScheme scheme) throws Exception {
    FactoryBehavior behavior = new FactoryBehavior();
    // The same scheme drives the master hostname in mockConnection, so master and region server
    // names always use one style.
    behavior.rsNamingScheme = scheme;
    switch (behavior.rsNamingScheme) {
    case IP:
      // This exercise trying to look up some IPs.
      behavior.clusterStatusServers.add(getServerNameForHostOrIp("1.2.3.6"));
      behavior.clusterStatusServers.add(getServerNameForHostOrIp("1.2.3.8"));
      break;
    case HOSTNAME:
      // Splitting on dots and taking index 0 gives "hostname2", the short form of the full name.
      behavior.clusterStatusServers.add(getServerNameForHostOrIp("hostname2.foo.com".split("\\.")[0]));
      behavior.clusterStatusServers.add(getServerNameForHostOrIp("hostname3.foo.com".split("\\.")[0]));
      break;
    case FQDN:
      behavior.clusterStatusServers.add(getServerNameForHostOrIp("hostname2.foo.com"));
      behavior.clusterStatusServers.add(getServerNameForHostOrIp("hostname3.foo.com"));
      break;
    }
    // Stubs are set after the server list is filled, though the answer would read later changes
    // too.
    mockConnection(behavior);
    
    HbaseServiceStateFetcher serviceStateFetcher = newFetcher();
    serviceStateFetcher.doWork(ImmutableMap.of(), connectionMock);
    serviceStateFetcher.postWork(hadoopConfMock);
    verifyGoodStatus();
  }


  private void verifyGoodStatus() {

    // Everything should be in the right state
    verifyMasterStatus(MasterRoleStatus.ACTIVE);

    verifyRegionserversMetrics(SlaveMasterConnectivity.CONNECTED);    
  }

  private void mockConnection(final FactoryBehavior behavior) throws IOException {
    // One ClusterStatus mock is returned by every successful getClusterStatus call, so its
    // getServers stub applies across polls.
    final ClusterStatus clusterStatus = mock(ClusterStatus.class);
    doAnswer(new Answer<ClusterStatus>() {
      @Override
      public ClusterStatus answer(InvocationOnMock invocation)
          throws Throwable {
        if (behavior.throwOnClusterStatus) {
          throw new IOException("Boom!");
        }        
        return clusterStatus;
      }
    }).when(admin).getClusterStatus();

    // Hands back the behavior's own collection, so servers added later are seen by later polls.
    doAnswer(new Answer<Collection<ServerName>>() {
      @Override
      public Collection<ServerName> answer(InvocationOnMock invocation)
          throws Throwable {
        if (behavior.throwOnGetServers) {
          throw new IOException("Boom!");
        }
        return behavior.clusterStatusServers;
      }
    }).when(clusterStatus).getServers();

    doAnswer(new Answer<String>() {
      @Override
      public String answer(InvocationOnMock invocation) throws Throwable {
        if (behavior.throwOnGetActiveMasterHostname) {
          throw new IOException("Boom!");
        }
        // Example: with HOSTNAME this returns "hostname1"; the default branch covers FQDN.
        switch (behavior.rsNamingScheme) {
        case IP:
          return "1.2.3.4";
        case HOSTNAME:
          return "hostname1.foo.com".split("\\.")[0];
        default:
          return "hostname1.foo.com";
        }
      }
    }).when(admin).getActiveMasterHostname();
  }
  
  /**
   * Checks every REGIONSERVER role of the service, not only those listed by getServers.
   */
  private void verifyRegionserversMetrics(SlaveMasterConnectivity regionserversStatus) {
    // Regionservers should have the expected SLAVE_MASTER_CONNECTIVITY values
    List<TimeSeriesEntity> regionserversTsids = getRolesTsids(service, "REGIONSERVER");
    // Reads a ten-minute window centered on now, five minutes either side, for the
    // SLAVE_MASTER_CONNECTIVITY metric alone.
    Map<TimeSeriesEntity, ReadResult<MetricEnum>> result = tStore.read(regionserversTsids, now
        .minus(Duration.standardMinutes(5)), now.plus(Duration.standardMinutes(5)),
        ImmutableSet.of(MetricEnum.SLAVE_MASTER_CONNECTIVITY));
    for (TimeSeriesEntity tsid : regionserversTsids) {
      // A missing entry means nothing was written for that region server.
      assertNotNull(result.get(tsid));
      List<DataPoint> dps = result.get(tsid).getResults().get(MetricEnum.SLAVE_MASTER_CONNECTIVITY);
      // getOnlyElement fails unless there is exactly one data point; the double value is cut to an
      // int before fromInt maps it to a SlaveMasterConnectivity.
      assertEquals(tsid.getName(), regionserversStatus, SlaveMasterConnectivity.fromInt(Double
          .valueOf(Iterables.getOnlyElement(dps).getValue()).intValue()));
    }
  }
  
  /**
   * Resolves the role-level time series entity for each role of the given type, in the order
   * getRolesByType returns them.
   */
  private List<TimeSeriesEntity> getRolesTsids(ReadOnlyServiceDescriptor service, String roleType) {
    Collection<ReadOnlyRoleDescriptor> roles = ReadOnlyScmDescriptorPlus
        .getRolesByType(service, roleType);
    List<TimeSeriesEntity> ret = Lists.newArrayList();
    for (ReadOnlyRoleDescriptor role : roles) {
      TimeSeriesEntity tsid = tStore.lookupTimeSeriesEntity(MonitoringTypes.ROLE_ENTITY_TYPE,
          role.getName());
      // Fails early if a role has no entity, rather than reading with a null key later.
      assertNotNull(tsid);
      ret.add(tsid);
    }
    return ret;
  }
}
