/*
 * Encodes the status of a ZooKeeper server as bits laid out by a list of health checks,
 * maintenance and commission flags, and three server-mode flags. Versions 3 and 4 map to the same
 * layout, which both the Builder and the constructor pick through version2layout. The Builder's
 * setZooKeeperServerMode writes the mode as a three-bit code, and getServerMode reads it back with
 * the same table. create decodes bits from metrics and falls back to the per-version NO_STATUS
 * entry when decoding yields null.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import static com.wellerix.cmon.MonitoringTypes.SERVER_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.ZOOKEEPER_SERVER_DATA_DIRECTORY_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.ZOOKEEPER_SERVER_DATA_LOG_DIRECTORY_MONITOR_PARAMS;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getJavaGCDurationHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getRoleDirectoryFreeSpaceCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class ZooKeeperServerStatus extends AbstractSubjectStatus {

  /**
   * Only the constant names are used, as the names of the three status flags in the layout; the
   * enum values themselves are never stored.
   */
  private static enum Status {
    // ZK Server mode is encoded in the following enumerated flags.
    // bit1 bit2 bit3 meaning
    //   0    0    0  UNKNOWN
    //   1    0    0  REPLICATED_FOLLOWER
    //   1    0    1  STANDALONE
    //   1    1    0  REPLICATED_LEADER_ELECTION
    //   1    1    1  REPLICATED_LEADER
    //   0    1    0  NOT_RUNNING
    //   0    1    1  REPLICATED_OBSERVER
    SERVER_MODE_BIT_ONE,
    SERVER_MODE_BIT_TWO,
    SERVER_MODE_BIT_THREE,
  }

  // The same layout is used for both supported versions.
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private static final Layout layout = computeLayout(ImmutableList.of(
      CONFIG_STALE,
      new HealthCheck(getFileDescriptorCheck(SERVER_SUBJECT_TYPE)),
      new HealthCheck(getProcessHealthCheck(SERVER_SUBJECT_TYPE)), 
      new HealthCheck(getHostHealthCheck(SERVER_SUBJECT_TYPE)),
      new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(SERVER_SUBJECT_TYPE)),      
      IN_ACTUAL_MAINTENANCE_MODE,
      new HealthCheck(getJavaGCDurationHealthCheck(SERVER_SUBJECT_TYPE)),
      new HealthCheck(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_MAX_LATENCY),
      new HealthCheck(getRoleDirectoryFreeSpaceCheck(SERVER_SUBJECT_TYPE,
          ZOOKEEPER_SERVER_DATA_DIRECTORY_MONITOR_PARAMS)),
      new HealthCheck(getRoleDirectoryFreeSpaceCheck(SERVER_SUBJECT_TYPE,
          ZOOKEEPER_SERVER_DATA_LOG_DIRECTORY_MONITOR_PARAMS)),
      COMMISSION_STATE,
      IN_EFFECTIVE_MAINTENANCE_MODE,
      new HealthCheck(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP),
      new StatusFlag(Status.SERVER_MODE_BIT_ONE.name()),
      new StatusFlag(Status.SERVER_MODE_BIT_TWO.name()),
      new StatusFlag(Status.SERVER_MODE_BIT_THREE.name()),
      new HealthCheck(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_CONNECTION_COUNT),
      new HealthCheck(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS)
  ));

  /**
   * Both supported versions share one layout. get returns null for any other version, so the
   * Builder, the constructor and create must only be given 3 or 4.
   */
  private static final ImmutableMap<Long, Layout> version2layout = ImmutableMap.of(
      3L, layout,
      4L, layout);
  
  public static class Builder extends AbstractSubjectStatus.Builder<ZooKeeperServerStatus> {
    private final long version;
    
    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }
    
    /**
     * Every branch writes all three mode bits, so calling this again with a different mode fully
     * replaces the earlier code and leaves no stale bits. For example, STANDALONE writes 1, 0, 1.
     * A null mode makes the switch throw NullPointerException.
     */
    public Builder setZooKeeperServerMode(ZooKeeperServerMode serverMode) {
      switch (serverMode) {
      case REPLICATED_LEADER:
        setStatusBit(Status.SERVER_MODE_BIT_ONE.name(), true);
        setStatusBit(Status.SERVER_MODE_BIT_TWO.name(), true);
        setStatusBit(Status.SERVER_MODE_BIT_THREE.name(), true);
        break;
      case REPLICATED_LEADER_ELECTION:
        setStatusBit(Status.SERVER_MODE_BIT_ONE.name(), true);
        setStatusBit(Status.SERVER_MODE_BIT_TWO.name(), true);
        setStatusBit(Status.SERVER_MODE_BIT_THREE.name(), false);
        break;
      case STANDALONE:
        setStatusBit(Status.SERVER_MODE_BIT_ONE.name(), true);
        setStatusBit(Status.SERVER_MODE_BIT_TWO.name(), false);
        setStatusBit(Status.SERVER_MODE_BIT_THREE.name(), true);
        break;
      case REPLICATED_FOLLOWER:
        setStatusBit(Status.SERVER_MODE_BIT_ONE.name(), true);
        setStatusBit(Status.SERVER_MODE_BIT_TWO.name(), false);
        setStatusBit(Status.SERVER_MODE_BIT_THREE.name(), false);
        break;
      case REPLICATED_OBSERVER:
        setStatusBit(Status.SERVER_MODE_BIT_ONE.name(), false);
        setStatusBit(Status.SERVER_MODE_BIT_TWO.name(), true);
        setStatusBit(Status.SERVER_MODE_BIT_THREE.name(), true);
        break;
      case NOT_RUNNING:
        setStatusBit(Status.SERVER_MODE_BIT_ONE.name(), false);
        setStatusBit(Status.SERVER_MODE_BIT_TWO.name(), true);
        setStatusBit(Status.SERVER_MODE_BIT_THREE.name(), false);
        break;
      // UNKNOWN and any enum constant without its own case clear all three bits, which
      // getServerMode reads back as UNKNOWN.
      case UNKNOWN:
      default:
        setStatusBit(Status.SERVER_MODE_BIT_ONE.name(), false);
        setStatusBit(Status.SERVER_MODE_BIT_TWO.name(), false);
        setStatusBit(Status.SERVER_MODE_BIT_THREE.name(), false);
        break;
      }
      return this;
    }

    @Override
    public ZooKeeperServerStatus build() {
      return new ZooKeeperServerStatus(bits.build(), version);
    }    
  }

  public ZooKeeperServerStatus(Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  /**
   * Delegates to the base helper over all versioned layouts, which here hold the same layout
   * twice.
   */
  public static int getRequiredBits() {
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }
  
  /**
   * Keyed by version like version2layout; create returns the matching entry when no bits are
   * decoded.
   */
  public static final ImmutableMap<Long, ZooKeeperServerStatus> NO_STATUS;
  static {
    // This block relies on layout and version2layout already being set. That holds because static
    // initializers run in textual order and both are declared above it. Each default has config
    // not stale, mode UNKNOWN (all three mode bits clear) and every health result unknown.
    Builder cdh3 = new Builder(3L, USABLE_BITS);
    cdh3.setConfigStale(false);
    cdh3.setZooKeeperServerMode(ZooKeeperServerMode.UNKNOWN);
    cdh3.setAllHealthResultsUnknown();
    
    Builder cdh4 = new Builder(4L, USABLE_BITS);
    cdh4.setConfigStale(false);
    cdh4.setZooKeeperServerMode(ZooKeeperServerMode.UNKNOWN);
    cdh4.setAllHealthResultsUnknown();
    
    NO_STATUS = ImmutableMap.of(
        3L, cdh3.build(), 
        4L, cdh4.build());
  }

  /**
   * Defaults the base status metric to SUBJECT_STATUS_1.
   */
  public static ZooKeeperServerStatus create(long version, int usableBits, Map<MetricEnum, Double> metrics) {
    return create(version, usableBits, MetricEnum.SUBJECT_STATUS_1, metrics);
  }
  
  public static ZooKeeperServerStatus create(long version,
                                             int usableBits,
                                             MetricEnum baseStatusMetric,
                                             Map<MetricEnum, Double> metrics) {
    // The bit count comes from the layout for this version. An unsupported version makes the get
    // return null, and the size access then throws NullPointerException.
    AbstractSubjectStatus.Bits bits = AbstractSubjectStatus.Bits.fromMetrics(
        version2layout.get(version).size, usableBits, baseStatusMetric, metrics);
    // A null decode returns the prebuilt default for the version instead of a new instance.
    if (bits == null) {
      return NO_STATUS.get(version);
    }
    return new ZooKeeperServerStatus(bits, version);
  }
  
  /**
   * Decodes the same table the Builder writes. Bit one separates leader, leader-election,
   * standalone and follower from observer, not-running and unknown; bit two then picks the pair,
   * and bit three the member of it. For example, 0,1,1 gives REPLICATED_OBSERVER. The code 0,0,1,
   * which the Builder never writes, still gives UNKNOWN, because bit three is ignored when bits
   * one and two are both clear.
   */
  public ZooKeeperServerMode getServerMode() {
    boolean bitOne = hasStatus(Status.SERVER_MODE_BIT_ONE.name());
    boolean bitTwo = hasStatus(Status.SERVER_MODE_BIT_TWO.name());
    boolean bitThree = hasStatus(Status.SERVER_MODE_BIT_THREE.name());
    
    if (bitOne) {
      if (bitTwo) {
        return bitThree ? ZooKeeperServerMode.REPLICATED_LEADER : ZooKeeperServerMode.REPLICATED_LEADER_ELECTION;
      } else {
        return bitThree ? ZooKeeperServerMode.STANDALONE : ZooKeeperServerMode.REPLICATED_FOLLOWER;
      }
    } else {
      if (bitTwo) {
        return bitThree ? ZooKeeperServerMode.REPLICATED_OBSERVER : ZooKeeperServerMode.NOT_RUNNING;
      } else {
        return ZooKeeperServerMode.UNKNOWN;
      }
    }
  }
}
