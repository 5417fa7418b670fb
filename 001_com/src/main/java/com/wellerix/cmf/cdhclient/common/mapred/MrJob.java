package com.wellerix.cmf.cdhclient.common.mapred;

import java.io.IOException;

/**
 * A running MR1 job.
 */
public interface MrJob {
  /**
   * Declared to throw IOException, so callers must handle a kill that does not go through.
   */
  void killJob() throws IOException;
}
