/*
 * Computes the ZooKeeper quorum health test result for a service from time series of the quorum
 * state and of the running follower and observer counts. getResult first checks the enable setting
 * and the metric data, then walks the aligned streams from newest point to oldest. The first
 * healthy, standalone or unhealthy state ends the walk, while unknown and leader-election points
 * mark the answer stale and push the decision back to an older point. Each outcome is a
 * QuorumHealthResult subclass whose constructor sets the summary colour, the translated message
 * and the message codes. Points from before the monitor start or the longest running server role
 * start give an unavailable result, as does a detection window that such a start cuts short.
 */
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
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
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
 * Runner for the ZooKeeper Quorum Health health check.
 *
 * Each possible result is implemented as a concrete implementation of AbstractHealthTestResult.
 */
public class ZooKeeperQuorumHealthRunner extends AbstractTestRunner {

  static final Logger LOG = LoggerFactory.getLogger(ZooKeeperQuorumHealthRunner.class);
  /**
   * Mismatched stream sizes are logged through this wrapper with a 30 minute throttling period
   * instead of directly to LOG.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30L));

  /**
   * An abstract class for the different possible results.
   */
  static abstract class QuorumHealthResult extends AbstractHealthTestResult {

    /**
     * Set once by each subclass constructor; the getters below return them unchanged.
     */
    protected HealthTestResult.Summary result;
    protected String message;
    protected ImmutableList<MessageCode> messageCodes;

    /**
     * Every result variant reports against the same quorum health descriptor as the runner.
     */
    public QuorumHealthResult() {
      super(ZooKeeperTestDescriptors.ZOOKEEPER_QUORUM_HEALTH);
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

  /**
   * A class that represents a valid quorum result based on a monitoring window (or lack thereof).
   */
  static class QuorumStateKnownResult extends QuorumHealthResult {

    /**
     * stalenessSeconds is null when the newest point itself gave a known state, and
     * currentQuorumData is then never read and may be null. Otherwise stalenessSeconds is the age
     * of the point that did give a known state, and currentQuorumData is the newest point, which
     * must be UNKNOWN or ONGOING_LEADER_ELECTION.
     */
    public QuorumStateKnownResult(DataSet currentQuorumData, DataSet dataWhenLastInQuorum, Long 
        stalenessSeconds) {
      boolean staleResult = stalenessSeconds != null;
      Preconditions.checkNotNull(dataWhenLastInQuorum);
      Preconditions.checkArgument(!staleResult || (ZooKeeperQuorumState.ONGOING_LEADER_ELECTION ==
          currentQuorumData.quorumState || ZooKeeperQuorumState.UNKNOWN ==
          currentQuorumData.quorumState));
      LinkedList<MessageCode> codes = Lists.newLinkedList();
      MessageCode code = null;
      String msg = null;
      if (dataWhenLastInQuorum.quorumState == ZooKeeperQuorumState.STANDALONE) {
        code = MessageCode.HEALTH_TEST_ZOOKEEPER_QUORUM_HEALTH_GOOD_STANDALONE_RESULT;
        msg = Translator.t(code.key);
      } else {
        code = MessageCode.HEALTH_TEST_ZOOKEEPER_QUORUM_HEALTH_GOOD_RESULT;
        // The follower and observer counts are doubles taken straight from the metric values.
        msg = Translator.t(code.key, new Object[]{
            dataWhenLastInQuorum.numFollowers, dataWhenLastInQuorum.numObservers});
      }
      codes.add(code);
      if (staleResult) {
        MessageCode staleCode =
            MessageCode.HEALTH_TEST_ZOOKEEPER_QUORUM_HEALTH_UNKNOWN_STALE_RESULT;
        if (ZooKeeperQuorumState.ONGOING_LEADER_ELECTION == currentQuorumData.quorumState) {
          staleCode = MessageCode.HEALTH_TEST_ZOOKEEPER_QUORUM_HEALTH_ELECTION_STALE_RESULT;
        }
        // The stale code goes first so that the codes follow the order of the message text. For a
        // point 90 seconds old during an election, the message is the election-stale text with a
        // pretty 90-second duration, a space, and then the good-quorum text, and the summary
        // becomes YELLOW.
        codes.addFirst(staleCode);
        msg = Translator.t(staleCode.key, new Object[]{
            MgmtHumanize.prettyDuration(stalenessSeconds)}) + " " + msg;
        result = HealthTestResult.Summary.YELLOW;
      } else {
        result = HealthTestResult.Summary.GREEN;
      }
      message = msg;
      messageCodes = ImmutableList.copyOf(codes);
    }
  }

  /**
   * A class that represents an invalid quorum result -- the entire monitoring window was
   * throughout a state when the ZooKeeper quorum state was unknown.
   *
   */
  static class QuorumStateUnknownResult extends QuorumHealthResult {

    /**
     * Reached only when no point in the window gave a known state. The wording depends on whether
     * the newest point was a leader election, and the duration shown is the whole detection
     * window.
     */
    public QuorumStateUnknownResult(DataSet currentQuorumData, Long detectionWindowSeconds) {
      Preconditions.checkNotNull(currentQuorumData);
      MessageCode code;
      if (ZooKeeperQuorumState.ONGOING_LEADER_ELECTION == currentQuorumData.quorumState) {
        code = MessageCode.HEALTH_TEST_ZOOKEEPER_QUORUM_HEALTH_BAD_LEADER_ELECTION_RESULT;
      } else {
        code = MessageCode.HEALTH_TEST_ZOOKEEPER_QUORUM_HEALTH_BAD_UNKNOWN_RESULT;
      }
      result = HealthTestResult.Summary.RED;
      message = Translator.t(code.key, new Object[]{
          MgmtHumanize.prettyDuration(detectionWindowSeconds)
      });
      messageCodes = ImmutableList.of(code);
    }
  }

  /**
   * A class that represents an invalid quorum result -- where the ZK servers participated in one
   * or more unhealthy quorums.
   */
  static class UnhealthyQuorumResult extends QuorumHealthResult {

    public UnhealthyQuorumResult(ZooKeeperQuorumState quorumState) {
      // The precondition limits input to the three states that the switch handles, so the default
      // branch never leaves code null before code.key is read.
      Preconditions.checkArgument(ZooKeeperQuorumState.UNHEALTHY_QUORUM_WITH_MULTIPLE_LEADERS ==
          quorumState || ZooKeeperQuorumState.UNHEALTHY_QUORUM_WITH_NO_LEADERS == quorumState ||
          ZooKeeperQuorumState.UNHEALTHY_QUORUM_WITH_MULTIPLE_STANDALONES == quorumState);
      MessageCode code = null;
      switch (quorumState) {
        case UNHEALTHY_QUORUM_WITH_MULTIPLE_LEADERS:
          code =
              MessageCode.HEALTH_TEST_ZOOKEEPER_QUORUM_HEALTH_BAD_MULTIPLE_LEADERS_RESULT;
          break;
        case UNHEALTHY_QUORUM_WITH_NO_LEADERS:
          code = MessageCode.HEALTH_TEST_ZOOKEEPER_QUORUM_HEALTH_BAD_NO_LEADER_RESULT;
          break;
        case UNHEALTHY_QUORUM_WITH_MULTIPLE_STANDALONES:
          code = MessageCode
              .HEALTH_TEST_ZOOKEEPER_QUORUM_HEALTH_BAD_MULTIPLE_STANDALONE_RESULT;
          break;
        default:
          break;
      }
      result = HealthTestResult.Summary.RED;
      message = Translator.t(code.key);
      messageCodes = ImmutableList.of(code);
    }
  }

  /**
   * A representation of the metrics that are used to determine the quorum state at a point in
   * time.
   */
  private class DataSet {
    /**
     * One point in time: the quorum state together with the follower and observer counts taken at
     * the same index of their streams.
     */
    final ZooKeeperQuorumState quorumState;
    final double numFollowers;
    final double numObservers;

    DataSet(ZooKeeperQuorumState quorumState, double numFollowers, double numObservers) {
      this.quorumState = quorumState;
      this.numFollowers = numFollowers;
      this.numObservers = numObservers;
    }
  }

  /**
   * Returned by getRequiredSubjectMetrics; getResult reads the first four of these directly.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics = ImmutableSet.of(
      MetricEnum.ZK_QUORUM_STATE,
      MetricEnum.NUM_RUNNING_FOLLOWER_ZK_SERVERS,
      MetricEnum.NUM_RUNNING_OBSERVER_ZK_SERVERS,
      MetricEnum.LONGEST_RUNNING_ZK_SERVER_ROLE_START,
      MetricEnum.SCM_SERVICE_STATE);

  public ZooKeeperQuorumHealthRunner() {
    super(ZooKeeperTestDescriptors.ZOOKEEPER_QUORUM_HEALTH);
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);
    // A missing setting is treated as a configuration error. Boolean.valueOf makes any value other
    // than a case-insensitive "true" disable the test.
    String enabledString = scmConfigDescriptor.getConfigForService(subject.getConfigKey(),
        "ZOOKEEPER", subject.getVersion(),
        ZooKeeperThresholdConstants.ZOOKEEPER_QUORUM_HEALTH_ENABLED_NAME);
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(descriptor);
    } else if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(descriptor);
    }

    Map<MetricEnum, Collection<TimeSeriesStore.DataPoint>> tsData =
        getSubjectMetrics(subject, session, scmConfigDescriptor);

    // A non-null return is already a complete result and is passed through unchanged.
    HealthTestResult validationFailure = validateServiceMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The streams are copied into lists so they can be compared by size and reversed. The walk
    // pairs points by index, so the three streams are taken to line up in time.
    List<TimeSeriesStore.DataPoint> numZkQuorumStateDataPoints =
        Lists.newArrayList(tsData.get(MetricEnum.ZK_QUORUM_STATE));
    List<TimeSeriesStore.DataPoint> numFollowerZkServersDataPoints =
        Lists.newArrayList(tsData.get(MetricEnum.NUM_RUNNING_FOLLOWER_ZK_SERVERS));
    List<TimeSeriesStore.DataPoint> numObserverZkServersDataPoints =
        Lists.newArrayList(tsData.get(MetricEnum.NUM_RUNNING_OBSERVER_ZK_SERVERS));

    // The walk calls next() on the follower and observer iterators once per quorum state point, so
    // unequal sizes could run one of them dry. Any mismatch is therefore rejected up front as an
    // internal error.
    if (numZkQuorumStateDataPoints.size() != numFollowerZkServersDataPoints.size() ||
        numZkQuorumStateDataPoints.size() != numObserverZkServersDataPoints.size()) {
      THROTTLED_LOG.error("Mismatched metric stream sizes. Quorum state has {} items, follower " +
              "servers has {} items and observer servers has {} items",
          numZkQuorumStateDataPoints.size(),
          numFollowerZkServersDataPoints.size(),
          numObserverZkServersDataPoints.size());
      return UnavailableHealthTestResult.internalErrorResult(descriptor);
    }

    // Walk the quorum state and server data points from newest to oldest. While the quorum state
    // is unknown or a leader election is ongoing, the result is stale and the determination is
    // made from the most recent earlier known state.
    Iterator<TimeSeriesStore.DataPoint> followersIterator =
        Lists.reverse(numFollowerZkServersDataPoints).iterator();
    Iterator<TimeSeriesStore.DataPoint> observersIterator =
        Lists.reverse(numObserverZkServersDataPoints).iterator();
    Iterator<TimeSeriesStore.DataPoint> zkQuorumStateIterator =
        Lists.reverse(numZkQuorumStateDataPoints).iterator();
    Instant monitorStartTime = session.getMonitorStartTime();
    Instant longestRunningZkServerRoleStart = getLongestRunningZkServerRoleStart(tsData);
    // Stays null until an unknown or election point has been seen. After that it holds the age in
    // seconds of the point being examined.
    Long stalenessSeconds = null;
    // Holds the newest point only if that point was unknown or an election, and it picks the stale
    // or bad message wording.
    DataSet currentQuorumStateDataSet = null;
    DataSet quorumStateDataSet = null;
    ZooKeeperQuorumState quorumState = ZooKeeperQuorumState.UNKNOWN;
    boolean stale = false;

    while (zkQuorumStateIterator.hasNext()) {
      TimeSeriesStore.DataPoint quorumStateDataPoint = zkQuorumStateIterator.next();

      // Staleness is computed before this point is classified, so it is the age of the point that
      // decides the result. For example, with a session time of 12:00:00, a newest point at
      // 11:59:50 that is UNKNOWN and a next point at 11:59:00 that is HEALTHY_QUORUM, staleness
      // becomes 60 and the result is YELLOW. Integer division drops any part second.
      if (stale) {
        stalenessSeconds = (session.getTimestamp().getMillis() -
            quorumStateDataPoint.getTimestamp().getMillis()) / 1000;
      }

      // The metric value is truncated to int, and any unmapped number becomes UNKNOWN, so it is
      // handled like a missing state.
      quorumState = ZooKeeperQuorumState.safeFromInt((int) quorumStateDataPoint.getValue());
      quorumStateDataSet = new DataSet(quorumState,
          followersIterator.next().getValue(),
          observersIterator.next().getValue());

      // A point older than the monitor start, or older than the start of the longest running
      // server role, ends the walk with an unavailable result instead of being used for the
      // decision.
      if (safeBeforeStartTime(quorumStateDataPoint, monitorStartTime) ||
          beforeLongestRunningMasterRoleStart(quorumStateDataPoint,
              longestRunningZkServerRoleStart)) {
        return new UnavailableHealthTestResult(descriptor);
      }

      switch (quorumState) {
        case UNHEALTHY_QUORUM_WITH_MULTIPLE_LEADERS:
        case UNHEALTHY_QUORUM_WITH_NO_LEADERS:
        case UNHEALTHY_QUORUM_WITH_MULTIPLE_STANDALONES:
          // An unhealthy quorum is reported regardless of staleness.
          return new UnhealthyQuorumResult(quorumState);
        case STANDALONE:
          // A standalone point preceded by unknown or election points gives a stale YELLOW
          // standalone result. A standalone newest point makes the test report itself disabled in
          // standalone mode.
          if (currentQuorumStateDataSet != null) {
            return new QuorumStateKnownResult(currentQuorumStateDataSet, quorumStateDataSet,
                stalenessSeconds);
          }
          return DisabledHealthTestResult.disabledInStandaloneModeResult(descriptor);
        // Here currentQuorumStateDataSet is null exactly when stalenessSeconds is null, so a
        // newest healthy point gives GREEN and an older one gives YELLOW.
        case HEALTHY_QUORUM:
          return new QuorumStateKnownResult(currentQuorumStateDataSet, quorumStateDataSet,
              stalenessSeconds);
        default: // The case where the quorum state is UNKNOWN or ONGOING_LEADER_ELECTION.
          // Only the first, and therefore newest, unknown or election point is kept; later ones
          // only extend the staleness.
          if (currentQuorumStateDataSet == null) {
           currentQuorumStateDataSet = quorumStateDataSet;
          }
          stale = true;
      }
    }

    // The loop ended without a known state. If monitoring or the longest running role began inside
    // the detection window, the window was not fully covered, so the result is unavailable rather
    // than RED.
    if (hadShortenedMonitoringPeriod(subject, session, scmConfigDescriptor, monitorStartTime,
        longestRunningZkServerRoleStart)) {
      return new UnavailableHealthTestResult(descriptor);
    }
    // We can only get here if the monitoring window was entirely under one or more
    // ONGOING_LEADER_ELECTION or UNKNOWN states.
    return new QuorumStateUnknownResult(currentQuorumStateDataSet,
        getDetectionWindowSeconds(subject, scmConfigDescriptor));
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }

  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // hadShortenedMonitoringPeriod also calls this method, passing the session timestamp as end.
    return end.minus(Duration.standardSeconds(getDetectionWindowSeconds(subject,
        scmConfigDescriptor)));
  }

  @Override
  public boolean requiresInternalMetrics() {
    return true;
  }

  /**
   * Get the start time of the longest running ZooKeeper server role.
   * @param tsData metric data
   * @return The start time of the longest running ZK server role, or null if unknown
   */
  private static Instant getLongestRunningZkServerRoleStart(
      Map<MetricEnum,Collection<TimeSeriesStore.DataPoint>> tsData) {
    // A most recent value of -1 is taken to mean no known start; any other value is used as epoch
    // milliseconds.
    long time = (long)getMostRecentMetricValue(tsData,
        MetricEnum.LONGEST_RUNNING_ZK_SERVER_ROLE_START);
    if (time == -1) {
      return null;
    }
    return new Instant(time);
  }

  private long getDetectionWindowSeconds(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The setting is in minutes and defaults to 3, so the window is 180 seconds unless configured
    // otherwise.
    return 60 * getLongFromConfig(subject, scmConfigDescriptor,
        "ZOOKEEPER", "zookeeper_quorum_health_detection_window", 3L);
  }

  private boolean hadShortenedMonitoringPeriod(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor,
      Instant monitorStartTime, Instant longestRunningZkServerRoleStart) {
    Instant startInstant = getValidStartInstant(session.getTimestamp(), subject,
        scmConfigDescriptor);
    // Each start counts only when it is known and strictly after the window start; a start exactly
    // at the window start does not shorten the window.
    if (monitorStartTime != null && monitorStartTime.isAfter(startInstant)) {
      return true;
    }
    if (longestRunningZkServerRoleStart != null &&
        longestRunningZkServerRoleStart.isAfter(startInstant)) {
      return true;
    }
    return false;
  }
}
