/*
 * Exercises how HdfsPolledStatus turns journal-node channel reports from the active NameNode into
 * per-journal-node sync states. setup runs before each test. It loads a defaults-only descriptor
 * from a JSON classpath resource and adds one cluster, two hosts and an HDFS service with two
 * NAMENODE and two JOURNALNODE roles, one of each per host. The test builds sets of fake logger
 * channels, wraps them in a NameNodeInfo, passes them to updateJournalNodesFromActiveNameNode and
 * reads journalNodesStatus, keyed by IP address. Three rounds run against one HdfsPolledStatus:
 * all names correct, then a wrong host name, then a wrong address for the first host.
 */
package com.wellerix.cmon.firehose.polling.hdfs;

import com.wellerix.cmf.cdhclient.common.hdfs.jmx.IPCLoggerChannel;
import com.wellerix.cmf.cdhclient.common.hdfs.jmx.IPCLoggerChannelWrapper;
import com.wellerix.cmf.descriptors.ClusterDescriptor;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.RoleConfigGroupDescriptor;
import com.wellerix.cmf.descriptors.RoleDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthAndReason;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.KaiserTestBase;
import com.wellerix.cmon.kaiser.hdfs.JournalNodeSyncStatus;
import com.wellerix.enterprise.JsonUtil;
import com.google.common.collect.Sets;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Set;

import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class TestHdfsPolledStatus {

  private static final String SERVICE_NAME_HA_HDFS = "ha_hdfs_service";
  private static final String ROLE_NAME_HA_NN1 = "ha_nn1";
  private static final String ROLE_NAME_HA_NN2 = "ha_nn2";
  private static final String ROLE_NAME_HA_JOURNANODE1 = "ha_journalnode_1";
  private static final String ROLE_NAME_HA_JOURNANODE2 = "ha_journalnode_2";
  /**
   * Host ids double as host names in createHost and are also the hostnames the fake channels
   * report.
   */
  private static final String HOSTID_HOST1 = "host1";
  /**
   * The IP constants are the keys the assertions use to read journalNodesStatus and are embedded
   * in each channel's modeler type string.
   */
  private static final String HOSTID_HOST1_IPADDRESS = "192.168.10.1";
  private static final String HOSTID_HOST2 = "host2";
  private static final String HOSTID_HOST2_IPADDRESS = "192.168.10.2";
  /**
   * Shared by createCluster, createHost and the service, so every host and the service belong to
   * the one cluster.
   */
  private static final long CLUSTER_ID = 666L;
  private static final String CLUSTER_NAME = "cluster_666";
  /**
   * Rebuilt by setup before each test, so descriptor changes made in one test do not carry into
   * another.
   */
  private ScmDescriptor scmDescriptor;

  /**
   * Sets up a descriptor with the following information: <br>
   * 1. There is a single CDH HA HDFS service ha_hdfs_service and the following roles: <br>
   * ha_nn1 ; hostId: host1, roleType: NAMENODE <br>
   * ha_nn2 ; hostId: host2, roleType: NAMENODE <br>
   * ha_journalnode_1; hostId: host1, roleType: JOURNALNODE <br>
   * ha_journalnode_2; hostId: host2, roleType: JOURNALNODE <br>
   * 2. The cluster configured with cdh 6.0.0.
   */
  @Before
  public void setup() throws IOException {
    // The defaults are loaded first, and the cluster, hosts and service are added on top of them.
    scmDescriptor = getDefaultScmDescriptor();

    scmDescriptor.addCluster(createCluster());
    // Both hosts are placed on "rack1" and given the same numeric id 10.
    scmDescriptor.addHost(createHost(HOSTID_HOST1, HOSTID_HOST1, HOSTID_HOST1_IPADDRESS, "rack1", 10L));
    scmDescriptor.addHost(createHost(HOSTID_HOST2, HOSTID_HOST2, HOSTID_HOST2_IPADDRESS, "rack1", 10L));

    // The service is built with the lowest supported release, while createCluster builds the
    // cluster with CdhReleases.CDH6_0_0.
    ServiceDescriptor service =
        new ServiceDescriptor(SERVICE_NAME_HA_HDFS,
                              SERVICE_NAME_HA_HDFS,
                              "HDFS",
                              CdhReleases.LOWEST_SUPPORTED_CDH_RELEASE,
                              CLUSTER_ID,
                              CLUSTER_NAME,
                              ServiceState.RUNNING,
                              ConfigStalenessStatus.FRESH,
                              false,
                              false);
    // Groups are added before roles because each role names its group through
    // generateBaseGroupName, which must give the same string in both places.
    service.addRoleConfigGroup(createRoleConfigGroup("NAMENODE", SERVICE_NAME_HA_HDFS));
    service.addRoleConfigGroup(createRoleConfigGroup("JOURNALNODE", SERVICE_NAME_HA_HDFS));
    service.addRole(createRole(ROLE_NAME_HA_NN1, "NAMENODE",
        HOSTID_HOST1, SERVICE_NAME_HA_HDFS));
    service.addRole(createRole(ROLE_NAME_HA_NN2, "NAMENODE",
        HOSTID_HOST2, SERVICE_NAME_HA_HDFS));
    service.addRole(createRole(ROLE_NAME_HA_JOURNANODE1, "JOURNALNODE",
        HOSTID_HOST1, SERVICE_NAME_HA_HDFS));
    service.addRole(createRole(ROLE_NAME_HA_JOURNANODE2, "JOURNALNODE",
        HOSTID_HOST2, SERVICE_NAME_HA_HDFS));
    scmDescriptor.addService(service);
  }

  private RoleConfigGroupDescriptor createRoleConfigGroup(String roleType, String serviceName) {
    String group = generateBaseGroupName(roleType, serviceName);
    return new RoleConfigGroupDescriptor(group, roleType, true, serviceName, group);
  }

  private String generateBaseGroupName(String roleType, String serviceName) {
    // For example, role type "NAMENODE" and service "ha_hdfs_service" give
    // "ha_hdfs_service_NAMENODE_BASE".
    return serviceName + "_" + roleType + "_" + "BASE";
  }

  /**
   * Finds the resource through KaiserTestBase's class and turns the URL into a File path, so the
   * resource has to resolve to a file on disk; JsonUtil.MODULE is registered on the mapper before
   * the read.
   */
  public static ScmDescriptor getDefaultScmDescriptor() throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    mapper.registerModule(JsonUtil.MODULE);
    URL url = KaiserTestBase.class.getResource("/scm-descriptor-only-defaults.json");
    File fixture = new File(url.getFile());
    FileInputStream inputStream = new FileInputStream(fixture);
    return mapper.readValue(inputStream, ScmDescriptor.class);
  }

  private HostDescriptor createHost(String hostId, String name, String ipAddress,
                                    String rackId, long id) {
    // Every host is built with GOOD health, COMMISSIONED state and the shared cluster id and name.
    return new HostDescriptor(hostId,
                              name,
                              ipAddress,
                              rackId,
                              id,
                              Enums.ScmHealth.GOOD,
                              CommissionState.COMMISSIONED,
                              false,
                              CLUSTER_ID,
                              CLUSTER_NAME,
                              128L);
  }

  private ClusterDescriptor createCluster() {
    return new ClusterDescriptor(CLUSTER_ID, "ha_cluster", CdhReleases.CDH6_0_0, false);
  }


  private RoleDescriptor createRole(String roleName, String roleType,
                                    String hostId, String serviceName) {
    // Every role gets id 1, RUNNING role and process states, good health, and a start time 30
    // minutes before the call in epoch milliseconds.
    return new RoleDescriptor(1L, roleName, roleType, hostId,
    		serviceName, generateBaseGroupName(roleType, serviceName),
        RoleState.RUNNING, ProcessState.RUNNING, ScmHealthAndReason.good(),
        CommissionState.COMMISSIONED, ConfigStalenessStatus.FRESH,
        false, false, Instant.now().minus(Duration.standardMinutes(30)).getMillis());
  }

  @Test
  public void testJournalNodeIpAndHostHandling() {
    // HdfsPolledStatus is built from the read-only view together with the HDFS service cast to its
    // read-only type.
    ReadOnlyScmDescriptorPlus desc = new ReadOnlyScmDescriptorPlus(scmDescriptor);
    ReadOnlyServiceDescriptor hdfsSrv =
        (ReadOnlyServiceDescriptor) scmDescriptor.getServices().get(SERVICE_NAME_HA_HDFS);
    HdfsPolledStatus hdfsPolledStatus = new HdfsPolledStatus(desc, hdfsSrv);
    // normal case
    Set<IPCLoggerChannelWrapper> ipcLoggerChannels = Sets.newHashSet();
    // Host1's channel reports out of sync and host2's in sync, so the two expected states differ
    // and a mix-up between hosts would fail the assertions.
    ipcLoggerChannels.add(generateIPCLoggerChannel(HOSTID_HOST1, HOSTID_HOST1_IPADDRESS,
      true));
    ipcLoggerChannels.add(generateIPCLoggerChannel(HOSTID_HOST2, HOSTID_HOST2_IPADDRESS,
      false));
    // Only the fourth argument, the channel set, is filled; the first three are null.
    HdfsPolledStatus.NameNodeInfo nameNodeInfo = new HdfsPolledStatus.NameNodeInfo(null, null, null,
        ipcLoggerChannels);
    hdfsPolledStatus.updateJournalNodesFromActiveNameNode(nameNodeInfo);
    // Entries are looked up by IP address, not by host id.
    Assert.assertEquals(JournalNodeSyncStatus.OUT_OF_SYNC,
        hdfsPolledStatus.journalNodesStatus.get(HOSTID_HOST1_IPADDRESS).syncStatus);
    Assert.assertEquals(JournalNodeSyncStatus.IN_SYNC,
        hdfsPolledStatus.journalNodesStatus.get(HOSTID_HOST2_IPADDRESS).syncStatus);

    // case using a wrong hostId for a journal node
    ipcLoggerChannels.clear();
    // The host name no longer matches any host id, but the address embedded in the modeler type
    // still does; the assertions expect the same states as in the first round.
    ipcLoggerChannels.add(generateIPCLoggerChannel("bad-name", HOSTID_HOST1_IPADDRESS, true));
    ipcLoggerChannels.add(generateIPCLoggerChannel(HOSTID_HOST2, HOSTID_HOST2_IPADDRESS, false));
    nameNodeInfo = new HdfsPolledStatus.NameNodeInfo(null, null, null, ipcLoggerChannels);
    hdfsPolledStatus.updateJournalNodesFromActiveNameNode(nameNodeInfo);
    // even with a wrong hostId, the journal node's status is still correct
    Assert.assertEquals(JournalNodeSyncStatus.OUT_OF_SYNC,
        hdfsPolledStatus.journalNodesStatus.get(HOSTID_HOST1_IPADDRESS).syncStatus);
    Assert.assertEquals(JournalNodeSyncStatus.IN_SYNC,
        hdfsPolledStatus.journalNodesStatus.get(HOSTID_HOST2_IPADDRESS).syncStatus);

    // case using a wrong ip address for a journal node
    ipcLoggerChannels.clear();
    // Now the host name matches host1 but the modeler type carries a string that is not an
    // address; the entry under host1's real address is still expected to read OUT_OF_SYNC.
    ipcLoggerChannels.add(generateIPCLoggerChannel(HOSTID_HOST1, "bad-ip", true));
    ipcLoggerChannels.add(generateIPCLoggerChannel(HOSTID_HOST2, HOSTID_HOST2_IPADDRESS, false));
    nameNodeInfo = new HdfsPolledStatus.NameNodeInfo(null, null, null, ipcLoggerChannels);
    hdfsPolledStatus.updateJournalNodesFromActiveNameNode(nameNodeInfo);
    Assert.assertEquals(JournalNodeSyncStatus.OUT_OF_SYNC,
        hdfsPolledStatus.journalNodesStatus.get(HOSTID_HOST1_IPADDRESS).syncStatus);
    Assert.assertEquals(JournalNodeSyncStatus.IN_SYNC,
        hdfsPolledStatus.journalNodesStatus.get(HOSTID_HOST2_IPADDRESS).syncStatus);
  }

  /**
   * Only forwards to the IPCLoggerChannelWrapper constructor, giving the test a concrete wrapper
   * type to put in the channel set.
   */
  private static class TestIPCLoggerChannelWrapper extends IPCLoggerChannelWrapper {

    public TestIPCLoggerChannelWrapper(IPCLoggerChannel channel) {
      super(channel);
    }
  }

  /**
   * Builds a channel with zero lag and zero queued edits, so only the host name, address and
   * out-of-sync flag vary between channels.
   */
  private IPCLoggerChannelWrapper generateIPCLoggerChannel(String hostId,
                                                           String hostIpaddress,
                                                           boolean isOutOfSync) {
    IPCLoggerChannel channel = new IPCLoggerChannel();
    channel.setCurrentLagTxns(0L);
    channel.setHostname(hostId);
    channel.setIsOutOfSync(isOutOfSync);
    channel.setLagTimeMillis(0L);
    // The address sits between the fixed "IPCLoggerChannel-" prefix and the fixed "-8485" suffix,
    // which is how a channel carries its address apart from its host name.
    channel.setModelerType(String.format("IPCLoggerChannel-%s-8485", hostIpaddress));
    channel.setQueuedEditsSize(0L);
    return new TestIPCLoggerChannelWrapper(channel);
  }
}
