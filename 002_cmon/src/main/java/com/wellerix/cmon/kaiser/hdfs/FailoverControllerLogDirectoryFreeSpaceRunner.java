package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

import org.apache.commons.lang.StringUtils;

/**
 * Checks the free space of the Failover Controller log directory.
 */
public class FailoverControllerLogDirectoryFreeSpaceRunner extends LogDirectoryFreeSpaceRunner {
  public FailoverControllerLogDirectoryFreeSpaceRunner() {
    super(HdfsTestDescriptors.FAILOVERCONTROLLER_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both arguments are used below, so null fails immediately with a clear exception.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    // The config key doubles as the service name for the MapReduce check below.
    final String serviceName = subject.getConfigKey();
    String logDir =
        scmConfigDescriptor.getConfigForRole(serviceName, "FAILOVERCONTROLLER",
            subject.getVersion(), "failover_controller_log_dir");
    // A MapReduce failover controller left at the HDFS default logs to the MapReduce log directory.
    if (serviceName.contains("MAPREDUCE") &&
        StringUtils.equals(logDir, "/var/log/hadoop-hdfs")) {
      return "/var/log/hadoop-0.20-mapreduce";
    }
    return logDir;
  }
}
