/*
 * Answers the JobTracker poller's status questions from the activity tree database. Each lookup
 * opens its own TreeEntityManager from the shared EntityManagerFactory, starts it with
 * beginForRollbackAndReadonly and closes it in a finally block. Completion and saved-XML checks
 * each read a single row. checkMissing compares the running MR and streaming activities stored for
 * a service with the job ids the JobTracker reported. For each stored job that was not reported,
 * it pushes a synthetic finish event through the pipeline.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.cdhclient.CdhVersion;
import com.wellerix.cmf.cdhclient.util.HttpConnectionConfigurator;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.FhStateChange;
import com.wellerix.cmon.tree.db.DbActivity;
import com.wellerix.cmon.tree.db.DbActivityAttribute;
import com.wellerix.cmon.tree.db.TreeEntityManager;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Sets;

import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TreeJobTrackerPoller extends JobTrackerPoller {

  private static final Logger LOG = LoggerFactory.getLogger(TreeJobTrackerPoller.class);
  /**
   * Only these two activity types are checked by checkMissing, so jobs of any other type are never
   * reported missing.
   */
  private static final ImmutableSet<MetricSchema.ActivityType> MR_JOB_TYPES = ImmutableSet.of(MetricSchema.ActivityType.MR, MetricSchema.ActivityType.STREAMING);

  private final EntityManagerFactory emf;

  public TreeJobTrackerPoller(EntityManagerFactory emf,
                               CMONConfiguration config,
                               FirehosePipeline pipeline,
                               PollingScmProxy scmProxy,
                               HttpConnectionConfigurator httpConnectionConfigurator,
                               CdhVersion cdhVersion,
                               boolean pollSecurily) {
    super(config, pipeline, scmProxy, httpConnectionConfigurator, cdhVersion, pollSecurily);
    this.emf = emf;
  }

  /**
   * A job counts as completed once its activity row has an end time. An unknown job id returns
   * false, the same answer as a job still running.
   */
  @Override
  protected boolean isAlreadyMarkedAsCompleted(String jobid) {
    TreeEntityManager tem = new TreeEntityManager(emf);
    try {
      tem.beginForRollbackAndReadonly();

      DbActivity activity = tem.findActivityByName(jobid, false);
      if (activity == null) {
        return false;
      }

      return (activity.getEnd() != null);
    } finally {
      tem.close();
    }
  }

  /**
   * The presence of the MAPPER attribute for the job marks its XML as already saved; only that one
   * attribute is checked, not its value.
   */
  @Override
  protected boolean jobHasAlreadyHadXmlSaved(String jobid) {
    TreeEntityManager tem = new TreeEntityManager(emf);
    try {
      tem.beginForRollbackAndReadonly();

      DbActivityAttribute attr = tem.findSingleActivityAttribute(jobid, MetricEnum.MAPPER);

      return (attr != null);
    } finally {
      tem.close();
    }
  }

  /**
   * Left empty in this subclass; completion is answered from the activity end time in
   * isAlreadyMarkedAsCompleted.
   */
  @Override
  protected void kickCompletedActivities() {
    // No-op.
  }

  @Override
  protected int checkMissing(Set<String> jobsFound, String serviceName) {
    Set<String> runningJobIdsOfTypeMrOrStreaming = Sets.newLinkedHashSet();

    TreeEntityManager tem = new TreeEntityManager(emf);
    try {
      tem.beginForRollbackAndReadonly();

      // The query gets the two MR types, the service name and a cutoff of now minus the activity
      // expiration period, for example one hour back for a one-hour period.
      List<DbActivity> activities
          = tem.findRunningActivitiesOfTypesForService(MR_JOB_TYPES, serviceName, new Instant().minus(config.getActivityExpirationPeriod()));
      for (DbActivity a : activities) {
        runningJobIdsOfTypeMrOrStreaming.add(a.getName());
      }
    } finally {
      // The names are copied into the local set before the manager closes, so the comparison below
      // needs no open transaction.
      tem.close();
    }

    // Sets.difference is a view that keeps the running set's order. For example, running {j1, j2,
    // j3} against found {j2} yields {j1, j3}, and fixMissingJobs then returns 2.
    Set<String> missingJobs = Sets.difference(runningJobIdsOfTypeMrOrStreaming, jobsFound);
    if (missingJobs.size() > 0) {
      LOG.debug("Found {} missing jobs. The list of known jobs is: {}", missingJobs.size(), Arrays.toString(jobsFound.toArray()));
    }

    return fixMissingJobs(missingJobs, serviceName);
  }

  /**
   * One timestamp, taken once, serves as the CMF_UNKNOWN status change time and the finish time
   * for every missing job. The count returned equals the number of ids iterated.
   */
  private int fixMissingJobs(Collection<String> missingJobs, String serviceName) {
    int count = 0;
    Date now = new Date();

    for (String jobid : missingJobs) {
      LOG.warn("Running job " + jobid +  " is missing from the JobTracker");

      MetricGenerator gen = new MetricGenerator(jobid, now);

      ActivityUpdate update = new ActivityUpdate(serviceName, jobid, new Instant(now));

      FhStateChange statusSC = new FhStateChange(ActivityStatus.CMF_UNKNOWN.ordinal(), now);
      update.add(gen.gen(MetricEnum.ACTIVITY_STATUS.getUniqueMetricId(), statusSC));
      update.add(gen.gen(MetricEnum.FINISH_TIME.getUniqueMetricId(), now.getTime()));

      // Each job's update is handed to the pipeline as its own FhMessage.
      pipeline.receiveEvent(new FhMessage(update));

      count += 1;
    }

    return count;
  }

}
