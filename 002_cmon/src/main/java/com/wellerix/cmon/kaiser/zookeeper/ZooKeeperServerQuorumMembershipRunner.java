package com.wellerix.cmon.kaiser.zookeeper;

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
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.Translator;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Runner for the ZooKeeper server quorum membership health test: is this server a member of a
 * quorum (leader, follower or observer)?
 *
 * The server mode is read newest first over the detection window. A server in standalone mode
 * has no quorum, so the test is disabled. A server that is in leader election (or in an unknown
 * mode) is concerning while it was a member within the window, and bad once the whole window
 * passed without membership. Points from before the start of the monitor or of the server make
 * the result unavailable, as the window then does not tell enough.
 */
public class ZooKeeperServerQuorumMembershipRunner extends AbstractTestRunner {

  /**
   * Role state and start time are needed as well as the mode, to validate the role and to spot
   * points from before a restart.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.ZK_SERVER_MODE,
      MetricEnum.SCM_ROLE_STATE,
      MetricEnum.ROLE_START_TIME);

  static class QuorumMembershipResult extends AbstractHealthTestResult {
    private final HealthTestResult.Summary result;
    private final String message;

    QuorumMembershipResult(HealthTestResult.Summary result, String message) {
      super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP);
      this.result = result;
      this.message = message;
    }

    @Override
    public HealthTestResult.Summary getTestSummary() {
      return result;
    }

    @Override
    public String getTestResultExplanation() {
      return message;
    }
  }

  public ZooKeeperServerQuorumMembershipRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP);
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredMetrics;
  }

  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The window ends at the given instant. For example, with a 15-minute window and an end at
    // 10:00, data is valid from 09:45.
    return end.minus(getDetectionWindow(subject, scmConfigDescriptor));
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String enabledString = getConfig(subject, scmConfigDescriptor,
        ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_ENABLED_NAME);
    // A missing setting is a configuration error. Any value other than "true", in any case,
    // switches the test off.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);
    HealthTestResult validationFailure = validateRoleMetrics(tsData, session, subject);
    if (validationFailure != null) {
      return validationFailure;
    }

    Instant monitorStart = session.getMonitorStartTime();
    Instant roleStart = getSafeRoleStart(
        (long) getMostRecentMetricValue(tsData, MetricEnum.ROLE_START_TIME));
    ZooKeeperServerMode currentMode = null;
    // Walks the points in reverse of their stored order. The first point seen sets currentMode,
    // and newest is true only for that point.
    for (DataPoint point : Lists.reverse(Lists.newArrayList(tsData.get(MetricEnum.ZK_SERVER_MODE)))) {
      // A single point from before the monitor or role started makes the whole result unavailable,
      // whatever newer points say.
      if (safeBeforeStartTime(point, monitorStart) || safeBeforeStartTime(point, roleStart)) {
        return new UnavailableHealthTestResult(descriptor);
      }
      ZooKeeperServerMode mode = ZooKeeperServerMode.safeFromInt((int) point.getValue());
      boolean newest = currentMode == null;
      if (newest) {
        currentMode = mode;
      }
      switch (mode) {
        case STANDALONE:
        case REPLICATED_LEADER:
        case REPLICATED_FOLLOWER:
        case REPLICATED_OBSERVER:
          // A member in the newest point is GREEN. A standalone server has no quorum, so the test
          // is disabled.
          if (newest) {
            if (mode == ZooKeeperServerMode.STANDALONE) {
              return DisabledHealthTestResult.disabledInStandaloneModeResult(descriptor);
            }
            return new QuorumMembershipResult(HealthTestResult.Summary.GREEN, Translator.t(
                "health.test.zookeeper_server_quorum_membership_good.result",
                Translator.t(mode.resourceId)));
          }
          // An older member point means the server left the quorum since then. For example, a
          // session at 10:05:00 and a point at 10:02:30 give 150 seconds; leftover milliseconds
          // are dropped.
          long secondsOut =
              (session.getTimestamp().getMillis() - point.getTimestamp().getMillis()) / 1000;
          return new QuorumMembershipResult(HealthTestResult.Summary.YELLOW, Translator.t(
              "health.test.zookeeper_server_quorum_membership_concerning.result",
              Translator.t(currentMode.resourceId), MgmtHumanize.prettyDuration(secondsOut),
              Translator.t(mode.resourceId)));
        default:
          // Leader election, unknown or not running: look further back.
          break;
      }
    }

    // No membership within the window: bad, unless the window was cut short by a recent start.
    Instant windowStart = getValidStartInstant(session.getTimestamp(), subject,
        scmConfigDescriptor);
    // A monitor or role start inside the window means the window is not complete yet, so RED is
    // withheld.
    if ((monitorStart != null && monitorStart.isAfter(windowStart)) ||
        (roleStart != null && roleStart.isAfter(windowStart))) {
      return new UnavailableHealthTestResult(descriptor);
    }
    return new QuorumMembershipResult(HealthTestResult.Summary.RED, Translator.t(
        "health.test.zookeeper_server_quorum_membership_bad.result",
        Translator.t(currentMode.resourceId),
        MgmtHumanize.prettyDuration(getDetectionWindow(subject, scmConfigDescriptor))));
  }

  /**
   * The window is configured in whole minutes, with a default constant when unset.
   */
  private Duration getDetectionWindow(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    return Duration.standardMinutes(getLongFromConfig(subject, scmConfigDescriptor,
        ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_DETECTION_WINDOW_NAME,
        ZooKeeperThresholdConstants.ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP_DETECTION_WINDOW_DEFAULT));
  }
}
