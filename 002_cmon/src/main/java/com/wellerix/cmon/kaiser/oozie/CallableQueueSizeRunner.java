package com.wellerix.cmon.kaiser.oozie;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.MovingAverageRunner;
import com.wellerix.cmon.kaiser.RoleStateDisabledHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.WebMetricsCollectionStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.enterprise.MessageCode;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * Check how many tasks are waiting in the Callable Queue. This health test
 * looks at the average of callablequeue_queue_size_histogram_avg and normalizes
 * it to a percent.
 */
public class CallableQueueSizeRunner extends MovingAverageRunner {

  /**
   * Additional required metrics - {@link MetricEnum#WEB_METRICS_COLLECTION_STATUS}.
   */
  private final ImmutableSet<MetricEnum> additionalRequiredMetrics =
      ImmutableSet.of(MetricEnum.WEB_METRICS_COLLECTION_STATUS);

  public CallableQueueSizeRunner() {
    super(OozieTestDescriptors.OOZIE_SERVER_CALLABLEQUEUE_SIZE_HEALTH,
        MessageCode.HEALTH_TEST_OOZIE_CALLABLEQUEUE_SIZE_RESULT,
        "callablequeue_queue_size_histogram_avg",
        "oozie_server_callable_queue_threshold",
        OozieThresholdConstants.OOZIE_SERVER_CALLABLE_QUEUE_RELATION,
        "oozie_server_callable_queue_window");
  }

  @Override
  protected DualThreshold getThresholds(ReadOnlyConfigDescriptor scmConfigDescriptor,
      HealthTestSubject subject) {
    Preconditions.checkNotNull(scmConfigDescriptor);
    Preconditions.checkNotNull(subject);

    DualThreshold thresholds = super.getThresholds(scmConfigDescriptor, subject);
    if (thresholds == null) {
      return null;
    }

    // if we can't figure out the max queue size, something is misconfigured;
    // return a null threshold (which makes the test's result "unconfigured")
    if (null == getMaxQueueSize(scmConfigDescriptor, subject)) {
      return null;
    }
    return thresholds;
  }

  /**
   * @return The max queue size allowed for the passed service, or null if
   * this can't be determined
   */
  @VisibleForTesting
  public static Long getMaxQueueSize(ReadOnlyConfigDescriptor scmConfigDescriptor,
      HealthTestSubject subject) {
    Preconditions.checkNotNull(scmConfigDescriptor);
    Preconditions.checkNotNull(subject);

    String maxQueueSizeStr = scmConfigDescriptor.getConfig(subject,
        "oozie_service_callablequeueservice_queue_size");
    if (null == maxQueueSizeStr) {
      return null;
    }

    // this shouldn't fail since this is part of our default config, but
    // just in case (e.g., customized configs)
    try {
      // A value that is not a parsable long yields null, the same as a missing setting.
      return Long.parseLong(maxQueueSizeStr);
    } catch (NumberFormatException ex) {
      return null;
    }
  }

  /**
   * Transform timeseries, dividing by max queue size to get a percent full
   */
  @Override
  protected Collection<TimeSeriesDataStore.DataPoint> transformTimeseries(ReadOnlyConfigDescriptor scmConfigDescriptor,
      HealthTestSubject subject, Collection<TimeSeriesDataStore.DataPoint> timeseries) {
    // we know this won't be null since this only gets called from getResult,
    // which checks that the threshold (hence max queue) isn't null
    long maxQueueSize = getMaxQueueSize(scmConfigDescriptor, subject);

    ArrayList<TimeSeriesDataStore.DataPoint> result = new ArrayList<TimeSeriesDataStore.DataPoint>(timeseries.size());
    for (TimeSeriesDataStore.DataPoint p : timeseries) {
      double queuePercentageFull;
      // for posterity's sake, this check is almost certainly not needed, since
      // we know queue size is greater than zero
      if (maxQueueSize > 0) {
        // The division runs in double because getValue is a double, so a queue holding 50 of a
        // maximum of 200 gives 25 percent rather than truncating to zero.
        queuePercentageFull = (p.getValue() / maxQueueSize) * 100d;
      } else {
        // A non-positive maximum would make the division meaningless, so the queue is reported as
        // completely full.
        queuePercentageFull = 100d;
      }
      result.add(RawDataPointResult.createGauge(p.getTimestamp(), queuePercentageFull));
    }
    return result;
  }

  @Override
  protected boolean treatThresholdsAsPercentage() {
    // Thresholds are compared against the percentage values produced by transformTimeseries, not
    // raw queue sizes.
    return true;
  }

  @Override
  public Set<MetricEnum> getAdditionalRequiredSubjectMetrics(HealthTestSubject subject) {
    return additionalRequiredMetrics;
  }

  @Override
  protected HealthTestResult validateData(HealthTestSubject subject,
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    // First check if the host is running either web metrics client
    if (!metricPresent(MetricEnum.WEB_METRICS_COLLECTION_STATUS, tsData)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // Only the latest collection status matters; a secured HA server whose web metrics collection
    // was skipped reports a role-state result instead of a queue result.
    WebMetricsCollectionStatus status = WebMetricsCollectionStatus.safeFromInt((int) getMostRecentMetricValue(
        tsData, MetricEnum.WEB_METRICS_COLLECTION_STATUS));
    if (WebMetricsCollectionStatus.SKIPPED_HA_SECURED_OOZIE_SERVER.equals(status)) {
      return RoleStateDisabledHealthTestResult.oozieHaServerSkipped(descriptor);
    }
    // Null means the data passed validation and evaluation continues.
    return null;
  }
}
