/*
 * Supplies the log-directory free-space check for Flume agents, handing the base runner the Flume
 * agent descriptor and resolving which directory to measure.
 */
package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.LogDirectoryFreeSpaceRunner;
import com.google.common.base.Preconditions;

/**
 * Looks at the free space on the Flume agent's log directory.
 */
public class FlumeAgentLogDirectoryFreeSpaceRunner 
    extends LogDirectoryFreeSpaceRunner {

  public FlumeAgentLogDirectoryFreeSpaceRunner() {
    super(FlumeTestDescriptors.FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE);
  }

  @Override
  protected String getLogDirectory(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Both arguments are dereferenced below, so null fails here with a NullPointerException
    // instead of deeper in the lookup.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    
    // The directory is read from the AGENT role setting flume_agent_log_dir and returned as is, so
    // an unset value reaches the base runner unchanged.
    String agentLogRoot =
        scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), 
                "AGENT", 
                subject.getVersion(), 
                "flume_agent_log_dir");
    return agentLogRoot;
  }
}
