/*
 * Runs the Java pause-time health check by turning a raw pause-time counter into a percentage
 * gauge that the moving-average base class compares against configured thresholds. The constructor
 * passes the metric name and the subject scope's threshold and window config names up to the base
 * class. transformTimeseries feeds that class the percentage series, and getWeightedAverageString
 * turns the resulting average back into a readable duration. validateData can end the test early
 * with a disabled or unavailable result. It bases this on subject type, Impala daemon version and
 * the most recent web metrics collection status.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.leveldb.RawCounterDataPointResult;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Runner for service's java pause duration checks
 */
public class JavaPauseDurationRunner extends MovingAverageRunner {
  // Additional metrics required to run some of the test.
  private static final ImmutableSet<MetricEnum> ADDITIONAL_METRICS =
      ImmutableSet.of(MetricEnum.WEB_METRICS_COLLECTION_STATUS);

  public JavaPauseDurationRunner(HealthTestDescriptor descriptor, String pauseTimeMetricName) {
    super(descriptor, MessageCode.HEALTH_TEST_PAUSE_TIME_RESULT,
        pauseTimeMetricName,
        descriptor.getSubjectScope().getJavaPauseDurationThresholdsName(),
        ThresholdConstants.PAUSE_DURATION_RELATION,
        descriptor.getSubjectScope().getJavaPauseDurationWindowName());
    // The null check runs only after the superclass constructor has already been given the metric
    // name.
    Preconditions.checkNotNull(pauseTimeMetricName);
  }

  /**
   * Treats the percentage as a share of one minute. For example, 5.0 gives 5 / 100 * 60 * 1000 =
   * 3000 ms, shown next to the percentage to two decimals.
   */
  @Override
  protected String getWeightedAverageString(double weightedAverage) {
    // Convert back to milliseconds.
    long milliseconds = (long)(weightedAverage / 100 * 60 * 1000);
    return String.format("%s (%s)", MgmtHumanize.prettyDurationMillis(milliseconds),
        MgmtHumanize.humanizePercentage(weightedAverage, 2));
  }

  /*
   * Converts the rate of the raw pause time counter into a percentage.
   */
  @Override
  protected Collection<TimeSeriesDataStore.DataPoint> transformTimeseries(
      ReadOnlyConfigDescriptor scmConfigDescriptor,
      HealthTestSubject subject, Collection<TimeSeriesDataStore.DataPoint> timeseries) {
    // Sized to the input, although points with a negative rate are dropped, so the result can be
    // shorter.
    ArrayList<TimeSeriesDataStore.DataPoint> result =
        new ArrayList<TimeSeriesDataStore.DataPoint>(timeseries.size());
    for (TimeSeriesDataStore.DataPoint p : timeseries) {
      double rate = RawCounterDataPointResult.getCounterRate(p);
      // A counter rate of 50, for example, becomes a gauge value of 5.0.
      rate = rate / 10.0; // percentage
      // Only non-negative rates are kept. A negative computed rate produces no point at all rather
      // than a zero.
      if (rate >= 0.0) {
        result.add(RawDataPointResult.createGauge(p.getTimestamp(), rate));
      }
    }
    return result;
  }

  @Override
  protected boolean treatThresholdsAsPercentage() {
    // Thresholds are expressed as percentages.
    return true;
  }

  /**
   * The collection-status metric is requested only for subject types that validateData will
   * actually inspect, so other types fetch nothing extra.
   */
  @Override
  public Set<MetricEnum> getAdditionalRequiredSubjectMetrics(HealthTestSubject subject) {
    if (subject.getSubjectType().supportsWebMetricsCollectionCheck()) {
      return ADDITIONAL_METRICS;
    } else {
      return NO_METRICS;
    }
  }

  private HealthTestResult impaladPauseCheckDisabled(HealthTestDescriptor descriptor) {
    return new DisabledHealthTestResult(descriptor, "health.test.impalad_health_checker.no_pause");
  }

  @Override
  protected HealthTestResult validateData(HealthTestSubject subject,
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    // Subject types without the web metrics check get no early result here, and the Impala and
    // Oozie checks below are skipped for them too.
    if (!subject.getSubjectType().supportsWebMetricsCollectionCheck()) {
      return null;
    }

    // Impala daemons older than CDH 6.1 report no pause durations, so report DISABLED.
    if (subject.getSubjectType().supportsJavaPauseDurationCheck() &&
        subject.getSubjectType() == MonitoringTypes.IMPALAD_SUBJECT_TYPE &&
        subject.getVersion().lessThan(CdhReleases.CDH6_1_0)) {
      // Returns a disabled result before any metric presence is checked, so old Impala daemons
      // never report unavailable.
      return impaladPauseCheckDisabled(descriptor);
    }
    // A missing collection-status series gives an unavailable result instead of a threshold
    // evaluation.
    if (!metricPresent(MetricEnum.WEB_METRICS_COLLECTION_STATUS, tsData)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // The most recent status value is truncated to an int and decoded with the tolerant
    // safeFromInt.
    WebMetricsCollectionStatus status =
        WebMetricsCollectionStatus.safeFromInt((int)getMostRecentMetricValue(tsData, MetricEnum.WEB_METRICS_COLLECTION_STATUS));

    if (WebMetricsCollectionStatus.SKIPPED_HA_SECURED_OOZIE_SERVER.equals(status)) {
      return RoleStateDisabledHealthTestResult.oozieHaServerSkipped(descriptor);
    }

    // Any other status, including a successful one, adds no early result.
    return null;
  }
}
