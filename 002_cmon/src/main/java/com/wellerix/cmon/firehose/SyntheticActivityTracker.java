package com.wellerix.cmon.firehose;

import com.wellerix.cmon.domain.Activity;
import com.google.common.base.Preconditions;

import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SyntheticActivityTracker groups activities that have common characteristics
 * into an activity that summarizes these common characteristics. For example,
 * we group all activities that have a hive query id as hive work for this query.
 * Another example of grouping is for individual MapReduce jobs into Pig scripts.
 * <p>
 * The one tricky thing about doing these groupings is that we have to wait for
 * the last synthetic activity to have an end time. This means that all of the
 * children of a synthetic activity have to finish running, and we wait for a
 * quiescent period after the last activity came in before we conclude there
 * are no outstanding activities.
 */
public class SyntheticActivityTracker {
    static final Logger LOG = LoggerFactory.getLogger(SyntheticActivityTracker.class);
    static final ActivityStatCache CACHE = ActivityStatCache.getSingleton();
    /**
     * The default quiescent period. This is the number of ms after the most
     * recent activity that we wait until we collapse any pending synthetic
     * activities (if they're still quiescent)
     */
    final static long DEFAULT_QUIESCENT_PERIOD = 10000;

    /**
     * A map of synthetic activities that are currently executing, organized by their
     * unique IDs.
     */
    private final ConcurrentHashMap<String, SyntheticActivity> runningMap =
            new ConcurrentHashMap<String, SyntheticActivity>();

    /**
     * The latency we allow before declaring a synthetic activity done. We
     * can't collapse synthetic activities until the last contributing activity
     * has completed, and we use this number to make sure that there are no
     * "late-coming" activities.
     */
    private long quiescentPeriod;

    public SyntheticActivityTracker() {
        this(DEFAULT_QUIESCENT_PERIOD);
    }

    public SyntheticActivityTracker(long finiWait) {
        this.quiescentPeriod = finiWait;
    }

    public long getQuiescentPeriod() {
        return quiescentPeriod;
    }

    /**
     * Using the current wall-clock time, mark any synthetic activities that are
     * complete and stop tracking them.
     */
    public void kickCompletedActivities() {
        long now = System.currentTimeMillis();
        // Removing entries while iterating is allowed on a ConcurrentHashMap; the iteration may or
        // may not see entries added meanwhile.
        for (SyntheticActivity sact : runningMap.values()) {
            LOG.debug(sact + " still in runningMap");
            // The same now is used for every activity in this pass, so all of them are judged
            // against one instant.
            if (sact.handleCompletion(now, quiescentPeriod)) {
                LOG.info(sact + " completed");
                runningMap.remove(sact.getId());
            }
        }
    }

    /**
     * Record a reference from an Activity to its synthetic parent activity.
     */
    public void refreshActivity(String actId, Activity childActivity,
                                CMONSchema.ActivityType type, String parentId) {
        ActivityReport report = CACHE.getMetricContext(actId);
        // The report must already be in the cache, otherwise this throws NullPointerException
        // before any tracking state changes.
        Preconditions.checkNotNull(report, "The activity should already exist");
        SyntheticActivity sact = runningMap.get(actId);
        if (sact == null) {
            sact = new SyntheticActivity(actId, type);
            // putIfAbsent settles races between callers: when another caller inserted first, its
            // instance is used so only one object tracks each id.
            SyntheticActivity prev = runningMap.putIfAbsent(actId, sact);
            if (prev != null) {
                sact = prev;
            }
        }
        // Initialization failing, for example when there are no children yet, is not fatal; it is
        // retried on the next refresh because isInitialized stays false.
        if (!sact.isInitialized(report)) {
            sact.initialize(report, type);
        }
        sact.refresh(report, childActivity);
        // A null parent leaves any existing parent untouched here, whereas setParent itself would
        // store a null parent as the empty string.
        if (parentId != null) {
            sact.setParent(report, parentId);
        }
    }

    public void clearForTesting() {
        runningMap.clear();
    }
}
