package com.wellerix.cmon.domain;

import com.wellerix.cmon.DatabaseManager;
import com.wellerix.cmon.UnknownMetricException;
import com.wellerix.cmon.firehose.ActivityReport;
import com.wellerix.cmon.firehose.ActivityStatCache;
import com.wellerix.cmon.firehose.ActivityUpdate;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.CMONSchema;
import com.wellerix.cmon.firehose.ContextReport;
import com.wellerix.cmon.firehose.FhMessage;
import com.wellerix.cmon.firehose.MetricBucket;
import com.wellerix.cmon.firehose.MetricSchema;
import com.wellerix.cmon.firehose.SyntheticActivityTracker;
import com.wellerix.cmon.firehose.event.AgentMsg;
import com.wellerix.cmon.firehose.event.AttemptUpdate;
import com.wellerix.cmon.firehose.event.MetricValue;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EntityManager;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Query;
import javax.persistence.Transient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity is a metric context whose stats are kept in the ActivityStatCache.
 * 
 * Activity hierarchy is managed via the "parent" metric (2001). It is represented as a
 * string holding the ID of the parent activity. If the ID is an empty string the activity
 * does not have a parent.
 */
@Entity
public class Activity extends MetricContext {
  static final Logger LOG = LoggerFactory.getLogger(Activity.class);
  static final ActivityStatCache CACHE = ActivityStatCache.getSingleton();
  static final SyntheticActivityTracker STRACKER = new SyntheticActivityTracker();

  // If a time series is last updated X ms ago, it's ready for an update
  public static final long TIME_SERIES_UPDATE_INTERVAL = CMONConfiguration.getSingleton()
      .getActivityTimeSeriesIntervalMs();

  // ################################################################
  // Persistence fields
  // ################################################################
  // LATER -- getParent should go away
  @ManyToOne
  private Activity parent;

  @Id
  private String id;

  @Transient
  // When last time series were updated with the activity's state
  private long lastTimeSeriesUpdate;

  // Need an empty constructor for hibernate
  @Deprecated
  protected Activity() {
  }

  public Activity(String actId) {
    this.id = actId;
  }

  @Override
  public String toString() {
    StringBuilder res = new StringBuilder().append("Activity ").append("'")
        .append(id).append("'");
    if (parent != null) {
      res.append(" (parent ").append(parent.id).append(")");
    }
    return res.toString();
  }

  /**
   * In CMON terminology a collection of metrics is called a MetricContext. This method
   * returns an identifier for the context, which is the activity id.
   */
  @Override
  public String getContextKey() {
    return id;
  }

  /**
   * Simple getter
   */
  @Deprecated
  public Activity getParent() {
    return parent;
  }

  /**
   * Accesses ActivityStatCache to tell the id of the parent. 
   * 
   * @return Empty string if the activity has no parent, parent id otherwise. 
   */
  public String getParentId() {
    // Accessing cache to return the id of the parent metric
    ActivityReport report = CACHE.getMetricContext(getContextKey());
    // Returns "" when the activity is not cached or has no 2001 stat, matching the "no parent"
    // convention.
    if (report == null)
      return "";
    ActivityStat metric = report.getMetricId(2001);
    if (metric == null)
      return "";
    return metric.getValString();
  }

  /**
   * Simple setter. Does not modify the cache! Use setParentPlus if you want to have
   * proper mechanics with cache.
   */
  protected void setParent(Activity parent) {
    this.parent = parent;
  }

  /**
   * Set parent AND mark the reports of the old and new parent in the CACHE for an update.
   */
  public void setParentPlus(Activity newParent) {
    // Parents are different; mark the caches
    if (parent == null || newParent == null
        || !parent.getId().equals(newParent.getId())) {
      if (parent != null) {
        CACHE.markReportForUpdate(parent.getContextKey());
      }
      if (newParent != null) {
        CACHE.markReportForUpdate(newParent.getContextKey());
      }
    }
    // Actually set the parent -- not modifying CACHE
    parent = newParent;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  // -----------------------------------------------------------
  // Processor of agent messages
  // -----------------------------------------------------------

  public static SyntheticActivityTracker getSyntheticActivityTracker() {
    return STRACKER;
  }

  public static void handleMessage(FhMessage fhmsg) {
    AgentMsg msg = fhmsg.getAgentMsg();
    if (msg != null) {
      processAgentMsg(fhmsg);
    }

    ActivityUpdate update = fhmsg.getActivityUpdate();
    if (update != null) {
      processActivityUpdate(update);
    }
  }

  /**
   * Updates the ActivityStatCache with the new metric values.
   * 
   */
  private static void processAgentMsg(FhMessage fhmsg) {
    AgentMsg msg = fhmsg.getAgentMsg();

    // 1. Open a transaction for the activity lookups
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    em.getTransaction().begin();

    // 2. We only care about attempt reports from all those messages
    if (msg.attempt_metrics != null) {
      for (AttemptUpdate update : msg.attempt_metrics) {
        // Attempts are grouped by their job id, which becomes the activity id, so attempt stats
        // flow into the job's activity report.
        String activityId = update.context.job_id.toString();
        Activity activity = makeOrGetActivity(em, activityId);

        MetricBucket<Attempt, Attempt.AttemptStat> bucket = fhmsg
            .getMetricBucket(activityId);
        // 3. Having the activity it is easy to merge attempt stats of the message
        // to ActivityReports attached to Activities
        ActivityReport report = activity.getContextReport();
        // Stats are only queued in the attempt bucket here. They reach the report when
        // updateReportFromAttempts drains it.
        report.getAttemptBucket().mergeBucket(bucket);
      }
    }

    em.getTransaction().commit();
    em.close();
  }

  /**
   * Returns the Activity object corresponding to activityId.
   * 
   * If this record was not previously present in the database, it is added there. 
   * 
   * The function should be called in a DB transaction.
   * 
   * @param em A non-null EntityManager used for this activity
   */
  public static Activity makeOrGetActivity(EntityManager em, String activityId) {
    // The id is the primary key, and an empty id stands for "no parent" in metric 2001, so it can
    // never name a real activity. A null id fails here with a NullPointerException before the
    // manager check.
    Preconditions.checkState(!activityId.isEmpty());
    Preconditions.checkNotNull(em);
    Activity activity = em.find(Activity.class, activityId);
    if (activity == null) {
      activity = new Activity(activityId);
      // Persist it
      activity = em.merge(activity);
      LOG.info("Saved new " + activity);
      // Create an empty parent_id stat to make the necessary guarantees for the cache. 
      setParentIdMetric(activity.getContextKey(), "", new Date(0));
      // Create an ID metric
      FhMetric id_metric = new FhMetric(activityId,
          45, activityId, new Date(),
          CMONSchema.getSingleton());
      CACHE.mergeMetric(new ActivityStat(id_metric));
    }
    // Cache it
    CACHE.putMetricContext(activity);
    return activity;
  }

  /**
   * Simple setter for "activity parent id" metric. Mainly useful for testing.
   * 
   */
  public static boolean setParentIdMetric(String actId, String parentId,
      Date ts) {
    // Create a parent id metric
    FhMetric parentStat = new FhMetric(actId,
        2001, parentId, ts,
        CMONSchema.getSingleton());
    return CACHE.mergeMetric(new ActivityStat(parentStat));
  }

  /**
   * Processes an ActivityUpdate object representing an aggregation of activity metrics and
   * merges the reported latest values into the ActivityStatCache.
   * 
   */
  private static void processActivityUpdate(ActivityUpdate update) {
    Preconditions.checkNotNull(update);

    // 1. Open a transaction for the activity lookups
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    em.getTransaction().begin();

    // 2. Activity update is always for the same activity -- just one record in the DB needed
    Activity activity = makeOrGetActivity(em, update.getActivityId());

    EntityManager timeSeriesEm = DatabaseManager.getSingleton()
        .createEntityManager();
    timeSeriesEm.getTransaction().begin();
    // 3. Now we can simply go through all metrics and merge them into the cache
    for (FhMetric metric : update.getMetrics()) {
      // Let's first write the cached value
      ActivityStat stat = new ActivityStat(metric);
      CACHE.mergeMetric(stat);

      // 4. Special casing for hierarchy metrics (2001: parent id)
      if (metric.getMetricId() == 2001) {
        String parentId = metric.getValString();
        // An empty 2001 value means no parent. The existing parent is then kept rather than
        // cleared.
        if (!parentId.isEmpty()) {
          Activity parent = makeOrGetActivity(em, parentId);
          activity.setParentPlus(parent);
        }
        // Oozie metric signifies that a given activity is a subactivity of an Oozie job
      } else if (metric.getMetricId() == 2014) {
        String oozieId = metric.getValString();
        // The Oozie job only becomes the parent if the activity has no parent yet
        if (activity.getParentId().length() == 0) {
          Activity parent = makeOrGetActivity(em, oozieId);
          activity.setParentPlus(parent);
          setParentIdMetric(activity.getId(), oozieId, metric.getTimestamp());
        }
        // 5: When an activity reports its state we first check if it's worth to update the activity report
      } else if (metric.getMetricId() == 2008) {
        int stateIdx = metric.getValStateChange().getStateIdx();
        ActivityStatus status = ActivityStatus.getByOrdinal(stateIdx);
        // Only a transition to a completed state forces a rebuild. Unknown ordinals yield null and
        // are ignored.
        if (status != null && status.isCompleted()) {
          CACHE.markReportForUpdate(activity.getContextKey());
        }
      }
      // Let's save time series to DB
      if (stat.getMetricInfo().isTimeSeries()) {
        ActivityTimeSeries hostTs = new ActivityTimeSeries(metric);
        timeSeriesEm.persist(hostTs);
      }
    }
    em.getTransaction().commit();
    em.close();
    // The time series manager commits only after the lookup transaction, so time series rows are
    // written only once every parent and Oozie lookup in this update has committed.
    timeSeriesEm.getTransaction().commit();
    timeSeriesEm.close();

    // 4. Mark new parent's report for an update
    CACHE.markReportForUpdate(activity.getParentId());
    // 5. This report may involve synthetic activity
    activity.processSyntheticParent();
  }

  // Refresh the synthetic parent activity with the current activity
  private void processSyntheticParent() {
    ActivityReport report = CACHE.getMetricContext(getContextKey());
    // makeOrGetActivity earlier in this update placed the report in the cache, so a missing report
    // means it was evicted in between.
    Preconditions.checkNotNull(report,
        "Missing report for a processed activity");

    // 1. No parent => nothing to do
    if (parent == null)
      return;

    // Take Oozie id (if any)
    FhMetric oozieIdStat = report.getMetricId(2014);
    String oozieJobId = (oozieIdStat == null) ? null : oozieIdStat
        .getValString();

    // 2. Refresh Hive metrics
    FhMetric hiveIdStat = report.getMetricId(2016);
    if (hiveIdStat != null) {
      // Check that parent is correctly registered
      Preconditions.checkState(parent.id.equals(hiveIdStat.getValString()));
      STRACKER.refreshActivity(parent.id, this, CMONSchema.ActivityType.HIVE, oozieJobId);
    } else {
      // 3. Refresh Pig metrics
      FhMetric pigIdStat = report.getMetricId(2015);
      if (pigIdStat != null) {
        // Check that parent is correctly registered
        Preconditions.checkState(parent.id.equals(pigIdStat.getValString()));
        STRACKER.refreshActivity(parent.id, this, CMONSchema.ActivityType.PIG, oozieJobId);
      }
    }
  }

  // ---------------------------------------------------------------
  // Update logic
  // ---------------------------------------------------------------

  @Override
  public void updateReport() {
    // It's ok if this is not thread safe. At best we do unnecessary work in in short time window
    ActivityReport currReport = CACHE.getFromCacheOnly(getContextKey());
    if (currReport != null) {
      // Reading the flag also clears it, so each mark triggers one rebuild. When the report is not
      // cached at all, the rebuild always runs.
      if (currReport.getAndClearUpdateReport() == false)
        return;
    }
    updateReportUnconditionally();
  }

  /**
   * Updates the activity report from attempts and child activities, saves time series
   * and writes terminal metrics.
   */
  void updateReportUnconditionally() {
    LOG.debug(this + " updating report");
    updateReportFromAttempts();
    updateReportFromChildActivities();
    // Now the report has all the necessary information.
    // Let's save time series for our activity (if needed)
    saveTimeSeries(getContextReport());
    // Completed activities get their remaining metrics set to zero
    checkTerminalMetrics();
  }

  /**
   * Updates the activity report in the cache with the attempt stats drained from the
   * report's attempt bucket.
   */
  private void updateReportFromAttempts() {
    ActivityReport report = getContextReport();
    if (report == null) {
      // This may happen if we recently processed the activity completion messages,
      // removed it from the cache, and now the cache was incorrectly asked for a belated update.
      LOG.warn("Cannot find report for " + getContextKey()
          + " during report update");
      return;
    }
    MetricBucket<Attempt, Attempt.AttemptStat> attemptBucket = report
        .getAttemptBucket();
    for (Attempt.AttemptStat metric : attemptBucket.drainBucket()) {
      // 2. Only metrics of the activity context are accepted
      Preconditions.checkArgument(metric.getMetricInfo().hasContext(
          CMONSchema.MetricContextEnum.ACTIVITY.toString()));

      // 3. Re-key the metric to this activity and merge it
      metric.setContextKey(this.getContextKey());
      CACHE.mergeMetric(new ActivityStat(metric));
    }
  }

  /**
   * Updates the activity report in the cache with stats collected from
   * the children of the activity.
   */
  private void updateReportFromChildActivities() {
    ActivityStatCache activityStatCache = ActivityStatCache.getSingleton();
    ActivityReport actReport = new ActivityReport(getContextKey());
    // Each child is refreshed before its stats are read, so a rebuild recurses down the whole
    // subtree. A cycle in parent links would therefore never end.
    for (Activity child : retrieveChildrenActivities()) {
      // Ensure child is up to date
      child.updateReport();
      // Take current stats of the child
      ContextReport<Activity, ActivityStat> cReport = activityStatCache
          .getMetricContext(child.getContextKey());
      LOG.debug(this + " aggregating child activities: " + cReport);
      // We add every child to the context report
      actReport.addAcrossContext(cReport.getAllStats());
    }
    // And now let's write all metrics into the cache so it become ready for the actual
    // save step
    for (ActivityStat metric : actReport.getAllStats()) {
      metric.setContextKey(getContextKey());
      // These values are stored rather than merged, so aggregated child values replace the
      // previous ones.
      CACHE.storeMetric(metric);
    }
  }

  // For completed activities, look for metrics that have not been set to zero
  private void checkTerminalMetrics() {
    ActivityReport report = getContextReport();
    if (report == null) {
      return;
    }
    ActivityStatus status = report.getActivityStatus();
    if (status == null || !(status.isCompleted()))
      return;
    Date now = new Date();
    // Ok, this activity is over. Let's check if all metrics are already set to zero
    for (ActivityStat stat : report.getAllStats()) {
      // If current metric is zero we do not care about it any more
      if (stat.getValArchiveRecord().getLastValue() == 0) {
        continue;
      }
      MetricSchema.MetricInfo minfo = stat.getMetricInfo();
      // We are only interested in metrics that should go to zero
      if (!(minfo.getType() == MetricSchema.MetricType.GAUGE || minfo.getType() == MetricSchema.MetricType.COUNTER)) {
        continue;
      }
      // A metrics that should go to zero and has some other value. Time to change the cache.
      LOG.debug("Writing a terminal metric for " + stat.getContextKey()
          + " " + minfo.getName());
      FhArchiveRecord archive = stat.getValArchiveRecord();
      // The zero record starts at the previous record's end, so the series has no gap. For
      // example, a record ending at 10:00 rebuilt at 10:05 gets a zero from 10:00 to 10:05.
      FhArchiveRecord newRecord = new FhArchiveRecord(archive.getEndTime(), // begin time
          now, // End time
          now, // Metric timestamp
          archive.getStepSec(), 0.0F, 0.0F, 0.0F, 0.0F, 0.0F, 1, true);
      // Merge a zero record starting where the last one ended
      FhMetric zero = new FhMetric(getContextKey(), stat.getMetricId(),
          newRecord, now, CMONSchema.getSingleton());
      CACHE.mergeMetric(new ActivityStat(zero));
    }
  }

  /**
   * Retrieves the current state of the activity as described in the activity cache
   *         (which may be different from the DB state)
   *         Atomicity: nothing is synchronized here, we only rely on ActivityStatCache's atomicity here
   * 
   */
  public ActivityReport getContextReport() {
    return CACHE.getMetricContext(getContextKey());
  }

  /**
   * Tells the date that should be added to every metric as the export timestamp. Subtracts the config value
   * from the number to stick things in the past. 
   * 
   */
  private Date getLagTimestamp(long now) {
    return new Date(
        now - CMONConfiguration.getSingleton().getMetricReportLag());
  }

  /**
   * This saves all metrics from ActivityReport to the database as a time series.
   * 
   * Precise algorithm:
   * 1. Don't run if last time series update was not so long ago. Implements rate control.
   * 2. Create a timeseries database record for each time series metric of the report.
   */
  private boolean saveTimeSeries(ActivityReport report) {
    if (report == null) {
      return false;
    }
    // If the update was recent, we won't run
    long now = System.currentTimeMillis();
    // This is rate control per instance. lastTimeSeriesUpdate is transient and starts at 0, so the
    // first call on a freshly loaded instance always saves.
    if (now - lastTimeSeriesUpdate < TIME_SERIES_UPDATE_INTERVAL) {
      return false;
    }

    // Actually save time series
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    em.getTransaction().begin();

    for (ActivityStat stat : report.getAllStats()) {
      // Only time series 
      if (stat.getMetricInfo().isTimeSeries()) {
        // Hosts may still be reporting on the current period, so
        // we set timestamp to be more in the past.
        stat.setTimestamp(getLagTimestamp(now));
        ActivityTimeSeries actTs = new ActivityTimeSeries(stat);
        em.persist(actTs);
      }
    }
    em.getTransaction().commit();
    em.close();
    // Set only after a successful commit, so a failed save is retried on the next call.
    lastTimeSeriesUpdate = System.currentTimeMillis();
    return true;
  }

  public Collection<Activity> retrieveChildrenActivities() {
    // Retrieve the child activity records
    EntityManager em = DatabaseManager.getSingleton().createEntityManager();
    // This queries the persisted parent link, not the 2001 cache metric, so only children whose
    // parent was committed through setParentPlus are found.
    Query q = em.createQuery("FROM " + Activity.class.getName()
        + " WHERE parent.id = :id");
    q.setParameter("id", this.getId());
    List<?> children = q.getResultList();
    Collection<Activity> ret = new ArrayList<Activity>();
    for (Object o : children)
      ret.add((Activity) o);
    em.close();
    return ret;
  }

  /**
   * Records a new state of an actitivity 
   * 
   * @param actId Id of the activity
   * @param status Status to record
   * @param ts Timestamp to use, if null, current time is used.
   * 
   * @return true if merge to cache was successful, false otherwise.
   */
  public static boolean setActivityStatus(String actId, ActivityStatus status,
      Date ts) {
    // A null timestamp defaults to the current time, and the same time is used for the state
    // change and the metric.
    if (ts == null) {
      ts = new Date();
    }
    // Create a state metric
    FhMetric typeStat = new FhMetric(actId, 2008,
        new FhStateChange(status.ordinal(), ts), ts,
        CMONSchema.getSingleton());
    boolean success = CACHE.mergeMetric(new ActivityStat(typeStat));
    // The rebuild is requested only when the cache accepted the state, so a rejected merge causes
    // no extra work.
    if (success && status.isCompleted()) {
      CACHE.markReportForUpdate(actId);
    }
    return success;
  }

  // ###############################################################
  // Collection definitions
  // ###############################################################

  @Entity
  public static class ActivityStat extends FhMetric {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    public ActivityStat(FhMetric metric) {
      super(metric);
    }

    ActivityStat(String activityId, MetricValue value, Date timestamp)
        throws UnknownMetricException {
      super(activityId, value, timestamp, CMONSchema.getSingleton());
    }

    @Deprecated
    protected ActivityStat() {
    }

    public long getId() {
      return id;
    }

    public void setId(long id) {
      this.id = id;
    }
  }

  @Entity
  public static class ActivityTimeSeries extends FhMetric {
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private long id;

    ActivityTimeSeries(String activityId, MetricValue value, Date timestamp)
        throws UnknownMetricException {
      super(activityId, value, timestamp, CMONSchema.getSingleton());
      // Only time series metrics may be built through this constructor. The copy constructor does
      // no such check, so callers must filter with isTimeSeries first.
      Preconditions.checkArgument(getMetricInfo().isTimeSeries());
    }

    ActivityTimeSeries(FhMetric metric) {
      super(metric);
    }

    @Deprecated
    protected ActivityTimeSeries() {
    }

    public long getId() {
      return id;
    }

    public void setId(long id) {
      this.id = id;
    }
  }
}
