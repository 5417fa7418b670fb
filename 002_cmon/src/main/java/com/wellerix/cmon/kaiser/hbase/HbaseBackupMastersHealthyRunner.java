/*
 * Health test that checks whether every running HBase backup master is healthy, judged by the
 * counts reported with the latest point where the master role status is ACTIVE. getResult checks
 * the enable flag, the shared metric validation and the configured master count. It then walks the
 * status, running-backup and green-running-backup streams together from their last point
 * backwards. Non-ACTIVE points are skipped and mark the data as stale, and the counts and
 * staleness go into BackupMastersHealthyTestResult, which derives the colour and the message.
 * getResult and getValidStartInstant share the detection window from getDetectionWindowMinutes.
 */
package com.wellerix.cmon.kaiser.hbase;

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
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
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
 * Test to ensure that {@link MetricEnum#HBASE_RUNNING_BACKUP_MASTERS} and
 * {@link MetricEnum#HBASE_GREEN_RUNNING_BACKUP_MASTERS} are equal.
 */
public class HbaseBackupMastersHealthyRunner extends AbstractTestRunner {
  private static Logger LOG =
      LoggerFactory.getLogger(HbaseBackupMastersHealthyRunner.class);
  /**
   * Wraps LOG with a 30-minute duration; used only for the mismatched-stream error in getResult.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * getResult reads the role status, master count, longest-running master start and both
   * backup-master counts from these metrics; SCM_SERVICE_STATE is only requested here.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.MASTER_ROLE_STATUS,
      MetricEnum.SCM_SERVICE_STATE,
      MetricEnum.LONGEST_RUNNING_MASTER_ROLE_START,
      MetricEnum.HBASE_NUM_MASTERS,
      MetricEnum.HBASE_RUNNING_BACKUP_MASTERS,
      MetricEnum.HBASE_GREEN_RUNNING_BACKUP_MASTERS);

  /**
   * The constructor computes the summary, message and codes once, and the getters only return
   * them. A running count of -1 means getResult found no ACTIVE status point.
   */
  class BackupMastersHealthyTestResult extends AbstractHealthTestResult {
    private final Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public BackupMastersHealthyTestResult(
        int numRunningBackupMasters, int numGreenRunningBackupMasters,
        Long stalenessIntervalSecs, long testWindowSecs) {
      super(HbaseTestDescriptors.HBASE_BACKUP_MASTERS_HEALTHY);
      // Only a staleness flag is needed for the colour; the interval itself is used just for the
      // message.
      result = getTestSummary(
          numRunningBackupMasters,
          numGreenRunningBackupMasters,
          stalenessIntervalSecs != null);

      MessageAndCodes messageAndCodes = getMessageAndCodes(
          numRunningBackupMasters,
          numGreenRunningBackupMasters,
          testWindowSecs,
          stalenessIntervalSecs);
      message = messageAndCodes.message;
      messageCodes = messageAndCodes.messageCodes;
    }

    /**
     * YELLOW unless there is at least one running backup master, all of them are green and the
     * data is not stale. Example: running 2, green 2, fresh gives GREEN; running 2, green 1 gives
     * YELLOW; running 0 or the -1 sentinel gives YELLOW.
     */
    private Summary getTestSummary(
        int numRunningBackupMasters,
        int numGreenRunningBackupMasters,
        boolean isStale) {
      if (numRunningBackupMasters <= 0) {
        return Summary.YELLOW;
      }
      if (numGreenRunningBackupMasters != numRunningBackupMasters) {
        return Summary.YELLOW;
      }
      return isStale ? Summary.YELLOW : Summary.GREEN;
    }

    @Override
    public Summary getTestSummary() {
      return result;
    }

    private MessageAndCodes getMessageAndCodes(
        int numRunningBackupMasters,
        int numGreenRunningBackupMasters,
        long testWindowSecs,
        Long stalenessIntervalSecs) {

      // With the -1 sentinel the message reports no connection over the test window, for example
      // 180 seconds for a 3-minute window, followed by the test description. This branch returns
      // before the staleness prefix is added.
      if (numRunningBackupMasters == -1) {
        MessageCode messageCode = MessageCode.HEALTH_TEST_NO_HBASE_CONNECTION_RESULT;
        String prettyMetricAgeInterval = MgmtHumanize.prettyDuration(testWindowSecs);
        String message = Translator.t(messageCode.key, prettyMetricAgeInterval)
            + " " + Translator.t(descriptor.getDescriptionKey());
        return new MessageAndCodes(message, ImmutableList.of(
            messageCode,
            descriptor.getDescriptionCode()));
      }

      MessageCode messageCode;
      String message;

      // A linked list so the stale code can be put in front of the status code with addFirst.
      LinkedList<MessageCode> codeHeads = Lists.newLinkedList();
      if (numRunningBackupMasters == 0) {
        messageCode = MessageCode.HEALTH_TEST_NO_RUNNING_BACKUP_HBASE_MASTER_RESULT;
        codeHeads.add(messageCode);
        message = Translator.t(messageCode.key);
      } else if (numGreenRunningBackupMasters != numRunningBackupMasters) {
        messageCode = MessageCode.HEALTH_TEST_UNHEALTHY_BACKUP_HBASE_MASTER_RESULT;
        codeHeads.add(messageCode);
        // The unhealthy message takes the running count first and the green count second.
        message = Translator.t(messageCode.key,
            numRunningBackupMasters,
            numGreenRunningBackupMasters);
      } else {
        messageCode = MessageCode.HEALTH_TEST_HEALTHY_BACKUP_HBASE_MASTER_RESULT;
        codeHeads.add(messageCode);
        message = Translator.t(messageCode.key, numGreenRunningBackupMasters);
      }

      // How stale is the data?
      if (stalenessIntervalSecs != null) {
        // The stale code goes first and the stale text is prefixed to the status message. Example:
        // running 2, green 2, 150 stale seconds gives codes [stale, healthy] and the stale text
        // with 150 seconds, then the healthy text.
        messageCode = MessageCode.HEALTH_TEST_STALE_UNKNOWN_HBASE_CONNECTION_RESULT;
        codeHeads.addFirst(messageCode);

        String metricAge = MgmtHumanize.prettyDuration(stalenessIntervalSecs);
        message = Translator.t(messageCode.key, metricAge) + " " + message;
      }

      return new MessageAndCodes(message, ImmutableList.copyOf(codeHeads));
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

  public HbaseBackupMastersHealthyRunner() {
    super(HbaseTestDescriptors.HBASE_BACKUP_MASTERS_HEALTHY);
  }

  /**
   * Detection window in minutes from the HBASE service configuration; getResult multiplies it by
   * 60 for the message, and getValidStartInstant subtracts it from the window end.
   */
  protected long getDetectionWindowMinutes(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return getLongFromConfig(subject,
        scmConfigDescriptor,
        "HBASE",
        "hbase_active_master_detecton_window",
        3);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);


    // A missing enable setting counts as invalid configuration; any other value that is not a
    // case-insensitive "true" counts as switched off by the user.
    String enabled = scmConfigDescriptor.getConfigForService(
        subject.getConfigKey(), "HBASE", subject.getVersion(),
        "hbase_backup_masters_health_enabled");
    if (enabled == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (!Boolean.valueOf(enabled)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<DataPoint>> tsData = getSubjectMetrics(subject, session,
        scmConfigDescriptor);

    // Any non-null result from the shared metric validation becomes the test result as is.
    HealthTestResult validationFailure =
        validateServiceMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // There may not be any backup masters, so we can't go through
    // the backup masters unless we have more than one master configured.
    int numConfiguredMasterRoles = (int)getMostRecentMetricValue(tsData, MetricEnum.HBASE_NUM_MASTERS);
    // The count comes from the latest HBASE_NUM_MASTERS value cast to int, so one or no masters
    // gives a disabled result instead of YELLOW.
    if (numConfiguredMasterRoles <= 1) {
      return DisabledHealthTestResult.disabledNoBackupMaster(descriptor);
    }

    // Copied into lists so they can be size-checked and reversed; the streams are matched by
    // position, so the same index in each is taken to describe the same moment.
    List<DataPoint> activeMasterStatus =
        Lists.newArrayList(tsData.get(MetricEnum.MASTER_ROLE_STATUS));
    List<DataPoint> runningBackupMasters =
        Lists.newArrayList(tsData.get(MetricEnum.HBASE_RUNNING_BACKUP_MASTERS));
    List<DataPoint> healthyRunningBackupMasters =
        Lists.newArrayList(tsData.get(MetricEnum.HBASE_GREEN_RUNNING_BACKUP_MASTERS));

    if (activeMasterStatus.size() != runningBackupMasters.size() ||
        activeMasterStatus.size() != healthyRunningBackupMasters.size()) {
      // The streams should all be in lock-step. They aren't, we have no way to match them up.
      THROTTLED_LOG.error("Mismatched metric stream sizes. Status has {} items, " +
          "and running has {} items and green has {} items.",
          activeMasterStatus.size(), runningBackupMasters.size(),
          healthyRunningBackupMasters.size());
      // A mismatch yields an internal-error result rather than any counts.
      return UnavailableHealthTestResult.internalErrorResult(descriptor);
    }

    // Reversed so the walk runs from each stream's last point backwards; the loop treats the first
    // ACTIVE point it meets as the current one.
    Iterator<DataPoint> masterStatusIter = Lists.reverse(activeMasterStatus).iterator();
    Iterator<DataPoint> runningBackupMastersIter =
        Lists.reverse(runningBackupMasters).iterator();
    Iterator<DataPoint> healthyRunningBackupMastersIter =
        Lists.reverse(healthyRunningBackupMasters).iterator();

    Instant monitorStartTime = session.getMonitorStartTime();
    Instant longestRunningMasterRoleStart = getLongestRunningMasterRoleStart(tsData);
    // Both stay -1 if no ACTIVE point is found, which gives the no-connection message and YELLOW.
    int numRunningBackupMasters = -1;
    int numHealthyRunningBackupMasters = -1;

    // If the most recent active master data has an old timestamp it is
    // probably from a previous active master and should be ignored.
    // This happens when there is an active to standby HBase Master failover,
    // which can cause stale data.
    boolean stale = false;
    // Stays null unless at least one non-ACTIVE point was skipped before the ACTIVE one.
    Long stalenessIntervalSecs = null;
    while (masterStatusIter.hasNext()) {
      DataPoint masterStatus = masterStatusIter.next();
      DataPoint nextRunning = runningBackupMastersIter.next();
      DataPoint nextHealthyRunning = healthyRunningBackupMastersIter.next();
      int role = (int)masterStatus.getValue();
      // Any point examined, including the ACTIVE one that ends the walk, that falls before the
      // monitor start or the longest-running master role start makes the whole test unavailable
      // instead of being skipped.
      if (safeBeforeStartTime(masterStatus, monitorStartTime)) {
        return new UnavailableHealthTestResult(descriptor);
      }
      if (beforeLongestRunningMasterRoleStart(masterStatus, longestRunningMasterRoleStart)) {
        return new UnavailableHealthTestResult(descriptor);
      }
      // The running and green iterators were already advanced above, so skipping here keeps all
      // three streams in step.
      if (MasterRoleStatus.safeFromInt(role) != MasterRoleStatus.ACTIVE) {
        // The data isn't current.
        stale = true;
        continue;
      }
      numRunningBackupMasters = (int)nextRunning.getValue();
      numHealthyRunningBackupMasters = (int)nextHealthyRunning.getValue();
      if (stale) {
        // Example: session time 10:05:00 and running-count point 10:02:30 give 150000 ms, which
        // integer division turns into 150 seconds.
        stalenessIntervalSecs =
            (session.getTimestamp().getMillis() - nextRunning.getTimestamp().getMillis()) / 1000;
      }
      // Only the first ACTIVE point met is used; earlier points are never examined.
      break;
    }

    // The window goes in as seconds, for example 3 minutes become 180.
    return new BackupMastersHealthyTestResult(
        numRunningBackupMasters, numHealthyRunningBackupMasters,
        stalenessIntervalSecs, 60 * getDetectionWindowMinutes(subject, scmConfigDescriptor));
  }

  @Override
  public boolean isWindowTest() {
    return true;
  }

  @Override
  public boolean requiresInternalMetrics() {
    return true;
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }

  @Override
  public Instant getValidStartInstant(
      Instant end, HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Example: an end of 10:05 with a 3-minute detection window gives a start of 10:02.
    return end.minus(Duration.standardMinutes(
        getDetectionWindowMinutes(subject, scmConfigDescriptor)));
  }
}
