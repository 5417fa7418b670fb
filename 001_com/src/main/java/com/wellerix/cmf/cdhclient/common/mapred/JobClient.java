package com.wellerix.cmf.cdhclient.common.mapred;

import java.io.Closeable;
import java.io.IOException;

/**
 * A client of an MR1 JobTracker.
 */
public interface JobClient extends Closeable {
  ClusterStatus getClusterStatus() throws IOException;

  /**
   * getJob below takes the id in JobID.toString form, e.g. new JobID("jt1", 7) gives
   * "job_jt1_0007".
   */
  JobStatus[] jobsToComplete() throws IOException;

  /**
   * The job of the given id (as {@code job_<jobtracker id>_<number>}), or null when the
   * JobTracker does not know it.
   */
  MrJob getJob(String jobId) throws IOException;

  /**
   * The value of a job counter, or null when the job or counter is unknown.
   */
  Long getJobCounterForJob(JobID jobId, String counterName) throws IOException;
}
