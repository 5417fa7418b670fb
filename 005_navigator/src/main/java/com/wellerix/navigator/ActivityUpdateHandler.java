/*
 * Keeps a per-service watermark of the latest activity modification time seen. The of factory
 * reads the stored watermark. Each handleActivityUpdates call stores unseen activities and their
 * parents together with the new watermark in one transaction. The in-memory watermark moves only
 * after that commit.
 */
package com.wellerix.navigator;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.firehose.nozzle.AvroContextReport;
import com.wellerix.cmon.firehose.nozzle.AvroMetric;
import com.wellerix.cmon.firehose.nozzle.ContextType;
import com.wellerix.navigator.model.DbActivityAudit;
import com.wellerix.navigator.model.DbActivityLastPollTime;
import com.google.common.base.Strings;

import java.util.List;

import javax.persistence.EntityManagerFactory;

import org.joda.time.Instant;

/**
 * Records the MapReduce activities of one service that the activity monitor reports, and the
 * modification time up to which they have been polled.
 */
class ActivityUpdateHandler {
  private final String serviceName;
  private final EntityManagerFactory emf;
  private Instant lastPollTime;

  private ActivityUpdateHandler(String serviceName, EntityManagerFactory emf,
      Instant lastPollTime) {
    this.serviceName = serviceName;
    this.emf = emf;
    this.lastPollTime = lastPollTime;
  }

  /** The handler of the service, starting where its last poll ended (at 0 the first time). */
  static ActivityUpdateHandler of(String serviceName, EntityManagerFactory emf) {
    NavigatorEntityManager nem = new NavigatorEntityManager(emf);
    try {
      // This lookup only reads. A service that has never been polled has no row, so it starts from
      // epoch 0 and its first poll takes everything.
      nem.beginForRollbackAndReadonly();
      DbActivityLastPollTime last = nem.findLastPollTime(serviceName);
      return new ActivityUpdateHandler(serviceName, emf,
          last == null ? new Instant(0) : last.getPollTime());
    } finally {
      nem.close();
    }
  }

  Instant getLastPollTime() {
    return lastPollTime;
  }

  /**
   * Stores the reported activities not stored yet (and their parents, as non-leaf activities),
   * then moves the last poll time to the latest modification time reported.
   */
  void handleActivityUpdates(List<AvroContextReport> reports) {
    // Starts at the current watermark, so the watermark never moves backward, even when reports
    // carry older modification times.
    long latest = lastPollTime.getMillis();
    NavigatorEntityManager nem = new NavigatorEntityManager(emf);
    try {
      nem.begin();
      for (AvroContextReport report : reports) {
        if (report.getContext() != ContextType.ACTIVITY) {
          continue;
        }
        // A missing or unparsable START_TIME gives a begin of 0. A parent created here takes its
        // child's start time.
        Instant begin = new Instant(getLong(report, MetricEnum.START_TIME, 0L));
        String parent = getString(report, MetricEnum.PARENT_ID);
        if (!Strings.isNullOrEmpty(parent) && nem.findNonLeafActivityByName(parent) == null) {
          nem.persistActivity(newActivity(parent, begin));
        }
        // Checked before persisting, so an activity reported again, in this batch or an earlier
        // one, is not stored twice.
        if (nem.findActivityByName(report.getContextKey(), null) == null) {
          nem.persistActivity(newActivity(report.getContextKey(), begin));
        }
        // For example, a watermark of 1000 with reports whose MOD_TIME is 1500 and 1200 gives
        // 1500. A report without MOD_TIME falls back to the running latest and changes nothing.
        latest = Math.max(latest, getLong(report, MetricEnum.MOD_TIME, latest));
      }
      nem.updateLastPollTime(serviceName, new Instant(latest));
      nem.commit();
    } finally {
      nem.close();
    }
    // Reached only after the commit succeeds; an exception leaves the old value.
    lastPollTime = new Instant(latest);
  }

  private static DbActivityAudit newActivity(String activityId, Instant begin) {
    DbActivityAudit activity = new DbActivityAudit();
    activity.setActivityId(activityId);
    activity.setBegin(begin);
    return activity;
  }

  private static String getString(AvroContextReport report, MetricEnum metric) {
    for (AvroMetric m : report.getMetrics()) {
      // The first metric with this metric's ID and a non-null value wins; if none matches, the
      // result is null.
      if (m.getKey() == metric.getUniqueMetricId() && m.getValue() != null) {
        return m.getValue().toString();
      }
    }
    return null;
  }

  private static long getLong(AvroContextReport report, MetricEnum metric, long otherwise) {
    String value = getString(report, metric);
    try {
      // Whitespace is trimmed. An absent or non-numeric value yields the fallback instead of
      // failing the whole batch.
      return value == null ? otherwise : Long.parseLong(value.trim());
    } catch (NumberFormatException e) {
      return otherwise;
    }
  }
}
