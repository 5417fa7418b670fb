/*
 * Decodes a journal node's status from a bit layout that exists only for version 4. The twelve
 * entries put the stale, maintenance and commission fields first, then the health checks. Most
 * checks come from shared factory methods given the journal node subject type; the edits directory
 * free space check and the sync status check are the journal node's own. create reads bits from
 * metrics or returns a private shared no-status instance, and Builder fills fields against the
 * same layout. Any version other than 4 has no layout at all.
 */
package com.wellerix.cmon.kaiser.hdfs;

import static com.wellerix.cmon.MonitoringTypes.JOURNALNODE_SUBJECT_TYPE;
import static com.wellerix.cmon.MonitoringTypes.JOURNAL_NODE_EDITS_DIRECTORY_FREE_SPACE;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getFileDescriptorCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getHostHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getJavaGCDurationHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getLogDirectoryFreeSpaceHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getProcessHealthCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getRoleDirectoryFreeSpaceCheck;
import static com.wellerix.cmon.kaiser.CommonTestDescriptors.getWebMetricCollectionHealthCheck;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractSubjectStatus;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class JournalNodeStatus extends AbstractSubjectStatus {

  /** Bit layout of the status for each supported CDH version. */
  private static final ImmutableMap<Long, Layout> version2layout = 
          ImmutableMap.of(4L, computeLayout(ImmutableList.of(
                  CONFIG_STALE,
                  IN_ACTUAL_MAINTENANCE_MODE,
                  IN_EFFECTIVE_MAINTENANCE_MODE,
                  COMMISSION_STATE,
                  
                  new HealthCheck(getFileDescriptorCheck(JOURNALNODE_SUBJECT_TYPE)),
                  new HealthCheck(getJavaGCDurationHealthCheck(JOURNALNODE_SUBJECT_TYPE)),
                  new HealthCheck(getProcessHealthCheck(JOURNALNODE_SUBJECT_TYPE)),

                  new HealthCheck(getHostHealthCheck(JOURNALNODE_SUBJECT_TYPE)),
                  new HealthCheck(getWebMetricCollectionHealthCheck(JOURNALNODE_SUBJECT_TYPE)),
                  new HealthCheck(getRoleDirectoryFreeSpaceCheck(JOURNALNODE_SUBJECT_TYPE,
                      JOURNAL_NODE_EDITS_DIRECTORY_FREE_SPACE)),
                  new HealthCheck(getLogDirectoryFreeSpaceHealthCheck(JOURNALNODE_SUBJECT_TYPE)),
                  new HealthCheck(HdfsTestDescriptors.JOURNAL_NODE_SYNC_STATUS)
          )));

  /** No-status instances for each version; used when no status bits can be read from the metrics. */
  private static final ImmutableMap<Long, JournalNodeStatus> NO_STATUS;
  static {
    // Follows the layout map because static initializers run in textual order and the Builder
    // constructor reads that map.
    Builder statusBuilder4 = new Builder(4L, USABLE_BITS);
    // The fallback marks configuration as not stale and every health check as unknown.
    statusBuilder4.setConfigStale(false);
    statusBuilder4.setAllHealthResultsUnknown();

    // Holds only version 4, matching the single key in version2layout.
    NO_STATUS = ImmutableMap.of(4L, statusBuilder4.build());
  }

  public static class Builder extends AbstractSubjectStatus.Builder<JournalNodeStatus> {
    private final long version;

    /**
     * Only version 4 has a layout; any other value hands the base builder a null layout.
     */
    public Builder(long version, int usableBits) {
      super(version2layout.get(version), usableBits);
      this.version = version;
    }

    @Override
    public JournalNodeStatus build() {
      // The new status uses this builder's version, so it reloads the layout the setters worked
      // against.
      return new JournalNodeStatus(bits.build(), version);
    }
  }

  public JournalNodeStatus(Bits bitfields, long version) {
    // With one layout, only version 4 yields a usable status.
    super(bitfields, version, version2layout.get(version));
  }

  public static JournalNodeStatus create(long version, int usableBits,
          Map<MetricEnum, Double> metrics) {
    // Calling create with version 3 throws a NullPointerException here, since get returns null and
    // .size is read from it.
    Bits bits = Bits.fromMetrics(
            version2layout.get(version).size, usableBits, metrics);
    // When no bits are read the caller gets the single shared version-4 fallback, not a new
    // object.
    if (bits == null) {
      return NO_STATUS.get(version);
    } else {
      return new JournalNodeStatus(bits, version);
    }
  }

  public static int getRequiredBits() {
    // With one version in the map, the count comes from the version-4 layout alone.
    return AbstractSubjectStatus.getRequiredBits(version2layout.values());
  }
  
  
}
