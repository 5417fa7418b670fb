package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.google.common.collect.ImmutableList;

import java.util.Map;

/**
 * Represents the status of a cluster by encoding the different potential
 * status descriptors in a bit string. This is a
 * subclass of {@link AbstractSubjectStatus}, and it currently uses only a single status bit.
 * See documentation for {@link AbstractSubjectStatus} for a description of the underlying storage.
 */
public class ClusterStatus extends AbstractSubjectStatus {

  /**
   * Only the actual-maintenance flag is reserved, so the layout is 1 bit. No health checks and no
   * config-stale bit are included.
   */
  private static final Layout layout = computeLayout(ImmutableList.<Reservation>of(
      IN_ACTUAL_MAINTENANCE_MODE));

  public static int getRequiredBits() {
    return layout.size;
  }

  public static class Builder extends AbstractSubjectStatus.Builder<ClusterStatus> {

    public Builder(int usableBits) {
      super(ClusterStatus.layout, usableBits);
    }

    @Override
    public Builder setConfigStale(boolean value) {
      // Cluster status is never considered stale.
      return this;
    }

    @Override
    public ClusterStatus build() {
      return new ClusterStatus(bits.build());
    }
  }

  public ClusterStatus(Bits bits) {
    // Cluster status has no config version; -1 is passed.
    super(bits, -1, layout);
  }

  public static ClusterStatus create(int usableBits, Map<MetricEnum, Double> metrics) {
    Bits bits = Bits.fromMetrics(layout.size, usableBits,
        MetricEnum.SUBJECT_STATUS_1, metrics);
    if (bits == null) {
      // Missing or incomplete status metrics give the shared all-zero NO_STATUS.
      return NO_STATUS;
    }
    return new ClusterStatus(bits);
  }

  @Override
  public boolean isConfigStale() {
    return false;
  }

  /**
   * Declared after layout so that layout is already set when this runs. The layout has no
   * descriptors, so all bits stay zero.
   */
  public static final ClusterStatus NO_STATUS =
      new Builder(ClusterStatus.USABLE_BITS).setAllHealthResultsUnknown().build();
}
