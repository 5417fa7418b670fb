/*
 * Holds mutable records for polled HDFS state: service-wide capacity figures, a NameNode's
 * safe-mode state, and a base for per-DataNode capacity keyed by role and hostname. Constructors
 * reject null identifiers, and the boxed capacity fields stay null until a caller assigns them.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeSafeModeStatus;
import com.google.common.base.Preconditions;

/**
 * Provide basic container classes for polled HDFS status
 */
public abstract class AbstractHdfsPolledStatus {

  protected static class HdfsStatus {
    public final String serviceName;
    public Long capacity;
    public Long capacityUsed;
    public Long capacityUsedNonHdfs;

    public HdfsStatus(String serviceName) {
      Preconditions.checkNotNull(serviceName);
      this.serviceName = serviceName;
    }
  }

  protected static class NameNodeStatus {
    public final ReadOnlyRoleDescriptor role;
    /**
     * Starts as UNKNOWN so a status that was never updated still has a non-null safe-mode value.
     */
    public NameNodeSafeModeStatus safeModeStatus = NameNodeSafeModeStatus.UNKNOWN;

    public NameNodeStatus(ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(role);
      this.role = role;
    }
  }

  protected static abstract class AbstractDataNodeStatus {

    public final String hostname;
    public final ReadOnlyRoleDescriptor role;
    public Long capacity;
    public Long capacityUsed;
    public Long capacityUsedNonHdfs;

    public AbstractDataNodeStatus(ReadOnlyScmDescriptorPlus cluster,
                                  ReadOnlyRoleDescriptor role) {
      Preconditions.checkNotNull(cluster);
      Preconditions.checkNotNull(role);

      this.role = role;
      // The hostname is looked up once, here, from the cluster descriptor, and kept in a final
      // field.
      hostname = cluster.getHostnameForRole(role);
    }
  }

}
