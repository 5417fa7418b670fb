/*
 * Decodes a region server's status from a bit set whose fields are placed by a per-version layout,
 * with layouts for versions 3 and 4 only. Both version lists hold the same nineteen entries in a
 * different order, and each layout is computed from its own ordered list. create reads bits out of
 * a metrics map and, when none come back, returns a shared no-status instance for that version.
 * Builder sets fields one at a time against the same layout. The layout map must be initialized
 * before the static block, because building the no-status instances already reads it.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * Each instance pairs a bit set with a version; the matching layout is always looked up from the
 * version, never passed in by callers.
 */
public class RegionServerStatus extends AbstractSubjectStatus {
  /** Bit layout of the status for each supported CDH version. */
  private static final ImmutableMap<Long, Layout> version2layout = 
          ImmutableMap.of(3L, computeLayout(ImmutableList.of(CONFIG_STALE,
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_CANARY_HEALTH),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_FILE_DESCRIPTOR),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_FLUSH_QUEUE),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_GC_DURATION),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_MASTER_CONNECTIVITY),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_MEMSTORE_SIZE),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_READ_LATENCY),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_SCM_HEALTH),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_STORE_FILE_IDX_SIZE),
                  new DeprectedHealthCheck("REGION_SERVER_STORE_FILES_DEPRECATED_CHECK"),
                  
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_SYNC_LATENCY),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_HOST_HEALTH),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_WEB_METRIC_COLLECTION),
                  new HealthCheck(HbaseTestDescriptors.REGION_SERVER_LOG_DIRECTORY_FREE_SPACE),
                  IN_ACTUAL_MAINTENANCE_MODE,
                  COMMISSION_STATE,
                  IN_EFFECTIVE_MAINTENANCE_MODE)),
                  4L, computeLayout(ImmutableList.of(CONFIG_STALE,
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_COMPACTION_QUEUE),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_FILE_DESCRIPTOR),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_FLUSH_QUEUE),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_GC_DURATION),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_MEMSTORE_SIZE),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_READ_LATENCY),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_SCM_HEALTH),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_STORE_FILE_IDX_SIZE),

                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_SYNC_LATENCY),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_CANARY_HEALTH),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_MASTER_CONNECTIVITY),
                          
                          new DeprectedHealthCheck("REGION_SERVER_STORE_FILES_DEPRECATED_CHECK"),
                          
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_HOST_HEALTH),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_WEB_METRIC_COLLECTION),
                          new HealthCheck(HbaseTestDescriptors.REGION_SERVER_LOG_DIRECTORY_FREE_SPACE),
                          IN_ACTUAL_MAINTENANCE_MODE,
                          COMMISSION_STATE,
                          IN_EFFECTIVE_MAINTENANCE_MODE)));

  /** No-status instances for each version; used when no status bits can be read from the metrics. */
  public static final ImmutableMap<Long, RegionServerStatus> NO_STATUS;
  static {
    // Runs after version2layout is set because static initializers run in textual order; the
    // Builder constructor calls get on that map, so placing this block above the field would fail
    // with a NullPointerException.
    Builder statusBuilder3 = new Builder(3L, USABLE_BITS);
    // The fallback reports configuration as not stale and every health check as unknown, rather
    // than as passing or failing.
    statusBuilder3.setConfigStale(false);
    statusBuilder3.setAllHealthResultsUnknown();

    Builder statusBuilder4 = new Builder(4L, USABLE_BITS);
    statusBuilder4.setConfigStale(false);
    statusBuilder4.setAllHealthResultsUnknown();

    // Keys must match those of version2layout: create looks up NO_STATUS with the same version it
    // used for the layout, and a version missing here would make create return null.
    NO_STATUS = ImmutableMap.of(3L, statusBuilder3.build(),
            4L, statusBuilder4.build());
  }

  public static class Builder extends AbstractSubjectStatus.Builder<RegionServerStatus> {
    /**
     * Kept because build must hand the version to the status constructor; the base builder
     * receives only the layout.
     */
    private final long version;

    public Builder(long version, int usableBits) {
      // version must be 3 or 4; any other key makes get return null, and that null layout goes to
      // the base builder.
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    @Override
    public RegionServerStatus build() {
      // bits is the base builder's field, filled by the setters called beforehand; the new status
      // gets this builder's version and so reloads the same layout.
      return new RegionServerStatus(bits.build(), version);
    }
  }

  public RegionServerStatus(Bits bitfields, long version) {
    // Looking the layout up from the version keeps the bits and the layout from ever belonging to
    // different versions.
    super(bitfields, version, version2layout.get(version));
  }

  /**
   * usableBits is passed straight to Bits.fromMetrics along with the metrics map.
   */
  public static RegionServerStatus create(long version, int usableBits,
          Map<MetricEnum, Double> metrics) {
    // The layout's size tells fromMetrics how many fields to read; an unsupported version makes
    // get return null, and the .size access throws a NullPointerException before any metric is
    // read.
    Bits bits = Bits.fromMetrics(
            version2layout.get(version).size, usableBits, metrics);
    // A null result means no bits were read. Instead of a partial status the caller gets the
    // shared fallback, so two failed reads for version 3 both return the same NO_STATUS.get(3L)
    // object.
    if (bits == null) {
      return NO_STATUS.get(version);
    } else {
      return new RegionServerStatus(bits, version);
    }
  }

  public static int getRequiredBits() {
    // Every version's layout goes into the base calculation, so adding a version or lengthening
    // any list can change the count returned here.
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }
  
  
}
