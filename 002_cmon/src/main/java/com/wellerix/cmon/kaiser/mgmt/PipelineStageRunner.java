/*
 * Grades how many items a pipeline stage dropped over a configured window against two count
 * thresholds. Subclasses supply the drop counter metric, display names, thresholds and window.
 * getResult checks thresholds and then the window, loads subject metrics, lets validateRoleMetrics
 * end the check early, and turns the counter's change into a PipelineStageResult.
 * getValidStartInstant reads the same window, so one value in minutes sets both how far back data
 * is taken and the duration shown in the message.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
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
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class PipelineStageRunner extends AbstractTestRunner {

  private static final Logger LOG = LoggerFactory.getLogger(PipelineStageRunner.class);

  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Fixed per instance in the constructor: the subclass's drop metric plus role state and start
   * time.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics;

  /**
   * Fixed at construction; it grades a raw count rather than a percentage, and shows threshold
   * values as whole numbers.
   */
  static class PipelineStageResult extends AbstractHealthTestResult {

    private final HealthTestResult.Summary result;
    private final String message;

    public PipelineStageResult(HealthTestDescriptor descriptor, DualThreshold thresholds,
        long dropped, String stageName, String pipelineName, long timeWindowSeconds) {
      super(descriptor);
      Preconditions.checkNotNull(descriptor);
      Preconditions.checkNotNull(thresholds);

      // The dropped count itself is compared with the thresholds; no scaling is applied.
      this.result = getValidatedTestSummary(dropped, thresholds);

      MessageCode code = MessageCode.HEALTH_TEST_PIPELINE_STAGE_RESULT;
      // The format arguments are the count, the stage name, the pipeline name and the window
      // rendered from seconds.
      StringBuilder m =
          new StringBuilder(MessageFormat.format(Translator.t(code.key), dropped, stageName,
              pipelineName, MgmtHumanize.prettyDuration(timeWindowSeconds)));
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

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      return humanizeNumberWithUnitAndPrecision(thresholdValue,
          "health.test.results.units.messages", 0);
    }
  }

  public PipelineStageRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
    // getDroppedMetric is called from the constructor, before subclass fields are set, so
    // overrides must return a value that does not depend on instance state, as the constants in
    // the shown subclasses do.
    requiredMetrics = ImmutableSet.of(getDroppedMetric(), MetricEnum.SCM_ROLE_STATE,
        MetricEnum.ROLE_START_TIME);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    // Basic argument validation
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Find the threshold
    DualThreshold thresholds = getThresholds(subject, scmConfigDescriptor);
    // Errors are throttled because this check runs repeatedly and a bad config would log the same
    // line every time.
    if (thresholds == null || !thresholds.valid()) {
      THROTTLED_LOG.error("Could not get thresholds for '{}' for test: {}.",
          subject, descriptor);
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // The window is validated before metrics are loaded; it is in minutes and is later multiplied
    // by 60, so a 5-minute window reaches the message as 300 seconds.
    Integer timeWindowMinutes = getTimeWindow(subject, scmConfigDescriptor);
    if (timeWindowMinutes == null) { // Null valued window.
      THROTTLED_LOG.error("Could not get window for '{}' for test: {}.",
          subject, descriptor);
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Load metrics
    final Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    // validate that all the tsData requirements are met.
    HealthTestResult validationFailure  = validateRoleMetrics(tsData, session, subject);
    // A non-null validation result is returned as the test result unchanged; null means the metric
    // checks passed.
    if (validationFailure != null) {
      return validationFailure;
    }

    // Compute the value.
    // The drop counter is not a rate.
    long dropped = (long) getChangeInCounter(tsData.get(getDroppedMetric()));

    // getChangeInCounter works on the drop metric's data points and its result is cast to long; a
    // negative change is not graded and yields an unavailable result.
    if (dropped < 0) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // compute the threshold relation
    return new PipelineStageResult(this.descriptor, thresholds, dropped, getStageName(),
        getPipelineName(), timeWindowMinutes.intValue() * 60);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  /**
   * Get the stage name.
   */
  protected abstract String getStageName();

  /**
   * Get the pipeline name.
   */
  protected abstract String getPipelineName();

  /**
   * Get the dropped metric for the stage.
   */
  protected abstract MetricEnum getDroppedMetric();

  /**
   * Get the thresholds used for evaluation.
   */
  protected abstract DualThreshold getThresholds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor);

  /**
   * Get the time window for the check in minutes.
   */
  protected abstract Integer getTimeWindow(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor);

  /**
   * The start is the window length in minutes before end: a 10-minute window with end at 12:10
   * gives 12:00. A null window gives null, matching the invalid-configuration path in getResult.
   */
  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    Integer timeWindowMinutes = getTimeWindow(subject, scmConfigDescriptor);
    if (timeWindowMinutes == null) { // Null valued window.
      return null;
    }
    return end.minus(Duration.standardMinutes(timeWindowMinutes.intValue()));
  }
}
