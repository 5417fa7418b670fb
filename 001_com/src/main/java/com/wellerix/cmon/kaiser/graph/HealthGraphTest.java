/*
 * Checks that HealthGraph builds a graph of cluster, service, role and host nodes from Info
 * iterators and a HealthAccessor, that compute visits those nodes with and without filters, and
 * that HealthGraphAnalyzer totals health test results per role type, per service's hosts and per
 * cluster. The stub Info classes return fixed values, and the two accessors return canned
 * summaries chosen only by subject type. createHealthGraph builds the fixture that most tests
 * share: one cluster, an HDFS and an HBASE service, a NAMENODE role and two REGIONSERVER roles,
 * spread over two hosts. CountingTestFunction and HealthNodeTestingFunction are passed to compute
 * as visitors: the first counts nodes by class, the second asserts each node's ids, checks and
 * links. The analyzer tests run compute once with the analyzer, then query its totals.
 */
package com.wellerix.cmon.kaiser.graph;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wellerix.cmf.model.DisplayStatus;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmf.version.CmReleases;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.graph.HealthGraph.ClusterInfo;
import com.wellerix.cmon.kaiser.graph.HealthGraph.HealthAccessor;
import com.wellerix.cmon.kaiser.graph.HealthGraph.HealthNodeFunction;
import com.wellerix.cmon.kaiser.graph.HealthGraph.HostInfo;
import com.wellerix.cmon.kaiser.graph.HealthGraph.RoleInfo;
import com.wellerix.cmon.kaiser.graph.HealthGraph.ServiceInfo;
import com.wellerix.cmon.kaiser.graph.HealthGraphFilters.ClusterFilter;
import com.wellerix.cmon.kaiser.graph.HealthGraphFilters.HealthCheckFilter;
import com.wellerix.cmon.kaiser.graph.HealthGraphFilters.HostFilter;
import com.wellerix.cmon.kaiser.graph.HealthGraphFilters.RoleFilter;
import com.wellerix.cmon.kaiser.graph.HealthGraphFilters.ServiceFilter;
import com.wellerix.cmon.kaiser.graph.util.HealthGraphAnalyzer;
import com.wellerix.cmon.kaiser.hbase.HbaseTestDescriptors;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.kaiser.host.HostTestDescriptors;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Multiset;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;

import org.junit.Test;

public class HealthGraphTest {
  /**
   * Serves as the ClusterInfo name and as the clusterName of every service and host, which is how
   * services and hosts join the one cluster. The graph node for it uses this value as its id.
   */
  private static final String CLUSTER_NAME = "Cluster 1";
  private static final String CLUSTER_DISPLAY_NAME = "cluster-displayname";
  private static final String HDFS_SERVICE_NAME = "service-name";
  private static final String HDFS_SERVICE_DISPLAY_NAME = "service-displayname";
  /**
   * The NAMENODE role's name. The graph uses it as that role node's id and as its context key.
   */
  private static final String ROLE_NAME = "role-name";
  private static final String ROLE_DISPLAY_NAME = "role-displayname";
  /**
   * HOST1_ID runs the NAMENODE and REGIONSERVER1, while HOST2_ID runs only REGIONSERVER2. This
   * split drives the host counts in the service, role and host filter tests.
   */
  private static final String HOST1_ID = "host-id";
  private static final String HOST2_ID = "host-id-2";
  /**
   * Both hosts share this display name, so host nodes can be told apart only by id.
   */
  private static final String HOSTNAME = "hostname";

  private static final String HBASE_SERVICE_NAME = "hbase1";
  private static final String HBASE_SERVICE_DISPLAY_NAME = "my_hbase1";
  /**
   * Role names of the two REGIONSERVER roles in the HBASE service, one on each host.
   */
  private static final String REGIONSERVER1 = "rs1";
  private static final String REGIONSERVER2 = "rs2";


  /**
   * Fixed ClusterInfo that returns the name and display name it was built with.
   */
  private static class TestClusterInfo implements HealthGraph.ClusterInfo {
    private final String name;
    private final String displayName;

    TestClusterInfo(String name, String displayName) {
      this.name = name;
      this.displayName = displayName;
    }

    @Override
    public String getName() {
      return name;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }
  }

  /**
   * Fixed ServiceInfo. serviceType ("HDFS" or "HBASE") selects the subject type that the graph
   * gives the node, as validateHdfsServiceNode and validateHbaseServiceNode assert.
   */
  private static class TestServiceInfo implements HealthGraph.ServiceInfo {
    private final String clusterName;
    private final String displayName;
    private final String serviceName;
    private final String serviceType;
    private final Release version;

    /**
     * The argument order is clusterName, displayName, serviceName. Display name comes before
     * service name, unlike the getter order, so a swap here would change node ids.
     */
    TestServiceInfo(String clusterName, String displayName, String serviceName,
                    String serviceType, Release version) {
      this.clusterName = clusterName;
      this.displayName = displayName;
      this.serviceName = serviceName;
      this.serviceType = serviceType;
      this.version = version;
    }

    @Override
    public String getClusterName() {
      return clusterName;
    }

    @Override
    public String getServiceName() {
      return serviceName;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }

    @Override
    public String getServiceType() {
      return serviceType;
    }

    @Override
    public Release getVersion() {
      return version;
    }
  }

  /**
   * Fixed RoleInfo. serviceName links the role to its service node, and hostId links it to a host
   * node that must exist in the host list.
   */
  private static class TestRoleInfo implements HealthGraph.RoleInfo {
    private final String roleName;
    private final String roleType;
    private final String displayName;
    private final String serviceName;
    private final String hostId;

    /**
     * displayName is the first argument and roleName the second, the reverse of the field order.
     * Every call site in this file passes ROLE_DISPLAY_NAME first.
     */
    TestRoleInfo(String displayName, String roleName, String roleType,
                 String serviceName, String hostID) {
      this.roleName = roleName;
      this.roleType = roleType;
      this.displayName = displayName;
      this.serviceName = serviceName;
      this.hostId = hostID;
    }

    @Override
    public String getServiceName() {
      return serviceName;
    }

    @Override
    public String getHostId() {
      return hostId;
    }

    @Override
    public String getRoleName() {
      return roleName;
    }

    @Override
    public String getDisplayName() {
      return displayName;
    }

    @Override
    public String getRoleType() {
      return roleType;
    }
  }

  /**
   * Fixed HostInfo. clusterName ties the host to the cluster node, and hostId is what roles refer
   * to.
   */
  private static class TestHostInfo implements HealthGraph.HostInfo {
    private final String clusterName;
    private final String hostId;
    private final String hostname;

    TestHostInfo(String clusterName, String hostId, String hostname) {
      this.clusterName = clusterName;
      this.hostId = hostId;
      this.hostname = hostname;
    }

    @Override
    public String getClusterName() {
      return clusterName;
    }

    @Override
    public String getHostId() {
      return hostId;
    }

    @Override
    public String getHostname() {
      return hostname;
    }
  }

  /**
   * Fixed HealthTestSummary that pairs a descriptor with a result colour and a suppressed flag.
   * The suppressed flag is what the analyzer's suppressed and unsuppressed queries split on.
   */
  private static class TestHealthTestSummary implements HealthTestSummary {
    private final HealthTestDescriptor descriptor;
    private final HealthTestResult.Summary summary;
    private final boolean suppressed;

    /**
     * Builds an unsuppressed summary. Most canned checks use this form.
     */
    TestHealthTestSummary(HealthTestDescriptor descriptor,
        HealthTestResult.Summary summary) {
      this(descriptor, summary, false);
    }

    TestHealthTestSummary(HealthTestDescriptor descriptor,
                          HealthTestResult.Summary summary,
                          boolean suppressed) {
      this.descriptor = descriptor;
      this.summary = summary;
      this.suppressed = suppressed;
    }

    @Override
    public HealthTestDescriptor getTestDescriptor() {
      return descriptor;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return summary;
    }

    /**
     * The descriptor itself is returned as the notification producer, so descriptors in these
     * tests must also be NotificationProducers.
     */
    @Override
    public NotificationProducer getNotificationProducer() {
      return descriptor;
    }

    @Override
    public boolean isSuppressed() {
      return suppressed;
    }

    /**
     * Every stub check reports itself suppressible, so only isSuppressed varies between checks.
     */
    @Override
    public boolean isSuppressible() {
      return true;
    }
  }

  /**
   * Returns canned summaries by subject type. List order matters because the validators look up
   * checks by index, and the one suppressed entry per list tests suppression handling.
   */
  private static class TestHealthAccessor implements HealthAccessor {
    @Override
    public ImmutableList<HealthTestSummary> getHealthTestSummaries(
        HealthTestSubject subject) {
      // Role subjects get checks only for NAMENODE and REGIONSERVER. Any other role type falls
      // through to the empty list at the end.
      if (subject.getSubjectType().isRoleSubjectType()) {
        if (MonitoringTypes.NAMENODE_SUBJECT_TYPE.equals(subject.getSubjectType())) {
          // NAMENODE totals: 2 GREEN and 1 RED, none suppressed. testHealthAnalyzerForRoleType
          // asserts these counts.
          return ImmutableList.of(
              new TestHealthTestSummary(HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT,
                  HealthTestResult.Summary.GREEN),
              new TestHealthTestSummary(HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES,
                  HealthTestResult.Summary.GREEN),
              new TestHealthTestSummary(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING,
              HealthTestResult.Summary.RED));
        } else if (MonitoringTypes.REGIONSERVER_SUBJECT_TYPE.equals(subject.getSubjectType())) {
          // Each REGIONSERVER gets GREEN, YELLOW, suppressed YELLOW, then RED. With two region
          // servers the analyzer sees 2 of each unsuppressed colour, plus 2 suppressed YELLOW
          // STORE_FILES results.
          return ImmutableList.of(
              new TestHealthTestSummary(HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE,
                  HealthTestResult.Summary.GREEN),
              new TestHealthTestSummary(HbaseTestDescriptors.REGION_SERVER_FLUSH_QUEUE,
                  HealthTestResult.Summary.YELLOW),
              new TestHealthTestSummary(HbaseTestDescriptors.REGION_SERVER_STORE_FILES,
                  HealthTestResult.Summary.YELLOW, true),
              new TestHealthTestSummary(HbaseTestDescriptors.REGION_SERVER_MEMSTORE_SIZE,
                  HealthTestResult.Summary.RED));
        }
      } else if (subject.getSubjectType().isServiceSubjectType()) {
        // Every service subject type gets this same HDFS-named list, the HBASE service included.
        // That is why validateHbaseServiceNode expects HDFS descriptors. The second entry is
        // suppressed.
        return ImmutableList.of(
            new TestHealthTestSummary(HdfsTestDescriptors.HDFS_CANARY_HEALTH,
                HealthTestResult.Summary.YELLOW),
            new TestHealthTestSummary(HdfsTestDescriptors.HDFS_FREE_SPACE_REMAINING,
                HealthTestResult.Summary.RED, true),
            new TestHealthTestSummary(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING,
                HealthTestResult.Summary.YELLOW));
      } else if (subject.getSubjectType().isHostSubjectType()) {
        // Each host gets YELLOW clock offset, suppressed RED frame errors and RED swapping. Two
        // hosts in hbase1 therefore give YELLOW 2 and RED 2 for the unsuppressed checks.
        return ImmutableList.of(
            new TestHealthTestSummary(HostTestDescriptors.HOST_CLOCK_OFFSET,
                HealthTestResult.Summary.YELLOW),
            new TestHealthTestSummary(HostTestDescriptors.HOST_NETWORK_FRAME_ERRORS,
                HealthTestResult.Summary.RED, true),
            new TestHealthTestSummary(HostTestDescriptors.HOST_MEMORY_SWAPPING,
                HealthTestResult.Summary.RED));
      }
      // Subjects of no known kind, or role types not matched above, get no checks.
      return ImmutableList.of();
    }

    /**
     * Returns a fixed display status per subject type, mirroring the branches of
     * getHealthTestSummaries. Unmatched role types and other subjects get NONE.
     */
    @Override
    public DisplayStatus getDisplayStatus(HealthTestSubject subject) {
      if (subject.getSubjectType().isRoleSubjectType()) {
        if (MonitoringTypes.NAMENODE_SUBJECT_TYPE.equals(subject.getSubjectType())) {
          return DisplayStatus.CONCERNING_HEALTH;
        } else if (MonitoringTypes.REGIONSERVER_SUBJECT_TYPE.equals(subject.getSubjectType())) {
          return DisplayStatus.BAD_HEALTH;
        }
      } else if (subject.getSubjectType().isServiceSubjectType()) {
        return DisplayStatus.STARTING;
      } else if (subject.getSubjectType().isHostSubjectType()) {
        return DisplayStatus.GOOD_HEALTH;
      }
      return DisplayStatus.NONE;
    }
  }

  /**
   * Variant accessor whose HDFS service and host checks are all GREEN and never suppressed. The
   * REGIONSERVER list still has a YELLOW flush queue. testWorstHealthLevel uses it.
   */
  private static class GreenTestHealthAccessor implements HealthAccessor {
    @Override
    public ImmutableList<HealthTestSummary> getHealthTestSummaries(
        HealthTestSubject subject) {
      if (subject.getSubjectType().isRoleSubjectType()) {
        if (MonitoringTypes.NAMENODE_SUBJECT_TYPE.equals(subject.getSubjectType())) {
          return ImmutableList.of(
              new TestHealthTestSummary(HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT,
                  HealthTestResult.Summary.GREEN),
              new TestHealthTestSummary(HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES,
                  HealthTestResult.Summary.GREEN));
        } else if (MonitoringTypes.REGIONSERVER_SUBJECT_TYPE.equals(subject.getSubjectType())) {
          return ImmutableList.of(
              new TestHealthTestSummary(HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE,
                  HealthTestResult.Summary.GREEN),
              new TestHealthTestSummary(HbaseTestDescriptors.REGION_SERVER_FLUSH_QUEUE,
                  HealthTestResult.Summary.YELLOW));
        }
      } else if (subject.getSubjectType().isServiceSubjectType()) {
        return ImmutableList.of(
            new TestHealthTestSummary(HdfsTestDescriptors.HDFS_CANARY_HEALTH,
                HealthTestResult.Summary.GREEN),
            new TestHealthTestSummary(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING,
                HealthTestResult.Summary.GREEN));
      } else if (subject.getSubjectType().isHostSubjectType()) {
        return ImmutableList.of(
            new TestHealthTestSummary(HostTestDescriptors.HOST_CLOCK_OFFSET,
                HealthTestResult.Summary.GREEN),
            new TestHealthTestSummary(HostTestDescriptors.HOST_MEMORY_SWAPPING,
                HealthTestResult.Summary.GREEN));
      }
      return ImmutableList.of();
    }

    @Override
    public DisplayStatus getDisplayStatus(HealthTestSubject subject) {
      // Reports GOOD_HEALTH for every subject, whatever its type.
      return DisplayStatus.GOOD_HEALTH;
    }
  }

  /**
   * Visitor that counts nodes by concrete class; nodes of any other class are ignored. Counters
   * are never reset, so each compute call in the tests uses a new instance.
   */
  private static class CountingTestFunction implements HealthNodeFunction {
    /**
     * Package-visible so tests can read the totals right after compute returns.
     */
    int clustersSeen = 0;
    int servicesSeen = 0;
    int rolesSeen = 0;
    int hostsSeen = 0;

    @Override
    public void processNode(HealthNode node) {
      if (node instanceof ClusterHealthNode) {
        clustersSeen++;
      } else if (node instanceof ServiceHealthNode) {
        servicesSeen++;
      } else if (node instanceof RoleHealthNode) {
        rolesSeen++;
      } else if (node instanceof HostHealthNode) {
        hostsSeen++;
      }
    }
  }

  /**
   * Release given to both services. The role and service validators expect it back from
   * toHealthTestSubject, while hosts report CmReleases.MGMT instead.
   */
  private static final Release VERSION = CdhReleases.CDH3_0_0;

  /**
   * Shared fixture that uses the accessor with mixed results.
   */
  public static HealthGraph createHealthGraph() {
    return createHealthGraph(new TestHealthAccessor());
  }

  /**
   * Builds the fixture: 1 cluster, 2 services, 3 roles and 2 hosts, all in CLUSTER_NAME. The
   * accessor decides the checks and display status that each node is given.
   */
  public static HealthGraph createHealthGraph(HealthAccessor healthAccessor) {

    List<ClusterInfo> clusters = ImmutableList.<ClusterInfo>of(new TestClusterInfo(
        CLUSTER_NAME, CLUSTER_DISPLAY_NAME));

    // HDFS service first, then HBASE, both on VERSION. The type strings "HDFS" and "HBASE" become
    // the HDFS and HBASE subject types.
    List<ServiceInfo> services = ImmutableList.<ServiceInfo>of(new TestServiceInfo(
        CLUSTER_NAME, HDFS_SERVICE_DISPLAY_NAME, HDFS_SERVICE_NAME, "HDFS", VERSION),
        new TestServiceInfo(CLUSTER_NAME, HBASE_SERVICE_DISPLAY_NAME, HBASE_SERVICE_NAME, "HBASE", VERSION));

    // NAMENODE on host 1, REGIONSERVER1 on host 1 and REGIONSERVER2 on host 2. All three share one
    // display name, which only validateNameNodeHealthNode checks.
    List<RoleInfo> roles = ImmutableList.<RoleInfo>of(new TestRoleInfo(ROLE_DISPLAY_NAME,
        ROLE_NAME, "NAMENODE", HDFS_SERVICE_NAME, HOST1_ID),
        new TestRoleInfo(ROLE_DISPLAY_NAME, REGIONSERVER1, "REGIONSERVER", HBASE_SERVICE_NAME,
            HOST1_ID),
        new TestRoleInfo(ROLE_DISPLAY_NAME, REGIONSERVER2, "REGIONSERVER", HBASE_SERVICE_NAME,
            HOST2_ID));

    List<HostInfo> hosts = ImmutableList.<HostInfo>of(
        new TestHostInfo(CLUSTER_NAME, HOST1_ID, HOSTNAME),
        new TestHostInfo(CLUSTER_NAME, HOST2_ID, HOSTNAME));

    // create takes single-pass iterators, so each call needs fresh lists. The fixture builds new
    // ones on every call.
    return HealthGraph.create(clusters.iterator(), services.iterator(), roles.iterator(),
        hosts.iterator(), healthAccessor);
  }

  /**
   * Unfiltered traversal visits every node exactly once. The counts expect two cluster nodes
   * although one ClusterInfo is passed in, and HealthNodeTestingFunction also accepts
   * "__MGMT_CLUSTER_NAME__" as a cluster id.
   */
  @Test
  public void testHealthGraph() {

    HealthGraph graph = createHealthGraph();
    assertNotNull(graph);

    CountingTestFunction function = new CountingTestFunction();
    graph.compute(function);

    assertEquals(2, function.clustersSeen);
    assertEquals(2, function.servicesSeen);
    assertEquals(3, function.rolesSeen);
    assertEquals(2, function.hostsSeen);
  }

  /**
   * A role whose hostId matches no HostInfo must not appear in the graph, while the known host is
   * still built.
   */
  @Test
  public void testRoleOnUnknownHostIsDropped() {
    HealthGraph graph = HealthGraph.create(
        ImmutableList.<ClusterInfo>of(new TestClusterInfo(CLUSTER_NAME, CLUSTER_DISPLAY_NAME))
            .iterator(),
        ImmutableList.<ServiceInfo>of(new TestServiceInfo(CLUSTER_NAME,
            HDFS_SERVICE_DISPLAY_NAME, HDFS_SERVICE_NAME, "HDFS", VERSION)).iterator(),
        ImmutableList.<RoleInfo>of(new TestRoleInfo(ROLE_DISPLAY_NAME, ROLE_NAME, "NAMENODE",
            HDFS_SERVICE_NAME, "unknown-host-id")).iterator(),
        ImmutableList.<HostInfo>of(new TestHostInfo(CLUSTER_NAME, HOST1_ID, HOSTNAME)).iterator(),
        new TestHealthAccessor());

    CountingTestFunction function = new CountingTestFunction();
    graph.compute(function);
    // 0 roles and 1 host, so the dangling role is neither visited nor given a placeholder host.
    assertEquals(0, function.rolesSeen);
    assertEquals(1, function.hostsSeen);
  }

  /**
   * ClusterFilter keeps the named cluster and everything under it: 1 cluster, both services, all 3
   * roles and both hosts. The second cluster node seen unfiltered is dropped.
   */
  @Test
  public void testClusterFilter() {
    HealthGraph graph = createHealthGraph();
    assertNotNull(graph);

    CountingTestFunction function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new ClusterFilter(ImmutableSet.of(CLUSTER_NAME.toString()))));

    assertEquals(1, function.clustersSeen);
    assertEquals(2, function.servicesSeen);
    assertEquals(3, function.rolesSeen);
    assertEquals(2, function.hostsSeen);

    function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new ClusterFilter(ImmutableSet.of("blah"))));

    // An unknown cluster name drops every node. A filter that matches nothing gives an empty
    // traversal rather than an unfiltered one.
    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(0, function.rolesSeen);
    assertEquals(0, function.hostsSeen);
  }

  /**
   * ServiceFilter on HDFS keeps that service, its NAMENODE and host 1, the only host that role
   * runs on. The cluster node itself is not visited.
   */
  @Test
  public void testServiceFilter() {
    HealthGraph graph = createHealthGraph();
    assertNotNull(graph);

    CountingTestFunction function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new ServiceFilter(ImmutableSet.of(HDFS_SERVICE_NAME))));

    assertEquals(0, function.clustersSeen);
    assertEquals(1, function.servicesSeen);
    assertEquals(1, function.rolesSeen);
    assertEquals(1, function.hostsSeen);

    function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new ServiceFilter(ImmutableSet.of("blah"))));

    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(0, function.rolesSeen);
    assertEquals(0, function.hostsSeen);
  }

  /**
   * RoleFilter on the NAMENODE keeps only that role and its host 1, and no service or cluster
   * node.
   */
  @Test
  public void testRoleFilter() {
    HealthGraph graph = createHealthGraph();
    assertNotNull(graph);

    CountingTestFunction function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new RoleFilter(ImmutableSet.of(ROLE_NAME))));

    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(1, function.rolesSeen);
    assertEquals(1, function.hostsSeen);

    function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new RoleFilter(ImmutableSet.of("blah"))));

    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(0, function.rolesSeen);
    assertEquals(0, function.hostsSeen);
  }

  /**
   * With the flag false, HostFilter yields only the named host node and none of the roles on it.
   */
  @Test
  public void testHostFilterWithoutRoles() {
    HealthGraph graph = createHealthGraph();
    assertNotNull(graph);

    CountingTestFunction function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new HostFilter(ImmutableSet.of(HOST1_ID), false)));

    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(0, function.rolesSeen);
    assertEquals(1, function.hostsSeen);

    function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new HostFilter(ImmutableSet.of("blah"), false)));

    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(0, function.rolesSeen);
    assertEquals(0, function.hostsSeen);
  }

  /**
   * With the flag true, HostFilter also yields the roles on the host. Host 1 runs the NAMENODE and
   * REGIONSERVER1, giving 2 roles and 1 host.
   */
  @Test
  public void testHostFilterWithRoles() {
    HealthGraph graph = createHealthGraph();
    assertNotNull(graph);

    CountingTestFunction function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new HostFilter(ImmutableSet.of(HOST1_ID), true)));

    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(2, function.rolesSeen);
    assertEquals(1, function.hostsSeen);

    function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new HostFilter(ImmutableSet.of("blah"), true)));

    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(0, function.rolesSeen);
    assertEquals(0, function.hostsSeen);
  }

  /**
   * HealthCheckFilter keeps only nodes that have a check with a listed descriptor.
   * DATA_NODE_BLOCK_COUNT is returned only for the NAMENODE subject, so 1 role results.
   */
  @Test
  public void testHealthCheckFilter() {
    HealthGraph graph = createHealthGraph();
    assertNotNull(graph);

    CountingTestFunction function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new HealthCheckFilter(ImmutableSet.of(HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT))));

    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(1, function.rolesSeen);
    assertEquals(0, function.hostsSeen);

    function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new HealthCheckFilter(ImmutableSet.of(HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE))));

    // REGION_SERVER_COMPACTION_QUEUE is on both region servers, giving 2 roles and no service or
    // host nodes.
    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(2, function.rolesSeen);
    assertEquals(0, function.hostsSeen);

    function = new CountingTestFunction();
    graph.compute(function, ImmutableList.of(
        new HealthCheckFilter(ImmutableSet.of(HdfsTestDescriptors.HDFS_HA_NAMENODE_HEALTH))));

    // No subject in the accessor returns HDFS_HA_NAMENODE_HEALTH, so nothing is visited.
    assertEquals(0, function.clustersSeen);
    assertEquals(0, function.servicesSeen);
    assertEquals(0, function.rolesSeen);
    assertEquals(0, function.hostsSeen);

  }

  /**
   * Collects node ids into a set, so duplicates collapse and order is lost. Callers test
   * membership only.
   */
  private static Set<String> toIdSet(List<HealthNode> nodes) {
    Set<String> ids = Sets.newHashSet();
    for (HealthNode n : nodes) {
      ids.add(n.getId());
    }
    return ids;
  }

  /**
   * Visitor that asserts the fixture's structure for each node it gets. Any assertion failure
   * propagates out of compute and fails testHealthNodes.
   */
  private static class HealthNodeTestingFunction implements HealthNodeFunction {
    @Override
    public void processNode(HealthNode node) {

      // Cluster nodes are roots: they have no owning nodes. Related-node links are checked only
      // for CLUSTER_NAME, which must reach the HDFS service and host 1.
      if (node instanceof ClusterHealthNode) {
        assertTrue(ImmutableSet.of(CLUSTER_NAME.toString(), "__MGMT_CLUSTER_NAME__").contains(node.getId()));
        assertTrue(
            ImmutableSet.of(CLUSTER_DISPLAY_NAME, "Cloudera Management Services").contains(node.getDisplayName()));
        assertTrue(node.getOwningNodes().isEmpty());
        Set<String> relatedNodeIds = toIdSet(node.getDirectlyRelatedNodes());
        if (node.getId().equals(CLUSTER_NAME.toString())) {
          assertTrue(relatedNodeIds.contains(HDFS_SERVICE_NAME));
          assertTrue(relatedNodeIds.contains(HOST1_ID));
        }
      } else if (node instanceof ServiceHealthNode) {
        // Service nodes are told apart by id, and any id other than the two fixture services fails
        // the test.
        if (HDFS_SERVICE_NAME.equals(node.getId())) {
          validateHdfsServiceNode(node);
        } else if (HBASE_SERVICE_NAME.equals(node.getId())) {
          validateHbaseServiceNode(node);
        } else {
          fail("Unknown service " + node.getId());
        }
      } else if (node instanceof RoleHealthNode) {
        // Role nodes are told apart by the subject type of their HealthTestSubject, not by role
        // name.
        HealthTestSubject subject = node.toHealthTestSubject();
        if (MonitoringTypes.NAMENODE_SUBJECT_TYPE.equals(subject.getSubjectType())) {
          validateNameNodeHealthNode(node);
        } else if (MonitoringTypes.REGIONSERVER_SUBJECT_TYPE.equals(subject.getSubjectType())) {
          validateRegionserverHealthNode(node);
        } else {
          fail("unknown subject type: " + subject);
        }
      } else if (node instanceof HostHealthNode) {
        // Host nodes: the context key is the host id, and the version is MGMT rather than the
        // service release.
        assertTrue(HOST1_ID.equals(node.getId()) || HOST2_ID.equals(node.getId()));
        assertEquals(HOSTNAME, node.getDisplayName());
        HealthTestSubject subject = node.toHealthTestSubject();
        assertEquals(MonitoringTypes.HOST_SUBJECT_TYPE, subject.getSubjectType());
        assertTrue(HOST1_ID.equals(subject.getContextKey()) ||
            HOST2_ID.equals(subject.getContextKey()));
        assertEquals(CmReleases.MGMT, subject.getVersion());

        // Checks keep the accessor's order, and only the second, frame errors, is suppressed.
        assertEquals(3, node.getChecks().size());
        assertEquals(HostTestDescriptors.HOST_CLOCK_OFFSET,
            node.getChecks().get(0).getTestDescriptor());
        assertFalse(node.getChecks().get(0).isSuppressed());
        assertEquals(HostTestDescriptors.HOST_NETWORK_FRAME_ERRORS,
            node.getChecks().get(1).getTestDescriptor());
        assertTrue(node.getChecks().get(1).isSuppressed());
        assertEquals(HostTestDescriptors.HOST_MEMORY_SWAPPING,
            node.getChecks().get(2).getTestDescriptor());
        assertFalse(node.getChecks().get(2).isSuppressed());
        // Host 1 carries two roles from two services and must have 3 owning nodes. Host 2 carries
        // one role and must have 2. The cluster is among the owners in both cases.
        if (HOST1_ID.equals(node.getId())) {
          assertEquals(3, node.getOwningNodes().size());
          Set<String> owningNodeIds = toIdSet(node.getOwningNodes());
          assertTrue(owningNodeIds.contains(CLUSTER_NAME.toString()));
          // Related nodes should contain cluster, as well as the roles running on this host
          Set<String> relatedNodeIds = toIdSet(node.getDirectlyRelatedNodes());
          assertTrue(relatedNodeIds.contains(CLUSTER_NAME.toString()));
          assertTrue(relatedNodeIds.contains(ROLE_NAME));
        } else {
          assertEquals(2, node.getOwningNodes().size());
          Set<String> owningNodeIds = toIdSet(node.getOwningNodes());
          assertTrue(owningNodeIds.contains(CLUSTER_NAME.toString()));
          // Related nodes should contain cluster, as well as the roles running on this host
          Set<String> relatedNodeIds = toIdSet(node.getDirectlyRelatedNodes());
          assertTrue(relatedNodeIds.contains(CLUSTER_NAME.toString()));
          assertTrue(relatedNodeIds.contains(REGIONSERVER2));
        }
      }
    }

    /**
     * Shared by both region servers, so ids and context keys may be either name. Each must have
     * exactly one owner, the HBASE service, and a link to one of the two hosts.
     */
    private void validateRegionserverHealthNode(HealthNode node) {
      HealthTestSubject subject = node.toHealthTestSubject();
      assertTrue(REGIONSERVER1.equals(node.getId()) || REGIONSERVER2.equals(node.getId()));
      assertEquals(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE, subject.getSubjectType());
      assertTrue(REGIONSERVER1.equals(subject.getContextKey()) ||
          REGIONSERVER2.equals(subject.getContextKey()));
      assertEquals(VERSION, subject.getVersion());

      // All four canned checks survive into the node, the suppressed third one included.
      // Suppression is filtered later by the analyzer, not at node build time.
      assertEquals(4, node.getChecks().size());
      assertEquals(HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE,
          node.getChecks().get(0).getTestDescriptor());
      assertFalse(node.getChecks().get(0).isSuppressed());
      assertEquals(HbaseTestDescriptors.REGION_SERVER_FLUSH_QUEUE,
          node.getChecks().get(1).getTestDescriptor());
      assertFalse(node.getChecks().get(1).isSuppressed());
      assertEquals(HbaseTestDescriptors.REGION_SERVER_STORE_FILES,
          node.getChecks().get(2).getTestDescriptor());
      assertTrue(node.getChecks().get(2).isSuppressed());
      assertEquals(HbaseTestDescriptors.REGION_SERVER_MEMSTORE_SIZE,
          node.getChecks().get(3).getTestDescriptor());
      assertFalse(node.getChecks().get(3).isSuppressed());

      assertEquals(1, node.getOwningNodes().size());
      assertEquals(HBASE_SERVICE_NAME, node.getOwningNodes().get(0).getId());
      Set<String> relatedNodeIds = toIdSet(node.getDirectlyRelatedNodes());
      assertTrue(relatedNodeIds.contains(HBASE_SERVICE_NAME));
      assertTrue(relatedNodeIds.contains(HOST1_ID) || relatedNodeIds.contains(HOST2_ID));
    }

    /**
     * The NAMENODE's checks are asserted by descriptor only, and none of them is suppressed in the
     * accessor.
     */
    private void validateNameNodeHealthNode(HealthNode node) {
      HealthTestSubject subject = node.toHealthTestSubject();
      assertEquals(ROLE_NAME, node.getId());
      assertEquals(ROLE_DISPLAY_NAME, node.getDisplayName());
      assertEquals(MonitoringTypes.NAMENODE_SUBJECT_TYPE, subject.getSubjectType());
      assertEquals(ROLE_NAME, subject.getContextKey());
      assertEquals(VERSION, subject.getVersion());

      assertEquals(3, node.getChecks().size());
      assertEquals(HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT,
          node.getChecks().get(0).getTestDescriptor());
      assertEquals(HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES,
          node.getChecks().get(1).getTestDescriptor());
      assertEquals(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING,
          node.getChecks().get(2).getTestDescriptor());

      // One owner, the HDFS service, with links to that service and to host 1.
      assertEquals(1, node.getOwningNodes().size());
      assertEquals(HDFS_SERVICE_NAME, node.getOwningNodes().get(0).getId());
      Set<String> relatedNodeIds = toIdSet(node.getDirectlyRelatedNodes());
      assertTrue(relatedNodeIds.contains(HDFS_SERVICE_NAME));
      assertTrue(relatedNodeIds.contains(HOST1_ID));
    }

    /**
     * The HBASE service node carries the HDFS-named checks because the accessor returns the same
     * list for every service subject. Its related nodes must include both region servers.
     */
    private void validateHbaseServiceNode(HealthNode node) {
      assertEquals(HBASE_SERVICE_NAME, node.getId());
      assertEquals(HBASE_SERVICE_DISPLAY_NAME, node.getDisplayName());
      HealthTestSubject subject = node.toHealthTestSubject();
      assertEquals(MonitoringTypes.HBASE_SUBJECT_TYPE, subject.getSubjectType());
      assertEquals(HBASE_SERVICE_NAME, subject.getContextKey());
      assertEquals(VERSION, subject.getVersion());

      assertEquals(3, node.getChecks().size());

      assertEquals(HdfsTestDescriptors.HDFS_CANARY_HEALTH,
          node.getChecks().get(0).getTestDescriptor());
      assertFalse(node.getChecks().get(0).isSuppressed());
      assertEquals(HdfsTestDescriptors.HDFS_FREE_SPACE_REMAINING,
          node.getChecks().get(1).getTestDescriptor());
      assertTrue(node.getChecks().get(1).isSuppressed());
      assertEquals(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING,
          node.getChecks().get(2).getTestDescriptor());
      assertFalse(node.getChecks().get(2).isSuppressed());

      assertEquals(1, node.getOwningNodes().size());
      assertEquals(CLUSTER_NAME.toString(), node.getOwningNodes().get(0).getId());
      Set<String> relatedNodeIds = toIdSet(node.getDirectlyRelatedNodes());
      assertTrue(relatedNodeIds.contains(CLUSTER_NAME.toString()));
      assertTrue(relatedNodeIds.contains(REGIONSERVER1));
      assertTrue(relatedNodeIds.contains(REGIONSERVER2));
    }

    /**
     * The HDFS service node is owned only by the cluster and must link to the cluster and to the
     * NAMENODE.
     */
    private void validateHdfsServiceNode(HealthNode node) {
      assertEquals(HDFS_SERVICE_NAME, node.getId());
      assertEquals(HDFS_SERVICE_DISPLAY_NAME, node.getDisplayName());
      HealthTestSubject subject = node.toHealthTestSubject();
      assertEquals(MonitoringTypes.HDFS_SUBJECT_TYPE, subject.getSubjectType());
      assertEquals(HDFS_SERVICE_NAME, subject.getContextKey());
      assertEquals(VERSION, subject.getVersion());

      assertEquals(3, node.getChecks().size());

      assertEquals(HdfsTestDescriptors.HDFS_CANARY_HEALTH,
          node.getChecks().get(0).getTestDescriptor());
      assertFalse(node.getChecks().get(0).isSuppressed());
      assertEquals(HdfsTestDescriptors.HDFS_FREE_SPACE_REMAINING,
          node.getChecks().get(1).getTestDescriptor());
      assertTrue(node.getChecks().get(1).isSuppressed());
      assertEquals(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING,
          node.getChecks().get(2).getTestDescriptor());
      assertFalse(node.getChecks().get(2).isSuppressed());

      assertEquals(1, node.getOwningNodes().size());
      assertEquals(CLUSTER_NAME.toString(), node.getOwningNodes().get(0).getId());
      Set<String> relatedNodeIds = toIdSet(node.getDirectlyRelatedNodes());
      assertTrue(relatedNodeIds.contains(CLUSTER_NAME.toString()));
      assertTrue(relatedNodeIds.contains(ROLE_NAME));
    }
  }
  
  /**
   * The assertions all live in HealthNodeTestingFunction, so this test passes only if every
   * visited node matches its expected shape.
   */
  @Test
  public void testHealthNodes() {
    HealthGraph graph = createHealthGraph();
    assertNotNull(graph);

    graph.compute(new HealthNodeTestingFunction());
  }

  /**
   * The analyzer is itself a HealthNodeFunction. A single compute call fills it, and the later
   * getters only read totals.
   */
  @Test
  public void testHealthAnalyzerForRoleType() throws Exception {
    HealthGraph healthGraph = createHealthGraph();
    HealthGraphAnalyzer analyzer = new HealthGraphAnalyzer(true, 1);
    healthGraph.compute(analyzer);

    // NAMENODE has three tests
    assertEquals(3, analyzer.getHealthCheckDetailsForRoleType(HDFS_SERVICE_NAME, "NAMENODE", false).size());
    // 2 green and 1 red
    assertEquals(2, analyzer.getRoleTypeHealthTestsCounts(HDFS_SERVICE_NAME, "NAMENODE").count(HealthTestResult.Summary.GREEN));
    assertEquals(1, analyzer.getRoleTypeHealthTestsCounts(HDFS_SERVICE_NAME, "NAMENODE").count(HealthTestResult.Summary.RED));
    // display status is one
    assertEquals(1, analyzer.getRoleTypeDisplayStatusTotalCounts(HDFS_SERVICE_NAME, "NAMENODE").size());

    // REGIONSERVER has four tests but one of them has to be excluded
    Map<String, Multiset<HealthTestResult.Summary>> healthTestsSummary =
        analyzer.getHealthCheckDetailsForRoleType(HBASE_SERVICE_NAME, "REGIONSERVER", false);
    Map<String, Map<HealthTestResult.Summary, SortedSet<String>>> healthTestsSamples =
        analyzer.getRoleTypeHealthTestAndResultSamples(HBASE_SERVICE_NAME, "REGIONSERVER", false);
    // REGIONSERVER has four descriptors, but STORE_FILES is suppressed on both roles. The
    // unsuppressed view therefore holds 3 descriptor keys.
    assertEquals(3, healthTestsSummary.size());
    validateHealthTestSummary(healthTestsSummary, healthTestsSamples,
        HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE,
        ImmutableMap.of(HealthTestResult.Summary.GREEN, 2,
                        HealthTestResult.Summary.RED, 0,
                        HealthTestResult.Summary.YELLOW, 0));
    validateHealthTestSummary(healthTestsSummary, healthTestsSamples,
        HbaseTestDescriptors.REGION_SERVER_FLUSH_QUEUE,
        ImmutableMap.of(HealthTestResult.Summary.GREEN, 0,
                        HealthTestResult.Summary.RED, 0,
                        HealthTestResult.Summary.YELLOW, 2));
    validateHealthTestSummary(healthTestsSummary, healthTestsSamples,
        HbaseTestDescriptors.REGION_SERVER_MEMSTORE_SIZE,
        ImmutableMap.of(HealthTestResult.Summary.GREEN, 0,
                        HealthTestResult.Summary.RED, 2,
                        HealthTestResult.Summary.YELLOW, 0));
    // Totals summed over both region servers, with the suppressed STORE_FILES left out:
    // COMPACTION_QUEUE gives GREEN 2, FLUSH_QUEUE gives YELLOW 2, MEMSTORE_SIZE gives RED 2.
    assertEquals(2, analyzer.getRoleTypeHealthTestsCounts(HBASE_SERVICE_NAME, "REGIONSERVER").count(HealthTestResult.Summary.GREEN));
    assertEquals(2, analyzer.getRoleTypeHealthTestsCounts(HBASE_SERVICE_NAME, "REGIONSERVER").count(HealthTestResult.Summary.YELLOW));
    assertEquals(2, analyzer.getRoleTypeHealthTestsCounts(HBASE_SERVICE_NAME, "REGIONSERVER").count(HealthTestResult.Summary.RED));
    // display status has two hosts
    assertEquals(2, analyzer.getRoleTypeDisplayStatusTotalCounts(HBASE_SERVICE_NAME, "REGIONSERVER").size());

    // Master role does not exist
    assertEquals(0, analyzer.getRoleTypeDisplayStatusTotalCounts(HBASE_SERVICE_NAME, "MASTER").size());

    // repeat the previous calls but get the suppressed health tests
    healthTestsSummary = analyzer.getHealthCheckDetailsForRoleType(HBASE_SERVICE_NAME, "REGIONSERVER", true);
    healthTestsSamples = analyzer.getRoleTypeHealthTestAndResultSamples(HBASE_SERVICE_NAME, "REGIONSERVER", true);
    // The suppressed view holds only STORE_FILES, YELLOW on both region servers.
    assertEquals(1, healthTestsSummary.size());
    validateHealthTestSummary(healthTestsSummary, healthTestsSamples,
        HbaseTestDescriptors.REGION_SERVER_STORE_FILES,
        ImmutableMap.of(HealthTestResult.Summary.GREEN, 0,
                        HealthTestResult.Summary.RED, 0,
                        HealthTestResult.Summary.YELLOW, 2));
  }

  /**
   * Host totals per service cover the hosts that run that service's roles: hbase1 covers both
   * hosts, and HDFS only host 1.
   */
  @Test
  public void testHealthAnalyzerForHosts() {
    HealthGraph healthGraph = createHealthGraph();
    HealthGraphAnalyzer analyzer = new HealthGraphAnalyzer(true, 1);
    healthGraph.compute(analyzer);

    // tests for Hbase1 hosts (these include host with host-id and host-id-2)
    Map<String, Multiset<HealthTestResult.Summary>> hostsSummary =
        analyzer.getHealthCheckDetailsforHosts("hbase1", false);
    Map<String, Map<HealthTestResult.Summary, SortedSet<String>>> hostsSamples =
        analyzer.getHostsHealthTestAndResultSamples("hbase1", false);
    // CLOCK_OFFSET is YELLOW on each of the two hbase1 hosts, so YELLOW is 2 and the other colours
    // are 0.
    validateHealthTestSummary(hostsSummary, hostsSamples,
        HostTestDescriptors.HOST_CLOCK_OFFSET,
        ImmutableMap.of(HealthTestResult.Summary.GREEN, 0,
                        HealthTestResult.Summary.RED, 0,
                        HealthTestResult.Summary.YELLOW, 2));
    validateHealthTestSummary(hostsSummary, hostsSamples,
        HostTestDescriptors.HOST_MEMORY_SWAPPING,
        ImmutableMap.of(HealthTestResult.Summary.GREEN, 0,
                        HealthTestResult.Summary.RED, 2,
                        HealthTestResult.Summary.YELLOW, 0));
    assertEquals(2, analyzer.getHostsInServiceDisplayStatusTotal("hbase1").size());


    // tests for host-id hosts (Hdfs displays only host-id but hbase runs
    // on host id host id -2)
    hostsSummary = analyzer.getHealthCheckDetailsforHosts(HDFS_SERVICE_NAME, false);
    // no need to re-validate samples for this case
    validateHealthTestSummary(hostsSummary, hostsSamples,
        HostTestDescriptors.HOST_CLOCK_OFFSET,
        ImmutableMap.of(HealthTestResult.Summary.GREEN, 0,
                        HealthTestResult.Summary.RED, 0,
                        HealthTestResult.Summary.YELLOW, 1));
    // For HDFS only host 1 counts, so MEMORY_SWAPPING shows RED 1. The samples checked are still
    // those from the hbase1 query.
    validateHealthTestSummary(hostsSummary, hostsSamples,
        HostTestDescriptors.HOST_MEMORY_SWAPPING,
        ImmutableMap.of(HealthTestResult.Summary.GREEN, 0,
                        HealthTestResult.Summary.RED, 1,
                        HealthTestResult.Summary.YELLOW, 0));

    // One host entry for HDFS, against two for hbase1.
    assertEquals(1, analyzer.getHostsInServiceDisplayStatusTotal(HDFS_SERVICE_NAME).size());

    // repeat the same call but get the suppressed health tests
    hostsSummary = analyzer.getHealthCheckDetailsforHosts("hbase1", true);
    hostsSamples = analyzer.getHostsHealthTestAndResultSamples("hbase1", true);
    // Frame errors is suppressed on both hbase1 hosts, so it appears only in the suppressed view,
    // with RED 2.
    validateHealthTestSummary(hostsSummary, hostsSamples,
        HostTestDescriptors.HOST_NETWORK_FRAME_ERRORS,
        ImmutableMap.of(HealthTestResult.Summary.GREEN, 0,
                        HealthTestResult.Summary.RED, 2,
                        HealthTestResult.Summary.YELLOW, 0));
  }

  /**
   * Both maps are keyed by the descriptor's unique name. For each expected colour the multiset
   * count must match. A colour with a nonzero count must have exactly one sample, and a colour
   * with zero must have no sample key at all. For example, MEMSTORE_SIZE with RED 2 needs
   * count(RED) equal to 2 and one name in the RED sample set.
   */
  private void validateHealthTestSummary(Map<String, Multiset<HealthTestResult.Summary>> testsSummaries,
      Map<String, Map<HealthTestResult.Summary, SortedSet<String>>> healthTestsSamples,
      HealthTestDescriptor desc, Map<HealthTestResult.Summary, Integer> expected) {
    Multiset<HealthTestResult.Summary> summaries = testsSummaries.get(desc.getUniqueName());
    assertNotNull(summaries);
    Map<HealthTestResult.Summary, SortedSet<String>> resultsSamples = healthTestsSamples.get(desc.getUniqueName());
    assertNotNull(resultsSamples);
    for (Map.Entry<HealthTestResult.Summary, Integer> entry : expected.entrySet()) {
      // A zero count means the colour key must be absent from the samples, not present with an
      // empty set.
      if (entry.getValue() > 0) {
        assertTrue(resultsSamples.containsKey(entry.getKey()));
        assertEquals(1, resultsSamples.get(entry.getKey()).size());
      } else {
        assertFalse(resultsSamples.containsKey(entry.getKey()));
      }
      assertEquals((int)entry.getValue(), summaries.count(entry.getKey()));
    }
  }

  /**
   * Uses the green accessor, so the HDFS service and host checks are all GREEN. Both the
   * service-level and cluster host-level worst levels are expected to be DISABLED for either value
   * of the suppressed flag.
   */
  @Test
  public void testWorstHealthLevel() {
    HealthGraph healthGraph = createHealthGraph(new GreenTestHealthAccessor());
    HealthGraphAnalyzer analyzer = new HealthGraphAnalyzer(true, 1);
    healthGraph.compute(analyzer);

    assertEquals(HealthTestResult.Summary.DISABLED,
        analyzer.getWorstCheckLevelForService(HDFS_SERVICE_NAME, false));
    assertEquals(HealthTestResult.Summary.DISABLED,
        analyzer.getWorstCheckLevelForService(HDFS_SERVICE_NAME, true));


    assertEquals(HealthTestResult.Summary.DISABLED,
        analyzer.getWorstHostCheckLevelForCluster(CLUSTER_NAME, false));
    assertEquals(HealthTestResult.Summary.DISABLED,
        analyzer.getWorstHostCheckLevelForCluster(CLUSTER_NAME, true));
  }

  /**
   * A role type with no roles in the service gives an empty map, not null, for both suppressed and
   * unsuppressed queries.
   */
  @Test
  public void testNonExistingRoleType() {
    HealthGraph healthGraph = createHealthGraph();
    HealthGraphAnalyzer analyzer = new HealthGraphAnalyzer(true, 1);
    healthGraph.compute(analyzer);

    Map<String, Multiset<HealthTestResult.Summary>> healthTestsSummary =
        analyzer.getHealthCheckDetailsForRoleType(HBASE_SERVICE_NAME, "ACTIVITYMONITOR", false);
    assertTrue(healthTestsSummary.isEmpty());

    healthTestsSummary =
        analyzer.getHealthCheckDetailsForRoleType(HBASE_SERVICE_NAME, "ACTIVITYMONITOR", true);
    assertTrue(healthTestsSummary.isEmpty());

  }
}
