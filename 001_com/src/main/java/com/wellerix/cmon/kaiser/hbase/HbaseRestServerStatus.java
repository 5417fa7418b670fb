/*
 * Encodes the state of an HBase REST server as a bit vector whose bit positions come from a
 * per-version layout: a config-stale flag, two maintenance-mode flags, commission state, then five
 * health checks. The layout map is built first. The static block then uses Builder to make one
 * default status per version, with config not stale and all health results unknown. create decodes
 * metrics into Bits sized by the version's layout, or returns that default when decoding yields
 * null. Builder, the constructor and create all resolve the layout through getVersionKey, so they
 * agree on which layout a version maps to.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A bitvector that captures the state of a HbaseRestServer.
 */
public class HbaseRestServerStatus extends AbstractSubjectStatus {

  /**
   * Keys 3 and 4 list the same nine fields in the same order, so bits mean the same thing under
   * either key; adding a field to only one entry would make the two layouts differ in size.
   */
  private static final ImmutableMap<Long, Layout> version2layout = ImmutableMap
      .of(3L, computeLayout(ImmutableList.of(CONFIG_STALE,
          IN_ACTUAL_MAINTENANCE_MODE,
          IN_EFFECTIVE_MAINTENANCE_MODE,
          COMMISSION_STATE,
          new HealthCheck(HbaseTestDescriptors.HBASE_REST_SERVER_FILE_DESCRIPTOR),
          new HealthCheck(HbaseTestDescriptors.HBASE_REST_SERVER_SCM_HEALTH),
          new HealthCheck(HbaseTestDescriptors.HBASE_REST_SERVER_HOST_HEALTH),
          new HealthCheck(HbaseTestDescriptors.HBASE_REST_SERVER_LOG_DIRECTORY_FREE_SPACE),
          new HealthCheck(HbaseTestDescriptors.HBASE_REST_SERVER_UNEXPECTED_EXITS))),
          4L, computeLayout(ImmutableList.of(CONFIG_STALE,
              IN_ACTUAL_MAINTENANCE_MODE,
              IN_EFFECTIVE_MAINTENANCE_MODE,
              COMMISSION_STATE,
              new HealthCheck(HbaseTestDescriptors.HBASE_REST_SERVER_FILE_DESCRIPTOR),
              new HealthCheck(HbaseTestDescriptors.HBASE_REST_SERVER_SCM_HEALTH),
              new HealthCheck(HbaseTestDescriptors.HBASE_REST_SERVER_HOST_HEALTH),
              new HealthCheck(HbaseTestDescriptors.HBASE_REST_SERVER_LOG_DIRECTORY_FREE_SPACE),
              new HealthCheck(HbaseTestDescriptors.HBASE_REST_SERVER_UNEXPECTED_EXITS))));

  public static final ImmutableMap<Long, HbaseRestServerStatus> NO_STATUS;

  static {
    // The builders here read version2layout, so this block must stay below that field's
    // declaration: static initializers run in text order, and the map would otherwise still be
    // null.
    Builder cdh3 = new Builder(3L, USABLE_BITS);
    cdh3.setConfigStale(false);
    cdh3.setAllHealthResultsUnknown();
    Builder cdh4 = new Builder(4L, USABLE_BITS);
    cdh4.setConfigStale(false);
    cdh4.setAllHealthResultsUnknown();
    NO_STATUS = ImmutableMap.of(3L, cdh3.build(), 4L, cdh4.build());
  }

  /**
   * Hands every version's layout to the shared helper, so the result takes both the version 3 and
   * version 4 layouts into account.
   */
  public static int getRequiredBits() {
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }

  public static class Builder
      extends AbstractSubjectStatus.Builder<HbaseRestServerStatus> {

    private final long version;

    public Builder(long version, int usableBits) {
      super(version2layout.get(getVersionKey(version)), usableBits);
      this.version = version;
    }

    @Override
    public HbaseRestServerStatus build() {
      return new HbaseRestServerStatus(bits.build(), this.version);
    }
  }

  public HbaseRestServerStatus(Bits bits, long version) {
    super(bits, version, version2layout.get(getVersionKey(version)));
  }

  public static HbaseRestServerStatus create(long version,
                                             int usableBits,
                                             Map<MetricEnum,Double> metrics) {
    Bits bits = Bits.fromMetrics(version2layout.get(getVersionKey(version)).size, usableBits, metrics);

    // A null from fromMetrics is never passed to the constructor; the caller gets the prebuilt
    // default for this version key instead.
    if (bits == null) {
      return NO_STATUS.get(getVersionKey(version));
    }

    return new HbaseRestServerStatus(bits, version);
  }
}
