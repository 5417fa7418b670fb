package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class used to store health test results across multiple {@link
 * HealthCheckSession}s and to notify listeners when results change.
 */
public class HealthTestResultCache {
  private static final Logger LOG = LoggerFactory.getLogger(HealthTestResultCache.class);

  private final Map<HealthTestSubject, List<HealthTestResult>> lastResults = Maps.newHashMap();

  private final List<HealthTestStateChangeListener> eventListeners = new LinkedList<HealthTestStateChangeListener>();

  /**
   * This starts at construction time, so sessions stamped before the cache was created are
   * ignored.
   */
  private Instant lastRun = new Instant();

  /**
   * While true, the startup policy decides which subjects emit events; it is cleared after the
   * first update, or by seeding results through addLastHealthResults.
   */
  private boolean firstRunEver = true;
  private final CMONConfiguration.HealthEventGenerationPolicy startupPolicy;

  /**
   * @param startupPolicy which subjects generate events during the first run
   */
  public HealthTestResultCache(final CMONConfiguration.HealthEventGenerationPolicy startupPolicy) {
    this.startupPolicy = startupPolicy;
  }

  /**
   * Add a listener for future events.  The events will start when {@link
   * #updateLastResults(HealthCheckSession, ReadOnlyScmDescriptorPlus)} is used after this
   * method is called.
   *
   * @param l the event listener to add
   */
  public void addStateChangeListener (HealthTestStateChangeListener l) {
    Preconditions.checkNotNull(l);
    eventListeners.add(l);
  }

  /**
   * Set the last stored results for a subject.  Note that this does not
   * trigger any events, it just overwrites the value.
   */
  @VisibleForTesting
  protected void addLastHealthResults(
      HealthTestSubject subject, List<HealthTestResult> testResults) {
    lastResults.put(subject, testResults);

    if (firstRunEver) {
      firstRunEver = false;
    }
  }

  /**
   * Update the last results and trigger events for the subject, comparing
   * against the last-seen results.
   *
   * @param session       the {@link HealthCheckSession} containing the most
   *        recent results
   * @param scmDescriptor the scm descriptor
   */
  public void updateLastResults(HealthCheckSession session, ReadOnlyScmDescriptorPlus scmDescriptor) {
    Instant whenRun = session.getTimestamp();

    // Out-of-order sessions are dropped entirely; an equal timestamp is processed again.
    if (whenRun.isBefore(lastRun)) {
      return;
    } else {
      lastRun = whenRun;
    }

    for (Map.Entry<HealthTestSubject, List<HealthTestResult>> entry :
        session.getAllResults()) {
      HealthTestSubject subject = entry.getKey();

      List<HealthTestResult> currentResults = entry.getValue();
      List<HealthTestResult> previousResults = lastResults.get(subject);

      Summary currentSummary = session.getSubjectSummary(subject);
      Summary previousSummary = previousResults == null ? null :
          HealthUtils.summarize(previousResults);
      
      // On the first run, subjects skipped by the policy are not stored either, so their next run
      // is compared against null previous results.
      if (firstRunEver && skipInitialHealthValue(currentSummary)) {
        continue;
      }

      // must add the results before firing, in case an exception is thrown
      // during firing.
      lastResults.put(subject, currentResults);

      List<HealthTestResult> changedResults = HealthUtils.getTestResultChanges(
          previousResults, currentResults);

      // Unchanged results are still stored but no listeners are notified.
      if (changedResults.size() == 0) continue;

      HealthTestResultsUpdate update =
        new HealthTestResultsUpdate(subject, whenRun, scmDescriptor,
            currentResults, currentSummary, previousResults, previousSummary,
            changedResults, firstRunEver);

      // An IOException from one listener is only logged, so later listeners still run. Other
      // exceptions propagate and abort the remaining subjects, which is why the results were
      // stored first.
      for (HealthTestStateChangeListener h : eventListeners) {
        try {
          h.testsChanged(update);
        } catch (IOException e) {
          LOG.warn("Failed to fire state change, continuing", e);
        }
      }
    }

    if (firstRunEver) {
      firstRunEver = false;
    }
  }

  /**
   * Determine whether to skip the initial result of this subject.
   *
   * @return true if the subject should be left out of the event generation, false otherwise
   */
  private boolean skipInitialHealthValue(Summary health) {
    // BAD only emits for unhealthy subjects, ALL emits for every subject, and any other policy
    // suppresses every first-run event. BAD dereferences the summary, so a null summary throws
    // here.
    switch (startupPolicy) {
      case BAD:
        return !health.isUnhealthy();
      case ALL:
        return false;
      default:
        return true;
    }
  }
}
