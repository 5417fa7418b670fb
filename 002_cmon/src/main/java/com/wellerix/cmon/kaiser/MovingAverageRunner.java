/*
 * Subclasses supply the message code, the metric name, the relation and the config names of the
 * thresholds and the window. getResult then reads the thresholds and the window from config and
 * validates the role status and the fetched data. It passes the metric's points through
 * transformTimeseries, averages them over the window and turns the average into a summary. The
 * order is fixed: configuration problems, then role state, then data problems, then the threshold
 * comparison. Subclasses change the behaviour only through the protected hooks (validateData,
 * transformTimeseries, getAdditionalRequiredSubjectMetrics, treatThresholdsAsPercentage,
 * getWeightedAverageString).
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * A role test that compares the exponentially weighted moving average of one metric, over a
 * window configured in minutes, with a pair of thresholds.
 */
public abstract class MovingAverageRunner extends AbstractTestRunner {
  /**
   * Translated with two arguments, the formatted average and the humanized window, so the message
   * key must take both in that order.
   */
  private final MessageCode messageCode;
  /**
   * Resolved against the current metric schema on every call; a name the schema does not know
   * makes the test unavailable and makes it require no metrics.
   */
  private final String metricName;
  /**
   * Config name whose value is the JSON of the two thresholds, parsed together with the relation.
   */
  private final String thresholdsName;
  private final DualThreshold.Relation relation;
  /**
   * Config name whose value is the window length in whole minutes.
   */
  private final String windowName;

  /**
   * The result of a moving average test: the summary from the thresholds, and the average.
   */
  public static class MovingAverageResult extends AbstractHealthTestResult {
    private final double weightedAverage;
    private final HealthTestResult.Summary summary;
    private final String message;

    public MovingAverageResult(HealthTestDescriptor descriptor, MessageCode code,
        double weightedAverage, String weightedAverageString, Duration window,
        DualThreshold thresholds) {
      super(descriptor);
      this.weightedAverage = weightedAverage;
      // The summary is derived from the average and the thresholds here, and is computed before
      // the message because the threshold text appended below depends on it.
      this.summary = getValidatedTestSummary(weightedAverage, thresholds);
      StringBuilder m = new StringBuilder(Translator.t(code.key, weightedAverageString,
          MgmtHumanize.prettyDuration(window.getStandardSeconds())));
      appendThresholdsMessageIfNecessary(summary, thresholds, m);
      this.message = m.toString();
    }

    public double getWeightedAverage() {
      return weightedAverage;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return summary;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  public MovingAverageRunner(HealthTestDescriptor descriptor, MessageCode messageCode,
      String metricName, String thresholdsName, DualThreshold.Relation relation,
      String windowName) {
    super(descriptor);
    this.messageCode = Preconditions.checkNotNull(messageCode);
    this.metricName = metricName;
    this.thresholdsName = thresholdsName;
    this.relation = relation;
    this.windowName = windowName;
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Configuration problems are reported before the role state, as in the other runners.
    DualThreshold thresholds = getThresholds(scmConfigDescriptor, subject);
    Duration window = getWindow(scmConfigDescriptor, subject);
    // An unparsable threshold, an invalid one or a missing window all give invalid configuration;
    // only a valid threshold pair can then be reported as disabled.
    if (thresholds == null || !thresholds.valid() || window == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    HealthTestResult failure = validateRoleStatus(subject, session);
    if (failure != null) {
      return failure;
    }

    MetricEnum metric = getMetric();
    if (metric == null) {
      return new UnavailableHealthTestResult(descriptor);
    }
    Map<MetricEnum, Collection<DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    // What the data says about the role (such as a skipped collection) wins over missing points.
    failure = validateData(subject, tsData, scmConfigDescriptor);
    if (failure != null) {
      return failure;
    }
    MetricValidations validations = new MetricValidations();
    // The extra metrics are placed in metricsSkipValidation, so validateMetrics is told to skip
    // them.
    validations.metricsSkipValidation = getAdditionalRequiredSubjectMetrics(subject);
    failure = validateMetrics(tsData, session, validations, subject);
    if (failure != null) {
      return failure;
    }

    // The transform runs after validation, so a subclass may drop or convert points; an empty
    // result is handled next.
    Collection<DataPoint> points =
        transformTimeseries(scmConfigDescriptor, subject, tsData.get(metric));
    if (points.isEmpty()) {
      return new UnavailableHealthTestResult(descriptor);
    }
    double weightedAverage = computeMovingAverage(points, window);
    // An average the thresholds reject as a value, rather than one that crosses them, gives an
    // unavailable result instead of a summary.
    if (!thresholds.validValue(weightedAverage)) {
      return new UnavailableHealthTestResult(descriptor);
    }
    return new MovingAverageResult(descriptor, messageCode, weightedAverage,
        getWeightedAverageString(weightedAverage), window, thresholds);
  }

  /** Data is read from one window before the test instant. */
  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // With a 10-minute window and an end of 12:00, data is read from 11:50; a missing or invalid
    // window falls back to the superclass start.
    Duration window = getWindow(scmConfigDescriptor, subject);
    return window == null ? super.getValidStartInstant(end, subject, scmConfigDescriptor)
        : end.minus(window);
  }

  @Override
  protected ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    MetricEnum metric = getMetric();
    if (metric == null) {
      return NO_METRICS;
    }
    // The averaged metric comes first; ImmutableSet drops any duplicate an override lists again.
    return ImmutableSet.<MetricEnum>builder().add(metric)
        .addAll(getAdditionalRequiredSubjectMetrics(subject)).build();
  }

  /** Metrics besides the averaged one that the test reads; they are not validated. */
  public Set<MetricEnum> getAdditionalRequiredSubjectMetrics(HealthTestSubject subject) {
    return NO_METRICS;
  }

  /** Returns a result that replaces the average when the data says so, else null. */
  protected HealthTestResult validateData(HealthTestSubject subject,
      Map<MetricEnum, Collection<DataPoint>> tsData,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    return null;
  }

  /** The thresholds configured for the subject, or null if none can be read. */
  protected DualThreshold getThresholds(ReadOnlyConfigDescriptor scmConfigDescriptor,
      HealthTestSubject subject) {
    String json = getConfig(subject, scmConfigDescriptor, thresholdsName);
    // A true treatThresholdsAsPercentage switches both the threshold parsing and the formatting of
    // the average to percentages.
    return treatThresholdsAsPercentage()
        ? DualPercentThreshold.safeFromJsonString(json, relation)
        : DualThreshold.safeFromJsonString(json, relation);
  }

  protected boolean treatThresholdsAsPercentage() {
    return false;
  }

  /** Turns the stored points into the values that are averaged. */
  protected Collection<DataPoint> transformTimeseries(ReadOnlyConfigDescriptor scmConfigDescriptor,
      HealthTestSubject subject, Collection<DataPoint> timeseries) {
    return timeseries;
  }

  protected String getWeightedAverageString(double weightedAverage) {
    // In the plain case 3.14159 prints as "3.14" in the default locale; the percentage case keeps
    // two digits through humanizePercentage.
    return treatThresholdsAsPercentage()
        ? MgmtHumanize.humanizePercentage(weightedAverage, 2)
        : String.format("%.2f", weightedAverage);
  }

  private Duration getWindow(ReadOnlyConfigDescriptor scmConfigDescriptor,
      HealthTestSubject subject) {
    // "15" gives 15 minutes; "0", "-5", text that is not a number and a null value (which
    // parseLong also rejects with NumberFormatException) all give null.
    String minutes = getConfig(subject, scmConfigDescriptor, windowName);
    try {
      long value = Long.parseLong(minutes);
      return value > 0 ? Duration.standardMinutes(value) : null;
    } catch (NumberFormatException e) {
      return null;
    }
  }

  private MetricEnum getMetric() {
    MetricInfo info = MetricSchema.getCurrentSchema().getMetricInfoByName(metricName);
    return info == null ? null : info.getMetricEnum();
  }
}
