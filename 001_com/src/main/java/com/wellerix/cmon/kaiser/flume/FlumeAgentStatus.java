/*
 * Builds and decodes an agent status packed into Bits, using a layout chosen by version from
 * version2layout. The layout holds config staleness, four common health checks, and
 * maintenance-mode and commission-state entries. Statuses come from create, which turns a metrics
 * map into Bits, or from Builder, whose build wraps its accumulated bits with the version.
 * NO_STATUS holds one prebuilt placeholder per version, and create returns it when the metrics
 * yield no bits.
 */
package com.wellerix.cmon.kaiser.flume;

import static com.wellerix.cmon.MonitoringTypes.AGENT_SUBJECT_TYPE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class FlumeAgentStatus extends AbstractSubjectStatus {
  
  /**
   * Versions 3 and 4 pass identical entry lists to computeLayout, and no other version is mapped;
   * a new version needs an entry here and a placeholder in NO_STATUS below.
   */
  private static final ImmutableMap<Long,Layout> version2layout = 
    ImmutableMap.of( 
      3L, computeLayout(ImmutableList.of(
        CONFIG_STALE,
        new HealthCheck(getFileDescriptorCheck(AGENT_SUBJECT_TYPE)),
        new HealthCheck(getProcessHealthCheck(AGENT_SUBJECT_TYPE)),
        new HealthCheck(getHostHealthCheck(AGENT_SUBJECT_TYPE)),
        new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(AGENT_SUBJECT_TYPE)),
        IN_ACTUAL_MAINTENANCE_MODE,
        COMMISSION_STATE,
        IN_EFFECTIVE_MAINTENANCE_MODE
      )),
      4L, computeLayout(ImmutableList.of(
          CONFIG_STALE,
          new HealthCheck(getFileDescriptorCheck(AGENT_SUBJECT_TYPE)),
          new HealthCheck(getProcessHealthCheck(AGENT_SUBJECT_TYPE)),
          new HealthCheck(getHostHealthCheck(AGENT_SUBJECT_TYPE)),
          new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(AGENT_SUBJECT_TYPE)),
          IN_ACTUAL_MAINTENANCE_MODE,
          COMMISSION_STATE,
          IN_EFFECTIVE_MAINTENANCE_MODE
      ))
    );
    
  /**
   * Passes every versioned layout to the inherited helper, so adding a version here can change the
   * result.
   */
  public static int getRequiredBits() {
    return getRequiredBits(version2layout.values());
  }              
    
  
  public static class Builder extends AbstractSubjectStatus.Builder<FlumeAgentStatus> {
    private final long version;
    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }
    @Override
    public FlumeAgentStatus build() {
      return new FlumeAgentStatus(bits.build(), version);
    }
  }
      
  public final static ImmutableMap<Long, FlumeAgentStatus> NO_STATUS;
  static {
    
    // This code runs after version2layout is initialized because static initializers execute in
    // textual order; moving the map below this block would leave it null when the Builders look up
    // their layouts.
    Builder b3 = new Builder(3L, USABLE_BITS);
    b3.setConfigStale(false);
    b3.setAllHealthResultsUnknown();
    
    Builder b4 = new Builder(4L, USABLE_BITS);
    b4.setConfigStale(false);
    b4.setAllHealthResultsUnknown();
    
    NO_STATUS = ImmutableMap.of(3L, b3.build(), 4L, b4.build());
  }

  public FlumeAgentStatus( Bits bits, long version) {
    super(bits, version, version2layout.get(version));
  }

  /**
   * version must be 3 or 4; any other value makes the layout lookup return null, and reading size
   * from it throws NullPointerException.
   */
  public static FlumeAgentStatus create(long version, int usable, Map<MetricEnum, Double> metrics) {
    Bits bits = Bits.fromMetrics(version2layout.get(version).size, usable, metrics);
    if (bits == null) {
      return NO_STATUS.get(version);
    } else {
      return new FlumeAgentStatus(bits, version);
    }
  }

}
