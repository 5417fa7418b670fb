package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tracks time spent in each health state for each particular subject. The {@link
 * #update(HealthCheckSession)} method should be called after each health check.
 * {@link #flushIfNecessary()} should be called periodically by client code (e.g., as part of
 * a loop) to write the results to the datastore. Not thread safe.
 */
public class HealthTimeTracker {
  private static Logger LOG = LoggerFactory.getLogger(HealthTimeTracker.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // The last time we flushed
  @VisibleForTesting
  protected Instant lastFlush;

  private final TimeSeriesStore store;
  private final Duration healthCheckInterval;
  private final Duration healthResultValidityWindow;

  // Times spent in each state is accumulated here.
  private final Cache<HealthTestSubject, HealthTimeCounters> counters;

  /**
   * Constructs a new HealthTimeTracker with a given time series store and a limit
   * on the maximum number of states being tracked. On flush, tracked states are
   * written to the time series store. If the number of tracked states exceeds
   * maxExpectedSubjects, states are evicted from the cache. States not accessed for
   * cacheExpirationAfterAccess are expired.
   */
  public HealthTimeTracker(TimeSeriesStore store,
      int maxExpectedSubjects,
      Duration cacheExpirationAfterAccess,
      Duration healthCheckInterval,
      Duration healthResultValidityWindow) {
    Preconditions.checkNotNull(store);
    Preconditions.checkNotNull(cacheExpirationAfterAccess);
    Preconditions.checkNotNull(healthCheckInterval);
    Preconditions.checkNotNull(healthResultValidityWindow);

    this.store = store;
    this.healthCheckInterval = healthCheckInterval;
    this.healthResultValidityWindow = healthResultValidityWindow;
    // Eviction by size or idle time drops a subject's accumulated totals, so a subject that
    // returns starts again from zero.
    this.counters = CacheBuilder.newBuilder()
        .maximumSize(maxExpectedSubjects)
        .expireAfterAccess(cacheExpirationAfterAccess.getMillis(), TimeUnit.MILLISECONDS)
        .build();
    this.lastFlush = null;
  }

  // Accumulates counters for a single subject.
  private class HealthTimeCounters {
    private Instant lastUpdate;

    // Total time in ms this subject spent in each state
    private long good;
    private long concerning;
    private long bad;
    private long disabled;
    private long unknown;

    // @param instant is the last instant this subject was seen.
    HealthTimeCounters(Instant instant) {
      Preconditions.checkNotNull(instant);
      lastUpdate = instant;
    }

    // @param instant is the latest time for which health was collected for a given
    // subject reported in health parameter.
    synchronized void update(Instant instant, HealthTestResult.Summary health) {
      Preconditions.checkNotNull(instant);
      Preconditions.checkNotNull(health);

      // An out-of-order timestamp would produce a negative duration; it is dropped and lastUpdate
      // is left unchanged.
      if (instant.isBefore(lastUpdate)) {
        THROTTLED_LOG.info("Skipping update due to negative duration.");
        return;
      }

      Duration duration = new Duration(lastUpdate, instant);
      // Caps the credited time so a subject missing from several sessions is not credited with the
      // whole gap. Example: a 10-minute gap with a 2-minute window adds only 2 minutes.
      if (duration.isLongerThan(healthResultValidityWindow)) {

        // Count no more than the validity window of a health result
        duration = healthResultValidityWindow;
      }

      // Update relevant counters
      switch(health) {
      case GREEN:
        good += duration.getMillis();
        break;
      case YELLOW:
        concerning += duration.getMillis();
        break;
      case RED:
        bad += duration.getMillis();
        break;
      case DISABLED:
        disabled += duration.getMillis();
        break;
      case NOT_AVAIL:
        unknown += duration.getMillis();
        break;
      }

      // Advancing lastUpdate after crediting makes each interval count once, attributed to the
      // state reported at its end.
      this.lastUpdate = instant;
    }

    // Translates counters into a WriteEntry that can be written to the time series
    // store.
    synchronized TimeSeriesDataStore.WriteEntry<MetricEnum> toWriteEntry(
        HealthTestSubject subject) {
      Preconditions.checkNotNull(subject);

      TimeSeriesMetadataStore.TimeSeriesEntity entity = store.lookupTimeSeriesEntity(
          MonitoringTypes.entityTypeFromSubjectType(subject.getSubjectType()),
          subject.getContextKey());

      // Subjects with no time series entity yet are skipped, and their counters stay in the cache
      // for a later flush.
      if (entity == null) {
        THROTTLED_LOG.info("No entity found for " + subject.toString());
        return null;
      }

      // Counters are cumulative totals in milliseconds, written as seconds; they are never reset
      // after a flush.
      return new TimeSeriesDataStore.WriteEntry<MetricEnum>(
          entity, lastUpdate, ImmutableMap.of(
              MetricEnum.HEALTH_GOOD, good / 1000.0,
              MetricEnum.HEALTH_CONCERNING, concerning / 1000.0,
              MetricEnum.HEALTH_BAD, bad / 1000.0,
              MetricEnum.HEALTH_DISABLED, disabled / 1000.0,
              MetricEnum.HEALTH_UNKNOWN, unknown / 1000.0
          ));
    }
  }

  // Updates counters when a health check is done.
  public void update(HealthCheckSession session) {
    Preconditions.checkNotNull(session);

    for(Map.Entry<HealthTestSubject, List<HealthTestResult>> resultEntry :
        session.getAllResults()) {
      HealthTestSubject subject = resultEntry.getKey();
      HealthTestResult.Summary health = session.getSubjectSummary(subject);

      HealthTimeCounters subjectCounters = counters.getIfPresent(subject);
      if (subjectCounters == null) {
        // A subject seen for the first time only records its start instant; no time is counted
        // until a later session gives a second timestamp to measure from.
        counters.put(subject, new HealthTimeCounters(session.getTimestamp()));
      } else {
        subjectCounters.update(session.getTimestamp(), health);
      }
    }
  }

  // Sends counters to the time series store when at least healthCheckInterval has
  // passed since the last flush, or when there has never been a flush.
  // No other thread must be accumulating counters from {@link #update(HealthCheckSession)}
  // while this method is called.
  public synchronized void flushIfNecessary() {
    Instant now = Instant.now();

    // Flushes on the first call, then only once healthCheckInterval has fully elapsed; a clock
    // that moved backwards gives a negative duration, which counts as shorter and delays the
    // flush.
    if (lastFlush == null || !(new Duration(lastFlush, now).isShorterThan(healthCheckInterval))) {
      List<TimeSeriesDataStore.WriteEntry<MetricEnum>> data = Lists.newArrayList();

      for(Map.Entry<HealthTestSubject, HealthTimeCounters> entry :
          counters.asMap().entrySet()) {
        HealthTimeCounters counters = entry.getValue();
        TimeSeriesDataStore.WriteEntry<MetricEnum> metrics =
            counters.toWriteEntry(entry.getKey());

        if (metrics != null) {
          data.add(metrics);
        }
      }

      store.writeBulk(data);
      // lastFlush advances only after writeBulk returns, so a failing write leaves the flush due
      // on the next call.
      lastFlush = now;
    }
  }

  @VisibleForTesting
  public void setLastFlushTime(Instant instant) {
    LOG.info("setLastFlushTime called. This should only be called in tests.");
    lastFlush = instant;
  }
}
