/*
 * Turns the latest Solr core status-collection metrics into a health result. getResult runs a
 * fixed chain of gates: the enable flag, the duration thresholds config, role status, metric
 * presence and the startup tolerance. Any gate can return an early result, and only when every
 * gate passes is a SolrCoreCollectionResult built. That nested result maps the collected status to
 * a summary. For a good collection it also grades the duration against the thresholds and writes
 * an explanation that names the duration.
 */
package com.wellerix.cmon.kaiser.solr;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.RoleStateDisabledHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * Health test that checks the collection status of the Solr core
 *
 */
public class SolrCoreStatusCollectionRunner extends AbstractTestRunner {

  /**
   * Metrics that are required for the test to run.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics = 
      ImmutableSet.of(MetricEnum.SOLR_CORE_STATUS_COLLECTION_STATUS,
                      MetricEnum.SOLR_CORE_STATUS_COLLECTION_DURATION);
  
  /**
   * Simple HealthTestResult implementation that checks the duration of the
   * most recent status collection
   */
  static class SolrCoreCollectionResult extends AbstractHealthTestResult {
    
    /**
     * Fixed at construction: GOOD gives GREEN or a threshold-graded summary, the two named
     * failures give RED, and any other status gives NOT_AVAIL.
     */
    private final Summary result;
    private final String message;
    
    public SolrCoreCollectionResult(HealthTestDescriptor descriptor,
        SolrCoreStatusCollectionStatus status,
        DualThreshold durationThresholds,
        long collectionDurationMs) {
      
      super(descriptor);

      final MessageCode code;
      switch (status) {
        case GOOD:
          // With thresholds disabled, a GOOD collection is GREEN however long it took, so a slow
          // collection goes unreported.
          if (durationThresholds.disabled()) {
            result = Summary.GREEN;
          } else {
            // The inherited helper grades the duration in milliseconds against the configured
            // thresholds.
            result = getValidatedTestSummary(collectionDurationMs,
                durationThresholds);
          }
          code = MessageCode.HEALTH_TEST_SOLR_CORE_STATUS_COLLECTION_WITH_DURATION_RESULT;
          break;
        case COMMUNICATION_FAILURE:
          result = Summary.RED;
          code = MessageCode.HEALTH_TEST_SOLR_CORE_STATUS_COLLECTION_COMMUNICATION_FAILURE_RESULT;
          break;
        case PARSE_FAILURE:
          result = Summary.RED;
          code = MessageCode.HEALTH_TEST_SOLR_CORE_STATUS_COLLECTION_PARSE_FAILURE_RESULT;
          break;
        // Catches every status other than the three named cases, including values that safeFromInt
        // could not map to a known status.
        default:
          result = Summary.NOT_AVAIL;
          code = MessageCode.HEALTH_TEST_SOLR_CORE_STATUS_COLLECTION_UNKNOWN_RESULT;
          break;
      }

      // Only a good collection has a meaningful duration, so only then does the message carry the
      // prettified duration and threshold text; failures use the bare translated message.
      if (status == SolrCoreStatusCollectionStatus.GOOD) {
        StringBuilder m = new StringBuilder().append(Translator.t(code.key,
            MgmtHumanize.prettyDurationMillis(collectionDurationMs)));
        // The computed summary is passed in, so the appended threshold text can depend on whether
        // the duration crossed a threshold.
        appendThresholdsMessageIfNecessary(result, durationThresholds, m);
        message = m.toString();
      } else {
        message = Translator.t(code.key);
      }
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }
    
    /**
     * Thresholds are compared against milliseconds, so they are shown as durations; the cast
     * truncates, so 1500.9 is shown as 1500 ms.
     */
    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      return MgmtHumanize.prettyDurationMillis((long) thresholdValue);
    }
   
  }
  
  public SolrCoreStatusCollectionRunner() {
    super(SolrTestDescriptors.SOLR_CORE_STATUS_COLLECTION_HEALTH);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    validateGetResultArguments(subject, session, scmConfigDescriptor);
    
    // A missing flag is treated as a configuration error rather than as disabled; Boolean.valueOf
    // is true only for "true" in any case, so text such as "yes" disables the test.
    final String enabledString = getConfig(subject, scmConfigDescriptor,
        "solr_core_status_collection_health_enabled");
    
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    } 
    
    final String thresholdsString = getConfig(subject, scmConfigDescriptor,
        SolrThresholdConstants.SOLR_CORE_STATUS_COLLECTION_THRESHOLDS_NAME);
    
    // A null or invalid threshold fails the whole test as invalid configuration, even though
    // thresholds are only consulted when the status is GOOD.
    final DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdsString,
        SolrThresholdConstants.SOLR_CORE_STATUS_COLLECTION_RELATION);
    
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // A non-null result from validateRoleStatus ends the test and is returned unchanged.
    final HealthTestResult validationFailure =
        validateRoleStatus(subject, session);
    
    if (validationFailure != null) {
      return validationFailure;
    }

    final Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject,
        session, scmConfigDescriptor);

    // Both metrics in requiredMetrics must be present, otherwise the result is unavailable rather
    // than a failure.
    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }
    
    // The status arrives as a double; the int cast truncates it before safeFromInt maps it to the
    // enum.
    final SolrCoreStatusCollectionStatus status = 
        SolrCoreStatusCollectionStatus.safeFromInt(
        (int) getMostRecentMetricValue(tsData, MetricEnum.SOLR_CORE_STATUS_COLLECTION_STATUS));
    
    // The long cast drops any fractional milliseconds.
    final long collectionDurationMs = (long) getMostRecentMetricValue(tsData,
        MetricEnum.SOLR_CORE_STATUS_COLLECTION_DURATION);

    // If status collection failed while the role is still within its startup
    // tolerance, report the health test as disabled because the role was
    // recently started.
    if (status != SolrCoreStatusCollectionStatus.GOOD &&
        isRoleWithinGenericSMONStartupTolerance(tsData, session)) {
      return RoleStateDisabledHealthTestResult.roleRecentlyStartedResult(descriptor);
    }

    return new SolrCoreCollectionResult(descriptor, status, thresholds,
        collectionDurationMs);
  }

  /**
   * The same set is returned for every subject.
   */
  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(
      HealthTestSubject subject) {
    return requiredMetrics;
  }

}
