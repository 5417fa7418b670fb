/*
 * Declares the HBase health test descriptors as constants and gathers a set of them into one
 * immutable list. Most are built with the three-argument constructor and ALL_CDH_VERSIONS; the
 * regions-in-transition test uses the Builder to limit its version scope to
 * RELEASE_RANGE_SINCE_CDH5. The static block runs after the constant initializers above it, in
 * textual order, so each descriptor it adds has already been created.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.Constants;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

public class HbaseTestDescriptors {
  /**
   * Returns the shared list built in the static block; being an ImmutableList it rejects changes,
   * so callers cannot alter it. It holds exactly the eight descriptors added there, in that order.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }

  /**** Cluster health Tests ****/
  // Hbase master
  public static final HealthTestDescriptor HBASE_MASTER_HEALTH =
      new HealthTestDescriptor(MonitoringTypes.HBASE_SUBJECT_TYPE, "HBASE_MASTER_HEALTH",
          HealthTestDescriptor.ALL_CDH_VERSIONS);

  /**** Master health checks ****/
  public static final HealthTestDescriptor MASTER_CANARY_HEALTH =
      new HealthTestDescriptor(MonitoringTypes.MASTER_SUBJECT_TYPE, "MASTER_CANARY_HEALTH",
          HealthTestDescriptor.ALL_CDH_VERSIONS);

  /**
   * Test descriptor for the master regions in transition (RIT) health check.
   */
  public static final HealthTestDescriptor MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD =
      new HealthTestDescriptor.Builder().setSubjectScope(MonitoringTypes.MASTER_SUBJECT_TYPE).
          setUniqueName("MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD").
          setVersionScope(Constants.RELEASE_RANGE_SINCE_CDH5).build();

  /**** RegionServer health checks ****/
  public static final HealthTestDescriptor REGION_SERVER_COMPACTION_QUEUE =
      new HealthTestDescriptor(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE,
          "REGION_SERVER_COMPACTION_QUEUE", HealthTestDescriptor.ALL_CDH_VERSIONS);

  public static final HealthTestDescriptor REGION_SERVER_FLUSH_QUEUE =
      new HealthTestDescriptor(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE,
          "REGION_SERVER_FLUSH_QUEUE", HealthTestDescriptor.ALL_CDH_VERSIONS);

  public static final HealthTestDescriptor REGION_SERVER_STORE_FILES =
      new HealthTestDescriptor(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE,
          "REGION_SERVER_STORE_FILES", HealthTestDescriptor.ALL_CDH_VERSIONS);

  public static final HealthTestDescriptor REGION_SERVER_STORE_FILE_IDX_SIZE =
      new HealthTestDescriptor(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE,
          "REGION_SERVER_STORE_FILE_IDX_SIZE", HealthTestDescriptor.ALL_CDH_VERSIONS);

  public static final HealthTestDescriptor REGION_SERVER_MASTER_CONNECTIVITY =
      new HealthTestDescriptor(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE,
          "REGION_SERVER_MASTER_CONNECTIVITY", HealthTestDescriptor.ALL_CDH_VERSIONS);

  public static final HealthTestDescriptor REGION_SERVER_MEMSTORE_SIZE =
      new HealthTestDescriptor(MonitoringTypes.REGIONSERVER_SUBJECT_TYPE,
          "REGION_SERVER_MEMSTORE_SIZE", HealthTestDescriptor.ALL_CDH_VERSIONS);

  /**** Implementation specific constants ****/
  static final ImmutableList<HealthTestDescriptor> all;
  static {
    // The order of the add calls sets the list order. ImmutableList.Builder throws
    // NullPointerException on a null element, so a descriptor added here must be declared above
    // this block, or its field would still be null when the block runs.
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();
    b.add(HBASE_MASTER_HEALTH);
    b.add(MASTER_CANARY_HEALTH);
    b.add(MASTER_REGIONS_IN_TRANSITION_OVER_THRESHOLD);
    b.add(REGION_SERVER_COMPACTION_QUEUE);
    b.add(REGION_SERVER_FLUSH_QUEUE);
    b.add(REGION_SERVER_STORE_FILE_IDX_SIZE);
    b.add(REGION_SERVER_MASTER_CONNECTIVITY);
    b.add(REGION_SERVER_MEMSTORE_SIZE);
    // build copies the collected elements into the list that getAllDescriptors returns.
    all = b.build();
  }
}
