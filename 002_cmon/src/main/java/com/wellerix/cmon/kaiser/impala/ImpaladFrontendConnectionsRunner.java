/*
 * Rates how full the Impala Daemon's frontend connection pool is. getResult reads the pool size
 * and then the percentage thresholds, returning disabled or invalid-configuration results as soon
 * as either is unusable. Only after that does it fetch and validate the Beeswax and HiveServer2
 * in-use metrics. It turns each count into a percentage of the pool and passes the larger one to
 * UsedConnectionsPercentageResult. That result fixes its summary and message when it is built.
 */
package com.wellerix.cmon.kaiser.impala;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DisabledHealthTestResult;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * Checks how much of the Impalad's total available connections pool are being used and whether that usage
 * exceeds the set of configurable thresholds defined in {@link ImpalaThresholdConstants#IMPALAD_FRONTEND_CONNECTIONS_THRESHOLDS_NAME}.
 */
public class ImpaladFrontendConnectionsRunner extends AbstractTestRunner {

  /** Needed metrics for running the test. */
  private static final ImmutableSet<MetricEnum> REQUIRED_METRICS = ImmutableSet.of(
    MetricEnum.THRIFT_SERVER_BEESWAX_FRONTEND_CONNECTIONS_IN_USE,
    MetricEnum.THRIFT_SERVER_HIVESERVER2_FRONTEND_CONNECTIONS_IN_USE
  );

  public ImpaladFrontendConnectionsRunner() {
    super(ImpalaTestDescriptors.IMPALAD_FRONTEND_CONNECTIONS);
  }

  @Override
  protected ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return REQUIRED_METRICS;
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    // fe_service_threads is the pool size that both percentages divide by; when it is absent the
    // -1 default returns a disabled result before any thresholds or metrics are read.
    Long poolSize = getLongFromConfig(subject, scmConfigDescriptor, "fe_service_threads", -1L);
    if (poolSize == -1) {
      return new DisabledHealthTestResult(descriptor, "health.test.impalad_frontend_connections.disabled");
    }

    String thresholdsConfig = getConfig(subject, scmConfigDescriptor,
      ImpalaThresholdConstants.IMPALAD_FRONTEND_CONNECTIONS_THRESHOLDS_NAME);
    DualPercentThreshold percentageThresholds =
      DualPercentThreshold.safeFromJsonString(thresholdsConfig, DualThreshold.Relation.CRITICAL_MORE);

    // Null from safeFromJsonString or invalid thresholds is checked before the disabled case, so
    // malformed JSON is never reported as user-disabled.
    if (percentageThresholds == null || !percentageThresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (percentageThresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }
    // A single disabled threshold (-1) is not a usable configuration.
    if (percentageThresholds.getCritical() == -1.0 || percentageThresholds.getWarning() == -1.0) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
      getSubjectMetrics(subject, session, scmConfigDescriptor);
    // When the metric data fails validation, that failure is returned and tsData is never read.
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    double beeswaxConnections =
      getMostRecentMetricValue(tsData, MetricEnum.THRIFT_SERVER_BEESWAX_FRONTEND_CONNECTIONS_IN_USE);
    double hs2Connections =
      getMostRecentMetricValue(tsData, MetricEnum.THRIFT_SERVER_HIVESERVER2_FRONTEND_CONNECTIONS_IN_USE);
    // Each protocol is measured against the same pool size and the larger share is judged, not the
    // sum. For a pool of 64, 16 Beeswax and 48 HiveServer2 connections give 25% and 75%, so 75 is
    // compared with the thresholds.
    double usedBeeswaxPercentage = 100 * beeswaxConnections / poolSize;
    double usedHS2Percentage = 100 * hs2Connections / poolSize;
    double maxUsedPercentage = Math.max(usedBeeswaxPercentage, usedHS2Percentage);
    // Connection counts are truncated to whole numbers only for the message; the summary uses the
    // unrounded percentage.
    return new UsedConnectionsPercentageResult(descriptor, percentageThresholds, maxUsedPercentage,
      Double.valueOf(beeswaxConnections).longValue(), Double.valueOf(hs2Connections).longValue(), poolSize);
  }

  /**
   * The health test result detailing the connections usage percentage.
   */
  static class UsedConnectionsPercentageResult extends AbstractHealthTestResult {

    /**
     * Both fields are set once in the constructor, so the getters return the same summary and text
     * for the life of the result.
     */
    private final HealthTestResult.Summary summary;
    private final String message;

    public UsedConnectionsPercentageResult(HealthTestDescriptor descriptor,
                                           DualPercentThreshold percentageThresholds,
                                           double usedPercentage,
                                           Long beeswaxConnections,
                                           Long hs2Connections,
                                           Long poolSize) {
      super(descriptor);
      summary = getValidatedTestSummary(usedPercentage, percentageThresholds);
      message = Translator.t("health.test.impalad_frontend_connections.result",
        new Object[]{beeswaxConnections, hs2Connections, poolSize});
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return summary;
    }
  }
}
