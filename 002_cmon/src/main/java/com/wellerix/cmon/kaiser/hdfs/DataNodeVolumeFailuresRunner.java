/*
 * Grades a DataNode by its count of failed volumes. getResult first reads and checks the threshold
 * config, returning an invalid-configuration or user-disabled result before any metrics are
 * fetched. It then loads the subject's metrics, lets validateRoleMetrics reject an unsuitable
 * role, and builds a DataNodeVolumeFailuresResult from the latest volume failure value. The result
 * object works out its summary and explanation once, in its constructor, and afterwards only
 * returns them.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * Runner for tracking volume status on data nodes
 */
public class DataNodeVolumeFailuresRunner extends AbstractTestRunner {
  /**
   * Returned by getRequiredSubjectMetrics; role state and start time are listed next to the
   * failure count because validateRoleMetrics checks them before the count is read.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet
      .of(MetricEnum.VOLUME_FAILURES, MetricEnum.SCM_ROLE_STATE, MetricEnum.ROLE_START_TIME);

  public DataNodeVolumeFailuresRunner() {
    super(HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES);
  }

  static class DataNodeVolumeFailuresResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    /**
     * Both fields are final and set here, so the summary and message never change after
     * construction; thresholds must be non-null, which getResult guarantees.
     */
    public DataNodeVolumeFailuresResult(long numFailedVolumes,
        final DualThreshold thresholds) {
      super(HdfsTestDescriptors.DATA_NODE_VOLUME_FAILURES);
      result = getValidatedTestSummary(numFailedVolumes, thresholds);

      // Create a summary message
      MessageCode code = MessageCode.HEALTH_TEST_DATANODE_VOLUMES_RESULT;

      StringBuilder m = new StringBuilder();
      m.append(Translator.t(code.key, numFailedVolumes));
      // Takes the summary computed above, so it must run after the getValidatedTestSummary call.
      appendThresholdsMessageIfNecessary(result, thresholds, m);
      message = m.toString();
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      // Shows threshold values as whole volume counts, with zero decimal places.
      return humanizeNumberWithUnitAndPrecision(thresholdValue,
          "health.test.results.units.volumes", 0);
    }
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    // Process the thresholds. If the thresholds are invalid or disabled,
    // we still validate them and return early with the appropriate
    // status.
    String thresholdsString = getConfig(subject, scmConfigDescriptor,
        HdfsThresholdConstants.DATANODE_VOLUME_FAILURES_THRESHOLDS_NAME);
    DualThreshold thresholds = DualThreshold.safeFromJsonString(thresholdsString,
            HdfsThresholdConstants.DATANODE_VOLUME_FAILURES_RELATION);
    // Null and invalid thresholds both give an invalid-configuration result; disabled is checked
    // only after this, so a malformed config is never reported as disabled.
    if ((thresholds == null) || (!thresholds.valid())) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    // Check the role state and start time before looking at the values
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    // A non-null value is a finished result for the role's state and is returned as is, so no
    // volume count is read.
    if (validationFailure != null) {
      return validationFailure;
    }

    // All metrics are present; grab the most recently reported values
    long numFailedVolumes = (long) getMostRecentMetricValue(tsData, MetricEnum.VOLUME_FAILURES);
    return new DataNodeVolumeFailuresResult(numFailedVolumes, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }
}
