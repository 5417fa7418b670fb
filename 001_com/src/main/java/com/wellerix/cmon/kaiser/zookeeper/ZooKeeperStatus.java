/*
 * Encodes the status of the ZooKeeper service as bits whose layout depends on the version: version
 * 3 carries an extra current-zxid health check that version 4 lacks. The Builder and the
 * constructor pick the layout by version. create decodes bits from metrics and falls back to the
 * per-version NO_STATUS entry.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ZooKeeperStatus extends AbstractSubjectStatus {

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final Layout layout3 = computeLayout(ImmutableList.of(
      CONFIG_STALE,
      new HealthCheck(ZooKeeperTestDescriptors.ZOOKEEPER_SERVERS_HEALTHY),
      IN_ACTUAL_MAINTENANCE_MODE,
      IN_EFFECTIVE_MAINTENANCE_MODE,
      new HealthCheck(ZooKeeperTestDescriptors.ZOOKEEPER_CURRENT_ZXID),
      new HealthCheck(ZooKeeperTestDescriptors.ZOOKEEPER_QUORUM_HEALTH)
  ));

  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final Layout layout4 = computeLayout(ImmutableList.of(
    CONFIG_STALE,
    new HealthCheck(ZooKeeperTestDescriptors.ZOOKEEPER_SERVERS_HEALTHY),
    IN_ACTUAL_MAINTENANCE_MODE,
    IN_EFFECTIVE_MAINTENANCE_MODE,
    new HealthCheck(ZooKeeperTestDescriptors.ZOOKEEPER_QUORUM_HEALTH)
  ));
  
  /**
   * Only versions 3 and 4 are mapped; get yields null for any other.
   */
  private static final ImmutableMap<Long, Layout> version2layout = ImmutableMap.of(
      3L, layout3,
      4L, layout4);
  
  public static class Builder extends AbstractSubjectStatus.Builder<ZooKeeperStatus> {
    private final long version;
    
    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    @Override
    public ZooKeeperStatus build() {
      return new ZooKeeperStatus(bits.build(), version);
    }    
  }

  public ZooKeeperStatus(Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  /**
   * Takes the requirement over both layouts, since the two hold different entries.
   */
  public static int getRequiredBits() {
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }

  public static final ImmutableMap<Long, ZooKeeperStatus> NO_STATUS;
  static {
    // Runs after version2layout is set, because static initializers follow textual order. There is
    // no server mode here, so only config-stale and the health results are set.
    Builder cdh3 = new Builder(3L, USABLE_BITS);
    cdh3.setConfigStale(false);
    cdh3.setAllHealthResultsUnknown();

    Builder cdh4 = new Builder(4L, USABLE_BITS);
    cdh4.setConfigStale(false);
    cdh4.setAllHealthResultsUnknown();

    NO_STATUS = ImmutableMap.of(
        3L, cdh3.build(), 
        4L, cdh4.build());
  }
  
  public static ZooKeeperStatus create(long version, int usableBits, Map<MetricEnum, Double> metrics) {
    // This overload passes no base status metric to fromMetrics, unlike the create methods of the
    // other two status classes.
    AbstractSubjectStatus.Bits bits = AbstractSubjectStatus.Bits.fromMetrics(
        version2layout.get(version).size, usableBits, metrics);
    if (bits == null) {
      return NO_STATUS.get(version);
    }
    return new ZooKeeperStatus(bits, version);
  }
}
