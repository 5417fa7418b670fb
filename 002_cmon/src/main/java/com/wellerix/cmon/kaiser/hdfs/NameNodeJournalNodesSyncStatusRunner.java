/*
 * Rates a NameNode's health by how many of its HDFS service's JournalNodes report being out of
 * sync, checked against configured dual thresholds. getResult first resolves and validates the
 * thresholds, then checks the NameNode's own status and whether it is active. It then collects a
 * status record for every JournalNode role in the service and only then builds
 * NameNodeJournalNodesSyncStatusResult. The result sorts humanized host names into sync groups and
 * sets both the summary and the explanation once, in its constructor.
 */
package com.wellerix.cmon.kaiser.hdfs;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.JournalNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.AbstractTestRunner;
import com.wellerix.cmon.kaiser.DisabledHealthTestResult;
import com.wellerix.cmon.kaiser.DualThreshold;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.InvalidConfigurationHealthTestResult;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.kaiser.UserDisabledHealthTestResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NameNodeJournalNodesSyncStatusRunner extends AbstractTestRunner {
  static final Logger LOG = LoggerFactory.getLogger(NameNodeJournalNodesSyncStatusRunner.class);
  /**
   * Warnings go through a throttling wrapper with a 30-minute window, so a JournalNode whose
   * record stays missing does not log on every health check run.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  public NameNodeJournalNodesSyncStatusRunner() {
    super(HdfsTestDescriptors.NAME_NODE_JOURNAL_NODE_SYNC_STATUS);
  }

  /**
   * Immutable result: the summary depends only on the out-of-sync count, while the message lists
   * hosts from every sync group.
   */
  static class NameNodeJournalNodesSyncStatusResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;

    public NameNodeJournalNodesSyncStatusResult(List<JournalNodeStatus> journalNodes,
        DualThreshold thresholds, HealthCheckSession session) {
      super(HdfsTestDescriptors.NAME_NODE_JOURNAL_NODE_SYNC_STATUS);

      Preconditions.checkNotNull(journalNodes);
      // We expect a non-empty input; without JournalNodes the runner returns a disabled result
      // instead.
      Preconditions.checkState(!journalNodes.isEmpty());
      Preconditions.checkNotNull(session);

      List<String> journalNodesInSync = Lists.newArrayList();
      List<String> journalNodesOutOfSync = Lists.newArrayList();
      List<String> journalNodesUnknownSyncStatus = Lists.newArrayList();
      // Each node lands in at most one list, keyed by its humanized host id; a sync status outside
      // the three handled cases falls through default and appears in no list.
      for (JournalNodeStatus journalNode : journalNodes) {
        switch (journalNode.getSyncStatus()) {
        case IN_SYNC:
          journalNodesInSync.add(session.humanizeHostId(journalNode.getHostId()));
          break;
        case OUT_OF_SYNC:
          journalNodesOutOfSync.add(session.humanizeHostId(journalNode.getHostId()));
          break;
        case UNKNOWN:
          journalNodesUnknownSyncStatus.add(session.humanizeHostId(journalNode.getHostId()));
          break;
        default:
          break;
        }
      }

      // Sorting makes the host order in the message stable between runs whatever order the role
      // names came in.
      Collections.sort(journalNodesInSync);
      Collections.sort(journalNodesOutOfSync);
      Collections.sort(journalNodesUnknownSyncStatus);

      // Only the out-of-sync count drives the summary; unknown or in-sync nodes never change it,
      // they only add text.
      result = getValidatedTestSummary(journalNodesOutOfSync.size(), thresholds);
      StringBuilder m = new StringBuilder();
      // The groups are appended as out-of-sync, unknown, in-sync, each space-separated from the
      // last. For example, hosts a (in sync), c (out of sync) and b (unknown) give the out-of-sync
      // text for "c", then the unknown text for "b", then the in-sync text for "a", with a count
      // of 1 passed to the thresholds.
      if (!journalNodesOutOfSync.isEmpty()) {
        MessageCode code = MessageCode.HEALTH_TEST_JOURNAL_NODES_OUT_OF_SYNC_RESULT;
        m.append(Translator.t(code.key, Joiner.on(", ").join(journalNodesOutOfSync)));
      }
      if (!journalNodesUnknownSyncStatus.isEmpty()) {
        MessageCode code = MessageCode.HEALTH_TEST_JOURNAL_NODES_UNKNOWN_SYNC_STATUS_RESULT;
        if (m.length() > 0) {
          m.append(" ");
        }
        m.append(Translator.t(code.key, Joiner.on(", ").join(journalNodesUnknownSyncStatus)));
      }
      if (!journalNodesInSync.isEmpty()) {
        MessageCode code = MessageCode.HEALTH_TEST_JOURNAL_NODES_IN_SYNC_RESULT;
        if (m.length() > 0) {
          m.append(" ");
        }
        m.append(Translator.t(code.key, Joiner.on(", ").join(journalNodesInSync)));
      }
      message = m.toString();
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }

    @Override
    protected String humanizeThresholdValue(double thresholdValue) {
      return humanizeNumberWithUnitAndPrecision(
          thresholdValue, "health.test.results.units.journalnodes", 0);
    }
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
        ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // Check whether the health test is disabled.
    String thresholdsString =
        getConfig(subject, scmConfigDescriptor,
            HdfsThresholdConstants.NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_THRESHOLDS_NAME);
    DualThreshold thresholds =
        DualThreshold.safeFromJsonString(thresholdsString,
            HdfsThresholdConstants.NAMENODE_OUT_OF_SYNC_JOURNAL_NODES_RELATION);

    // A null from safeFromJsonString means the configured string could not be parsed; it is
    // reported as invalid configuration, the same as parsed thresholds that fail validation.
    if (thresholds == null || !thresholds.valid()) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }

    if (thresholds.disabled()) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    // The following may return a result, depending on the test case, or null indicating that the
    // test computation should continue.
    HealthTestResult validationFailure =
        validateRoleStatus(subject, session, NameNodeStatus.class);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The cast holds because validateRoleStatus was given NameNodeStatus.class and returned null.
    NameNodeStatus nameNodeStatus = (NameNodeStatus) getRoleStatus(subject, session);
    // Checks whether the NameNode is active; a non-null result ends the test before any
    // JournalNode data is read.
    validationFailure = checkNameNodeActive(nameNodeStatus);
    if (validationFailure != null) {
      return validationFailure;
    }

    ServiceStatus serviceStatus =
        getServiceStatus(nameNodeStatus.getServiceName(), "HDFS", session);
    // Without the HDFS service status the JournalNode roles can't be listed, so the result is
    // unavailable rather than an error.
    if (serviceStatus == null) {
      return new UnavailableHealthTestResult(descriptor);
    }
    List<String> journalNodeNames = serviceStatus.getRoleNamesForRoleType("JOURNALNODE");
    // We do not have Quorum-based storage if there are no JournalNodes associated with this
    // NameNode.
    if (journalNodeNames.isEmpty()) {
      return DisabledHealthTestResult.disabledNoQuorumBasedStorage(descriptor);
    }

    List<JournalNodeStatus> journalNodes = Lists.newArrayList();
    // It is all or nothing: one JournalNode without a status record makes the whole test
    // unavailable instead of rating only the nodes that have records.
    for (String roleName : journalNodeNames) {
      RoleStatus roleStatus =
          getRoleStatus(roleName, subject.getSubjectType().getAssociatedServiceType(),
        "JOURNALNODE", session);
      if (roleStatus == null) {
        THROTTLED_LOG.warn("No status record for " + roleName);
        return new UnavailableHealthTestResult(descriptor);
      }
      journalNodes.add((JournalNodeStatus) roleStatus);
    }

    return new NameNodeJournalNodesSyncStatusResult(journalNodes, thresholds, session);
  }

  /**
   * Returns true unconditionally for this runner.
   */
  @Override
  public boolean requiresTrackedRoleRecords() {
    return true;
  }
}
