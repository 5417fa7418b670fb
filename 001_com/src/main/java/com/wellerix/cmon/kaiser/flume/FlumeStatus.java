/*
 * Packs a Flume status into Bits under a per-version layout holding config staleness, one
 * role-type health check over the agents and two maintenance-mode entries. create builds a status
 * from a metrics map and falls back to the per-version NO_STATUS placeholder when no bits are
 * produced. Builder accumulates bits, and build wraps them with its version.
 */
package com.wellerix.cmon.kaiser.flume;

import static com.wellerix.cmon.MonitoringTypes.FLUME_AGENTS_HEALTHY_MONITOR_PARAMS;
import static com.wellerix.cmon.MonitoringTypes.FLUME_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getRoleTypeHealthyCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class FlumeStatus extends AbstractSubjectStatus {
  
  /**
   * The role-type check is parameterized by FLUME_AGENTS_HEALTHY_MONITOR_PARAMS; versions 3 and 4
   * use identical entry lists.
   */
  private static final ImmutableMap<Long,Layout> version2layout = 
    ImmutableMap.of( 
      3L, computeLayout(ImmutableList.of(
        CONFIG_STALE,
        new HealthCheck(getRoleTypeHealthyCheck(FLUME_SUBJECT_TYPE,
            FLUME_AGENTS_HEALTHY_MONITOR_PARAMS)),
        IN_ACTUAL_MAINTENANCE_MODE,
        IN_EFFECTIVE_MAINTENANCE_MODE
      )),
      4L, computeLayout(ImmutableList.of(
          CONFIG_STALE,
          new HealthCheck(getRoleTypeHealthyCheck(FLUME_SUBJECT_TYPE,
              FLUME_AGENTS_HEALTHY_MONITOR_PARAMS)),
          IN_ACTUAL_MAINTENANCE_MODE,
          IN_EFFECTIVE_MAINTENANCE_MODE
      ))
    );
    
  public static int getRequiredBits() {
    return getRequiredBits(version2layout.values());
  }              
    
  
  public static class Builder extends AbstractSubjectStatus.Builder<FlumeStatus> {
    private final long version;
    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }
    @Override
    public FlumeStatus build() {
      return new FlumeStatus(bits.build(), version);
    }
  }
      
  public final static ImmutableMap<Long, FlumeStatus> NO_STATUS;
  static {
    
    // Placeholders are built with config stale set to false and every health result unknown.
    // version2layout is already set here because static initializers run in textual order.
    Builder b3 = new Builder(3L, USABLE_BITS);
    b3.setConfigStale(false);
    b3.setAllHealthResultsUnknown();
    
    Builder b4 = new Builder(4L, USABLE_BITS);
    b4.setConfigStale(false);
    b4.setAllHealthResultsUnknown();
    
    NO_STATUS = ImmutableMap.of(3L, b3.build(), 4L, b4.build());
  }

  public FlumeStatus( Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  /**
   * Only 3 and 4 have layouts; for any other version the layout lookup returns null before Bits
   * are built.
   */
  public static FlumeStatus create(long version, int usable, Map<MetricEnum, Double> metrics) {
    Bits bits = Bits.fromMetrics(version2layout.get(version).size, usable, metrics);
    if (bits == null) {
      return NO_STATUS.get(version);
    } else {
      return new FlumeStatus(bits, version);
    }
  }
}
