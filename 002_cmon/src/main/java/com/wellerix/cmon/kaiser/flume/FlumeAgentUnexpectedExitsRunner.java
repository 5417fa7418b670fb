package com.wellerix.cmon.kaiser.flume;

import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Looks for unexpected exits for a Flume agent.
 */
public class FlumeAgentUnexpectedExitsRunner extends UnexpectedExitsRunner {

  public FlumeAgentUnexpectedExitsRunner() {
    // All behaviour comes from the parent; only the descriptor is Flume specific.
    super(FlumeTestDescriptors.FLUME_AGENT_UNEXPECTED_EXITS);
  }
}
