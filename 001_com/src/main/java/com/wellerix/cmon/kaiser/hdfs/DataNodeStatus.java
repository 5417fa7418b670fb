/*
 * Decodes a data node's status from bits laid out per version: thirteen entries for version 3 and
 * fourteen for version 4. Version 4 swaps the plain connectivity check for the HA connectivity
 * check, adds a block count check and reorders the rest. create turns a metrics map into bits and
 * falls back to a private shared no-status instance when that yields null. Builder fills fields
 * against the same layout. The layout map comes first in the class because the static block's
 * builders read it while the class loads.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class DataNodeStatus extends AbstractSubjectStatus {

  /** Bit layout of the status for each supported CDH version. */
  private static final ImmutableMap<Long, Layout> version2layout = 
          ImmutableMap.of(3L, computeLayout(ImmutableList.of(
                  CONFIG_STALE,
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_CONNECTIVITY),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_FILE_DESCRIPTOR),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_GC_DURATION),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_SCM_HEALTH),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES),
                  
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_HOST_HEALTH),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_WEB_METRIC_COLLECTION),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_LOG_DIRECTORY_FREE_SPACE),
                  IN_ACTUAL_MAINTENANCE_MODE,
                  COMMISSION_STATE,
                  IN_EFFECTIVE_MAINTENANCE_MODE
          )),
          4L, computeLayout(ImmutableList.of(
                  CONFIG_STALE,
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_FILE_DESCRIPTOR),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_GC_DURATION),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_SCM_HEALTH),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_HA_CONNECTIVITY),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES),
                  
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_HOST_HEALTH),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_BLOCK_COUNT),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_WEB_METRIC_COLLECTION),
                  new HealthCheck(HdfsTestDescriptors.DATA_NODE_LOG_DIRECTORY_FREE_SPACE),
                  IN_ACTUAL_MAINTENANCE_MODE,
                  COMMISSION_STATE,
                  IN_EFFECTIVE_MAINTENANCE_MODE
                  )));

  /** No-status instances for each version; used when no status bits can be read from the metrics. */
  private static final ImmutableMap<Long, DataNodeStatus> NO_STATUS;
  static {
    // Must follow version2layout in the source, since static initializers run top to bottom and
    // the Builder constructor reads that map.
    Builder statusBuilder3 = new Builder(3L, USABLE_BITS);
    // The fallback marks configuration as not stale and every health check as unknown.
    statusBuilder3.setConfigStale(false);
    statusBuilder3.setAllHealthResultsUnknown();

    Builder statusBuilder4 = new Builder(4L, USABLE_BITS);
    statusBuilder4.setConfigStale(false);
    statusBuilder4.setAllHealthResultsUnknown();

    // Private here, so the fallback is reachable only through create; its keys must match
    // version2layout or create returns null for a missing version.
    NO_STATUS = ImmutableMap.of(3L, statusBuilder3.build(),
                                4L, statusBuilder4.build());
  }

  public static class Builder extends AbstractSubjectStatus.Builder<DataNodeStatus> {
    private final long version;

    public Builder(long version, int usableBits) {
      // Only 3 and 4 are keys; any other version passes a null layout to the base builder.
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    @Override
    public DataNodeStatus build() {
      // Copies the bits the setters have filled into a new status of this builder's version.
      return new DataNodeStatus(bits.build(), version);
    }
  }

  public DataNodeStatus(Bits bitfields, long version) {
    // The version alone picks the layout, so a status can't be built with another version's
    // layout.
    super(bitfields, version, version2layout.get(version));
  }

  public static DataNodeStatus create(long version, int usableBits,
          Map<MetricEnum, Double> metrics) {
    // For version 4 the version-4 layout's size is read; for an unknown version get returns null
    // and .size throws a NullPointerException.
    Bits bits = Bits.fromMetrics(
            version2layout.get(version).size, usableBits, metrics);
    // Null means no bits came out of the metrics, so the shared fallback is returned: every failed
    // read for one version returns the same object.
    if (bits == null) {
      return NO_STATUS.get(version);
    } else {
      return new DataNodeStatus(bits, version);
    }
  }

  public static int getRequiredBits() {
    // Covers both layouts, so the larger or more demanding one sets the figure the base method
    // works from.
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }
}
