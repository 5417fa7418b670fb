/*
 * Tests TimeSeriesHelper against the tStore inherited from KaiserTestBase in three areas: whether
 * a rack or cluster entity counts as active for a given descriptor, what display name each entity
 * kind gets, and which collection frequency a metric gets for a given entity. Each test first
 * creates its entities with TimeSeriesEntityBuilder's getOrCreate methods. In the display-name
 * tests the parent host, role or service is created before the child entity, and the expected name
 * takes the hostname or service display name from that parent.
 */
package com.wellerix.cmon.kaiser;

import static com.wellerix.cmon.tstore.TimeSeriesEntityBuilder.NO_CLUSTER_ID;
import static com.wellerix.cmon.tstore.TimeSeriesEntityBuilder.getOrCreateCluster;
import static com.wellerix.cmon.tstore.TimeSeriesEntityBuilder.getOrCreateRack;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.descriptors.ClusterDescriptor;
import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;

import org.junit.Test;

public class TestTimeSeriesHelper extends KaiserTestBase
{
  @Test
  public void testIsRackActive() {
    // The rack entity is identified only by "rackId"; whether it is active is decided by the
    // descriptor passed in, not by the store.
    TimeSeriesEntity entity = getOrCreateRack(tStore, "rackId");

    ScmDescriptor descriptor = new ScmDescriptor();

    /* The rack has no hosts.*/
    assertFalse(TimeSeriesHelper.isActiveEntity(entity, new ReadOnlyScmDescriptorPlus(descriptor)));

    // The host's rack id must equal the entity's "rackId"; any other value would leave the rack
    // inactive and fail the next assertion.
    descriptor.addHost(new HostDescriptor.Builder("hostId", "hostname", "ipAddress").setRackId("rackId").build());

    /* The rack has a host now.*/
    assertTrue(TimeSeriesHelper.isActiveEntity(entity, new ReadOnlyScmDescriptorPlus(descriptor)));
  }

  @Test
  public void testIsClusterActive() {
    // The same id, 5, is used for the entity and the ClusterDescriptor below, and that shared id
    // ties the two together.
    Long clusterId = 5L;
    TimeSeriesEntity entity = getOrCreateCluster(tStore, clusterId, "clusterName",
        "clusterDisplayName", CdhReleases.CDH5_0_0);

    ScmDescriptor descriptor = new ScmDescriptor();

    /* The cluster is not in the descriptor. */
    assertFalse(TimeSeriesHelper.isActiveEntity(entity, new ReadOnlyScmDescriptorPlus(descriptor)));

    // Adding a cluster with id 5 is what turns the earlier false result into true.
    descriptor.addCluster(new ClusterDescriptor.Builder(clusterId,
        "clusterName", CdhReleases.CDH5_0_0).build());

    /* The cluster is in the descriptor now. */
    assertTrue(TimeSeriesHelper.isActiveEntity(entity, new ReadOnlyScmDescriptorPlus(descriptor)));
  }

  @Test
  public void testRoleDisplayName() {
    TimeSeriesHelper helper = new TimeSeriesHelper(tStore);

    TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRole(tStore, "roleName",
        "serviceName", "DATANODE", "HDFS", "hostid", "hostname", "roleConfigGroup", "rackId");
    // The role type "DATANODE" appears as "DataNode", followed by the role's hostname in
    // parentheses.
    assertEquals("DataNode (hostname)", helper.constructEntityDisplayName(entity));
  }

  @Test
  public void testHostDirectoryDisplayName() {
    TimeSeriesHelper helper = new TimeSeriesHelper(tStore);

    // The host is registered first; the directory refers to it only by "hostid", yet the expected
    // name carries "hostname" taken from this host.
    TimeSeriesEntityBuilder.getOrCreateHost(tStore, "hostid", "hostname", "rackId", 0L);
    TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateHostDirectory(tStore, "/foo/bar", "hostid");
    assertEquals("/foo/bar (hostname)", helper.constructEntityDisplayName(entity));
  }


  @Test
  public void testRoleDirectoryDisplayName() {
    TimeSeriesHelper helper = new TimeSeriesHelper(tStore);

    // The role supplies the link to a host: the directory names only "roleName", but its display
    // name ends with the role's hostname.
    TimeSeriesEntityBuilder.getOrCreateRole(tStore, "roleName",
        "serviceName", "DATANODE", "HDFS", "hostid", "hostname", "roleConfigGroup", "rackId");
    TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateRoleDirectory(tStore, "/foo/bar", "roleName");
    assertEquals("/foo/bar (hostname)", helper.constructEntityDisplayName(entity));
  }


  @Test
  public void testDiskDisplayName() {
    TimeSeriesHelper helper = new TimeSeriesHelper(tStore);

    TimeSeriesEntityBuilder.getOrCreateHost(tStore, "hostid", "hostname", "rackId", 0L);
    TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateDisk(tStore, "sda", false, "hostid");
    assertEquals("sda (hostname)", helper.constructEntityDisplayName(entity));
  }

  @Test
  public void testFileSystemDisplayName() {
    TimeSeriesHelper helper = new TimeSeriesHelper(tStore);

    TimeSeriesEntityBuilder.getOrCreateHost(tStore, "hostid", "hostname", "rackId", 0L);
    // The display name uses the mount path "/var/foo", not the device "sda1", the options or the
    // filesystem type.
    TimeSeriesEntity entity =
        TimeSeriesEntityBuilder.getOrCreateFileSystem(tStore, "/var/foo", "rw,noatime", "sda1", "hostid", "ext3");
    assertEquals("/var/foo (hostname)", helper.constructEntityDisplayName(entity));
  }

  @Test
  public void testNetworkInterfaceDisplayName() {
    TimeSeriesHelper helper = new TimeSeriesHelper(tStore);

    TimeSeriesEntityBuilder.getOrCreateHost(tStore, "hostid", "hostname", "rackId", 0L);
    TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateNetworkInterface(tStore, "eth0", "hostid");
    assertEquals("eth0 (hostname)", helper.constructEntityDisplayName(entity));
  }

  @Test
  public void testHostDisplayName() {
    TimeSeriesHelper helper = new TimeSeriesHelper(tStore);
    TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateHost(tStore, "hostid", "hostname", "rackId", 0L);
    // A host's own display name is just its hostname, with no parenthesised suffix.
    assertEquals("hostname", helper.constructEntityDisplayName(entity));
  }

  @Test
  public void testSolrCollectionDisplayName() {
    TimeSeriesHelper helper = new TimeSeriesHelper(tStore);

    TimeSeriesEntityBuilder.getOrCreateService(
        tStore, "servicename", "serviceDisplayName", "SOLR", NO_CLUSTER_ID);
    TimeSeriesEntity entity =
        TimeSeriesEntityBuilder.getOrCreateSolrCollection(tStore, "servicename", "collectionName");

    // The suffix is the service display name, not the service name "servicename".
    assertEquals("collectionName (serviceDisplayName)", helper.constructEntityDisplayName(entity));
  }

  @Test
  public void testHTableDisplayName() {
    TimeSeriesHelper helper = new TimeSeriesHelper(tStore);

    TimeSeriesEntityBuilder.getOrCreateService(
        tStore, "servicename", "serviceDisplayName", "HBASE", NO_CLUSTER_ID);
    // Namespace "n1" is created before any table in it.
    TimeSeriesEntityBuilder.getOrCreateHNamespace(tStore, "servicename", "n1");

    TimeSeriesEntity entity =
        TimeSeriesEntityBuilder.getOrCreateHTable(tStore, "servicename", "n1", "t1", false);

    // A table given as "t1" is shown without the namespace prefix.
    assertEquals("t1 (serviceDisplayName)", helper.constructEntityDisplayName(entity));

    entity = TimeSeriesEntityBuilder.getOrCreateHTable(tStore, "servicename", "n1", "n1:t1", false);

    // A table name that already contains "n1:" is shown as given, not prefixed a second time.
    assertEquals("n1:t1 (serviceDisplayName)", helper.constructEntityDisplayName(entity));
  }

  @Test
  public void testYarnQueueDisplayName() {
    TimeSeriesHelper helper = new TimeSeriesHelper(tStore);

    TimeSeriesEntityBuilder.getOrCreateService(
        tStore, "servicename", "serviceDisplayName", "YARN", NO_CLUSTER_ID);

    TimeSeriesEntity entity =
        TimeSeriesEntityBuilder.getOrCreateYarnPool(tStore, "servicename", "schedulerType", "a.b");

    // The dotted pool name "a.b" is shown whole, not split at the dot.
    assertEquals("a.b (serviceDisplayName)", helper.constructEntityDisplayName(entity));
  }

  @Test
  public void testGetCollectionFrequency() {
    TimeSeriesEntity regularEntity =
      TimeSeriesEntityBuilder.getOrCreateRole(tStore, "regular_role_name",
        "serviceName", "NAMENODE", "HDFS", "hostid", "hostname", "roleConfigGroup", "rackId");

    // A Hive metastore role is the one case where the canary interval comes from configuration; it
    // is set up here for the final assertion.
    TimeSeriesEntity metastoreEntity =
      TimeSeriesEntityBuilder.getOrCreateRole(tStore, "metastore_role_name",
        "serviceName", "HIVEMETASTORE", "HIVE", "hostid", "hostname", "roleConfigGroup", "rackId");

    MetricInfo regularMetric = MetricSchema.getCurrentSchema().getMetricInfoByName("fd_open");
    MetricInfo canaryDuration = MetricSchema.getCurrentSchema().getMetricInfoByName("canary_duration");

    // For an ordinary metric on a NAMENODE role, the frequency is just the one in the metric
    // schema.
    assertEquals(regularMetric.getCollectionFrequency(),
      TimeSeriesHelper.getCollectionFrequencyForEntity(regularMetric, regularEntity));

    // Walks every entity type that can source canary_duration except the Hive metastore, and
    // checks that each gets the schema frequency.
    for (TimeSeriesEntityType type :
      canaryDuration.getVersionedMetricSources().keySet()) {
        if (type.equals(MonitoringTypes.HIVEMETASTORE_ENTITY_TYPE)) {
          continue;
        }
      if (type.isRoleType()) {
        // The type is appended to the role name so that getOrCreate makes a new entity for each
        // type rather than returning an earlier one.
        regularEntity =
          TimeSeriesEntityBuilder.getOrCreateRole(tStore, "regular_role_name-" + type.toString(),
            "serviceName", type.getAssociatedRoleType(), type.getAssociatedServiceType(), "hostid",
            "hostname", "roleConfigGroup", "rackId");
      } else {
        regularEntity =
          TimeSeriesEntityBuilder.getOrCreateService(tStore, "regular-server-" + type.toString(),
            "serviceDisplayName", type.getAssociatedServiceType(), NO_CLUSTER_ID);
      }

      assertEquals(canaryDuration.getCollectionFrequency(),
        TimeSeriesHelper.getCollectionFrequencyForEntity(canaryDuration, regularEntity));
    }

    // For the Hive metastore role, canary_duration's frequency is the configured Hive metastore
    // canary interval rather than the schema value.
    assertEquals(CMONConfiguration.getSingleton().getHiveMetastoreCanaryInterval(),
      TimeSeriesHelper.getCollectionFrequencyForEntity(canaryDuration, metastoreEntity));
  }
}
