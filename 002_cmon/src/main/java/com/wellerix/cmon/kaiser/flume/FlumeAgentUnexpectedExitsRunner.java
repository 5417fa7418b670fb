/*
 * Builds the unexpected-exits check for Flume agents from the common descriptor for the agent
 * subject type, with no behaviour of its own.
 */
package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Looks for unexpected exits for a Flume agent.
 */
public class FlumeAgentUnexpectedExitsRunner extends UnexpectedExitsRunner {

  public FlumeAgentUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.AGENT_SUBJECT_TYPE));
  }
}
