/*
 * Grades how full an event store is by dividing the latest stored-event count by the latest
 * capacity and checking the percentage against two thresholds. getResult reads and checks the
 * threshold config first, returning an invalid-configuration or user-disabled result before any
 * metrics are loaded. It then loads the subject's metrics and lets validateRoleMetrics end the
 * check early. After that it reads the two most recent values and builds an EventStoreSizeResult
 * only when capacity is positive. That result class computes its summary and localized message
 * once, in its constructor.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventServerEventStoreSizeRunner extends AbstractTestRunner {

  static final Logger LOG = LoggerFactory.getLogger(EventServerEventStoreSizeRunner.class);

  /**
   * The bad-capacity warning goes through this wrapper, built with a 30-minute duration, so a
   * capacity that stays invalid across repeated runs does not fill the log.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Holds a summary and explanation that are fixed in the constructor; both getters return the
   * stored values unchanged.
   */
  static class EventStoreSizeResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    public EventStoreSizeResult(HealthTestDescriptor descriptor,
        long events,
        long capacity,
        DualPercentThreshold thresholds) {

      super(descriptor);

      // Capacity is the divisor below, so it must be positive; getResult already returns an
      // unavailable result for capacity <= 0 before building this class.
      Preconditions.checkState(capacity > 0);

      // Multiplying by 100.0 first makes the division floating point: 250 events with capacity
      // 1000 gives 25.0, where long division would give 0.
      final double percentCapacity = 100.0 * events / capacity;
      this.result = getValidatedTestSummary(percentCapacity, thresholds);

      MessageCode code = MessageCode.HEALTH_TEST_EVENT_STORE_SIZE_RESULT;
      // The percentage is humanized with precision 2 and passed as the third format argument,
      // after the raw event count and capacity.
      String percentCapacityString = MgmtHumanize.humanizePercentage(percentCapacity, 2);
      StringBuilder m = new StringBuilder(MessageFormat.format(Translator.t(code.key),
          events,
          capacity,
          percentCapacityString));
      appendThresholdsMessageIfNecessary(this.result, thresholds, m);
      this.message = m.toString();
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return this.result;
    }

    @Override
    public String getTestResultExplanation() {
      return this.message;
    }
  }

  public EventServerEventStoreSizeRunner() {
    super(MgmtTestDescriptors.EVENT_SERVER_EVENT_STORE_SIZE);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // find thresholds
    final String thresholdsString = getConfig(subject,
        scmConfigDescriptor,
        MgmtThresholdConstants.EVENTSERVER_EVENT_CAPACITY_THRESHOLDS_NAME);
    // The relation constant sets which direction of the percentage counts as bad; a null return is
    // handled together with an invalid threshold just below.
    final DualPercentThreshold thresholds = DualPercentThreshold.safeFromJsonString(thresholdsString,
        MgmtThresholdConstants.EVENTSERVER_EVENT_CAPACITY_RELATION, false);
    // Config is checked before metrics are fetched, so a broken or disabled threshold never
    // triggers a metric load.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // load metrics
    final Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
      getSubjectMetrics(subject, session, scmConfigDescriptor);

    // validate that all the tsData requirements are met.
    final HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    // A non-null validation result is returned as the test result unchanged; null means the metric
    // checks passed.
    if (validationFailure != null) {
      return validationFailure;
    }

    // compute values
    final long events = (long) getMostRecentMetricValue(tsData, MetricEnum.EVENTS_STORED);
    // Both readings are cast to long, so any fractional part of the latest data point is dropped.
    final long capacity = (long) getMostRecentMetricValue(tsData, MetricEnum.EVENT_CAPACITY);

    // A non-positive capacity cannot be used to compute a percentage
    if (capacity <= 0) {
      THROTTLED_LOG.warn("Invalid value for event store capacity (" + capacity + ").");
      // Returning unavailable here keeps a zero or negative capacity from reaching the
      // constructor's state check and the division.
      return new UnavailableHealthTestResult(descriptor);
    }
    return new EventStoreSizeResult(descriptor, events, capacity, thresholds);
  }

  /**
   * The same set is returned for every subject; the role state and start time metrics sit beside
   * the two values used in the percentage.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.EVENTS_STORED,
      MetricEnum.EVENT_CAPACITY,

      // For role state and start time
      MetricEnum.SCM_ROLE_STATE,
      MetricEnum.ROLE_START_TIME);

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }
}
