/*
 * Stores Impala query runtime profiles through the work details store and reads them back by query
 * id, using the impalaStore and profilesStore set up by the base class. Before writing, the test
 * splits the Impala table's partition at instant 1500, so the stores run with two partitions.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.WorkStoreTestBase;
import com.wellerix.cmon.firehose.CmonAvroUtil;
import com.wellerix.cmon.firehose.ImpalaQuery;
import com.wellerix.cmon.firehose.TestImpalaRuntimeProfile;
import com.wellerix.cmon.firehose.nozzle.AvroImpalaQuery;
import com.wellerix.ipe.rules.ImpalaRuntimeProfile;
import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TestLDBWorkDetailsStore extends WorkStoreTestBase {

  
  @Test
  public void testGettingProfile() throws IOException {
    // The partition manager is taken from the Impala table so a second partition can be added to
    // it.
    LDBPartitionManager<AvroLDBPartition<AvroImpalaQuery>> partitionManager = 
        this.impalaStore.getTable().partitionManager;
    List<LDBPartitionMetadataWrapper> partitions = partitionManager.getAllPartitionMetadata();                                                                                         
    // The first partition now ends at 1500, where the new partition starts; its null end time
    // leaves it open-ended.
    partitions.get(0).setEndTime(new Instant(1500));
    LDBPartitionMetadataWrapper testInfo = new LDBPartitionMetadataWrapper(
        impalaStore.getTableName() , "newPartition",
        new Instant(1500), null, 1, LDBUtils.SCHEMA_TEST_ONLY);
    partitionManager.createAndAddPartitions(ImmutableList.of(testInfo));

    // Create 2 runtime profiles
    ImpalaRuntimeProfile profile1 =
        TestImpalaRuntimeProfile.getRuntimeProfile();
    // Both profiles come from the same test helper.
    ImpalaRuntimeProfile profile2 =
        TestImpalaRuntimeProfile.getRuntimeProfile();
    
    // Get ImpalaQuery from the profiles
    ImpalaQuery query1 = ImpalaQuery.fromProfile(profile1);
    ImpalaQuery query2 = ImpalaQuery.fromProfile(profile2);

    // Persist the details.
    profilesStore.persistDetails(query1,
        CmonAvroUtil.toAvroImpalaRuntimeProfile(profile1));    
    // Each query is stored together with its profile converted to Avro form.
    profilesStore.persistDetails(query2,
        CmonAvroUtil.toAvroImpalaRuntimeProfile(profile2));    
    
    Assert.assertNotNull(profilesStore.getDetails(profile1.getQueryId()));
    Assert.assertNotNull(profilesStore.getDetails(profile2.getQueryId()));
    // An id that was never stored returns null rather than throwing an exception.
    Assert.assertNull(profilesStore.getDetails("BOGUS_PROFILE"));
    
    
  }
  

 
}
