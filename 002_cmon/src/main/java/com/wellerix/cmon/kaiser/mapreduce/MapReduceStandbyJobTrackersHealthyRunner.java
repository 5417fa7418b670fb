/*
 * Health test for a MapReduce service that judges the standby JobTracker from its reported HA
 * status and health streams. getResult checks the service-level enable flag, then fetches and
 * validates the required metrics. It stops early when fewer than two JobTrackers are configured or
 * running. It then walks the paired status and health streams backwards from their last stored
 * point until it finds a STANDBY status, noting whether non-standby points came first.
 * StandbyJobTrackerHealthTestResult turns the chosen health and any staleness into summary,
 * message and codes; the detection window config sets the metric start instant and the window
 * named in messages.
 */
package com.wellerix.cmon.kaiser.mapreduce;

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

public class MapReduceStandbyJobTrackersHealthyRunner extends AbstractTestRunner {

  private static Logger LOG =
      LoggerFactory.getLogger(MapReduceStandbyJobTrackersHealthyRunner.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(30));

  /**
   * Returned by getRequiredSubjectMetrics; getResult reads MR_NUM_JTS, NUM_RUNNING_MASTER_ROLE and
   * the two standby streams from the fetched map.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.SCM_SERVICE_STATE,
      MetricEnum.LONGEST_RUNNING_MASTER_ROLE_START,
      MetricEnum.MR_NUM_JTS,
      MetricEnum.NUM_RUNNING_MASTER_ROLE,
      MetricEnum.MR_STANDBY_JOBTRACKER_STATUS,
      MetricEnum.MR_STANDBY_JOBTRACKER_KAISER_HEALTH);

  /**
   * Built from the standby health found in getResult and the staleness in seconds. Health is null
   * when no STANDBY point was found; staleness is null when no non-standby point came before it.
   * Summary, message and codes are all fixed in the constructor.
   */
  class StandbyJobTrackerHealthTestResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public StandbyJobTrackerHealthTestResult(
        HealthTestResult.Summary standbyJobTrackerHealth,
        Long stalenessSeconds, long testWindowSeconds) {
      super(MapReduceTestDescriptors.MAPREDUCE_STANDBY_JOBTRACKERS_HEALTHY);
      this.result = getTestSummary(standbyJobTrackerHealth,
          stalenessSeconds != null);
      MessageAndCodes messagesAndCodes = getMessageAndCodes(
          standbyJobTrackerHealth, testWindowSeconds, stalenessSeconds);
      this.message = messagesAndCodes.message;
      this.messageCodes = messagesAndCodes.messageCodes;
    }

    /**
     * GREEN only when the standby reported GREEN and the result is not stale; a missing health,
     * any non-GREEN health, or a stale GREEN all give YELLOW, so GREEN with stalenessSeconds 150
     * is YELLOW.
     */
    private HealthTestResult.Summary getTestSummary(
        HealthTestResult.Summary standbyJobTrackerHealth, boolean staleResult) {
      if (standbyJobTrackerHealth == null) {
        return HealthTestResult.Summary.YELLOW;
      }
      return (standbyJobTrackerHealth == HealthTestResult.Summary.GREEN) & !staleResult ?
          HealthTestResult.Summary.GREEN : HealthTestResult.Summary.YELLOW;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    private MessageAndCodes getMessageAndCodes(
        HealthTestResult.Summary standbyJobTrackerHealth,
        long testWindowSeconds, Long stalenessSeconds) {
      // With no health found, the message names the test window, 180 seconds for the default
      // 3-minute window, followed by the descriptor's description text, and the codes are the
      // no-connection code then the description code.
      if (standbyJobTrackerHealth == null) {
        MessageCode code = MessageCode.HEALTH_TEST_NO_STANDBY_JOBTRACKER_CONNECTION_RESULT;
        String message = Translator.t(code.key,
            MgmtHumanize.prettyDuration(testWindowSeconds)) + " " + Translator
            .t(descriptor.getDescriptionKey());
        return new MessageAndCodes(message, ImmutableList.<MessageCode>of(code,
            descriptor.getDescriptionCode()));
      }

      String message;
      LinkedList<MessageCode> codes = Lists.newLinkedList();
      if (standbyJobTrackerHealth == HealthTestResult.Summary.GREEN) {
        MessageCode code = MessageCode.HEALTH_TEST_HEALTHY_STANDBY_JOBTRACKER_RESULT;
        codes.add(code);
        message = Translator.t(code.key);
      } else {
        MessageCode code = MessageCode.HEALTH_TEST_UNHEALTHY_STANDBY_JOBTRACKER_RESULT;
        codes.add(code);
        message = Translator.t(code.key);
      }

      // Staleness is prepended to both message and codes, so a stale unhealthy result yields codes
      // [stale, unhealthy] and a message that starts with the humanized staleness duration.
      if (stalenessSeconds != null) {
        MessageCode code = MessageCode.HEALTH_TEST_STALE_UNKNOWN_JOBTRACKERS_CONNECTION_RESULT;
        codes.addFirst(code);
        message = Translator.t(code.key,
            MgmtHumanize.prettyDuration(stalenessSeconds)) + " " + message;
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

  /**
   * Fixed YELLOW result for when MR_NUM_JTS shows more than one configured JobTracker but
   * NUM_RUNNING_MASTER_ROLE shows fewer than two running.
   */
  static class MapReduceNotTwoRunningJobTrackersResult
      extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result = HealthTestResult.Summary.YELLOW;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public MapReduceNotTwoRunningJobTrackersResult() {
      super(MapReduceTestDescriptors.MAPREDUCE_STANDBY_JOBTRACKERS_HEALTHY);
      MessageCode code = MessageCode.HEALTH_TEST_NOT_TWO_RUNNING_JOBTRACKERS_RESULT;
      this.message = Translator.t(code.key);
      this.messageCodes = ImmutableList.of(code);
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
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }
  }

  public MapReduceStandbyJobTrackersHealthyRunner() {
    super(MapReduceTestDescriptors.MAPREDUCE_STANDBY_JOBTRACKERS_HEALTHY);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    // The enable flag is read from MAPREDUCE service config. A missing value is a configuration
    // error, and Boolean.valueOf treats any value other than "true" (ignoring case) as disabled.
    String enabledString = scmConfigDescriptor.getConfigForService(subject
        .getConfigKey(), "MAPREDUCE",
        subject.getVersion(), MapReduceThresholdConstants
            .MAPREDUCE_STANDBY_JOBTRACKERS_HEALTH_ENABLED_NAME);
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    }
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<DataPoint>>
        tsData = getSubjectMetrics(subject, session, scmConfigDescriptor);

    // A non-null result from the inherited validation is returned unchanged, ending the test
    // before any metric value is read.
    HealthTestResult validationFailure = validateServiceMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // Most recent values are cast to int, truncating any fraction. One or zero configured
    // JobTrackers means there is no standby to test, so the test reports itself disabled rather
    // than unhealthy.
    int numConfiguredJtRoles = (int)getMostRecentMetricValue(tsData,
        MetricEnum.MR_NUM_JTS);
    if (numConfiguredJtRoles <= 1) {
      return DisabledHealthTestResult.disabledNoStandbyJobTracker(getDescriptor());
    }

    int numRunningJobTrackers = (int)getMostRecentMetricValue(tsData,
        MetricEnum.NUM_RUNNING_MASTER_ROLE);
    // Three or more running JobTrackers pass this check; only counts below two are flagged.
    if (numRunningJobTrackers < 2) {
      return new MapReduceNotTwoRunningJobTrackersResult();
    }

    // Copies of the two streams. Their sizes must match because the loop below advances both
    // iterators together and pairs points by position, so a shorter health stream would run out
    // mid-loop.
    List<DataPoint> reverseStandbyJobTrackerStatus =
        Lists.newArrayList(tsData.get(MetricEnum.MR_STANDBY_JOBTRACKER_STATUS));
    List<DataPoint> reverseStandbyJobTrackerHealth =
        Lists.newArrayList(tsData.get(MetricEnum.MR_STANDBY_JOBTRACKER_KAISER_HEALTH));
    if (reverseStandbyJobTrackerStatus.size() != reverseStandbyJobTrackerHealth.size()) {
      THROTTLED_LOG.error("Mismatched metric stream sizes. Status has {} " +
              "items, and health has {} items.", reverseStandbyJobTrackerStatus.size(),
          reverseStandbyJobTrackerHealth.size());
      return UnavailableHealthTestResult.internalErrorResult(descriptor);
    }

    // Both streams are traversed from their last stored point backwards, keeping status and health
    // points paired at the same index.
    Iterator<DataPoint> statusIterator = Lists.reverse(reverseStandbyJobTrackerStatus).iterator();
    Iterator<DataPoint> healthIterator = Lists.reverse(reverseStandbyJobTrackerHealth).iterator();

    Instant monitorStartTime = session.getMonitorStartTime();
    Instant longestRunningMasterRoleStart = getLongestRunningMasterRoleStart(tsData);

    // Both stay null if no visited point has status STANDBY, which leads to the YELLOW
    // no-connection result.
    Long stalenessSeconds = null;
    HealthTestResult.Summary health = null;

    boolean stale = false;
    while (statusIterator.hasNext()) {
      DataPoint statusPoint = statusIterator.next();
      DataPoint healthPoint = healthIterator.next();
      JTHAServiceState status =
          JTHAServiceState.safeFromInt((int)statusPoint.getValue());

      // Any point visited up to and including the STANDBY point that predates monitor start or the
      // longest-running master role start makes the whole test unavailable instead of reporting
      // health.
      if (safeBeforeStartTime(statusPoint, monitorStartTime) ||
          beforeLongestRunningMasterRoleStart(statusPoint, longestRunningMasterRoleStart)) {
        return new UnavailableHealthTestResult(descriptor);
      }

      // A non-STANDBY status marks the result stale and the walk moves to the next earlier point;
      // the first STANDBY point ends the loop and supplies the health.
      if (status != JTHAServiceState.STANDBY) {
        stale = true;
      } else {
        if (stale) {
          // Staleness is the age of the chosen health point at session time in whole seconds: a
          // session at 600000 ms and a point at 450000 ms give 150.
          stalenessSeconds =
              (session.getTimestamp().getMillis() - healthPoint.getTimestamp().getMillis()) / 1000;
        }
        health = HealthTestResult.Summary.safeFromInt((int) healthPoint.getValue());
        break;
      }
    }

    // Window minutes are converted to seconds for the message; the default 3 gives 180.
    return new StandbyJobTrackerHealthTestResult(health, stalenessSeconds,
        60L * getDetectionWindowMinutes(subject, scmConfigDescriptor));
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }

  /**
   * Reads the window in minutes from MAPREDUCE service config under the key as spelled, passing 3
   * as the default.
   */
  protected long getDetectionWindowMinutes(
      HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return getLongFromConfig(subject, scmConfigDescriptor,
        "MAPREDUCE",
        "mapreduce_active_jobtracker_detecton_window", 3L);
  }

  /**
   * The metric range starts one detection window before end, e.g. end minus 3 minutes with the
   * default.
   */
  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return end.minus(
        Duration.standardMinutes(getDetectionWindowMinutes(subject, scmConfigDescriptor)));
  }

  @Override
  public boolean requiresInternalMetrics() {
    return true;
  }
}
