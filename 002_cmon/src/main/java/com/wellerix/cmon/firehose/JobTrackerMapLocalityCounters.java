/*
 * Polls a JobClient for unfinished jobs and keeps the latest data-local, rack-local and
 * other-locality map counts for each running job. When a tracked job no longer appears in the
 * poll, its last counts are added to running totals and the job is dropped. The totals therefore
 * cover only jobs that have left the list, not jobs still in progress. Each call must follow the
 * previous one, because the per-job map and the totals carry over between polls.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobID;
import com.wellerix.cmf.cdhclient.common.mapred.JobStatus;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A class to poll the maps locality counters
 */
public class JobTrackerMapLocalityCounters {
  private static final Logger LOG =
      LoggerFactory.getLogger(JobTrackerMapLocalityCounters.class);
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Holds one snapshot of the three counts, used both per job and for the cumulative totals.
   */
  private class MapsLocalityCounters {
    public long dataLocalCounter;
    public long rackLocalCounter;
    public long otherLocalityCounter;
  }

  private final Map<JobID, MapsLocalityCounters> runningJobsCounters = Maps.newHashMap();
  private final MapsLocalityCounters totalMapsLocalityCounters = new MapsLocalityCounters();


  public void processLocalityMapsCounters(JobClient client) throws IOException {
    JobStatus[] jobsToComplete = client.jobsToComplete();

    Set<JobID> currentRunningJobIds = new HashSet<JobID>(jobsToComplete.length);

    for (JobStatus jobStatus : jobsToComplete) {
      try {
        // The id is recorded before any counter call, so a job whose poll throws keeps its earlier
        // snapshot instead of being folded into the totals.
        currentRunningJobIds.add(jobStatus.getJobId());

        // Only consider running jobs
        if (1 == jobStatus.getRunState()) {
          JobID jobId = jobStatus.getJobId();

          Long dataLocalMaps = client.getJobCounterForJob(jobId, "DATA_LOCAL_MAPS");
          Long rackLocalMaps = client.getJobCounterForJob(jobId, "RACK_LOCAL_MAPS");
          Long otherLocalityMaps = client.getJobCounterForJob(jobId, "OTHER_LOCAL_MAPS");

          MapsLocalityCounters jobCounters = runningJobsCounters.get(jobId);

          // If we haven't seen this job store it
          if (null == jobCounters) {
            jobCounters = new MapsLocalityCounters();
            runningJobsCounters.put(jobId, jobCounters);
          }

          // Update the counters for the existing jobCounters that we have
          if (null != dataLocalMaps) {
            // A null counter leaves the previous value in place, so a missing reading never resets
            // a job's count to zero.
            jobCounters.dataLocalCounter = dataLocalMaps;
          }
          if (null != rackLocalMaps) {
            jobCounters.rackLocalCounter = rackLocalMaps;
          }
          if (null != otherLocalityMaps) {
            jobCounters.otherLocalityCounter = otherLocalityMaps;
          }
        }
      } catch (Exception e) {
        THROTTLING_LOGGER.info("Failed to poll job " + jobStatus.getJobId(), e);
      }
    }

    // Add in all jobs that were once running but are no longer active.
    Iterator<JobID> iter = runningJobsCounters.keySet().iterator();
    while (iter.hasNext()) {
      JobID jobId = iter.next();
      // For example, if job A last reported 5 data-local maps and is absent from this poll, the
      // data-local total grows by 5 and A is removed. A job still listed but not in run state 1
      // stays tracked with its last snapshot.
      if (!currentRunningJobIds.contains(jobId)) {
        MapsLocalityCounters jobCounters = runningJobsCounters.get(jobId);
        totalMapsLocalityCounters.dataLocalCounter += jobCounters.dataLocalCounter;
        totalMapsLocalityCounters.rackLocalCounter += jobCounters.rackLocalCounter;
        totalMapsLocalityCounters.otherLocalityCounter += jobCounters.otherLocalityCounter;
        iter.remove();
      }
    }
  }

  public long getDataLocalMapsCounter() {
    return totalMapsLocalityCounters.dataLocalCounter;
  }

  public long getRackLocalMapsCounter() {
    return totalMapsLocalityCounters.rackLocalCounter;
  }

  public long getOtherLocalMapsCounter() {
    return totalMapsLocalityCounters.otherLocalityCounter;
  }

}
