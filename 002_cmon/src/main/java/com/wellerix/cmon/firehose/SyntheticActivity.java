package com.wellerix.cmon.firehose;

import com.wellerix.cmon.DatabaseManager;
import com.wellerix.cmon.domain.Activity;
import com.wellerix.cmon.domain.ActivityStatus;
import com.wellerix.cmon.domain.FhMetric;
import com.wellerix.cmon.domain.FhStateChange;

import java.util.Collection;
import java.util.Date;

import javax.persistence.EntityManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An activity that is not reported directly through the firehose but derived
 * from tracking other activities. This is commonly used for logical units of
 * work that correspond to higher-level logical units of work that are directly
 * associated with users and may involve several MapReduce jobs or other
 * primitive HDFS-level operations to complete.
 */
class SyntheticActivity {
    static final ActivityStatCache CACHE = ActivityStatCache.getSingleton();
    static final Logger LOG = LoggerFactory.getLogger(SyntheticActivity.class);
    /**
     * The last time this activity was refreshed, as an absolute timestamp in milliseconds.
     */
    private long mtime;
    private String actId;
    private CMONSchema.ActivityType actType;

    public SyntheticActivity(String id, CMONSchema.ActivityType actType) {
        actId = id;
        mtime = System.currentTimeMillis();
        this.actType = actType;
    }

    @Override
    public String toString() {
        return "SyntheticActivity " + actId + " (" + actType + ")";
    }

    public String getId() {
        return actId;
    }

    public boolean isInitialized(ActivityReport report) {
        return report.getMetricId(CMONSchema.START_TIME) != null;
    }

    /**
     * Perform one-time initialization of a synthetic activity from the metrics
     * of its children.
     *
     * @return true on success, false on failure.
     */
    public boolean initialize(ActivityReport report, CMONSchema.ActivityType type) {
        if (isInitialized(report)) {
            LOG.info(this + " is already initialized");
            return true;
        }
        LOG.debug("Initializing " + this);
        Activity act = new Activity(actId);
        Collection<Activity> children = act.retrieveChildrenActivities();
        if (children.isEmpty()) {
            LOG.warn("Failed to initialize " + this + " because it has no children.");
            return false;
        }
        // Stays Long.MAX_VALUE when no child report carries metric 10, in which case
        // initialization fails below.
        long minStartTime = Long.MAX_VALUE;
        for (Activity child : children) {
            ActivityReport childReport = CACHE.getMetricContext(child.getContextKey());
            if (childReport == null) {
                LOG.warn(child + " has no activity childReport");
                continue;
            }
            FhMetric startTime = childReport.getMetricId(CMONSchema.START_TIME);
            if (startTime != null && startTime.getValLong() < minStartTime) {
                minStartTime = startTime.getValLong();
            }
        }
        if (minStartTime == Long.MAX_VALUE) {
            LOG.warn("Failed to initialize " + this + " because no child has a start time.");
            return false;
        }
        Date ts = new Date(minStartTime);
        //create the metrics
        String childId = children.iterator().next().getContextKey();
        ActivityReport childReport = CACHE.getMetricContext(childId);
        // Only the first child's report supplies the Hive or Pig metrics; children after it are
        // not consulted. When this report is missing, no Hive or Pig metrics are copied.
        FhMetric hiveQuery = childReport == null ? null : childReport.getMetricId(CMONSchema.HIVE_QUERY_STRING);
        FhMetric pigInpSignatures = childReport == null ? null : childReport.getMetricId(CMONSchema.PIG_INP_SIGNATURES);
        FhMetric pigJobId = childReport == null ? null : childReport.getMetricId(CMONSchema.PIG_JOB_ID);
        FhMetric pigActivityName = childReport == null ? null : childReport.getMetricId(CMONSchema.ACTIVITY_NAME);
        if (hiveQuery != null) {
            // Each copy is re-keyed to this activity so the merge lands under the synthetic id and
            // not the child's.
            FhMetric pHiveQuery = new FhMetric(hiveQuery);
            pHiveQuery.setContextKey(actId);
            CACHE.mergeMetric(new Activity.ActivityStat(pHiveQuery));
        } else if (pigInpSignatures != null) {
            FhMetric pPigInpSignatures = new FhMetric(pigInpSignatures);
            FhMetric pPigJobId = new FhMetric(pigJobId);
            FhMetric pPigActivityName = new FhMetric(pigActivityName);
            pPigInpSignatures.setContextKey(actId);
            pPigJobId.setContextKey(actId);
            pPigActivityName.setContextKey(actId);
            CACHE.mergeMetric(new Activity.ActivityStat(pPigJobId));
            CACHE.mergeMetric(new Activity.ActivityStat(pPigInpSignatures));
            CACHE.mergeMetric(new Activity.ActivityStat(pPigActivityName));
        }
        FhMetric startTimeStat =
                new FhMetric(actId, CMONSchema.START_TIME, minStartTime, ts,
                        CMONSchema.getSingleton());
        CACHE.mergeMetric(new Activity.ActivityStat(startTimeStat));
        FhMetric typeStat =
                new FhMetric(actId, CMONSchema.ACTIVITY_TYPE, new FhStateChange(type.ordinal(), ts),
                        ts, CMONSchema.getSingleton());
        CACHE.mergeMetric(new Activity.ActivityStat(typeStat));
        Activity.setActivityStatus(actId, ActivityStatus.STARTED, ts);
        return true;
    }

    public boolean handleCompletion(long now, long quiescentPeriod) {
        // A refresh within the last quiescent period means a child may still be arriving, so no
        // child is inspected yet.
        if (mtime + quiescentPeriod > now) {
            return false; // refreshed too recently
        }
        Activity act = new Activity(actId);
        Collection<Activity> children = act.retrieveChildrenActivities();
        long maxEndTime = -1;
        ActivityStatus finalStatus = ActivityStatus.SUCCEEDED;
        if (children.isEmpty()) {
            LOG.warn(this + " has no children");
            // With no children the last refresh time stands in as the end time, so completion
            // waits one quiescent period past it.
            maxEndTime = mtime;
        } else {
            for (Activity child : children) {
                ActivityReport report = CACHE.getMetricContext(child.getContextKey());
                if (report == null) {
                    LOG.warn(child + " has no activity report");
                    continue;
                }
                ActivityStatus status = report.getActivityStatus();
                // A child with a report but no status blocks completion entirely, unlike a child
                // with no report, which is skipped.
                if (status == null) {
                    LOG.warn(child + " has no activity status");
                    return false;
                }
                if (!status.isCompleted()) {
                    return false;
                }
                // Any non-success completed status replaces the result, so the last failing child
                // visited decides the final status.
                if (status != ActivityStatus.SUCCEEDED) {
                    finalStatus = status;
                }
                FhMetric endTime = report.getMetricId(CMONSchema.FINISH_TIME);
                if (endTime == null) {
                    LOG.error(child + " has completed (" + status + ") with no end time");
                    continue;
                }
                if (endTime.getValLong() > maxEndTime) {
                    maxEndTime = endTime.getValLong();
                }
            }
        }
        // Also requires a quiet period after the latest child end time. If no child had an end
        // time, maxEndTime stays at -1 and this holds for any now later than quiescentPeriod - 1.
        boolean isComplete = ((maxEndTime + quiescentPeriod) < now);
        if (isComplete) {
            Date endTs = new Date(maxEndTime);
            LOG.info("Marking " + this + " as " + finalStatus + " at " + endTs);
            Activity.setActivityStatus(actId, finalStatus, endTs);
            FhMetric endTime =
                    new FhMetric(actId, CMONSchema.FINISH_TIME, maxEndTime, endTs,
                            CMONSchema.getSingleton());
            CACHE.mergeMetric(new Activity.ActivityStat(endTime));
        }
        return isComplete;
    }

    /**
     * Refresh the last mod time for this synthetic activity.
     */
    public void refresh(ActivityReport report, Activity childActivity) {
        // Only logs; the refresh and the status check below still run on an uninitialized
        // activity.
        if (!isInitialized(report)) {
            LOG.warn(this + " is uninitialized. Cannot refresh.");
        }
        mtime = System.currentTimeMillis();
        // The first child activity that comes in might not have a valid status.
        // This also ensures that an user activity status changes from completed
        // to started once a child activity is added to the user activity.
        ensureRunning(report, childActivity); //keeping the status as running as long as we have running jobs.
    }

    private Date getStartTime(Activity childActivity) {
        ActivityReport report = CACHE.getMetricContext(childActivity.getContextKey());
        if (report != null) {
            Activity.ActivityStat startTimeStat = report.getMetricId(CMONSchema.START_TIME);
            if (startTimeStat != null) {
                return new Date(startTimeStat.getValLong());
            }
        }
        return null;
    }

    /**
     * Make sure that the status of the synthetic activity is marked as running.
     *
     * @return true if it was already running, false otherwise.
     */
    private boolean ensureRunning(ActivityReport report, Activity childActivity) {
        int started = ActivityStatus.STARTED.ordinal();
        if (report != null) {
            FhMetric status = report.getMetricId(CMONSchema.ACTIVITY_STATUS);
            // Only a state index equal to STARTED's ordinal counts as running, so a completed
            // status is overwritten with STARTED.
            if (status != null && status.getValStateChange().getStateIdx() == started) {
                return true;
            }
        }
        Date ts = getStartTime(childActivity);
        if (ts == null) {
            LOG.error("Unable find a start time in childActivity:"
                    + childActivity.getContextKey());
            return false;
        }

        Activity.setActivityStatus(actId, ActivityStatus.STARTED, ts);
        // Returns false both when the status was just set and when no start time was found.
        return false;
    }

    /**
     * Set the parent of this synthetic activity.
     */
    public void setParent(ActivityReport report, String parentId) {
        // A null parent is stored as the empty string, so the equality check below can compare
        // against it.
        if (parentId == null) {
            parentId = "";
        }
        if (report != null) {
            FhMetric parent = report.getMetricId(CMONSchema.PARENT_ID);
            if (parent != null && parent.getValString().equals(parentId)) {
                return; // parent already set
            }
        }
        // Timestamped with the last refresh time, not the current time.
        Activity.setParentIdMetric(actId, parentId, new Date(mtime));
        // The parent link is also persisted through its own transaction; both activities are
        // created when they are missing.
        EntityManager em = DatabaseManager.getSingleton().createEntityManager();
        em.getTransaction().begin();
        Activity self = Activity.makeOrGetActivity(em, actId);
        Activity parent = Activity.makeOrGetActivity(em, parentId);
        self.setParentPlus(parent);
        em.getTransaction().commit();
        em.close();
    }
}
