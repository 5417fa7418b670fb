/*
 * Encodes the state of an HBase Thrift server as a bit vector laid out per version: config
 * staleness, actual and effective maintenance mode, commission state, then the Thrift server's
 * five health checks. A static block builds one default status per supported version, with config
 * not stale and every health result unknown, and publishes them in NO_STATUS. create turns a
 * metric map into Bits using the matching layout's size and falls back to that default when no
 * Bits come back. Every layout lookup in Builder, the constructor and create goes through
 * getVersionKey before indexing version2layout.
 */
package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * A bitvector that captures the state of a HbaseThriftServer.
 */
public class HbaseThriftServerStatus extends AbstractSubjectStatus {

  /**
   * Both entries hold identical field lists, so positions such as the file-descriptor check (fifth
   * field) stay the same for either key; any edit here should be made to both lists.
   */
  private static final ImmutableMap<Long, Layout> version2layout = ImmutableMap
      .of(3L, computeLayout(ImmutableList.of(CONFIG_STALE,
          IN_ACTUAL_MAINTENANCE_MODE,
          IN_EFFECTIVE_MAINTENANCE_MODE,
          COMMISSION_STATE,
          new AbstractSubjectStatus.HealthCheck(HbaseTestDescriptors.HBASE_THRIFT_SERVER_FILE_DESCRIPTOR),
          new AbstractSubjectStatus.HealthCheck(HbaseTestDescriptors.HBASE_THRIFT_SERVER_SCM_HEALTH),
          new AbstractSubjectStatus.HealthCheck(HbaseTestDescriptors.HBASE_THRIFT_SERVER_HOST_HEALTH),
          new AbstractSubjectStatus.HealthCheck(HbaseTestDescriptors.HBASE_THRIFT_SERVER_LOG_DIRECTORY_FREE_SPACE),
          new AbstractSubjectStatus.HealthCheck(HbaseTestDescriptors.HBASE_THRIFT_SERVER_UNEXPECTED_EXITS))),
          4L, computeLayout(ImmutableList.of(CONFIG_STALE,
              IN_ACTUAL_MAINTENANCE_MODE,
              IN_EFFECTIVE_MAINTENANCE_MODE,
              COMMISSION_STATE,
              new AbstractSubjectStatus.HealthCheck(HbaseTestDescriptors.HBASE_THRIFT_SERVER_FILE_DESCRIPTOR),
              new AbstractSubjectStatus.HealthCheck(HbaseTestDescriptors.HBASE_THRIFT_SERVER_SCM_HEALTH),
              new AbstractSubjectStatus.HealthCheck(HbaseTestDescriptors.HBASE_THRIFT_SERVER_HOST_HEALTH),
              new AbstractSubjectStatus.HealthCheck(HbaseTestDescriptors.HBASE_THRIFT_SERVER_LOG_DIRECTORY_FREE_SPACE),
              new AbstractSubjectStatus.HealthCheck(HbaseTestDescriptors.HBASE_THRIFT_SERVER_UNEXPECTED_EXITS))));

  public static final ImmutableMap<Long, HbaseThriftServerStatus> NO_STATUS;

  static {
    // Relies on version2layout already being initialized, which holds only because it is declared
    // above this block.
    Builder cdh3 = new Builder(3L, USABLE_BITS);
    cdh3.setConfigStale(false);
    cdh3.setAllHealthResultsUnknown();
    Builder cdh4 = new Builder(4L, USABLE_BITS);
    cdh4.setConfigStale(false);
    cdh4.setAllHealthResultsUnknown();
    NO_STATUS = ImmutableMap.of(3L, cdh3.build(), 4L, cdh4.build());
  }

  /**
   * Covers both entries of version2layout, so callers get one bit count that applies whichever
   * version they later build.
   */
  public static int getRequiredBits() {
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }

  public static class Builder
      extends AbstractSubjectStatus.Builder<HbaseThriftServerStatus> {

    private final long version;

    /**
     * The layout is fixed when the builder is created, and build later passes the same version to
     * the constructor, which looks the layout up again through the same key.
     */
    public Builder(long version, int usableBits) {
      super(version2layout.get(getVersionKey(version)), usableBits);
      this.version = version;
    }

    @Override
    public HbaseThriftServerStatus build() {
      return new HbaseThriftServerStatus(bits.build(), this.version);
    }
  }

  public HbaseThriftServerStatus(Bits bits, long version) {
    super(bits, version, version2layout.get(getVersionKey(version)));
  }

  public static HbaseThriftServerStatus create(long version,
                                             int usableBits,
                                             Map<MetricEnum,Double> metrics) {
    Bits bits = Bits.fromMetrics(version2layout.get(getVersionKey(version)).size, usableBits, metrics);

    // Replaces a missing decode with the shared default, so callers of create receive a status
    // rather than null for a version key in NO_STATUS.
    if (bits == null) {
      return NO_STATUS.get(getVersionKey(version));
    }

    return new HbaseThriftServerStatus(bits, version);
  }
}
