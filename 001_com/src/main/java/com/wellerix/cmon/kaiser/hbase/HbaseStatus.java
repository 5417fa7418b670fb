/*
 * Packs an HBase status into Bits using a per-version layout. The layout holds config staleness,
 * master and backup-master health checks, a region-server role-type check and two maintenance-mode
 * entries. Instances come from create, which converts a metrics map, or from Builder.build, which
 * pairs the accumulated bits with the version. NO_STATUS keeps one placeholder per version, and
 * create returns it when the metrics produce no bits.
 */
package com.wellerix.cmon.kaiser.hbase;

import static com.wellerix.cmon.MonitoringTypes.HBASE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.REGIONSERVERS_HEALTHY_MONITOR_PARAMS;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getRoleTypeHealthyCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class HbaseStatus extends AbstractSubjectStatus {
  
  /**
   * Both versions list the same six entries; any new version needs a layout here and a placeholder
   * in NO_STATUS.
   */
  private static final ImmutableMap<Long,Layout> version2layout = 
    ImmutableMap.of( 
      3L, computeLayout(ImmutableList.of(
        CONFIG_STALE,
        new HealthCheck(HbaseTestDescriptors.HBASE_MASTER_HEALTH),
        new HealthCheck(HbaseTestDescriptors.HBASE_BACKUP_MASTERS_HEALTHY),
        new HealthCheck(getRoleTypeHealthyCheck(HBASE_SUBJECT_TYPE,
            REGIONSERVERS_HEALTHY_MONITOR_PARAMS)),
        IN_ACTUAL_MAINTENANCE_MODE,
        IN_EFFECTIVE_MAINTENANCE_MODE
      )),
      4L, computeLayout(ImmutableList.of(
          CONFIG_STALE,
          new HealthCheck(HbaseTestDescriptors.HBASE_MASTER_HEALTH),
          new HealthCheck(HbaseTestDescriptors.HBASE_BACKUP_MASTERS_HEALTHY),
          new HealthCheck(getRoleTypeHealthyCheck(HBASE_SUBJECT_TYPE,
              REGIONSERVERS_HEALTHY_MONITOR_PARAMS)),
          IN_ACTUAL_MAINTENANCE_MODE,
          IN_EFFECTIVE_MAINTENANCE_MODE
      ))
    );

  public static int getRequiredBits() {
    return getRequiredBits(version2layout.values());
  }              
    
  
  public static class Builder extends AbstractSubjectStatus.Builder<HbaseStatus> {
    private final long version;
    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }
    @Override
    public HbaseStatus build() {
      return new HbaseStatus(bits.build(), version);
    }
  }
      
  public final static ImmutableMap<Long, HbaseStatus> NO_STATUS;
  static {
    
    // The Builders here read version2layout, which textual static-initializer order has already
    // filled. Each placeholder has config stale set to false and all health results unknown.
    Builder b3 = new Builder(3L, USABLE_BITS);
    b3.setConfigStale(false);
    b3.setAllHealthResultsUnknown();
    
    Builder b4 = new Builder(4L, USABLE_BITS);
    b4.setConfigStale(false);
    b4.setAllHealthResultsUnknown();
    
    NO_STATUS = ImmutableMap.of(3L, b3.build(), 4L, b4.build());
  }

  public HbaseStatus( Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  /**
   * version must be 3 or 4; otherwise the layout lookup yields null and reading its size throws
   * NullPointerException.
   */
  public static HbaseStatus create(long version, int usable, Map<MetricEnum, Double> metrics) {
    Bits bits = Bits.fromMetrics(version2layout.get(version).size, usable, metrics);
    if (bits == null) {
      return NO_STATUS.get(version);
    } else {
      return new HbaseStatus(bits, version);
    }
  }
}
