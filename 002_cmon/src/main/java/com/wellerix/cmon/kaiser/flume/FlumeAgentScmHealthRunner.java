/*
 * Supplies the SCM health check for Flume agents: the base runner gets the Flume agent descriptor,
 * and this class only says which configuration value switches it on.
 */
package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.ScmHealthRunner;

/**
 * Looks at the health of the agent as seen by the SCM Agent. 
 */
public class FlumeAgentScmHealthRunner extends ScmHealthRunner {

  public FlumeAgentScmHealthRunner() {
    super(FlumeTestDescriptors.FLUME_AGENT_SCM_HEALTH);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Read from the AGENT role configuration, like the other Flume agent checks.
    return scmConfigDescriptor.getConfigForRole(subject.getConfigKey(), 
        "AGENT",
        subject.getVersion(), 
        FlumeThresholdConstants.FLUME_AGENT_SCM_HEALTH_ENABLED_NAME);
  }
}
