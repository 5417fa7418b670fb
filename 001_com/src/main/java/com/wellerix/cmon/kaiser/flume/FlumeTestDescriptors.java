/*
 * Declares the Flume health test descriptors as shared constants and exposes them through one
 * immutable list. One descriptor uses the Flume subject type, four use the agent subject type, and
 * all are scoped to CDH3_TO_CDH4.
 */
package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

public class FlumeTestDescriptors {
  
  /**
   * Each unique name string matches its field name.
   */
  public static final HealthTestDescriptor FLUME_AGENTS_HEALTHY = 
    new FlumeHealthTestDescriptor("FLUME_AGENTS_HEALTHY", HealthTestDescriptor.CDH3_TO_CDH4);
  
  public static final HealthTestDescriptor FLUME_AGENT_SCM_HEALTH =
    new FlumeAgentHealthTestDescriptor("FLUME_AGENT_SCM_HEALTH", HealthTestDescriptor.CDH3_TO_CDH4);
  
  public static final HealthTestDescriptor FLUME_AGENT_HOST_HEALTH =
    new FlumeAgentHealthTestDescriptor("FLUME_AGENT_HOST_HEALTH", HealthTestDescriptor.CDH3_TO_CDH4);
  
  public static final HealthTestDescriptor FLUME_AGENT_FILE_DESCRIPTOR=
    new FlumeAgentHealthTestDescriptor("FLUME_AGENT_FILE_DESCRIPTOR", HealthTestDescriptor.CDH3_TO_CDH4);
      
  public static final HealthTestDescriptor FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE=
    new FlumeAgentHealthTestDescriptor("FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE", HealthTestDescriptor.CDH3_TO_CDH4);
      
  /**
   * All the known test descriptors.
   */
  static final ImmutableList<HealthTestDescriptor> all = ImmutableList.of(
    FLUME_AGENTS_HEALTHY,
    FLUME_AGENT_SCM_HEALTH,
    FLUME_AGENT_HOST_HEALTH,
    FLUME_AGENT_FILE_DESCRIPTOR,
    FLUME_AGENT_LOG_DIRECTORY_FREE_SPACE
  );
  
  /**
   * Returns the same list instance on every call; a new descriptor constant appears here only if
   * it is also added to all.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }
}
