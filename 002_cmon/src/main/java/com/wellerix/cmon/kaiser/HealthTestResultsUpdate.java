package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.google.common.base.Preconditions;

import java.util.List;

import org.joda.time.Instant;

/**
 * Class to encapsulate details about a {@link HealthCheckSession}.  Used
 * when health test results change.
 */
public class HealthTestResultsUpdate {
  /**
   * This is an immutable holder; the lists are kept by reference and are not copied, so listeners
   * see the caller's lists.
   */
  private final HealthTestSubject subject;
  private final Instant whenRun;
  private final ReadOnlyScmDescriptorPlus scmDescriptor;
  private final List<HealthTestResult> currentResults;
  private final Summary currentSummary;
  private final List<HealthTestResult> previousResults;
  private final Summary previousSummary;
  private final List<HealthTestResult> changedResults;
  private final boolean firstRunEver;

  /**
   * Create a {@link HealthTestResultsUpdate}.
   *
   * @param subject         the affected subject
   * @param whenRun         the timestamp the {@link HealthCheckSession} was
   *                        created
   * @param scmDescriptor   the scm descriptor
   * @param currentResults  the current results
   * @param currentSummary  the current subject summary
   * @param previousResults the previous results
   * @param previousSummary the previous subject summary
   * @param changedResults  the changed results
   * @param firstRunEver    whether this is the first time running an update since
   *                        {@link HealthTestResultCache} was created
   */
  public HealthTestResultsUpdate(HealthTestSubject subject, Instant whenRun,
      ReadOnlyScmDescriptorPlus scmDescriptor, List<HealthTestResult> currentResults,
      Summary currentSummary, List<HealthTestResult> previousResults,
      Summary previousSummary, List<HealthTestResult> changedResults,
      boolean firstRunEver) {
    // The previous results and previous summary may be null, because on a subject's first
    // comparison they have no value.
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(whenRun);
    Preconditions.checkNotNull(scmDescriptor);
    Preconditions.checkNotNull(currentResults);
    Preconditions.checkNotNull(currentSummary);
    Preconditions.checkNotNull(changedResults);
    this.subject = subject;
    this.whenRun = whenRun;
    this.scmDescriptor = scmDescriptor;
    this.currentResults = currentResults;
    this.currentSummary = currentSummary;
    this.previousResults = previousResults;
    this.previousSummary = previousSummary;
    this.changedResults = changedResults;
    // True for every subject handled in the cache's first update pass, not just the first subject.
    this.firstRunEver = firstRunEver;
  }

  /** @return the affected subject */
  public HealthTestSubject getSubject() {
    return subject;
  }

  /** @return the timestamp the {@link HealthCheckSession} was created */
  public Instant getWhenRun() {
    return whenRun;
  }

  public ReadOnlyScmDescriptorPlus getScmDescriptor() { return scmDescriptor; }

  /** @return the current results */
  public List<HealthTestResult> getCurrentResults() {
    return currentResults;
  }

  /** @return the current subject summary */
  public Summary getCurrentSummary() {
    return currentSummary;
  }

  /** @return the previous results, may be null if this is the first run */
  public List<HealthTestResult> getPreviousResults() {
    return previousResults;
  }

  /** @return the previous subject summary, may be null if this is the first run */
  public Summary getPreviousSummary() {
    return previousSummary;
  }

  /** @return the changed results */
  public List<HealthTestResult> getChangedResults() {
    return changedResults;
  }

  /** @return whether this is the first time updating the {@link HealthTestResultCache} */
  public boolean isFirstRunEver() {
    return firstRunEver;
  }
}
