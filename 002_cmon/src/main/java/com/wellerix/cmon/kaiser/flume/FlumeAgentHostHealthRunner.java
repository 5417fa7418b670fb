/*
 * Supplies the host-health check for Flume agents: the base runner gets the Flume agent
 * descriptor, and this class only says which configuration value switches it on.
 */
package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.HostHealthRunner;

/**
 * Looks at the health of the host an agent is running on. 
 */
public class FlumeAgentHostHealthRunner extends HostHealthRunner {

  public FlumeAgentHostHealthRunner() {
    super(FlumeTestDescriptors.FLUME_AGENT_HOST_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The enable value is read from the AGENT role configuration for the subject's config key and
    // version.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), 
        "AGENT", subject.getVersion(),
        FlumeThresholdConstants.FLUME_AGENT_HOST_HEALTH_ENABLED_NAME);
  }
}
