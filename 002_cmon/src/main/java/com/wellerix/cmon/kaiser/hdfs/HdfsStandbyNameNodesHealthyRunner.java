package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DisabledHealthTestResult;
import com.wellerix.cmon.kaiser.HealthCheckSession;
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
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Health test for the health exposed by an HDFS standby NameNode. This health
 * test not only checks the health, but also whether the health is stale. This
 * health test is only applicable for HA-enabled HDFS services.
 */
public class HdfsStandbyNameNodesHealthyRunner extends AbstractTestRunner {

  private static Logger LOG = LoggerFactory
      .getLogger(HdfsStandbyNameNodesHealthyRunner.class);

  /**
   * Mismatched-stream errors are logged at most once per 30 minutes, so each health run does not
   * flood the log.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration
      .standardMinutes(30));

  /**
   * These metrics must be present for the subject before getResult can use them.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.SCM_SERVICE_STATE,
      MetricEnum.LONGEST_RUNNING_MASTER_ROLE_START, MetricEnum.DFS_NUM_NAMENODES,
      MetricEnum.NUM_RUNNING_MASTER_ROLE,
      MetricEnum.HDFS_STANDBY_NAMENODE_STATUS,
      MetricEnum.HDFS_STANDBY_NAMENODE_KAISER_HEALTH
      );

  /**
   * This holds the summary, message and codes, all computed once in the constructor from the
   * chosen standby health and its staleness.
   */
  class StandbyNameNodeHealthTestResult extends AbstractHealthTestResult {

    private final Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    /**
     * @param standbyNameNodeHealth the health of the standby NameNode as
     *        reported by the NameNode or null if the metrics cannot be checked.
     * @param stalenessSeconds if non-null, the staleness in seconds of the
     *        health
     * @param testWindowSeconds the length of the detection window in seconds
     */
    public StandbyNameNodeHealthTestResult(Summary standbyNameNodeHealth,
        Long stalenessSeconds, long testWindowSeconds) {
      super(HdfsTestDescriptors.HDFS_STANDBY_NAMENODES_HEALTHY);
      result = getTestSummary(standbyNameNodeHealth, stalenessSeconds != null);
      MessageAndCodes messagesAndCodes = getMessageAndCodes(
          standbyNameNodeHealth, testWindowSeconds, stalenessSeconds);
      message = messagesAndCodes.message;
      messageCodes = messagesAndCodes.messageCodes;
    }

    private Summary getTestSummary(Summary standbyNameNodeHealth,
        boolean staleResult) {

      // Null health means no standby point was found, which gives YELLOW.
      if (standbyNameNodeHealth == null) {
        return Summary.YELLOW;
      } else {
        // The result is GREEN only when the reported health is GREEN and not stale. Every other
        // health value, stale or not, gives YELLOW. The non-short-circuit & has the same effect
        // here because both operands are plain booleans.
        return standbyNameNodeHealth == Summary.GREEN & !staleResult ? Summary.GREEN
            : Summary.YELLOW;
      }
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    private MessageAndCodes getMessageAndCodes(
        Summary standbyNameNodeHealth, long testWindowSeconds,
        Long stalenessSeconds) {

      if (standbyNameNodeHealth == null) {
        MessageCode code = MessageCode.HEALTH_TEST_NO_STANDBY_NAMENODE_CONNECTION_RESULT;
        String message = Translator.t(code.key,
            MgmtHumanize.prettyDuration(testWindowSeconds))
            + " "
            + Translator.t(descriptor.getDescriptionKey());

        return new MessageAndCodes(message, ImmutableList.of(code,
            descriptor.getDescriptionCode()));
      }

      /*
       * Add the message code and the message about the NameNode status. This
       * will either be that it is healthy, which is good, or it is not healthy.
       */
      LinkedList<MessageCode> codes = Lists.newLinkedList();
      String message;
      if (standbyNameNodeHealth == Summary.GREEN) {
        MessageCode code = MessageCode.HEALTH_TEST_HEALTHY_STANDBY_NAMENODE_RESULT;
        codes.add(code);
        message = Translator.t(code.key);
      } else {
        MessageCode code = MessageCode.HEALTH_TEST_UNHEALTHY_STANDBY_NAMENODE_RESULT;
        codes.add(code);
        message = Translator.t(code.key);
      }

      /*
       * If we've determined that the health is stale, prepend the stale warning
       * to the message.
       */
      if (stalenessSeconds != null) {
        MessageCode code = MessageCode.HEALTH_TEST_STALE_UNKNOWN_NAMENODES_CONNECTION_RESULT;
        codes.addFirst(code);
        message = Translator.t(code.key, MgmtHumanize
            .prettyDuration(stalenessSeconds))
            + " " + message;
      }

      return new MessageAndCodes(message, ImmutableList.copyOf(codes));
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

  /*
   * Represents a state where there are not two running NameNodes.
   */
  static class HdfsNotTwoRunningNameNodesResult extends AbstractHealthTestResult {

    /**
     * This summary is always YELLOW, whatever the cause of the missing NameNode.
     */
    private final Summary result = Summary.YELLOW;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public HdfsNotTwoRunningNameNodesResult() {
      super(HdfsTestDescriptors.HDFS_STANDBY_NAMENODES_HEALTHY);
      MessageCode code = MessageCode.HEALTH_TEST_NOT_TWO_RUNNING_NAMENODES_RESULT;
      message = Translator.t(code.key);
      messageCodes = ImmutableList.of(code);
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    public ImmutableList<MessageCode> getTestResultMessageCodes() {
      return messageCodes;
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

  }

  public HdfsStandbyNameNodesHealthyRunner() {
    super(HdfsTestDescriptors.HDFS_STANDBY_NAMENODES_HEALTHY);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {

    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String enabledString = scmConfigDescriptor.getConfigForService(subject
        .getConfigKey(), "HDFS", subject.getVersion(),
        HdfsThresholdConstants.HDFS_STANDBY_NAMENODES_HEALTH_ENABLED_NAME);

    // A missing setting is reported as a configuration problem, not treated as disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Any value other than a case-insensitive "true" counts as disabled by the user.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData = getSubjectMetrics(subject,
        session, scmConfigDescriptor);

    // If validation reports a problem with the metrics, that result is returned as is, and nothing
    // after this point runs.
    HealthTestResult validationFailure = validateServiceMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    /*
     * This only applies to HA-enabled clusters.
     */
    int numConfiguredMasterRoles = (int) getMostRecentMetricValue(tsData,
        MetricEnum.DFS_NUM_NAMENODES);
    // A value of 0 or 1 configured NameNodes means HA is not in use, and the test is disabled
    // rather than failed.
    if (numConfiguredMasterRoles <= 1) {
      return DisabledHealthTestResult.disabledNoStandbyNameNode(getDescriptor());
    }

    int numRunningNameNodes = (int) getMostRecentMetricValue(tsData,
        MetricEnum.NUM_RUNNING_MASTER_ROLE);
    // With fewer than two running NameNodes there cannot be both an active and a standby, so there
    // is no standby health to report.
    if (numRunningNameNodes < 2) {
      return new HdfsNotTwoRunningNameNodesResult();
    }

    List<TimeSeriesDataStore.DataPoint> standbyNameNodeStatus = Lists.newArrayList(tsData.get(
        MetricEnum.HDFS_STANDBY_NAMENODE_STATUS));
    List<TimeSeriesDataStore.DataPoint> standbyNameNodeHealth = Lists.newArrayList(tsData.get(
        MetricEnum.HDFS_STANDBY_NAMENODE_KAISER_HEALTH));
    
    // Status and health are paired index by index, so differing lengths would misalign them or
    // exhaust the health iterator early.
    if (standbyNameNodeStatus.size() != standbyNameNodeHealth.size()) {
      THROTTLED_LOG
          .error(
              "Mismatched metric stream sizes. Status has {} items, and health has {} items.",
              standbyNameNodeStatus.size(), standbyNameNodeHealth.size());
      return UnavailableHealthTestResult.internalErrorResult(descriptor);

    }

    /*
     * The health returned from the NameNode will be associated with a NameNode
     * state. We need to ensure that the health we report on is associated with
     * a standby NameNode, and we need to check the staleness of the health.
     */
    Iterator<TimeSeriesDataStore.DataPoint> statusIterator = Lists
        .reverse(standbyNameNodeStatus).iterator();
    Iterator<TimeSeriesDataStore.DataPoint> healthIterator = Lists
        .reverse(standbyNameNodeHealth).iterator();
    
    Instant monitorStartTime = session.getMonitorStartTime();
    Instant longestRunningMasterRoleStart = getLongestRunningMasterRoleStart(tsData);

    Long stalenessSeconds = null;
    HealthTestResult.Summary health = null;

    /*
     * Walk the data points from newest to oldest until we find one whose
     * status is standby, and use the health at that point.
     */
    boolean stale = false;
    
    while (statusIterator.hasNext()) {

      TimeSeriesDataStore.DataPoint statusPoint = statusIterator.next();
      // This is safe only because the two series were checked above to have equal size. Points are
      // paired by position, not by timestamp.
      TimeSeriesDataStore.DataPoint healthPoint = healthIterator.next();
      
      NameNodeHAState status = NameNodeHAState
          .safeFromInt((int) statusPoint.getValue());

      /*
        If the data point precedes the monitor start or the start of the
        longest running master role, return UNAVAILABLE.
       */
      if (safeBeforeStartTime (statusPoint, monitorStartTime) ||
              beforeLongestRunningMasterRoleStart(statusPoint, longestRunningMasterRoleStart)) {
        return new UnavailableHealthTestResult(descriptor);
        }
      
      // A newer point whose status is not STANDBY means the standby health we end up using is
      // older than the latest sample, so the result is marked stale.
      if (status != NameNodeHAState.STANDBY) {
        stale = true;
        continue;
      }

      // Staleness is the age of the newest standby point, measured from the session timestamp.
      // Whole seconds are kept by integer division, so 125500 ms gives 125.
      if (stale) {
        stalenessSeconds = (session.getTimestamp().getMillis() - healthPoint
            .getTimestamp().getMillis()) / 1000;
      }
      health = HealthTestResult.Summary.safeFromInt((int) healthPoint.getValue());
      break;
    }

    // A fallback of null health with no staleness yields a YELLOW "no standby connection" result.
    // That happens when no point in the series has STANDBY status, or when the series is empty.
    // The window is converted from minutes to seconds, so the default of 3 minutes gives 180.
    return new StandbyNameNodeHealthTestResult(health, stalenessSeconds, 60L
        * getDetectionWindowMinutes(subject, scmConfigDescriptor));
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }

  /**
   * Wrapper around getLongFromConfig() for retrieving window for detecting role
   * status.
   * @param subject subject on which the health check was run
   * @param scmConfigDescriptor the SCM configuration values for the subject
   */
  protected long getDetectionWindowMinutes(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {

    // The default is 3 minutes when the setting is absent. The key name is used exactly as
    // spelled.
    return getLongFromConfig(subject, scmConfigDescriptor,
        "HDFS", "hdfs_active_namenode_detecton_window", 3);
  }

  @Override
  public Instant getValidStartInstant(Instant end,
      HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Data is valid only within the detection window that ends at the given instant.
    return end
        .minus(Duration.standardMinutes(getDetectionWindowMinutes(subject,
            scmConfigDescriptor)));
  }
  
  @Override
  public boolean requiresInternalMetrics() {
    return true;
  }
}
