/*
 * Runs the shared unexpected-exits check for the StateStore, with the descriptor built from the
 * StateStore subject type.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Test runner for unexpected exits for StateStore.
 */
public class StateStoreUnexpectedExitsRunner extends UnexpectedExitsRunner {
  public StateStoreUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.STATESTORE_SUBJECT_TYPE));
  }
}
