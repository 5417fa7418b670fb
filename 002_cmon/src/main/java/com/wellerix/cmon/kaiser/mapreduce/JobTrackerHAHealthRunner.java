/*
 * Evaluates MapReduce high availability by finding the active JobTracker and reporting its health,
 * within a detection window read from service config (3 minutes by default). getResult walks
 * status and health data points together. The first STANDBY point yields a standby result, and the
 * first ACTIVE point supplies the health and ends the walk. Any other state marks the data stale,
 * and staleness is then measured from the age of the matching health point. The two nested result
 * classes turn these outcomes into a summary, a translated message and message codes, and put a
 * staleness notice first when one applies.
 */
package com.wellerix.cmon.kaiser.mapreduce;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.kaiser.AbstractActiveMasterRoleHealthRunner;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.cmon.kaiser.UnavailableHealthTestResult;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.Iterator;
import java.util.LinkedList;

import org.joda.time.Duration;
import org.joda.time.Instant;

public class JobTrackerHAHealthRunner extends AbstractActiveMasterRoleHealthRunner {

  public JobTrackerHAHealthRunner() {
    super(MapReduceTestDescriptors.MAPREDUCE_HA_JOB_TRACKER_HEALTH);
  }

  /**
   * Result for an active JobTracker, or for none found. The summary, message and codes are
   * computed once in the constructor and held in final fields.
   */
  static class JobTrackerHAHealthResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    /**
     * A null activeJobTrackerHealth means no active JobTracker was found, and a non-null
     * stalenessSeconds marks the result as stale.
     */
    public JobTrackerHAHealthResult(HealthTestResult.Summary activeJobTrackerHealth, Long stalenessSeconds,
        long testWindowSeconds) {
      super(MapReduceTestDescriptors.MAPREDUCE_HA_JOB_TRACKER_HEALTH);
      this.result = getTestSummary(activeJobTrackerHealth, stalenessSeconds != null);

      MessageAndCodes messagesAndCodes = getMessageAndCodes(activeJobTrackerHealth, testWindowSeconds, stalenessSeconds);
      message = messagesAndCodes.message;
      messageCodes = messagesAndCodes.messageCodes;
    }

    /**
     * Null health maps to RED. For example, stale data with GREEN health becomes YELLOW, while
     * stale YELLOW or RED passes through unchanged.
     */
    private HealthTestResult.Summary getTestSummary(
        HealthTestResult.Summary activeJobTrackerHealth, boolean staleResult) {
      if (activeJobTrackerHealth == null) {
        return HealthTestResult.Summary.RED;
      }

      if (staleResult && activeJobTrackerHealth == HealthTestResult.Summary.GREEN) {
        // The summary is really only green if the connection to the service is constant.
        return HealthTestResult.Summary.YELLOW;
      }

      return activeJobTrackerHealth;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    /**
     * With no active JobTracker, the message gives the test window, humanized by prettyDuration,
     * followed by the descriptor's description, and both codes are listed. Otherwise one code is
     * chosen per summary value, and any other value falls to the unknown code.
     */
    private MessageAndCodes getMessageAndCodes(HealthTestResult.Summary activeJobTrackerHealth,
        long testWindowSeconds, Long stalenessSeconds) {
      if (activeJobTrackerHealth == null) {
        MessageCode code = MessageCode.HEALTH_TEST_NO_ACTIVE_JOBTRACKER_CONNECTION_RESULT;
        // There is no active JobTracker, or we can't contact the active, so tell the user we're disconnected
        String message = Translator.t(code.key, new Object[]{MgmtHumanize.prettyDuration(testWindowSeconds)}) + " "
            + Translator.t(this.descriptor.getDescriptionKey());
        return new MessageAndCodes(message,
            ImmutableList.of(code, descriptor.getDescriptionCode()));
      }

      MessageCode code;

      switch (activeJobTrackerHealth) {
        case DISABLED:
          code = MessageCode.HEALTH_TEST_ACTIVE_JOBTRACKER_DISABLED_RESULT;
          break;
        case GREEN:
          code = MessageCode.HEALTH_TEST_ACTIVE_JOBTRACKER_GREEN_RESULT;
          break;
        case YELLOW:
          code = MessageCode.HEALTH_TEST_ACTIVE_JOBTRACKER_YELLOW_RESULT;
          break;
        case RED:
          code = MessageCode.HEALTH_TEST_ACTIVE_JOBTRACKER_RED_RESULT;
          break;
        default:
          code = MessageCode.HEALTH_TEST_ACTIVE_JOBTRACKER_UNKNOWN_RESULT;
      }

      String message = Translator.t(code.key);
      // A linked list lets the staleness code be pushed to the front, so the codes come in the
      // same order as the message parts.
      LinkedList<MessageCode> codes = Lists.newLinkedList();
      codes.add(code);
      // Example: a stalenessSeconds of 90 puts the stale-connection code first and prefixes its
      // translated text, carrying the humanized 90 seconds, before the health message.
      if (stalenessSeconds != null) {
        code = MessageCode.HEALTH_TEST_STALE_UNKNOWN_JOBTRACKERS_CONNECTION_RESULT;
        codes.addFirst(code);
        message = Translator.t(code.key, new Object[]{MgmtHumanize.prettyDuration(stalenessSeconds)}) + " " +
            message;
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
   * Result when a STANDBY JobTracker is found before any ACTIVE one. It is DISABLED while the
   * JobTracker is within its startup tolerance and RED once past it.
   */
  static class JobTrackerHAHealthStandbyResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public JobTrackerHAHealthStandbyResult(boolean recentlyStarted, Long stalenessSeconds) {
      super(MapReduceTestDescriptors.MAPREDUCE_HA_JOB_TRACKER_HEALTH);
      this.result = recentlyStarted ? HealthTestResult.Summary.DISABLED : HealthTestResult.Summary.RED;
      LinkedList<MessageCode> codes = Lists.newLinkedList();
      MessageCode code = recentlyStarted
          ? MessageCode.HEALTH_TEST_ACTIVE_JOBTRACKER_STANDBY_RECENTLY_STARTED_RESULT
          : MessageCode.HEALTH_TEST_ACTIVE_JOBTRACKER_STANDBY_RESULT;

      String m = Translator.t(code.key);
      codes.add(code);
      // Staleness is added the same way as in JobTrackerHAHealthResult: its code goes first and
      // its notice text is prepended.
      if (stalenessSeconds != null) {
        code = MessageCode.HEALTH_TEST_STALE_UNKNOWN_JOBTRACKERS_CONNECTION_RESULT;
        codes.addFirst(code);
        m = Translator.t(code.key, new Object[]{MgmtHumanize.prettyDuration(stalenessSeconds)}) + " " + m;
      }
      message = m;
      messageCodes = ImmutableList.copyOf(codes);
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

  /**
   * The start of the valid range is the end instant minus the detection window in minutes, read
   * from MAPREDUCE service config with 3 as the default passed in. For an end of T, that gives T
   * minus 3 minutes by default.
   */
  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return end.minus(Duration.standardMinutes(getLongFromConfig(subject, scmConfigDescriptor, "MAPREDUCE",
        "mapreduce_active_jobtracker_detecton_window", 3L).longValue()));
  }

  /**
   * Reads the same setting and default as getValidStartInstant, so changing only one of the two
   * would make the window and the valid start disagree.
   */
  @Override
  protected long getDetectionWindowMinutes(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return getLongFromConfig(subject, scmConfigDescriptor, "MAPREDUCE",
        "mapreduce_active_jobtracker_detecton_window", 3L);
  }

  /**
   * The enabled flag is a service-level MAPREDUCE setting, unlike the role-level lookups in the
   * other JobTracker runners.
   */
  @Override
  protected String getEnabledString(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForService(subject.getConfigKey(), "MAPREDUCE", subject.getVersion(),
        MapReduceThresholdConstants.MAPREDUCE_JOBTRACKER_HEALTH_ENABLED_NAME);
  }

  /**
   * healthIterator is advanced once for each status point, so the two iterators must yield
   * matching points in the same order.
   */
  @Override
  protected HealthTestResult getResult(HealthTestSubject subject, ReadOnlyConfigDescriptorPlus scmConfigDescriptor,
      Iterator<TimeSeriesDataStore.DataPoint> statusIterator, Iterator<TimeSeriesDataStore.DataPoint> healthIterator,
      Instant monitorStartTime, Instant longestRunningJTRoleStart, long testWindowSeconds, HealthCheckSession session) {
    // stale becomes true once a point is neither ACTIVE nor STANDBY. stalenessSeconds stays null
    // unless an ACTIVE or STANDBY point is reached after such a point.
    Long stalenessSeconds = null;
    HealthTestResult.Summary health = null;
    boolean stale = false;
    while (statusIterator.hasNext()) {
      TimeSeriesDataStore.DataPoint statusPoint = statusIterator.next();
      TimeSeriesDataStore.DataPoint healthPoint = healthIterator.next();

      // The point's value is cast to int and mapped to an HA state with safeFromInt.
      JTHAServiceState status = JTHAServiceState.safeFromInt((int) statusPoint.getValue());

      // A point before the monitor start, or before the longest-running JobTracker started, ends
      // the walk at once with an unavailable result, whatever points remain.
      if (safeBeforeStartTime(statusPoint, monitorStartTime)
          || beforeLongestRunningMasterRoleStart(statusPoint, longestRunningJTRoleStart)) {
        // Active JobTracker was not running during the monitoring period, so return unavailable
        return new UnavailableHealthTestResult(descriptor);
      }

      if (status == JTHAServiceState.STANDBY) {
        // A standby JobTracker that has been running longer than the startup tolerance is reported red;
        // within the tolerance the result is disabled.
        Duration tolerance = Duration.standardSeconds(getLongFromConfig(subject, scmConfigDescriptor, "MAPREDUCE",
            "mapreduce_jobtracker_activation_startup_tolerance", 180L));
        // With no known start time, the JobTracker counts as recently started. Example: with a 180
        // s tolerance and a session at T, a start after T minus 180 s is recent and gives
        // DISABLED; any other start gives RED.
        boolean recentlyStarted = longestRunningJTRoleStart == null
            ? true : longestRunningJTRoleStart.isAfter(session.getTimestamp().minus(tolerance));
        if (stale) {
          // Staleness is the health point's age in whole seconds. For example, a session at
          // 100,000 ms and a point at 10,500 ms give 89, because integer division drops the
          // remainder.
          stalenessSeconds = (session.getTimestamp().getMillis() - healthPoint.getTimestamp().getMillis()) / 1000;
        }
        return new JobTrackerHAHealthStandbyResult(recentlyStarted, stalenessSeconds);
      } else if (status != JTHAServiceState.ACTIVE) {
        stale = true;
      } else {
        if (stale) {
          stalenessSeconds = (session.getTimestamp().getMillis() - healthPoint.getTimestamp().getMillis()) / 1000;
        }

        // Health comes from the health point paired with the first ACTIVE status, and the loop
        // stops there.
        health = HealthTestResult.Summary.safeFromInt((int) healthPoint.getValue());
        break;
      }
    }

    // Without an active health, a shortened monitoring period gives an unavailable result instead
    // of the no-connection RED result.
    if (health == null && this.hadShortenedMonitoringPeriod(subject, session, scmConfigDescriptor, monitorStartTime,
        longestRunningJTRoleStart)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // Health is still null here when no ACTIVE point was found, and JobTrackerHAHealthResult
    // reports that as RED.
    return new JobTrackerHAHealthResult(health, stalenessSeconds, testWindowSeconds);
  }
}
