/*
 * Runs the shared unexpected-exits check for Impala daemons, with the descriptor built from the
 * Impala daemon subject type.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.CommonTestDescriptors;
import com.wellerix.cmon.kaiser.UnexpectedExitsRunner;

/**
 * Test runner for unexpected exits for Impalad.
 */
public class ImpaladUnexpectedExitsRunner extends UnexpectedExitsRunner {
  public ImpaladUnexpectedExitsRunner() {
    super(CommonTestDescriptors.getUnexpectedExitsHealthCheck(
        MonitoringTypes.IMPALAD_SUBJECT_TYPE));
  }
}
