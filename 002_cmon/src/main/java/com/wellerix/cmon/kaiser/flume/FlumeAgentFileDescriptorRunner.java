/*
 * Supplies the file-descriptor health check for Flume agents: the base runner gets the Flume agent
 * test descriptor, and this class only says where the thresholds come from.
 */
package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.FileDescriptorRunner;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 *  Checks for number of available file descriptors on a Flume agent.
 */
public class FlumeAgentFileDescriptorRunner extends FileDescriptorRunner {

  public FlumeAgentFileDescriptorRunner() {
    super(FlumeTestDescriptors.FLUME_AGENT_FILE_DESCRIPTOR);
  }

  @Override
  protected String getThresholdsString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Thresholds come from the AGENT role configuration, looked up by the subject's config key and
    // version.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), 
        "AGENT", subject.getVersion(), 
        FlumeThresholdConstants.FLUME_AGENT_FILE_DESCRIPTOR_THRESHOLDS_NAME);
  }
}
