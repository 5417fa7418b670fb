package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.tsquery.QueryException;
import com.wellerix.cmon.AlarmConfig;
import com.wellerix.cmon.AlarmHelper;
import com.wellerix.cmon.LDBTimeSeriesRollup;
import com.wellerix.cmon.alarms.AlarmActionFactory;
import com.wellerix.cmon.alarms.AlarmConditionEvaluator;
import com.wellerix.cmon.alarms.AlarmDescriptor;
import com.wellerix.cmon.alarms.AlarmHealthTestResult;
import com.wellerix.cmon.alarms.HealthAction;
import com.wellerix.cmon.firehose.AbstractWorkManager;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryRequest;
import com.wellerix.cmon.firehose.nozzle.TimeSeriesQueryResponse;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryRequestHandler;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesRequestOptions;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.yammer.metrics.Metrics;
import com.yammer.metrics.core.Counter;
import com.yammer.metrics.core.Histogram;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utilities for computing health test results.
 */
public class HealthTestExecutionUtils {

  private static Logger LOG =
    LoggerFactory.getLogger(HealthTestExecutionUtils.class);

  /**
   * Repeated failures such as slow tests or missing results would otherwise log on every run, so
   * these messages are rate limited to one per thirty minutes.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private static final Histogram alarmProcessingTimeMsHistorgram =
    Metrics.newHistogram(HealthTestExecutionUtils.class, "alarmProcessingTimeMs", true);
  private static final Histogram bindAlarmTimeMsHistorgram =
    Metrics.newHistogram(HealthTestExecutionUtils.class, "bindAlarmTimeMs", true);
  private static final Histogram getTimeseriesForAlarmTimeMsHistorgram =
    Metrics.newHistogram(HealthTestExecutionUtils.class, "getTimeseriesForAlarmTimeMs", true);
  private static final Histogram alarmEvaluationTimeMsHistorgram =
    Metrics.newHistogram(HealthTestExecutionUtils.class, "alarmEvaluationTimeMs", true);
  private static final Counter  unsuccessfulProcessedAlarmsCounter =
    Metrics.newCounter(HealthTestExecutionUtils.class, "unsuccessfulProcessedAlarms");

  private static final Histogram healthTestDurationMsHistorgram =
    Metrics.newHistogram(HealthTestExecutionUtils.class, "healthTestDurationMs", true);

  /**
   * Run all applicable health tests and alarms on the subject, using the same
   * descriptor for the test configuration and the skip checks.
   */
  public static void runAllTestsOnSubject(
      HealthCheckSession session,
      HealthTestSubject subject,
      ReadOnlyScmDescriptorPlus scmDescriptor) {
    // The same descriptor supplies both the test configuration and the skip checks.
    runAllTestsOnSubject(session, subject, scmDescriptor, scmDescriptor);
  }

  /**
   * Run all applicable health tests and alarms on the subject and add the
   * results to the session.
   */
  public static void runAllTestsOnSubject(
      HealthCheckSession session,
      HealthTestSubject subject,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor,
      ReadOnlyScmDescriptorPlus scmDescriptor) {
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    Preconditions.checkNotNull(scmDescriptor);

    // run normal health tests
    List<HealthTestResult> results = Lists.newArrayList();
    // One failing test must not stop the rest: every Throwable is turned into an internal-error
    // result for that descriptor, so each test that is not skipped yields exactly one result.
    for (HealthTestDescriptor desc :  AllTestDescriptors.getApplicableDescriptors(subject)) {
      HealthTestResult testResult;
      try {
        // The threshold is read inside the try, so a configuration failure is recorded as an
        // internal error for this test and does not abort the loop.
        Duration slowHealthTestDurationThreshold = CMONConfiguration.getSingleton()
          .getSlowHealthTestDurationThreshold();

        Instant start = Instant.now();
        HealthTestRunner runner = HealthTestRunnerFactory.getRunner(desc);
        // Skipped tests produce no result at all, not even an unavailable one, and are not timed.
        if (runner.shouldSkip(subject, scmDescriptor)) {
          continue;
        }
        testResult = runner.getResult(subject, session, scmConfigDescriptor);
        // A null result is logged and dropped, so the subject simply has no entry for that test.
        if (testResult == null) {
          THROTTLED_LOG.warn("HealthTest '" + desc + "' for " + subject + " returned no " +
              "result");
          continue;
        }

        // A Duration ending at null runs up to the current time, so this measures shouldSkip plus
        // getResult.
        Duration healthTestDuration = new Duration(start, null);
        healthTestDurationMsHistorgram.update(healthTestDuration.getMillis());
        if (healthTestDuration.isLongerThan(slowHealthTestDurationThreshold)) {
          THROTTLED_LOG.info("Slow health test detected. Test {} by runner {} on {} took {}ms",
            desc.getUniqueName(), runner.getClass().getName(), subject.toString(),
            healthTestDuration.getMillis());
        }
      } catch (Throwable t) {
        THROTTLED_LOG.error("Error running test '" + desc + "' for " + subject, t);
        // This result then goes through the same suppression rewrite below as a normal result.
        testResult = UnavailableHealthTestResult.internalErrorResult(desc);
      }
      /* Recreate the result with the suppression state taken from the config
       * descriptor. */
      results.add(new HealthTestResultImpl(testResult.getTestDescriptor(),
          testResult.getTestSummary(), testResult.getTestResultExplanation(),
          scmConfigDescriptor.isSuppressed(subject,
            testResult.getTestDescriptor())));
    }

    // run alarms
    results.addAll(runAlarmsOnSubject(session, subject, scmConfigDescriptor));

    // add the result to the session
    session.addSubjectResult(subject, results);
  }

  /**
   * Executes user defined alarms against a given subject.
   *
   * @param session where the alarm result is gathered
   * @param subject alarm must be specific to this subject
   * @param scmConfigDescriptor the source for getting the alarm triggers
   * @return the list of results for each alarm run on the subject
   */
  @VisibleForTesting
  static List<HealthTestResult> runAlarmsOnSubject(HealthCheckSession session,
                                                  HealthTestSubject subject,
                                                  ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);

    List<HealthTestResult> ret = Lists.newArrayList();
    // Disabled alarms still report a user-disabled result carrying the configured suppression
    // flag, so they remain visible; only enabled alarms are evaluated.
    for (AlarmConfig alarmConfig : getAlarmConfigs(subject, scmConfigDescriptor)) {
      if (!alarmConfig.isEnabled()) {
        HealthTestResult disabledResult =
          new UserDisabledHealthTestResult(
            AlarmHelper.generateDescriptorFromAlarmUniqueName(subject.getSubjectType(),
              AlarmHelper.getAlarmUniqueHealthTestName(alarmConfig.getTriggerName())),
            alarmConfig.getTriggerName());
        ret.add(new HealthTestResultImpl(disabledResult.getTestDescriptor(),
          disabledResult.getTestSummary(), disabledResult.getTestResultExplanation(),
          alarmConfig.isSuppressed()));
        continue;
      }
      Instant start = Instant.now();
      HealthTestResult result = processAlarm(subject, alarmConfig, session);
      // A null result means the alarm failed or does not affect health. It is counted as
      // unsuccessful and left out, and its time is not recorded.
      if (null != result) {
        alarmProcessingTimeMsHistorgram.update(new Duration(start, null).getMillis());
        ret.add(result);
      } else {
        unsuccessfulProcessedAlarmsCounter.inc();
      }
    }
    return ret;
  }

  /**
   * Returns null when the trigger cannot be bound, parsed or evaluated, or when it does not affect
   * health. All exceptions are caught here, so one bad trigger never stops the other alarms.
   */
  private static HealthTestResult processAlarm(HealthTestSubject subject,
      AlarmConfig alarmConfig, HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(alarmConfig);
    Preconditions.checkNotNull(session);

    try {
      Instant start = Instant.now();
      // Placeholders must be bound before the descriptor is built, because the descriptor parses
      // the bound expression.
      String boundExpression =
        bindExpression(subject, alarmConfig.getTriggerExpression(), session.getScmProxy().getScmDescriptor());
      bindAlarmTimeMsHistorgram.update(new Duration(start, null).getMillis());

      AlarmDescriptor alarmDescriptor = new AlarmDescriptor(boundExpression,
        alarmConfig.getTriggerName(),
        alarmConfig.getStreamThreshold(),
        alarmConfig.getValidityWindowInMs());

      // This returns before the time-series query, so no query cost is paid for alarms that cannot
      // change health.
      if (!alarmDescriptor.doesAffectHealth()) return null;

      Duration slowTsQueryDurationThreshold = CMONConfiguration.getSingleton()
        .getSlowTsQueryDurationThreshold();

      start = Instant.now();
      TimeSeriesQueryResponse response = getTimeSeriesForAlarm(alarmDescriptor, session);
      Duration alarmQueryDuration = new Duration(start, null);
      getTimeseriesForAlarmTimeMsHistorgram.update(alarmQueryDuration.getMillis());
      if (alarmQueryDuration.isLongerThan(slowTsQueryDurationThreshold)) {
        THROTTLED_LOG.info("Slow trigger tsqueries detected. Alarm "
          + alarmConfig.getTriggerExpression()
          + " took {}ms to retrieve time-series data", alarmQueryDuration.getMillis());
      }

      start = Instant.now();
      AlarmConditionEvaluator evaluator = new AlarmConditionEvaluator();
      AlarmConditionEvaluator.AlarmEvaluationResult result = evaluator.getConditionResult(
        alarmDescriptor,
        response);
      alarmEvaluationTimeMsHistorgram.update(new Duration(start, null).getMillis());

      HealthAction action = AlarmActionFactory.getHealthAction(alarmDescriptor);
      // There should always be an action associated to an alarm expression
      Preconditions.checkNotNull(action);

      return new AlarmHealthTestResult(subject.getSubjectType(),
        alarmDescriptor,
        action, result, alarmConfig.isSuppressed());
    } catch (QueryException ex) {
      THROTTLED_LOG.info("Could not parse trigger expression: " + alarmConfig.getTriggerExpression(), ex);
      return null;
    } catch (Exception ex) {
      THROTTLED_LOG.info("Skipping invalid trigger: " + alarmConfig.toString(), ex);
      return null;
    }
  }

  /**
   * Replace the context keys (e.g. $HOSTNAME, $ROLENAME, $SERVICENAME) in
   * {@code expression} with the appropriate values considering the additional
   * context associated with {@code subject}.
   *
   * @param expression the tsquery expression where context KEYS must be substituted
   *    with their values. These contextual keys look like $NAME.
   * @param scmDescriptor the descriptor holding the context information
   * @return a query expression with actual contextual values (e.g.
   *    $HOSTNAME replaced by "host1.example")
   */
  public static String bindExpression(HealthTestSubject subject,
      String expression, ReadOnlyScmDescriptorPlus scmDescriptor) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(expression);

    String ret = expression;

    // With no descriptor the expression is returned unchanged and placeholders stay unbound.
    if (null == scmDescriptor) {
      THROTTLED_LOG.warn("Could not bind expression " + expression + ", no descriptor.");
      return ret;
    }

    Map<String, String> bindContext = Maps.newHashMap();
    // Each subject type fills only its own keys. A role gets host, cluster, role and service keys;
    // a service gets no host keys; other types bind nothing.
    if (subject.getSubjectType().isHostSubjectType()) {
      ReadOnlyHostDescriptor host =
        scmDescriptor.getHosts().get(subject.getContextKey());

      if (host == null) {
        THROTTLED_LOG.warn("Cannot bind expression" + expression + ". Unable to get host descriptor for " +
            subject.getContextKey());
        return ret;
      }
      bindContext.put("$HOSTID", host.getHostId());
      bindContext.put("$HOSTNAME", host.getName());
      // Hosts that are not in a cluster have no cluster id.
      if (null != host.getClusterId()) {
        bindContext.put("$CLUSTERID", host.getClusterId().toString());
      }
    } else if (subject.getSubjectType().isRoleSubjectType()) {
      ReadOnlyRoleDescriptor role =
        scmDescriptor.getRoles().get(subject.getContextKey());

      if (role == null) {
        THROTTLED_LOG.warn("Cannot bind expression " + expression + ". Unable to get role descriptor for " +
            subject.getContextKey());
        return ret;
      }

      // No null check is made here, so a role whose host id is absent from the descriptor throws
      // NullPointerException. processAlarm catches it and skips the trigger.
      ReadOnlyHostDescriptor host =
        scmDescriptor.getHosts().get(role.getHostId());

      bindContext.put("$HOSTID", host.getHostId());
      bindContext.put("$HOSTNAME", host.getName());
      if (null != host.getClusterId()) {
        bindContext.put("$CLUSTERID", host.getClusterId().toString());
      }
      bindContext.put("$ROLENAME", role.getName());
      bindContext.put("$SERVICENAME", role.getServiceName());
    } else if (subject.getSubjectType().isServiceSubjectType()) {
      ReadOnlyServiceDescriptor service =
        scmDescriptor.getServices().get(subject.getContextKey());

      if (service == null) {
        THROTTLED_LOG.warn("Cannot bind expression " + expression + ". Unable to get service descriptor for " +
            subject.getContextKey());
        return ret;
      }
      if (null != service.getClusterId()) {
        bindContext.put("$CLUSTERID", service.getClusterId().toString());
      }
      bindContext.put("$SERVICENAME", service.getName());
    }

    // Values are wrapped in double quotes, so $HOSTNAME becomes "host1.example". Replacement is
    // plain substring text, and HashMap order is not fixed, so a key that is a prefix of another
    // key, such as $HOST in $HOSTNAME, could be replaced first and break the longer one.
    for (Map.Entry<String, String> param : bindContext.entrySet()) {
      ret =
        ret.replace(param.getKey(), String.format("\"%s\"", param.getValue()));
    }
    return ret;
  }

  /**
   * Carries out the trigger expression query against the
   * {@link LDBTimeSeriesRollup#RAW} datapoints.
   *
   * @param alarmDescriptor the trigger definition
   * @param session the container of the queried time series metadata used
   *  when running the trigger expression query
   * @return a response containing the queries' result
   */
  private static TimeSeriesQueryResponse getTimeSeriesForAlarm(
      AlarmDescriptor alarmDescriptor,
      HealthCheckSession session) {
    Preconditions.checkNotNull(alarmDescriptor);
    Preconditions.checkNotNull(session);

    Instant testInstant = session.getTimestamp();
    TimeSeriesQueryRequest request = new TimeSeriesQueryRequest();
    // The query window ends at the session time and spans the validity window
    // provided by the {@link AlarmDescriptor}.
    request.setDefaultEndTime(testInstant.getMillis());
    // For example, a session at time T with a 300000 ms validity window queries T-300000 through
    // T.
    request.setDefaultStartTime(testInstant.minus(alarmDescriptor.getValidityWindowInMs()).getMillis());
    // All the alarm conditions are run in the same query request.
    request.setQuery(Joiner.on(";").join(alarmDescriptor.getAlarm().getTsqueryAlarmConditions()));
    request.setDesiredRollup(LDBTimeSeriesRollup.RAW.name());
    request.setReturnFilteredOutStreams(false);
    request.setReturnImpliedStreams(false);
    request.setUser(AbstractWorkManager.WorkVisibilitySettings.SMON_USER);
    // The query must be computed by an admin, so no filtering/restrictions are applied.
    request.setIsAdmin(true);

    // The numeric limits passed here come from the constructor signature; Integer.MAX_VALUE leaves
    // the first limit effectively unbounded.
    TimeSeriesRequestOptions options =
        new TimeSeriesRequestOptions(request, Integer.MAX_VALUE, 1, 0);

    TimeSeriesQueryRequestHandler requestHandler =
        new TimeSeriesQueryRequestHandler(request, session.getTimeSeriesStore(),
            session.getSubjectStore(),
            session.getImpalaQueryManager(),
            session.getYarnApplicationManager(),
            session.getPipelineType(),
            options,
            session.getScmProxy());

    return requestHandler.getResponse();
  }

  /**
   * Loads all the alarm definitions for the {@code subject} from the {@code
   * scmConfigDescriptor}.
   *
   * @param subject the subject whose alarm definitions are loaded
   * @param scmConfigDescriptor where to get the alarm definitions from
   * @return the parsed alarm definitions
   */
  private static List<AlarmConfig> getAlarmConfigs(HealthTestSubject subject,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);

    String alarmsConfigJson = scmConfigDescriptor.getConfig(subject, subject
        .getSubjectType().getTriggerConfigName());

    // Parsing is left to the safe variant; the returned list is iterated directly by the caller.
    return AlarmConfig.safeFromAlarmsConfigJson(alarmsConfigJson);
  }

  /**
   * @return the timestamp of the subject record read for {@code subject} at
   *    {@code instant}, or null if there is none
   */
  public static Instant findMostRecentHealthResultTime(LDBSubjectRecordStore subjectStore,
    HealthTestSubject subject, Instant instant) {
    Preconditions.checkNotNull(subjectStore);
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(instant);

    LDBSubjectRecordStore.SubjectRecord record = subjectStore.read(ReadOnlyScmDescriptorPlus.getIdForSubject(subject)
        .toString(), instant, CMONConfiguration.getSingleton()
        .getSubjectRecordValidityWindow());

    // Records outside the configured validity window come back null.
    return record == null ? null : record.timestamp;
  }
}
