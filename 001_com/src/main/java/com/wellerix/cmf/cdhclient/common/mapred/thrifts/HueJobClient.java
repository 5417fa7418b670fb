package com.wellerix.cmf.cdhclient.common.mapred.thrifts;

import java.io.IOException;
import java.util.List;

/**
 * A connection to the job-tracker plug-in that reports the jobs a job tracker runs.
 */
public interface HueJobClient {
  /**
   * Reports only the connection's state. The calls below can still throw IOException.
   */
  boolean isConnected();

  List<HueJobInProgress> getJobs() throws IOException;

  String getJobConfXML(HueJobId jobId) throws IOException;

  List<HueJobCounterGroup> getJobCounters(HueJobId jobId) throws IOException;
}
