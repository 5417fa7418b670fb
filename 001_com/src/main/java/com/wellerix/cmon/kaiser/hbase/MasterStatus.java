/*
 * Packs an HBase master status into Bits under a per-version layout. Besides config staleness,
 * health checks, and maintenance and commission entries, the layout holds two status flags that
 * encode the master mode. Builder.setMode writes those two flags and getMode reads them back
 * through the same truth table, so the two methods must change together. Statuses come from
 * create, which converts a metrics map and falls back to the per-version NO_STATUS placeholder
 * when no bits result, or from Builder.build.
 */
package com.wellerix.cmon.kaiser.hbase;

import static com.wellerix.cmon.MonitoringTypes.MASTER_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getJavaGCDurationHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getWebMetricCollectionHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class MasterStatus extends AbstractSubjectStatus {
  
  /**
   * Names of the two status flags. Their name() strings are the keys shared by the layout,
   * setStatusBit and hasStatus, so renaming a constant changes the key everywhere at once.
   */
  private static enum Status {
    MASTER_MODE_BIT_ONE,
    MASTER_MODE_BIT_TWO
    ;
  }
  
  /**
   * Only versions 3 and 4 are mapped, and both pass the same thirteen entries.
   */
  private final static ImmutableMap<Long,Layout> version2layout = 
    ImmutableMap.of( 
      3L, computeLayout(ImmutableList.of(
        CONFIG_STALE,
        new StatusFlag(Status.MASTER_MODE_BIT_ONE.name()),
        new StatusFlag(Status.MASTER_MODE_BIT_TWO.name()),
        new HealthCheck(HbaseTestDescriptors.MASTER_CANARY_HEALTH),
        new HealthCheck(getFileDescriptorCheck(MASTER_SUBJECT_TYPE)),
        new HealthCheck(getJavaGCDurationHealthCheck(MASTER_SUBJECT_TYPE)),
        new HealthCheck(getProcessHealthCheck(MASTER_SUBJECT_TYPE)),
        new HealthCheck(getHostHealthCheck(MASTER_SUBJECT_TYPE)),
        new HealthCheck(getWebMetricCollectionHealthCheck(MASTER_SUBJECT_TYPE)),
        new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(MASTER_SUBJECT_TYPE)),
        IN_ACTUAL_MAINTENANCE_MODE,
        COMMISSION_STATE,
        IN_EFFECTIVE_MAINTENANCE_MODE
      )),
      4L, computeLayout(ImmutableList.of(
          CONFIG_STALE,
          new StatusFlag(Status.MASTER_MODE_BIT_ONE.name()),
          new StatusFlag(Status.MASTER_MODE_BIT_TWO.name()),
          new HealthCheck(HbaseTestDescriptors.MASTER_CANARY_HEALTH),
          new HealthCheck(getFileDescriptorCheck(MASTER_SUBJECT_TYPE)),
          new HealthCheck(getJavaGCDurationHealthCheck(MASTER_SUBJECT_TYPE)),
          new HealthCheck(getProcessHealthCheck(MASTER_SUBJECT_TYPE)),
          new HealthCheck(getHostHealthCheck(MASTER_SUBJECT_TYPE)),
          new HealthCheck(getWebMetricCollectionHealthCheck(MASTER_SUBJECT_TYPE)),
          new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(MASTER_SUBJECT_TYPE)),
          IN_ACTUAL_MAINTENANCE_MODE,
          COMMISSION_STATE,
          IN_EFFECTIVE_MAINTENANCE_MODE
     ))
   );
    
  public static int getRequiredBits() {
    return getRequiredBits(version2layout.values());
  }              
    
  
  public static class Builder extends AbstractSubjectStatus.Builder<MasterStatus> {
    private final long version;
    
    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }
    
    /**
     * Encodes mode as (bit one, bit two): ACTIVE is (true, true), BACKUP is (true, false),
     * NOT_RUNNING is (false, true), and UNKNOWN or any other value is (false, false). Both bits
     * are always written, so a later call fully replaces an earlier one. A null mode throws
     * NullPointerException from the switch.
     */
    public Builder setMode(MasterRoleStatus mode) {
      switch (mode) {
      case ACTIVE:
        setStatusBit(Status.MASTER_MODE_BIT_ONE.name(), true);
        setStatusBit(Status.MASTER_MODE_BIT_TWO.name(), true);
        break;
      case BACKUP:
        setStatusBit(Status.MASTER_MODE_BIT_ONE.name(), true);
        setStatusBit(Status.MASTER_MODE_BIT_TWO.name(), false);
        break;
      case NOT_RUNNING: 
        setStatusBit(Status.MASTER_MODE_BIT_ONE.name(), false);
        setStatusBit(Status.MASTER_MODE_BIT_TWO.name(), true);
        break;
      case UNKNOWN: // fall-through
      default:
        setStatusBit(Status.MASTER_MODE_BIT_ONE.name(), false);
        setStatusBit(Status.MASTER_MODE_BIT_TWO.name(), false);
        break;
      }
      
      return this;
    }
    
    @Override
    public MasterStatus build() {
      return new MasterStatus(bits.build(), version);
    }
  }
  
  public final static ImmutableMap<Long, MasterStatus> NO_STATUS;
  static {
    
    // Placeholders clear both mode bits through setMode(UNKNOWN), the pattern that getMode reads
    // as UNKNOWN. version2layout is already set because static initializers run in textual order.
    Builder b3 = new Builder(3L, USABLE_BITS);
    b3.setConfigStale(false);
    b3.setMode(MasterRoleStatus.UNKNOWN);
    b3.setAllHealthResultsUnknown();
    
    Builder b4 = new Builder(4L, USABLE_BITS);
    b4.setConfigStale(false);
    b4.setMode(MasterRoleStatus.UNKNOWN);
    b4.setAllHealthResultsUnknown();
    
    NO_STATUS = ImmutableMap.of(3L, b3.build(), 4L, b4.build());
  }

  public MasterStatus( Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  /**
   * version must be 3 or 4; any other value finds no layout, and reading its size throws
   * NullPointerException.
   */
  public static MasterStatus create(long version, int usable, Map<MetricEnum, Double> metrics) {
    Bits bits = Bits.fromMetrics(version2layout.get(version).size, usable, metrics);
    if (bits == null) {
      return NO_STATUS.get(version);
    } else {
      return new MasterStatus(bits, version);
    }
  }
  
  /**
   * Mode is what getMode returns, while setMode takes MasterRoleStatus. The two enums are paired
   * by constant name, and each Mode carries a resource id string.
   */
  public static enum Mode {
    BACKUP("label.masterStatus.backup"),
    ACTIVE("label.masterStatus.active"),
    UNKNOWN("label.masterStatus.unknown"),
    NOT_RUNNING("label.masterStatus.not_running")
    ;
    public final String resourceId;
    private Mode(String resourceId) {
      this.resourceId = resourceId;
    }
  }
  
  /**
   * Inverse of setMode's table: for example, bit one set and bit two clear yields BACKUP, and both
   * clear yields UNKNOWN.
   */
  public Mode getMode() {
    boolean bitOne = hasStatus(Status.MASTER_MODE_BIT_ONE.name()); 
    boolean bitTwo = hasStatus(Status.MASTER_MODE_BIT_TWO.name());
    if (bitOne) {
      return bitTwo ? Mode.ACTIVE : Mode.BACKUP;
    } else {
      return bitTwo ? Mode.NOT_RUNNING : Mode.UNKNOWN;
    }
  }
}
