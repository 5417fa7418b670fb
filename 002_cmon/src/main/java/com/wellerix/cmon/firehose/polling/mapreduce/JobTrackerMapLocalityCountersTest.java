/*
 * Exercises JobTrackerMapLocalityCounters against a mocked JobClient and checks the data-, rack-
 * and other-local map totals it reports after successive polls. It then drives
 * MapReduceServiceStateFetcher pollers from the base class to check that the shared per-jobtracker
 * counters cache gains one entry per polled jobtracker name and keeps both. mockJobStatus scripts
 * the job list and per-job counter values call by call. The order of processLocalityMapsCounters
 * and doWork calls therefore decides which stubbed answers each step sees.
 */
package com.wellerix.cmon.firehose.polling.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Matchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.cdhclient.common.mapred.ClusterStatus;
import com.wellerix.cmf.cdhclient.common.mapred.HAJobTrackerClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobClient;
import com.wellerix.cmf.cdhclient.common.mapred.JobID;
import com.wellerix.cmf.cdhclient.common.mapred.JobStatus;
import com.wellerix.cmf.model.RoleState;
import com.google.common.collect.Lists;

import java.io.IOException;

import org.junit.Test;

/**
 * Tests the {@link JobTrackerMapLocalityCounters} class.
 */
public class JobTrackerMapLocalityCountersTest extends MapReducePollingTestBase {

  @Test
  public void testMapLocalityCountersHandling() throws IOException {
    JobTrackerMapLocalityCounters counters = new JobTrackerMapLocalityCounters();
    JobClient mockJobClient = mock(JobClient.class);

    // Setup job status - 3 jobs with mixed progress.
    mockJobStatus(mockJobClient, "jobtracker1");

    // First run - the baseline is not yet taken.
    counters.processLocalityMapsCounters(mockJobClient);
    // The first poll sees jobs 100, 200 and 300, and each total of 4 is the sum of their first
    // answers: data 1+0+3, rack 2+0+2, other 3+0+1.
    verifyCounters(counters, 4, 4, 4);

    // Second run - baseline has been taken.
    counters.processLocalityMapsCounters(mockJobClient);
    // Job 100 is no longer listed, and job 300 now answers 4, 3 and 2, one more than before for
    // each counter. Each 5 is the earlier 4 plus that increase of 1, so a job dropping out of the
    // list does not lower the totals.
    verifyCounters(counters, 5, 5, 5);

    // Third run - one job has completed. The baseline has to get rebuilt.
    // The counts still have to increase correctly.
    counters.processLocalityMapsCounters(mockJobClient);
    // Only job 200 is listed now and its counters stay at 0, so the expected totals do not move
    // from 5.
    verifyCounters(counters, 5, 5, 5);
  }

  /**
   * Stubs are consumed in call order: each jobsToComplete call returns the next array (three jobs,
   * then two, then one, then none). Mockito keeps returning the last stubbed value once a sequence
   * runs out, so job 300 gives its second values on every query after the first.
   */
  private void mockJobStatus(JobClient mockJobClient, String jobTrackerId)
      throws IOException {
    JobStatus jobStatus1 = getJobStatus(new JobID(jobTrackerId, 100), 1.0f, 0f, 0f, 1);
    JobStatus jobStatus2 = getJobStatus(new JobID(jobTrackerId, 200), 0.0f, 0f, 0f, 4);
    JobStatus jobStatus3 = getJobStatus(new JobID(jobTrackerId, 300), 0f, 0f, 0f, 1);

    when(mockJobClient.jobsToComplete())
        .thenReturn(new JobStatus[] { jobStatus1, jobStatus2, jobStatus3 })
        .thenReturn(new JobStatus[] { jobStatus2, jobStatus3 })
        .thenReturn(new JobStatus[] { jobStatus2 })
        .thenReturn(new JobStatus[] { });

    // Job 100 returns the same fixed values on every query; with eq matchers, a stub matches only
    // if JobID.equals accepts a fresh instance built from the same tracker id and number.
    when(mockJobClient.getJobCounterForJob(eq(new JobID(jobTrackerId, 100)), eq("DATA_LOCAL_MAPS")))
        .thenReturn((long) 1);
    when(mockJobClient.getJobCounterForJob(eq(new JobID(jobTrackerId, 100)), eq("RACK_LOCAL_MAPS")))
        .thenReturn((long) 2);
    when(mockJobClient.getJobCounterForJob(eq(new JobID(jobTrackerId, 100)), eq("OTHER_LOCAL_MAPS")))
        .thenReturn((long) 3);

    when(mockJobClient.getJobCounterForJob(eq(new JobID(jobTrackerId, 200)), eq("DATA_LOCAL_MAPS")))
        .thenReturn((long) 0);
    when(mockJobClient.getJobCounterForJob(eq(new JobID(jobTrackerId, 200)), eq("RACK_LOCAL_MAPS")))
        .thenReturn((long) 0);
    when(mockJobClient.getJobCounterForJob(eq(new JobID(jobTrackerId, 200)), eq("OTHER_LOCAL_MAPS")))
        .thenReturn((long) 0);

    when(mockJobClient.getJobCounterForJob(eq(new JobID(jobTrackerId, 300)), eq("DATA_LOCAL_MAPS")))
        .thenReturn((long) 3)
        .thenReturn((long) 4);
    when(mockJobClient.getJobCounterForJob(eq(new JobID(jobTrackerId, 300)), eq("RACK_LOCAL_MAPS")))
        .thenReturn((long) 2)
        .thenReturn((long) 3);
    when(mockJobClient.getJobCounterForJob(eq(new JobID(jobTrackerId, 300)), eq("OTHER_LOCAL_MAPS")))
        .thenReturn((long) 1)
        .thenReturn((long) 2);
  }

  private JobStatus getJobStatus(JobID jobId, float mapProgress, float reduceProgress,
      float cleanupProgress, int runState) {
    // Only the job id, the three progress values and the run state vary; the other constructor
    // arguments are fixed at zero, empty strings and NORMAL priority.
    return new JobStatus(jobId, mapProgress, reduceProgress, cleanupProgress, 0,
        runState, 0, "", JobStatus.JobPriority.NORMAL, "", "");
  }

  private void verifyCounters(JobTrackerMapLocalityCounters counters,
      long expectedDataLocal, long expectedRackLocal, long expectedOtherLocal) {
    assertEquals(expectedDataLocal, counters.getDataLocalMapsCounter());
    assertEquals(expectedRackLocal, counters.getRackLocalMapsCounter());
    assertEquals(expectedOtherLocal, counters.getOtherLocalMapsCounter());
  }

  @Test
  public void testCountersLifeCycle() throws Exception {
    // The HA setup is unsecured and its jobtrackers report ACTIVE and STANDBY. The
    // JtHaStateBehavior instance is not kept because its constructor already installs the factory
    // stubbing the poller uses to reach each jt.
    HaSetup setup = setupHa(RoleState.RUNNING, false);
    new JtHaStateBehavior(HAJobTrackerClient.HAServiceState.ACTIVE,
        HAJobTrackerClient.HAServiceState.STANDBY, setup);

    // Start with an HA jt.
    JobClient jobClient =
        mockJobClient(new ClusterStatus(setup.tts.size(), 1, 0, 0, 0, 0, 0, 0,
            ClusterStatus.State.RUNNING, Lists.newArrayList(), Lists.<String>newArrayList()));
    // Job ids are built from the jt name, so each jobtracker's client gets its own scripted jobs.
    mockJobStatus(jobClient, setup.jt1.getName());
    setup.poller.doWork(setup.hadoopConfig, false);

    // The cache is keyed by jobtracker name, so after one HA poll only jt1's entry exists.
    assertEquals(1, jobTrackersCounters.size());
    // Make sure the correct one is in the cache.
    assertTrue(jobTrackersCounters.asMap().containsKey(setup.jt1.getName()));

    // Change to a non HA.
    NonHaSetup nonHaSetup = setupNonHa(RoleState.RUNNING, SECURED);
    // mockJobClient restubs the shared factory, so from here on any getJobClient call returns this
    // second client.
    jobClient =
        mockJobClient(new ClusterStatus(nonHaSetup.tts.size(), 1, 0, 0, 0, 0, 0, 0,
            ClusterStatus.State.RUNNING, Lists.newArrayList(), Lists.<String>newArrayList()));
    mockJobStatus(jobClient, nonHaSetup.jt1.getName());
    nonHaSetup.poller.doWork(setup.hadoopConfig, false);
    // Both setups share the one cache built in setUp, so the non-HA poll adds a second entry
    // instead of replacing the first.
    assertEquals(2, jobTrackersCounters.size());
    // Make sure the correct ones are there.
    assertTrue(jobTrackersCounters.asMap().containsKey(setup.jt1.getName()));
    assertTrue(jobTrackersCounters.asMap().containsKey(nonHaSetup.jt1.getName()));

    // Poll both jts again; both entries stay in the cache.
    nonHaSetup.poller.doWork(setup.hadoopConfig, false); // Bring the second poller forward
    setup.poller.doWork(setup.hadoopConfig, false); // Bring the first poller forward
    assertEquals(2, jobTrackersCounters.size());
    // Make sure the correct ones are there.
    assertTrue(jobTrackersCounters.asMap().containsKey(setup.jt1.getName()));
    assertTrue(jobTrackersCounters.asMap().containsKey(nonHaSetup.jt1.getName()));
  }
}
