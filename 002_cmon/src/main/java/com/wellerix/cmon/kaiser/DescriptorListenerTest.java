/*
 * Tests how the service and host descriptor listeners turn a cluster descriptor into time-series
 * store writes. The store is wrapped in a Mockito spy so its real behaviour runs while bulk writes
 * and attribute replacements can be counted. Entities are first seeded with stale attributes
 * directly through tStore, so the seeding is not counted on the spy. The descriptor is then
 * processed once to check that exactly the expected attributes are replaced. It is processed a
 * second time to check that unchanged entities are not rewritten. One test also checks that a host
 * with no cluster still gets host and rack entities.
 */
package com.wellerix.cmon.kaiser;

import static com.wellerix.cmon.MonitoringTypes.CLUSTER_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.DATANODE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HBASE_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HDFS_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HOSTNAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.HOST_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.HOST_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.RACK_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.RACK_ID_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.REGIONSERVER_ENTITY_TYPE;
import static com.wellerix.cmon.MonitoringTypes.ROLE_CONFIG_GROUP_DISPLAY_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.ROLE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.ROLE_TYPE_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.SERVICE_DISPLAY_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.SERVICE_NAME_ATTRIBUTE;
import static com.wellerix.cmon.MonitoringTypes.SERVICE_TYPE_ATTRIBUTE;
import static com.wellerix.cmon.tstore.TimeSeriesEntityBuilder.getOrCreateHost;
import static com.wellerix.cmon.tstore.TimeSeriesEntityBuilder.getOrCreateRole;
import static com.wellerix.cmon.tstore.TimeSeriesEntityBuilder.getOrCreateService;
import static org.junit.Assert.assertNotNull;
import static org.mockito.Matchers.any;
import static org.mockito.Matchers.anyList;
import static org.mockito.Matchers.anyMap;
import static org.mockito.Matchers.anyString;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

import com.wellerix.cmf.descriptors.HostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.descriptors.ServiceDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.CachingTimeSeriesStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Sets;

import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Test;

public class DescriptorListenerTest extends KaiserTestBase {

  @Test
  public void testDescriptorMetricsWritten() {
    CachingTimeSeriesStore spyStore = spy(tStore);
    Instant startTime = Instant.now();
    // times() checks the running total of calls on the spy, so the expected count is kept
    // cumulative rather than reset per step.
    int writeCount = 0;

    // The listener is held through the DescriptorListener interface, so only the interface's
    // processDescriptor is exercised here.
    MetricWritingPollingScmProxy.DescriptorListener smonDescriptorListener = new SMONDescriptorListener(spyStore, ldbSubjectRecordStore);

    // write first time
    smonDescriptorListener.processDescriptor(scmDescriptor, startTime);
    writeCount++;
    verify(spyStore, times(writeCount)).writeBulk(anyList());

    // write again 1hr later - another write
    Instant secondIntervalTime = startTime.plus(Duration.standardHours(1));
    // The descriptor is identical one hour later, yet one more writeBulk is expected: repeated
    // processing at this later instant still produces a bulk write.
    smonDescriptorListener.processDescriptor(scmDescriptor, secondIntervalTime);
    writeCount++;
    verify(spyStore, times(writeCount)).writeBulk(anyList());
  }

  @Test
  public void testHostDescriptorMetricsWritten() {
    CachingTimeSeriesStore spyStore = spy(tStore);
    Instant startTime = Instant.now();

    HMONDescriptorListener hmonDescriptorListener = new HMONDescriptorListener(spyStore, ldbSubjectRecordStore);

    // Force an update to the tStore with different host data
    getOrCreateHost(tStore, "host1", "hostNameToUpdate", "rackIdToUpdate",
        TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    // host1 was seeded with hostname and rack values that differ from the descriptor fixture, so
    // this first run must replace its attributes with the fixture's hostname1.foo.com and /rack1.
    hmonDescriptorListener.processDescriptor(scmDescriptor, startTime);

    // since we're forcing host attributes to be updated, expect that update should happen
    verify(spyStore, times(1)).replaceTimeSeriesEntityAttributes(
        HOST_ENTITY_TYPE, "host1", ImmutableMap.of(
            MonitoringTypes.HOST_ID_ATTRIBUTE.toString(), "host1",
            MonitoringTypes.HOSTNAME_ATTRIBUTE.toString(), "hostname1.foo.com",
            MonitoringTypes.RACK_ID_ATTRIBUTE.toString(), "/rack1"));

    // write again - should be no change
    hmonDescriptorListener.processDescriptor(scmDescriptor, startTime);
    // The same descriptor at the same instant leaves the total replacement count at 1 across any
    // entity and arguments, so attributes that already match are not rewritten.
    verify(spyStore, times(1)).replaceTimeSeriesEntityAttributes(any(TimeSeriesEntityType.class), anyString(),
        anyMap());
  }

  @Test
  public void testHostsWithoutClustersCreated() {
    // A descriptor with a host but no clusters still gets its host and rack entities.
    ScmDescriptor descriptor = new ScmDescriptor();
    // This descriptor has one host with a rack and no services or clusters.
    descriptor.addHost(new HostDescriptor.Builder("host-alone", "hostname-alone.foo.com", "1.1.1.1")
        .setRackId("/rack-alone")
        .build());
    // The real store is used here instead of a spy, because the test checks the entities that end
    // up in the store rather than counting calls.
    new HMONDescriptorListener(tStore, ldbSubjectRecordStore).processDescriptor(
        new ReadOnlyScmDescriptorPlus(descriptor), Instant.now());

    assertNotNull(tStore.lookupTimeSeriesEntity(HOST_ENTITY_TYPE, "host-alone"));
    assertNotNull(tStore.lookupTimeSeriesEntity(RACK_ENTITY_TYPE, "/rack-alone"));
  }

  @Test
  public void testServiceDescriptorMetricsWritten() {
    CachingTimeSeriesStore spyStore = spy(tStore);
    Instant startTime = Instant.now();

    // Create a service monitoring descriptor listener
    SMONDescriptorListener smonDescriptorListener = new SMONDescriptorListener(spyStore, ldbSubjectRecordStore);

    // Force updates to the tStore for service, role and host with different host data
    getOrCreateService(tStore, "my_hbase", "old display name", "HBASE", TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    // Each role and service is seeded with placeholder attributes, so every one of the four
    // entities differs from scmDescriptor and must be replaced exactly once.
    getOrCreateRole(tStore, "my_hbase-REGIONSERVER-7", "nameToUpdate", "REGIONSERVER", "HBASE",
            "hostIdToUpdate", "hostNameToUpdate", "roleConfigGroupToUpdate", "rackIdToUpdate");
    getOrCreateService(tStore, "my_hdfs", "old display name", "HDFS", TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    getOrCreateRole(tStore, "my_hdfs-DATANODE-3", "my_hdfs", "DATANODE", "HDFS",
            "hostIdToUpdate", "hostNameToUpdate", "roleConfigGroupToUpdate", "rackIdToUpdate");

    smonDescriptorListener.processDescriptor(scmDescriptor, startTime);
    // The HBase service was seeded with NO_CLUSTER_ID and an old display name, and it is expected
    // to take cluster id "1" and the fixture's display name.
    verify(spyStore, times(1)).replaceTimeSeriesEntityAttributes(
        HBASE_ENTITY_TYPE, "my_hbase", ImmutableMap.<String, String>builder()
        .put(SERVICE_NAME_ATTRIBUTE.toString(), "my_hbase")
        .put(SERVICE_DISPLAY_NAME_ATTRIBUTE.toString(), "my_hbase_display")
        .put(SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE")
        .put(CLUSTER_ID_ATTRIBUTE.toString(), "1")
        .build());

    // The region server's host, rack and role config group come from the descriptor, with its rack
    // resolved to /default.
    verify(spyStore, times(1)).replaceTimeSeriesEntityAttributes(
        REGIONSERVER_ENTITY_TYPE, "my_hbase-REGIONSERVER-7", ImmutableMap.<String, String>builder()
        .put(ROLE_NAME_ATTRIBUTE.toString(), "my_hbase-REGIONSERVER-7")
        .put(SERVICE_NAME_ATTRIBUTE.toString(), "my_hbase")
        .put(ROLE_TYPE_ATTRIBUTE.toString(), "REGIONSERVER")
        .put(SERVICE_TYPE_ATTRIBUTE.toString(), "HBASE")
        .put(HOST_ID_ATTRIBUTE.toString(), "host2")
        .put(HOSTNAME_ATTRIBUTE.toString(), "hostname2.foo.com")
        .put(RACK_ID_ATTRIBUTE.toString(), "/default")
        .put(ROLE_CONFIG_GROUP_DISPLAY_NAME_ATTRIBUTE.toString(), "my_hbase regionserver base")
        .build());

    // For HDFS, the fixture's display name equals the service name, my_hdfs.
    verify(spyStore, times(1)).replaceTimeSeriesEntityAttributes(
        HDFS_ENTITY_TYPE, "my_hdfs", ImmutableMap.<String, String>builder()
        .put(SERVICE_NAME_ATTRIBUTE.toString(), "my_hdfs")
        .put(SERVICE_DISPLAY_NAME_ATTRIBUTE.toString(), "my_hdfs")
        .put(SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS")
        .put(CLUSTER_ID_ATTRIBUTE.toString(), "1")
        .build());

    // These keys are written as literal strings rather than attribute constants; the map must
    // still match the listener's keys exactly.
    verify(spyStore, times(1)).replaceTimeSeriesEntityAttributes(
        DATANODE_ENTITY_TYPE, "my_hdfs-DATANODE-3", ImmutableMap.<String, String>builder()
        .put("serviceName", "my_hdfs")
        .put("roleName", "my_hdfs-DATANODE-3")
        .put("hostId", "host1")
        .put("hostname", "hostname1.foo.com")
        .put("rackId", "/rack1")
        .put("roleType", "DATANODE")
        .put("serviceType", "HDFS")
        .put("roleConfigGroup", "my_hdfs datanode base")
        .build());

    // Run it again and verify these services, roles and hosts were not written again.
    smonDescriptorListener.processDescriptor(scmDescriptor, startTime);
    // Four is the sum of the four exact calls verified above, so the second pass over the same
    // descriptor replaced nothing.
    verify(spyStore, times(4)).replaceTimeSeriesEntityAttributes(any(TimeSeriesEntityType.class), anyString(),
            anyMap());
  }

  /** Test that the NameService attributes get written to a store. */
  @Test
  public void testNameServiceAttributesUpdated() {
    CachingTimeSeriesStore spyStore = spy(tStore);
    Instant startTime = Instant.now();

    // Create a service monitoring descriptor listener
    SMONDescriptorListener smonDescriptorListener = new SMONDescriptorListener(spyStore, ldbSubjectRecordStore);
    // The seeded entity name joins the service name and nameservice with a colon, which is the key
    // the listener is expected to update.
    getOrCreateService(tStore, "hdfs-name:ns1", "old hdfs display name ns1", "HDFS", 1L);

    ScmDescriptor descriptor = createScmDescriptor();
    descriptor.addService(
        new ServiceDescriptor.Builder("hdfs-name", "hdfs-display-name", "HDFS", CdhReleases.CDH4_0_0)
            .setClusterId(1L)
            .setClusterName("Cluster 1")
            .build());
    // The anonymous override reports nameservice ns1 for every service, so the listener sees one
    // nameservice without the descriptor defining any.
    ReadOnlyScmDescriptorPlus stubbed = new ReadOnlyScmDescriptorPlus(descriptor) {
          /** Return nameService. */
          @Override
          public Set<String> getNameServices(ReadOnlyServiceDescriptor service) {
            return Sets.newHashSet("ns1");
          }
        };

    smonDescriptorListener.processDescriptor(stubbed, startTime);
    // The expected attributes are derived from the service and the nameservice. Display name
    // "hdfs-display-name" plus a space and "ns1" gives "hdfs-display-name ns1". Service name
    // "hdfs-name" plus ":" and "ns1" gives "hdfs-name:ns1". The cluster id 1L is written as the
    // string "1".
    verify(spyStore, times(1)).replaceTimeSeriesEntityAttributes(
        HDFS_ENTITY_TYPE, "hdfs-name:ns1", ImmutableMap.of(
            SERVICE_DISPLAY_NAME_ATTRIBUTE.toString(), "hdfs-display-name ns1",
            SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS",
            SERVICE_NAME_ATTRIBUTE.toString(), "hdfs-name:ns1",
            CLUSTER_ID_ATTRIBUTE.toString(), "1"));
  }
}
