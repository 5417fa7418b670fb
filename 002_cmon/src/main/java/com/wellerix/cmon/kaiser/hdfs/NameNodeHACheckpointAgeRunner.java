package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroRoleTypeSummary;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DualPercentThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.NoCheckpointingRoleConfiguredResult;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A test that tests the age of the checkpoint and the number of transactions
 * since the last checkpoint. It only runs for the active name node, and it
 * requires another name node or a secondary namenode checkpointing role in
 * HDFS to run.
 */
public class NameNodeHACheckpointAgeRunner extends AbstractTestRunner {
  final static Logger LOG = LoggerFactory.getLogger(NameNodeHACheckpointAgeRunner.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT,
          MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT);

  /**
   * Combines results from the time since last checkpoint test and the
   * transactions since last checkpoint test.
   *
   * Returns the more significant summary of the two tests. When both have the
   * same severity level, the age test result is used.
   *
   * If the checkpointing node's uptime is known and has not exceeded twice the
   * checkpoint period, the age test does not contribute to the summary; an
   * unhealthy age is then only noted in the message.
   *
   * Preconditions enforced during construction:
   *
   * age >= 0
   * period > 0
   * transactions >= 0
   * transactionLimit > 0
   *
   */
  static class NamenodeHACheckpointAgeResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    /**
     * Construct a new NamenodeHACheckpointAgeResult.
     * @param age the age of the checkpoint in seconds.
     * @param period the checkpoint period in seconds.
     * @param transactions the number of transactions since last checkpoint.
     * @param transactionLimit the number of transactions for frequency check.
     * @param checkpointingNodeUptime the uptime of the checkpointing node in
     *        seconds.
     * @param ageThresholds the thresholds for the checkpoint age.
     * @param transactionsThresholds the thresholds for the checkpoint
     *        transactions.
     */
    public NamenodeHACheckpointAgeResult(double age,
                                         double period,
                                         double transactions,
                                         double transactionLimit,
                                         long checkpointingNodeUptime,
                                         DualPercentThreshold ageThresholds,
                                         DualPercentThreshold transactionsThresholds) {
      super(HdfsTestDescriptors.NAME_NODE_HA_CHECKPOINT_AGE);

      // Enforce preconditions
      Preconditions.checkState(age >= 0);
      Preconditions.checkState(period > 0);
      Preconditions.checkState(transactions >= 0);
      Preconditions.checkState(transactionLimit > 0);

      // Both summaries start as DISABLED. A test whose thresholds are disabled therefore never
      // outranks the other.
      Summary ageTestSummary = Summary.DISABLED;
      Summary transactionTestSummary = Summary.DISABLED;

      StringBuilder messageBuilder = new StringBuilder();

      // This is the age as a percentage of the period, e.g. a 5400 s age against a 3600 s period
      // gives 150.
      double ageTestPercentage = 100 * age / period;
      String ageTestPercentageString =
          MgmtHumanize.humanizePercentage(ageTestPercentage, 2);

      // The test explanation refers to the time ago of the last checkpoint,
      // relative to the period between checkpoints.
      MessageCode code = MessageCode.HEALTH_TEST_NAMENODE_CHECKPOINT_AGE_RESULT;
      messageBuilder.append(Translator.t(code.key, new Object[]{
          MgmtHumanize.prettyDuration((long) age),
          ageTestPercentageString,
          MgmtHumanize.prettyDuration((long) period)}));

      if (!ageThresholds.disabled()) {
        // This is validated before the uptime check, so a bad value is caught even when the age
        // summary is then ignored.
        validateValueAndThreshold(ageTestPercentage, ageThresholds);
        // An uptime of -1 means it is unknown, and the age is then always scored. Otherwise the
        // age only counts once the checkpointing node has run for more than two periods, e.g. with
        // a 3600 s period the node needs over 7200 s of uptime. A freshly restarted node would
        // otherwise flag an old checkpoint it had no chance to replace.
        if (checkpointingNodeUptime == -1 ||
                checkpointingNodeUptime > 2 * period) {
          ageTestSummary = getValidatedTestSummary(ageTestPercentage, ageThresholds);
          appendThresholdsMessageIfNecessary(ageTestSummary, ageThresholds, messageBuilder);
        } else if (getValidatedTestSummary(ageTestPercentage, ageThresholds).isUnhealthy()) {
          code = MessageCode.HEALTH_TEST_CHECKPOINTING_ROLE_INSUFFICENT_UPTIME;
          messageBuilder.append(" ");
          messageBuilder.append(Translator.t(code.key));
        }
      }

      // This is the transaction count as a percentage of the limit, e.g. 500000 transactions
      // against a 1000000 limit gives 50.
      double transactionTestPercentage = 100 * transactions / transactionLimit;
      String transactionTestPercentageString =
          MgmtHumanize.humanizePercentage(transactionTestPercentage, 2);

      code = MessageCode.HEALTH_TEST_NAMENODE_CHECKPOINT_TRANSACTIONS_RESULT;
      messageBuilder.append(" ");
      messageBuilder.append(Translator.t(code.key, new Object[]{
          transactions,
          transactionTestPercentageString,
          transactionLimit}));

      if (!transactionsThresholds.disabled()) {
        transactionTestSummary =
            getValidatedTestSummary(transactionTestPercentage, transactionsThresholds);
        appendThresholdsMessageIfNecessary(transactionTestSummary, transactionsThresholds, messageBuilder);
      }

      // This relies on Summary's declaration order running from least to most severe. Ties go to
      // the age summary.
      result = ageTestSummary.ordinal() >= transactionTestSummary.ordinal()
          ? ageTestSummary : transactionTestSummary;
      message = messageBuilder.toString();
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  /**
   * Constructs a NameNodeHACheckpointAgeRunner.
   */
  public NameNodeHACheckpointAgeRunner() {
    super(HdfsTestDescriptors.NAME_NODE_HA_CHECKPOINT_AGE);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
                                    HealthCheckSession session,
                                    ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Check that the threshold configuration is valid.
    String ageThresholdsString = getConfig(subject, scmConfigDescriptor,
        HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_THRESHOLDS_NAME);
    DualPercentThreshold ageThresholds =
        DualPercentThreshold.safeFromJsonString(ageThresholdsString,
            HdfsThresholdConstants.NAMENODE_CHECKPOINT_AGE_RELATION, false);
    if (ageThresholds == null || !ageThresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    String transactionsThresholdsString = getConfig(subject,
        scmConfigDescriptor, HdfsThresholdConstants.NAMENODE_CHECKPOINT_TRANSACTIONS_THRESHOLDS_NAME);
    DualPercentThreshold transactionsThresholds =
        DualPercentThreshold.safeFromJsonString(transactionsThresholdsString,
            HdfsThresholdConstants.NAMENODE_CHECKPOINT_TRANSACTIONS_RELATION, false);
    if (transactionsThresholds == null || !transactionsThresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    // Check if the user disabled this health test - it is disabled only if both
    // the checkpoint age and the transactions tests are disabled.
    if (ageThresholds.disabled() && transactionsThresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    HealthTestResult result = validateRoleStatus(subject, session, NameNodeStatus.class);
    if (result != null) {
      return result;
    }

    NameNodeStatus nameNodeStatus =
        (NameNodeStatus) getRoleStatus(subject, session);

    // This returns a result when the name node is not active, because the test only applies to the
    // active one.
    result = checkNameNodeActive(nameNodeStatus);
    if (result != null) {
      return result;
    }

    ServiceStatus serviceStatus =
        getServiceStatus(nameNodeStatus.getServiceName(), "HDFS", session);
    if (serviceStatus == null) {
      return new UnavailableHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    if (!requiredMetricsPresent(tsData, subject)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    AvroRoleTypeSummary nameNodeSummary =
        serviceStatus.getRoleTypeSummary("NAMENODE");
    AvroRoleTypeSummary secondaryNameNodeSummary =
        serviceStatus.getRoleTypeSummary("SECONDARYNAMENODE");

    if (nameNodeSummary == null && secondaryNameNodeSummary == null) {
      return new UnavailableHealthTestResult(descriptor);
    }

    String checkPointingNodeName = null;
    String checkPointingRoleType = null;

    // First, look for another name node role. It is preferred over secondary
    // namenodes.
    if (nameNodeSummary != null) {
      // Any NAMENODE role other than the subject is taken as the checkpointer, and the first one
      // found wins. This assumes the subject is the active name node.
      for (String name : nameNodeSummary.getRoleNames()) {
        if (!StringUtils.equals(name, subject.getContextKey())) {
          checkPointingNodeName = name;
          checkPointingRoleType = "NAMENODE";
          break;
        }
      }
    }

    // If we can't find a checkpointing node, we fall back to the secondary
    // namenode role, if present.
    if (checkPointingNodeName == null && secondaryNameNodeSummary != null) {
      for (String name : secondaryNameNodeSummary.getRoleNames()) {
        if (!StringUtils.equals(name, subject.getContextKey())) {
          checkPointingNodeName = name;
          checkPointingRoleType = "SECONDARYNAMENODE";
          break;
        }
      }
    }

    // Neither role type had a name other than the subject's, so nothing checkpoints for it. This
    // is reported as YELLOW instead of unavailable.
    if (checkPointingNodeName == null) {
      return new NoCheckpointingRoleConfiguredResult(descriptor, Summary.YELLOW);
    }

    RoleStatus checkPointingNodeStatus =
        getRoleStatus(checkPointingNodeName, "HDFS", checkPointingRoleType, session);
    if (checkPointingNodeStatus == null) {
      THROTTLED_LOG.warn("No status record for " + checkPointingNodeName);
      return new UnavailableHealthTestResult(descriptor);
    }

    long period;
    long transactionLimit;

    // A missing or non-numeric setting lands here through NumberFormatException. It is reported as
    // a configuration problem.
    try {
      // The period and the limit come from the checkpointing role's configuration, not the
      // subject's, because that role is the one that enforces them.
      period = Long.parseLong(
          scmConfigDescriptor.getConfigForRole(checkPointingNodeName, "HDFS", checkPointingRoleType,
              subject.getVersion(), "fs_checkpoint_period"));
      transactionLimit = Long.parseLong(
          scmConfigDescriptor.getConfigForRole(checkPointingNodeName, "HDFS", checkPointingRoleType,
              subject.getVersion(), "fs_checkpoint_txns"));
    } catch (Exception e) {
      THROTTLED_LOG.warn("Unable to get checkpoint settings for "
          + checkPointingNodeName, e);
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    double age = getMostRecentMetricValue(tsData, MetricEnum.NN_TIME_SINCE_LAST_CHECKPOINT);
    // These are guarded here so the constructor's checkState calls cannot throw on bad metric data
    // or bad configuration.
    if (age < 0 || period <= 0) {
      THROTTLED_LOG.warn("Invalid values for checkpoint age (" + age + ") and " +
          "period (" + period + ").");
      return new UnavailableHealthTestResult(descriptor);
    }

    double transactions = getMostRecentMetricValue(tsData,
        MetricEnum.TRANSACTIONS_SINCE_LAST_CHECKPOINT);
    if (transactions < 0 || transactionLimit <= 0) {
      THROTTLED_LOG.warn("Invalid values for transactions since last checkpoint (" + transactions + ") + and limit (" + transactionLimit + ").");
      return new UnavailableHealthTestResult(descriptor);
    }

    long checkpointingNodeUptime =
        ReadOnlyScmDescriptorPlus.getUptimeSeconds(
            checkPointingNodeStatus.getRoleStartTimeMillis(),
            session.getTimestamp());

    return new NamenodeHACheckpointAgeResult(age, period, transactions,
        transactionLimit, checkpointingNodeUptime, ageThresholds, transactionsThresholds);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(
      HealthTestSubject subject) {
    return requiredMetrics;
  }

  @Override
  public ImmutableSet<SubjectRecordId> getAdditionalRequiredSubjects(
      HealthTestSubject subject, AbstractSubjectStatus subjectRecord) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(subjectRecord);
    // A non-RoleStatus record breaks this check with an IllegalStateException.
    Preconditions.checkState(subjectRecord instanceof RoleStatus);
    RoleStatus roleStatus = (RoleStatus) subjectRecord;
    // An empty service name requires no extra subjects.
    if (roleStatus.getServiceName().isEmpty()) {
      return ImmutableSet.of();
    }

    // A service name in name-service form resolves to that name service's record. Any other form
    // resolves to the plain HDFS service record.
    if (ReadOnlyScmDescriptorPlus.isServiceNameHDFSNameServiceFormat(
        roleStatus.getServiceName())) {
      String serviceName =
          ReadOnlyScmDescriptorPlus.getServiceNameForNameServiceTSIDName(roleStatus.getServiceName());
      String nameServiceName =
          ReadOnlyScmDescriptorPlus.deconstructNameServiceTSIDName(serviceName, roleStatus.getServiceName());
      return ImmutableSet.of(
          SubjectRecordId.createForNameService(serviceName, nameServiceName));
    }
    return ImmutableSet.of(SubjectRecordId.createForSubjectType(
        roleStatus.getServiceName(), MonitoringTypes.HDFS_SUBJECT_TYPE));
  }

  /**
   * Tracked role records are required because getResult reads the status of the other
   * checkpointing role.
   */
  @Override
  public boolean requiresTrackedRoleRecords() {
    return true;
  }
}
