/*
 * Checks TimeSeriesHierarchyEvaluator.getAncestors against entities that TimeSeriesEntityBuilder
 * creates in the base class's tStore. Each test creates a leaf entity and some of its related
 * entities, then builds an evaluator over tStore and a read-only wrapper of createScmDescriptor's
 * descriptor. Each test then checks the exact size and members of the returned set. The
 * missing-parent tests show that a rack or cluster the host refers to but that was never created
 * is left out of the set, and no error is raised.
 */
package com.wellerix.cmon.tstore;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.KaiserTestBase;

import java.util.Set;

import org.junit.Assert;
import org.junit.Test;

public class TestTimeSeriesHierarchyEvaluator extends KaiserTestBase {

  /**
   * Tests input:
   * Host -- HostDirectory <-- input
   */
  @Test
  public void testHostDirectory() {
    ScmDescriptor descriptor = createScmDescriptor();
    
    // The host refers to rack "rackid" and cluster id 1, the same keys used to create the rack and
    // cluster on the next lines.
    TimeSeriesMetadataStore.TimeSeriesEntity host = TimeSeriesEntityBuilder.getOrCreateHost(tStore, "hostid", "hostname", "rackid", 1L);
    TimeSeriesMetadataStore.TimeSeriesEntity rack = TimeSeriesEntityBuilder.getOrCreateRack(tStore, "rackid");
    TimeSeriesMetadataStore.TimeSeriesEntity cluster = TimeSeriesEntityBuilder.getOrCreateCluster(tStore, 1L, "clusterName", "clusterDisplayName", CdhReleases.CDH5_0_0);
    
    // The directory refers to its host only by the host id string "hostid"; its rack and cluster
    // can only be reached through that host.
    TimeSeriesMetadataStore.TimeSeriesEntity hostDirectory = TimeSeriesEntityBuilder.getOrCreateHostDirectory(tStore, "/dir", "hostid");
    TimeSeriesHierarchyEvaluator evaluator = new TimeSeriesHierarchyEvaluator(tStore, new ReadOnlyScmDescriptorPlus(descriptor));
    
    Set<TimeSeriesMetadataStore.TimeSeriesEntity> ancestors = evaluator.getAncestors(hostDirectory);
    // Three ancestors are expected: the host, plus the rack and cluster reached through it. The
    // directory itself is not counted.
    Assert.assertEquals(3, ancestors.size());
    Assert.assertTrue(ancestors.contains(host));
    Assert.assertTrue(ancestors.contains(rack));
    Assert.assertTrue(ancestors.contains(cluster));
  }

  /**
   * Host can have a missing tstore-entity parent of type Rack.
   * 
   * Tests input:
   * Host -- HostDirectory <-- input
   */
  @Test
  public void testHostDirectoryWithMissingRackParent() {
    ScmDescriptor descriptor = createScmDescriptor();
    
    // The host still names rack "rackid", but no rack entity is created in this test.
    TimeSeriesMetadataStore.TimeSeriesEntity host = TimeSeriesEntityBuilder.getOrCreateHost(tStore, "hostid", "hostname", "rackid", 1L);
    TimeSeriesMetadataStore.TimeSeriesEntity cluster = TimeSeriesEntityBuilder.getOrCreateCluster(tStore, 1L, "clusterName", "clusterDisplayName", CdhReleases.CDH5_0_0);
    
    TimeSeriesMetadataStore.TimeSeriesEntity hostDirectory = TimeSeriesEntityBuilder.getOrCreateHostDirectory(tStore, "/dir", "hostid");
    TimeSeriesHierarchyEvaluator evaluator = new TimeSeriesHierarchyEvaluator(tStore, new ReadOnlyScmDescriptorPlus(descriptor));
    
    Set<TimeSeriesMetadataStore.TimeSeriesEntity> ancestors = evaluator.getAncestors(hostDirectory);
    // Only the host and cluster are returned. The rack that was never created is skipped, and
    // getAncestors does not fail on it.
    Assert.assertEquals(2, ancestors.size());
    Assert.assertTrue(ancestors.contains(host));
    Assert.assertTrue(ancestors.contains(cluster));
  }
  
  /**
   * Host can have a missing tstore-entity parent of type Cluster.
   * 
   * Tests input:
   * Host -- HostDirectory <-- input
   */
  @Test
  public void testHostDirectoryWithMissingClusterParent() {
    ScmDescriptor descriptor = createScmDescriptor();
    
    // The host names cluster id 1, but no cluster entity is created here.
    TimeSeriesMetadataStore.TimeSeriesEntity host = TimeSeriesEntityBuilder.getOrCreateHost(tStore, "hostid", "hostname", "rackid", 1L);
    TimeSeriesMetadataStore.TimeSeriesEntity rack = TimeSeriesEntityBuilder.getOrCreateRack(tStore, "rackid");
    
    TimeSeriesMetadataStore.TimeSeriesEntity hostDirectory = TimeSeriesEntityBuilder.getOrCreateHostDirectory(tStore, "/dir", "hostid");
    TimeSeriesHierarchyEvaluator evaluator = new TimeSeriesHierarchyEvaluator(tStore, new ReadOnlyScmDescriptorPlus(descriptor));
    
    Set<TimeSeriesMetadataStore.TimeSeriesEntity> ancestors = evaluator.getAncestors(hostDirectory);
    Assert.assertEquals(2, ancestors.size());
    Assert.assertTrue(ancestors.contains(host));
    Assert.assertTrue(ancestors.contains(rack));
  }
  
  /**
   * Tests input:
   * FlumeSink <-- input
   * with ancestors FlumeSinkTier, FlumeRole and FlumeService
   */
  @Test
  public void testFlumeComponent() {
    ScmDescriptor descriptor = createScmDescriptor();

    // The role is an AGENT of the FLUME service "serviceName"; its host "hostId" is never created
    // as an entity.
    TimeSeriesMetadataStore.TimeSeriesEntity role = TimeSeriesEntityBuilder.getOrCreateRole(tStore, "roleName", "serviceName", "AGENT", "FLUME", "hostId", "hostName", "roleConfigGroup", "rackId");
    TimeSeriesMetadataStore.TimeSeriesEntity service = TimeSeriesEntityBuilder.getOrCreateService(tStore, "serviceName", "serviceDisplayName", "FLUME", 5L);

    TimeSeriesMetadataStore.TimeSeriesEntity sink = TimeSeriesEntityBuilder.getOrCreateFlumeSink(tStore, "serviceName", "roleName",
        "componentName", "agentName");

    // The tier is created after the sink, yet the evaluator built below still finds it as an
    // ancestor.
    TimeSeriesMetadataStore.TimeSeriesEntity tier = TimeSeriesEntityBuilder.getOrCreateFlumeSinkTier(tStore, "serviceName",
        "componentName", "agentName");
    
    TimeSeriesHierarchyEvaluator evaluator = new TimeSeriesHierarchyEvaluator(tStore, new ReadOnlyScmDescriptorPlus(descriptor));
    Set<TimeSeriesMetadataStore.TimeSeriesEntity> ancestors = evaluator.getAncestors(sink);
    // Exactly three ancestors are expected: the role, the service and the sink tier. The role's
    // host cannot appear, because it does not exist in the store.
    Assert.assertEquals(3, ancestors.size());
    Assert.assertTrue(ancestors.contains(role));
    Assert.assertTrue(ancestors.contains(service));
    Assert.assertTrue(ancestors.contains(tier));
    
  }
}
