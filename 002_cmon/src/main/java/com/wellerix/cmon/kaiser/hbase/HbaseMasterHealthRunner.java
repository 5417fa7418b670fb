package com.wellerix.cmon.kaiser.hbase;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.kaiser.AbstractActiveMasterRoleHealthRunner;
import com.wellerix.cmon.kaiser.AbstractHealthTestResult;
import com.wellerix.cmon.kaiser.HealthCheckSession;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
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

/**
 * Health test for the HBase service that reports the health of the most recently active HMaster
 * found in the detection window, downgrading it when that master is no longer the active one.
 */
public class HbaseMasterHealthRunner extends AbstractActiveMasterRoleHealthRunner {

  public HbaseMasterHealthRunner() {
    super(HbaseTestDescriptors.HBASE_MASTER_HEALTH);
  }

  static class HbaseMasterHealthResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;
    private final ImmutableList<MessageCode> messageCodes;

    public HbaseMasterHealthResult(HealthTestDescriptor descriptor,
        HealthTestResult.Summary activeMasterHealth, Long stalenessSeconds,
        long testWindowSeconds) {
      super(descriptor);
      // A non-null staleness means the newest status point was not ACTIVE, so the summary may be
      // softened from GREEN to YELLOW.
      result = getTestSummary(activeMasterHealth, stalenessSeconds != null);
      MessageAndCodes messagesAndCodes = getMessageAndCodes(activeMasterHealth,
          testWindowSeconds, stalenessSeconds);
      message = messagesAndCodes.message;
      messageCodes = messagesAndCodes.messageCodes;
    }

    private HealthTestResult.Summary getTestSummary(HealthTestResult.Summary activeMasterHealth,
        boolean staleResult) {
      // No active master was found in the window, so there is no connection health to report and
      // the result is RED.
      if (activeMasterHealth == null) {
        return HealthTestResult.Summary.RED;
      }

      // We can't be more sure of the correctness of HealthTestResult
      // than we are of the correctness of the currently active master
      // role status data point. So, if we've detected that the active master
      // is stale, a GREEN result is reported as YELLOW.
      if (staleResult
          && activeMasterHealth == HealthTestResult.Summary.GREEN) {
        return HealthTestResult.Summary.YELLOW;
      }

      return activeMasterHealth;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    private MessageAndCodes getMessageAndCodes(
        HealthTestResult.Summary activeMasterHealth,
        long testWindowSeconds, Long stalenessSeconds) {

      // If we couldn't find a data point declaring which master is currently
      // active (or not active), we can't access the HBase connection monitors
      // to figure out the HBase cluster's health.
      if (activeMasterHealth == null) {
        MessageCode code = MessageCode.HEALTH_TEST_NO_HBASE_CONNECTION_RESULT;
        // The message combines the no-connection text, with the window rendered as a readable
        // duration, and the test description; both codes are kept in that order.
        String message = Translator.t(code.key, MgmtHumanize
            .prettyDuration(testWindowSeconds))
            + " " + Translator.t(descriptor.getDescriptionKey());
        return new MessageAndCodes(message, ImmutableList.of(code,
            descriptor.getDescriptionCode()));
      }

      String message;
      MessageCode code;

      switch (activeMasterHealth) {
      case GREEN:
        code = MessageCode.HEALTH_TEST_ACTIVE_MASTER_GREEN_RESULT;
        break;

      case YELLOW:
        code = MessageCode.HEALTH_TEST_ACTIVE_MASTER_YELLOW_RESULT;
        break;

      case RED:
        code = MessageCode.HEALTH_TEST_ACTIVE_MASTER_RED_RESULT;
        break;

      case DISABLED:
        code = MessageCode.HEALTH_TEST_ACTIVE_MASTER_DISABLED_RESULT;
        break;

      default:
        // If we do get data points, but they indicate that we have an unknown
        // status, then we also can't analyze the HBase connection result.
        code = MessageCode.HEALTH_TEST_ACTIVE_MASTER_UNKNOWN_RESULT;
        break;
      }

      // The active-master message always comes last; a staleness message, if any, is placed in
      // front of it.
      message  = Translator.t(code.key);
      LinkedList<MessageCode> codes  = Lists.newLinkedList();
      codes.add(code);

      if (stalenessSeconds != null) {
        // If some Master was recently the active Master, then we know
        // that we may not have received the latest data from a monitor
        // (or that the monitor does not even exist now).
        code = MessageCode.HEALTH_TEST_STALE_UNKNOWN_HBASE_CONNECTION_RESULT;
        // Added at the front so the codes list has the same order as the message text: staleness
        // first, then the master health.
        codes.addFirst(code);
        String time = MgmtHumanize.prettyDuration(stalenessSeconds);
        String staleMsg = Translator.t(code.key, time);
        message = staleMsg + " " + message;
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
   * The window length comes from the same setting as getDetectionWindowMinutes, defaulting to 3
   * minutes; with the default and end at 12:10, the window starts at 12:07.
   */
  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Override the default validStartInstant, which trims the health test
    // monitoring window to exclude any time range when the HMaster was not
    // active. This health test instead examines the full window, to look
    // for the host running the active HMaster.
    return end.minus(Duration.standardMinutes(getLongFromConfig(subject, scmConfigDescriptor, "HBASE", "hbase_active_master_detecton_window", 3L).longValue()));
  }
  
  @Override
  protected long getDetectionWindowMinutes(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return getLongFromConfig(subject, scmConfigDescriptor, "HBASE", "hbase_active_master_detecton_window", 3L);
  }

  @Override
  protected String getEnabledString(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return scmConfigDescriptor.getConfigForService(subject.getConfigKey(), "HBASE", subject.getVersion(),
        "hbase_master_health_enabled");
  }

  /**
   * Walks the status and health points in parallel, one health point per status point;
   * healthIterator must have at least as many points as statusIterator or next() throws.
   */
  @Override
  protected HealthTestResult getResult(HealthTestSubject subject,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor,
      Iterator<TimeSeriesDataStore.DataPoint> statusIterator,
      Iterator<TimeSeriesDataStore.DataPoint> healthIterator,
      Instant monitorStartTime,
      Instant longestRunningMasterRoleStart,
      long testWindowSeconds,
      HealthCheckSession session) {
    Long stalenessSeconds = null;
    HealthTestResult.Summary health = null;
    boolean stale = false;
    while (statusIterator.hasNext()) {
      TimeSeriesDataStore.DataPoint statusPoint = statusIterator.next();
      TimeSeriesDataStore.DataPoint healthPoint = healthIterator.next();
      MasterRoleStatus status = MasterRoleStatus.safeFromInt((int) statusPoint.getValue());

      // The check runs before the status is examined, so a point that is too old makes the whole
      // result unavailable even if it shows ACTIVE.
      if (safeBeforeStartTime(statusPoint, monitorStartTime)
          || beforeLongestRunningMasterRoleStart(statusPoint,
              longestRunningMasterRoleStart)) {
        // If it's possible that the Master was stopped when the monitoring
        // period began, then we might not have a data point that indicates
        // the true "last start".
        return new UnavailableHealthTestResult(descriptor);
      }

      if (status != MasterRoleStatus.ACTIVE) {
        // We've found a period of time in the history that isn't "active" but
        // we still haven't found the most recently active Master. We should
        // keep looking, and as soon as we get to a point when the master was
        // active we'll use that data point.
        stale = true;
        continue;
      }

      // Only the health point paired with the first ACTIVE status point is used; later points are
      // never read because of the break below.
      health = HealthTestResult.Summary.safeFromInt((int) healthPoint.getValue());

      // We've found the last Active HMaster. Save its health and break out.
      if (stale) {
        // Measured from the session time back to the health point, in whole seconds by integer
        // division; for example, 125900 ms becomes 125 s.
        stalenessSeconds = ((session.getTimestamp().getMillis() - healthPoint
            .getTimestamp().getMillis()) / 1000L);
      }

      break;
    }

    // When no ACTIVE point was found, unavailable is reported only if the monitoring period was
    // shortened; otherwise a RED result is built from the null health.
    if (health == null
        && hadShortenedMonitoringPeriod(subject, session,
            scmConfigDescriptor, monitorStartTime,
            longestRunningMasterRoleStart)) {
      // If we still have no active master health and the monitoring period
      // was shortened, admit that we don't know the answer rather than
      // suggest something incorrect.
      return new UnavailableHealthTestResult(descriptor);
    }
    return new HbaseMasterHealthResult(descriptor, health, stalenessSeconds,
        testWindowSeconds);
  }
}
