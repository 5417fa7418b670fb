package com.wellerix.cmon.tstore;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.KaiserTestBase;

import org.junit.Assert;
import org.junit.Test;

public class TestTimeSeriesEntityBuilder extends KaiserTestBase {

  /**
   * A builder lookup only finds an entity that is already stored. It never creates one.
   */
  @Test
  public void testBuilder() {
    TimeSeriesEntityBuilder builder = new TimeSeriesEntityBuilder(
        MonitoringTypes.HOST_ENTITY_TYPE);

    // before the entity exists, get will return null
    builder.put(MonitoringTypes.HOST_ID_ATTRIBUTE, "hostId");
    Assert.assertNull(builder.get(rawTStore));

    // now upsert an entity
    TimeSeriesEntityBuilder.getOrCreateHost(rawTStore, "hostId", "hostName",
        TimeSeriesEntityBuilder.NO_RACK_ID,
        TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    Assert.assertNotNull(builder.get(rawTStore));
  }

  /**
   * Test upgrade logic for hostId change 
   */
  @Test
  public void testHostIdUpgradeLogic() {
    TimeSeriesMetadataStore.TimeSeriesEntity host1 = TimeSeriesEntityBuilder.getOrCreateHost(tStore, "legacyHostName1",
        "legacyHostName1", TimeSeriesEntityBuilder.NO_RACK_ID,
        TimeSeriesEntityBuilder.NO_CLUSTER_ID);

    // This simulates an upgrade where 
    // a host id has now been reported
    TimeSeriesMetadataStore.TimeSeriesEntity host2 = TimeSeriesEntityBuilder.getOrCreateHost(tStore, "newHostId1",
    "legacyHostName1", TimeSeriesEntityBuilder.NO_RACK_ID,
    TimeSeriesEntityBuilder.NO_CLUSTER_ID);

    // This should have converted the existing host entity to have
    // the new entity id 
    Assert.assertEquals(host1.getId(), host2.getId());
    
    // A second legacy host gets its own entity, separate from the first.
    TimeSeriesMetadataStore.TimeSeriesEntity host3 = TimeSeriesEntityBuilder.getOrCreateHost(tStore, "legacyHostId2",
        "legacyHostName2", TimeSeriesEntityBuilder.NO_RACK_ID,
        TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    Assert.assertFalse(host1.equals(host3));
  
    // This should NOT have converted the existing host entity to have
    // the new entity id
    TimeSeriesMetadataStore.TimeSeriesEntity host4 = TimeSeriesEntityBuilder.getOrCreateHost(tStore, "newHostId2",
    "legacyHostName2", TimeSeriesEntityBuilder.NO_RACK_ID,
    TimeSeriesEntityBuilder.NO_CLUSTER_ID);
    Assert.assertFalse(host1.equals(host4));
    Assert.assertFalse(host3.equals(host4));
  }
  
  /**
   * A null filesystem type leaves the attribute absent. A later call with a type adds it to the
   * same entity.
   */
  @Test
  public void testFileSystem() {
    TimeSeriesMetadataStore.TimeSeriesEntity entity = TimeSeriesEntityBuilder.getOrCreateFileSystem(tStore, "/var/foo", "rw,noatime", "sda1", "hostid", null);
    Assert.assertFalse(entity.getAttributes().containsKey(MonitoringTypes.FILESYSTEM_TYPE_ATTRIBUTE.getDisplayName()));
    TimeSeriesEntityBuilder.getOrCreateFileSystem(tStore, "/var/foo", "rw,noatime", "sda1", "hostid", "ext3");
    entity = TimeSeriesEntityBuilder.getOrCreateFileSystem(tStore, "/var/foo", "rw,noatime", "sda1", "hostid", "ext3");
    Assert.assertEquals("ext3", entity.getAttributes().get("filesystemType"));
  }
}
