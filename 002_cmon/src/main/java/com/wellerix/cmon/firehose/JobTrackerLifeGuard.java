package com.wellerix.cmon.firehose;

import com.wellerix.cmon.DBQuery;
import com.wellerix.cmon.domain.Activity;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.FhStateChange;
import com.wellerix.cmon.firehose.nozzle.CompareType;
import com.wellerix.cmon.firehose.nozzle.Filter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Make sure that currently RUNNING jobs are, in fact, still running on the
 * JobTracker. If they are not, they may have been "lost" - unobserved - and for
 * whatever reason, not finalized.
 */
public class JobTrackerLifeGuard {
  public static final Logger LOG = LoggerFactory
      .getLogger(JobTrackerLifeGuard.class); 

  private final FirehosePipeline pipeline;

  public JobTrackerLifeGuard(FirehosePipeline pipeline) {
    this.pipeline = pipeline;
  }

  /**
   * Check to see if jobs that we believe are running are, in fact, still
   * running on the JobTracker. If they are not, send updates indicating
   * their failure.
   * @param polledJobs Currently RUNNING jobs on the JobTracker, which may be
   * an empty set.
   * @return The number of missing jobs found.
   */
  public int checkMissing(Set<String> polledJobs) {
    // Union of RUNNING MR and STREAMING jobs from the database; each job id appears once even if
    // found under both types.
    Set<String> runningJobs = new HashSet<String>();
    addRunningJobs(runningJobs, CMONSchema.ActivityType.MR);
    addRunningJobs(runningJobs, CMONSchema.ActivityType.STREAMING);

    // Whatever the JobTracker still reports is removed, so the set now holds only jobs the
    // database thinks are running but the tracker does not. An empty polledJobs marks every
    // running job missing.
    runningJobs.removeAll(polledJobs);
    Set<String> missingJobs = runningJobs;

    // The count returned is taken after this call, so it equals the number of failure updates
    // sent.
    fixMissingJobs(missingJobs);

    return missingJobs.size();
  }

  /**
   * Find all the jobs of the given type in the database that are currently
   * RUNNING and not already finalized
   * 
   * @param runningJobs collection the ids of the running jobs are added to
   */
  protected void addRunningJobs(Collection<String> runningJobs, CMONSchema.ActivityType jobtype) {
    // The -1, -1 and Integer.MAX_VALUE arguments are passed through unchanged to fetch the full
    // result.
    for (Activity act : DBQuery.getActivities(makeRunningJobFilter(jobtype),
        DBQuery.NO_SORTING, -1, -1, Integer.MAX_VALUE).getContexts()) {
      runningJobs.add(act.getId());
    }
  }
  
  protected void fixMissingJobs(Collection<String> missingJobs) {
    // One timestamp is shared by every job fixed in this pass, so all get the same failure time.
    Date now = new Date();
    for (String jobid : missingJobs) {
      LOG.warn("Running job " + jobid + " is missing from the JobTracker");
      MetricGenerator gen = new MetricGenerator(jobid, now);
      ActivityUpdate update = new ActivityUpdate(jobid);
      // Status is marked FAILED, not finished, because the real outcome of a lost job is unknown.
      FhStateChange statusSC = new FhStateChange(ActivityStatus.FAILED.ordinal(), now);
      update.add(gen.gen(CMONSchema.ACTIVITY_STATUS, statusSC));
      update.add(gen.gen(CMONSchema.FINISH_TIME, now.getTime()));
      // The update goes through the normal pipeline rather than straight to the database, so it is
      // handled like any observed event.
      pipeline.receiveEvent(new FhMessage(update));
    }
  }

  protected static Collection<Filter> makeRunningJobFilter(CMONSchema.ActivityType jobtype) {
    ArrayList<Filter> res = new ArrayList<Filter>(2);
    // Filter pair that addRunningJobs uses: status equals STARTED and type equals the given job
    // type. The 2008 key is the same one fixMissingJobs sets to FAILED, so a fixed job drops out
    // of later checks.
    res.add(AvroUtil.makeFilter(
        CMONSchema.ACTIVITY_STATUS, CompareType.EQ, ActivityStatus.STARTED.ordinal(), null));
    res.add(AvroUtil.makeFilter(
        CMONSchema.ACTIVITY_TYPE, CompareType.EQ, jobtype.ordinal(), null));
    return res;
  }
}
