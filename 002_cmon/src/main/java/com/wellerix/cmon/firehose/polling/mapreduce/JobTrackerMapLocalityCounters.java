/*
 * Keeps running totals of data-local, rack-local and other-locality map task counts across
 * JobTracker jobs, built up from repeated polls. Each call to processLocalityMapsCounters reads
 * the job list from the JobClient and fetches the three counters for each running job. It adds
 * only the growth since that job's last poll to the totals. The per-job last-seen values live in a
 * map that is pruned of jobs the client no longer returns, while the totals, read through the
 * three getters, keep what those jobs already added.
 */
package com.wellerix.cmon.firehose.polling.mapreduce;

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

public class JobTrackerMapLocalityCounters {
  private static final Logger LOG = LoggerFactory.getLogger(JobTrackerMapLocalityCounters.class);
  private static final ThrottlingLogger THROTTLING_LOGGER = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Serves both as one job's last-seen counter values and as the cumulative totals; all three
   * fields start at zero.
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
        // The id is recorded before the run-state check, so a listed job that is not running keeps
        // its stored values instead of being pruned.
        currentRunningJobIds.add(jobStatus.getJobId());
        // run state 1 means the job is running
        if (1 == jobStatus.getRunState()) {
          final JobID jobId = jobStatus.getJobId();
          final Long dataLocalMaps = client.getJobCounterForJob(jobId, "DATA_LOCAL_MAPS");
          final Long rackLocalMaps = client.getJobCounterForJob(jobId, "RACK_LOCAL_MAPS");
          final Long otherLocalityMaps = client.getJobCounterForJob(jobId, "OTHER_LOCAL_MAPS");
          MapsLocalityCounters jobCounters = runningJobsCounters.get(jobId);
          if (null == jobCounters) {
            jobCounters = new MapsLocalityCounters();
            runningJobsCounters.put(jobId, jobCounters);
          }
          if (null != dataLocalMaps) {
            // Only the change since the last poll is added: a job first seen at 5 data-local maps
            // adds 5 against the stored 0, and a later poll at 8 adds 3. A null counter leaves
            // both the stored value and the total unchanged.
            long diff = dataLocalMaps - jobCounters.dataLocalCounter;
            totalMapsLocalityCounters.dataLocalCounter += diff;
            jobCounters.dataLocalCounter = dataLocalMaps;
          }
          if (null != rackLocalMaps) {
            long diff = rackLocalMaps - jobCounters.rackLocalCounter;
            totalMapsLocalityCounters.rackLocalCounter += diff;
            jobCounters.rackLocalCounter = rackLocalMaps;
          }
          if (null != otherLocalityMaps) {
            long diff = otherLocalityMaps - jobCounters.otherLocalityCounter;
            totalMapsLocalityCounters.otherLocalityCounter += diff;
            jobCounters.otherLocalityCounter = otherLocalityMaps;
          }
        }
      } catch (Exception e) {
        // Failures are logged per job so one bad job does not stop the rest; counters already
        // applied for that job before the failure are kept.
        THROTTLING_LOGGER.info("Failed to poll job " + jobStatus.getJobId(), e);
      }
    }
    // Drops jobs absent from this poll's list; their earlier contributions stay in the totals.
    Iterator<JobID> iter = runningJobsCounters.keySet().iterator();
    while(iter.hasNext()) {
      JobID jobId = iter.next();
      if (!currentRunningJobIds.contains(jobId)) {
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
