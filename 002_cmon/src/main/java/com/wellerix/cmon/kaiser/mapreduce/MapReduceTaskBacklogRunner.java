/*
 * Shared health test for MapReduce task backlog: it compares waiting tasks against total slots and
 * grades the percentage against dual percent thresholds. Each subclass passes in the descriptor,
 * message code, threshold config name and the slots and waiting metrics, which form the required
 * metric set together with SCM_SERVICE_STATE. getResult parses the thresholds from MAPREDUCE
 * service config and stops early on invalid, disabled or failed-validation cases. Otherwise it
 * hands the most recent values to MapReduceTaskBacklogResult, which computes percentage, summary,
 * message and codes.
 */
package com.wellerix.cmon.kaiser.mapreduce;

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
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

public abstract class MapReduceTaskBacklogRunner extends AbstractTestRunner {

  private final ImmutableSet<MetricEnum> requiredMetrics;
  private final MessageCode code;
  private final String thresholdName;
  private final MetricEnum totalSlotsMetric;
  private final MetricEnum waitingMetric;

  static class MapReduceTaskBacklogResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public MapReduceTaskBacklogResult(HealthTestDescriptor descriptor,
        MessageCode code, long nWaiting, long nSlots, DualPercentThreshold thresholds) {
      super(descriptor);
      // Percentage of slots that have a waiting task, e.g. 30 waiting of 120 slots gives 25.0.
      // Zero slots gives 0.0 instead of an infinite or NaN value from dividing by zero.
      double percentage = nSlots == 0 ? 0.0 : 100.0 * nWaiting / nSlots;
      validateValueAndThreshold(percentage, thresholds);
      result = getTestSummary(percentage, thresholds);

      // Codes start with the backlog code; appendThresholdsMessageIfNecessary may append threshold
      // codes depending on the summary.
      ImmutableList.Builder<MessageCode> b = ImmutableList.builder();
      b.add(code);
      String percentString = MgmtHumanize.humanizePercentage(percentage, 2);

      // The message is formatted with waiting count, slot count and the humanized percentage, in
      // that argument order.
      StringBuilder m = new StringBuilder().append(
          Translator.t(code.key, nWaiting, nSlots, percentString));
      appendThresholdsMessageIfNecessary(result, thresholds, m, b);

      this.message = m.toString();
      this.messageCodes = b.build();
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
    public ImmutableList<MessageCode> getTestResultMessageCodes() {
      return messageCodes;
    }
  }

  public MapReduceTaskBacklogRunner(HealthTestDescriptor descriptor,
      MessageCode code, String thresholdName,
      MetricEnum totalSlotsMetric, MetricEnum waitingMetric) {
    super(descriptor);
    this.code = code;
    this.thresholdName = thresholdName;
    this.totalSlotsMetric = totalSlotsMetric;
    this.waitingMetric = waitingMetric;
    requiredMetrics = ImmutableSet.of(totalSlotsMetric, waitingMetric,
        MetricEnum.SCM_SERVICE_STATE);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    String thresholdsString = scmConfigDescriptor.getConfigForService(subject
        .getConfigKey(), "MAPREDUCE",
        subject.getVersion(), thresholdName);
    DualPercentThreshold thresholds =
        DualPercentThreshold.safeFromJsonString(thresholdsString,
            MapReduceThresholdConstants.MAPREDUCE_TASK_BACKLOG_RELATION, false);
    // A null parse result or invalid thresholds is a configuration error; only valid thresholds
    // are checked for the disabled setting.
    if (thresholds != null && thresholds.valid()) {
      if (thresholds.disabled()) {
        return new UserDisabledHealthTestResult(descriptor);
      }
    } else {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<DataPoint>> tsData = getSubjectMetrics(
        subject, session, scmConfigDescriptor);

    HealthTestResult validationFailure = validateServiceMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Values are read as doubles and truncated to long, so 12.7 waiting tasks counts as 12.
    double totalSlots = getMostRecentMetricValue(tsData, totalSlotsMetric);
    double nWaiting = getMostRecentMetricValue(tsData, waitingMetric);
    return new MapReduceTaskBacklogResult(descriptor, code,
        (long)nWaiting, (long)totalSlots, thresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }
}
