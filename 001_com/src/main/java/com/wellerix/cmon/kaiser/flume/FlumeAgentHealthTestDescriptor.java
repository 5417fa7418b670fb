/*
 * Health test descriptor that always uses the agent subject type, so creators supply only a unique
 * name and scope set.
 */
package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableSet;

public class FlumeAgentHealthTestDescriptor extends HealthTestDescriptor {
  public FlumeAgentHealthTestDescriptor(String uniqueName, ImmutableSet<Long> scope) {
    super(MonitoringTypes.AGENT_SUBJECT_TYPE, uniqueName, scope);
  }
}
