/*
 * Periodically scans every time series entity in the store and deletes those whose
 * last-update-time attribute is older than now minus deletionHours. Writers call
 * markTsidAsWritten, which records the entity id in a concurrent set. On the next run the service
 * refreshes that entity's last-update-time attribute to the run's start instant and drops the id
 * from the set. Unmarked entities are checked against their stored timestamp, and any without one
 * are left alone. The first run sleeps initialSleepTime before scanning, and every run records its
 * deletion count and elapsed time in metrics.
 */
package com.wellerix.cmon.tstore;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.enterprise.PeriodicEnterpriseService;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.MoreObjects;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.io.PrintWriter;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * TsidExpirationService deletes expired time series (those that have not seen
 * fresh data in a time period longer than the deletion hours), every deletion
 * interval.
 */
public class TsidExpirationService extends PeriodicEnterpriseService {

  private static Logger LOG = LoggerFactory.getLogger(TsidExpirationService.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final Duration expirationInterval;
  private final Duration deletionHours;
  private final Duration initialSleepTime;
  private final TimeSeriesStore store;
  /**
   * Holds the ids of entities written since doWork last visited them; a concurrent set lets adds
   * from markTsidAsWritten happen while a scan iterates and removes.
   */
  private final Set<Long> tsidsWritten = Collections.newSetFromMap(new ConcurrentHashMap<Long, Boolean>());
  /**
   * Cleared only after the initial sleep completes, so later runs scan at once; an interrupted
   * first sleep leaves it true.
   */
  private boolean first = true;

  private final Counter totalDeletions = Metrics.newCounter(TsidExpirationService.class, "totalTsidsDeleted");
  private final Counter deletionsOnLastRun = Metrics.newCounter(TsidExpirationService.class, "tsidsDeletedInLastRun");
  private final Histogram expirationRunTime = Metrics.newHistogram(TsidExpirationService.class, "expirationRunTime");

  public TsidExpirationService(Duration deletionInterval, Duration deletionHours,
                               Duration initialSleepTime, TimeSeriesStore store) {
    super(deletionInterval, TsidExpirationService.class.getName());
    expirationInterval = deletionInterval;
    this.deletionHours = deletionHours;
    this.initialSleepTime = initialSleepTime;
    this.store = store;
  }

  @Override
  public void run() {
    if (this.first) {
      try {
        // On interrupt the flag is restored and the run returns without scanning, so the next run
        // sleeps again before its first scan.
        Thread.sleep(initialSleepTime.getMillis());
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        return;
      }
      this.first = false;
    }
    THROTTLED_LOG.debug("{} run started", this);

    doWork();
  }

  @VisibleForTesting
  void doWork() {
    // Taken once so every expiry comparison and refreshed timestamp in this run uses the same
    // instant; it also starts the run-time measurement.
    Instant now = new Instant();
    // Reset per run so the counter reflects only this run's deletions, while totalDeletions keeps
    // accumulating.
    deletionsOnLastRun.clear();
    Iterator<TimeSeriesEntity> tsidIterator = store.getTimeSeriesEntityStore().getAllEntities();
    while (tsidIterator.hasNext()) {
      TimeSeriesEntity tsid = tsidIterator.next();
      // A written entity gets a fresh timestamp instead of an expiry check; an entity lacking the
      // attribute is never deleted here until a write gives it one.
      if (hasTsidBeenUpdatedSinceLastRun(tsid)) {
        updateLastUpdateTime(tsid, now);
      } else {
        String lastUpdateTimeStr = tsid.getAttributes().get(
            MonitoringTypes.LAST_UPDATE_TIME_ATTRIBUTE.toString());
        if (null != lastUpdateTimeStr) {
          deleteTsidIfExpired(tsid, lastUpdateTimeStr, now);
        }
      }
    }

    // A Duration ending at null ends at the current time, yielding this run's elapsed
    // milliseconds.
    Duration duration = new Duration(now, null);
    expirationRunTime.update(duration.getMillis());
  }

  /**
   * Removing the id before rewriting means a write arriving afterwards marks it again for the next
   * run. The attributes are copied into a new map, the timestamp is set to now's ISO string (which
   * Instant.parse reads back later), and the whole set is replaced in the store.
   */
  private void updateLastUpdateTime(TimeSeriesEntity tsid, Instant now) {
    // Mark it as not updated last round.
    tsidsWritten.remove(tsid.getId());

    // Replace the attribute.
    Map<String, String> attributes = Maps.newHashMap(tsid.getAttributes());
    attributes.put(MonitoringTypes.LAST_UPDATE_TIME_ATTRIBUTE.toString(), now.toString());
    store.replaceTimeSeriesEntityAttributes(tsid.getType(), tsid.getName(), attributes);
  }

  /**
   * With deletionHours of 24 hours and now at 10:00, a stored 09:00 the previous day is before the
   * 10:00 cutoff and is deleted, while 11:00 the previous day is kept. An unparseable string makes
   * Instant.parse throw IllegalArgumentException, and the timestamp is reset to now, giving the
   * entity a full new window.
   */
  private void deleteTsidIfExpired(TimeSeriesEntity tsid, String lastUpdateTimeStr, Instant now) {
    try {
      Instant lastUpdateTime = Instant.parse(lastUpdateTimeStr);
      if (lastUpdateTime.isBefore(now.minus(deletionHours))) {
        THROTTLED_LOG.info("Deleting tsid: " + tsid.getName());
        store.deleteTimeSeriesEntity(tsid);
        totalDeletions.inc();
        deletionsOnLastRun.inc();
      }
    } catch (IllegalArgumentException e) {
      // The stored timestamp could not be parsed; reset it to now.
      Map<String, String> attributes = Maps.newHashMap(tsid.getAttributes());
      attributes.put(MonitoringTypes.LAST_UPDATE_TIME_ATTRIBUTE.toString(),
          now.toString());
      store.replaceTimeSeriesEntityAttributes(tsid.getType(), tsid.getName(),
          attributes);
      THROTTLED_LOG.warn("Tsid " + tsid.getName() + " has invalid timestamp: {}.",
          lastUpdateTimeStr);
    }
  }

  /**
   * API to mark a tsid as recently updated.
   */
  public void markTsidAsWritten(TimeSeriesEntity tsid) {
    // Only records the id; the stored attribute changes on the next doWork run.
    tsidsWritten.add(tsid.getId());
  }

  @VisibleForTesting
  public boolean hasTsidBeenUpdatedSinceLastRun(TimeSeriesEntity tsid) {
    return tsidsWritten.contains(tsid.getId());
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
      .add("deletionInterval", expirationInterval.toString())
      .add("deletionHours", deletionHours.toString())
      .toString();
  }

  @Override
  public void reportState(PrintWriter writer) {
    super.reportState(writer);
    // getStandardHours truncates, so a 90-minute interval is shown as 1.
    writer.println("Deletion interval: " + expirationInterval.getStandardHours() + "<br>");
    writer.println("Deletion hours: " + deletionHours.getStandardHours() + "<br>");
    writer.println("Total deletions: " + totalDeletions.count() + "<br>");
    reportLastException(writer);
  }
}
