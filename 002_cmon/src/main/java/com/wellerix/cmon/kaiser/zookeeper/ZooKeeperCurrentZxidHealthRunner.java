/*
 * Computes the ZooKeeper current-zxid health test for a service. getResult reads the percentage
 * thresholds from service config and returns early for an invalid, user-disabled or ANY setting.
 * It then validates the subject's metrics, including service state and that ZooKeeper is not in
 * standalone mode. Finally it takes the latest current XID and epoch and builds a result whose
 * summary depends on how much of MAX_XID the XID has used. The result computes its summary,
 * explanation text and message codes once, in its constructor.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health test runner for the ZooKeeper current zxid test.
 */
public class ZooKeeperCurrentZxidHealthRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(ZooKeeperCurrentZxidHealthRunner.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * Formatted once as hex with at least eight zero-padded digits, matching how the XID and epoch
   * are shown in the message.
   */
  private static String MAX_XID_STRING = String.format("0x%08x", Constants.MAX_XID);

  /**
   * Metrics fetched for the subject before validation: server count, current XID, current epoch
   * and service state.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.NUM_RUNNING_ZK_SERVERS,
      MetricEnum.ZK_CURRENT_XID,
      MetricEnum.ZK_CURRENT_EPOCH,
      MetricEnum.SCM_SERVICE_STATE);

  /**
   * The result of the ZooKeeper Current Zxid health test.
   */
  static class ZooKeeperCurrentZxidResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    /**
     * Constructs the result based on the computed current XID and percentage
     * thresholds.
     *
     * @param currentXid the current XID of the zk cluster
     * @param currentEpoch the current epoch of the zk cluster
     * @param percentageThresholds the ZooKeeper Current Zxid percentage
     *                                thresholds
     */
    public ZooKeeperCurrentZxidResult(long currentXid, long currentEpoch,
        DualPercentThreshold percentageThresholds) {
      super(ZooKeeperTestDescriptors.ZOOKEEPER_CURRENT_ZXID);
      Preconditions.checkNotNull(currentXid);
      Preconditions.checkNotNull(currentEpoch);
      ImmutableList.Builder<MessageCode> b = ImmutableList.builder();
      StringBuilder m = new StringBuilder();
      MessageCode code = MessageCode.HEALTH_TEST_CURRENT_ZXID_PERCENTAGE_RESULT;
      b.add(code);

      // Share of the XID range already used in the current epoch
      double currentXidPercentage = 100.0 * currentXid / Constants.MAX_XID.longValue();
      validateValueAndThreshold(currentXidPercentage, percentageThresholds);
      // The summary compares the used percentage against the warning and critical thresholds
      // validated just above.
      result = getTestSummary(currentXidPercentage, percentageThresholds);
      String percentUsedString = MgmtHumanize.humanizePercentage(currentXidPercentage, 2);

      // Use hex for displaying the current XID
      String xidString = String.format("0x%08x", currentXid);
      String epochString = String.format("0x%08x", currentEpoch);

      // The arguments fill the translated message's placeholders in order: epoch, XID, MAX_XID and
      // the used percentage rounded to two places.
      m.append(MessageFormat.format(Translator.t(code.key), epochString, xidString,
                                    MAX_XID_STRING, percentUsedString));

      appendThresholdsMessageIfNecessary(result, percentageThresholds, m, b);

      message = m.toString();
      messageCodes = b.build();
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

  public ZooKeeperCurrentZxidHealthRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_CURRENT_ZXID);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String thresholdsString =
        scmConfigDescriptor.getConfigForService(subject.getConfigKey(),
            "ZOOKEEPER", subject.getVersion(),
            "zookeeper_current_zxid_percentage_thresholds");
    DualPercentThreshold percentageThresholds =
        DualPercentThreshold.safeFromJsonString(thresholdsString,
            ZooKeeperThresholdConstants.ZOOKEEPER_CURRENT_ZXID_RELATION);

    // A null parse result or thresholds that fail validation both produce an invalid-configuration
    // result before any metrics are read.
    if ((percentageThresholds == null) || !percentageThresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Fail early if the test is disabled.
    if (percentageThresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // A value of -1 stands for ANY, which this test does not accept as a warning or critical
    // level.
    if ((percentageThresholds.getCritical() == -1) ||
        (percentageThresholds.getWarning() == -1)) {
      THROTTLED_LOG.warn("Invalid thresholds configuration for " + descriptor
          + ". ANY is not a valid warning or critical value.");
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // ---- Now we can get and validate metric data ----
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    MetricValidations metricValidations = new MetricValidations();
    metricValidations.checkServiceState = true;
    metricValidations.checkZooKeeperNotInStandaloneMode = true;
    // Any validation failure, such as a bad service state or a standalone server, is returned as
    // the test's result unchanged.
    HealthTestResult validationFailure = validateMetrics(tsData, session, metricValidations);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Use the most recent reported current XID and epoch.
    long currentXid = (long) getMostRecentMetricValue(tsData, MetricEnum.ZK_CURRENT_XID);
    long currentEpoch = (long) getMostRecentMetricValue(tsData, MetricEnum.ZK_CURRENT_EPOCH);
    return new ZooKeeperCurrentZxidResult(currentXid, currentEpoch, percentageThresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }
}
