package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.HostStatus;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.NameServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.hbase.MasterRoleStatus;
import com.wellerix.cmon.kaiser.mapreduce.JTHAServiceState;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesDataStore.DataPoint;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.cmon.tstore.leveldb.RawXEntityDataPointWrapper;
import com.wellerix.enterprise.JsonUtil2;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class implements some basic functionality for generating health tests. Also, provides the
 * test a chance to specify required metrics and sources.
 */
public abstract class AbstractTestRunner implements HealthTestRunner {

  private static final Logger LOG = LoggerFactory.getLogger(AbstractTestRunner.class);
  /**
   * Warnings repeated from every test run would flood the log, so they are throttled to a
   * 30-minute interval.
   */
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  // Don't perform any validations (the default set if none supplied).
  private static final MetricValidations NO_VALIDATIONS = new MetricValidations();
  // Set of default validations when monitoring a role.
  private static final MetricValidations ROLE_STATE_VALIDATIONS;
  static {
    ROLE_STATE_VALIDATIONS = new MetricValidations();
    // Role runners turn on role state checking so that stopped or just-started roles are not
    // reported as missing metrics.
    ROLE_STATE_VALIDATIONS.checkRoleState = true;
  }
  
  /**
   * This is read once at class load from the configuration singleton. Changes made after that are
   * not seen.
   */
  private static final Duration ROLE_STARTUP_TOLERANCE = CMONConfiguration.getSingleton()
      .getRoleStartupTolerance();

  protected final HealthTestDescriptor descriptor;
  
  public AbstractTestRunner(HealthTestDescriptor desc)
  {
    this.descriptor = desc;
  }
  
  public HealthTestDescriptor getDescriptor() {
    return descriptor;
  }

  @Override
  public boolean requiresTrackedRoleRecords() {
    // by default no health test requires tracked role records
    return false;
  }

  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // Default policy: use the MetricWindowUtil to determine the start instant.
    return MetricWindowUtil.getValidStartInstant(end);
  }

  @Override
  public boolean shouldSkip(HealthTestSubject subject, ReadOnlyScmDescriptorPlus scmDescriptor) {
    // Default policy: test is never skipped (assuming it is applicable for subject).
    return false;
  }
  
  protected void validateGetResultArguments(HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(subject.getContextKey());
    // Calling a runner for a subject its descriptor does not apply to is a programming error, not
    // an unavailable result.
    Preconditions.checkState(getDescriptor().isApplicableForSubject(subject));
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(scmConfigDescriptor);
  }
  
  protected Map<com.wellerix.cmon.MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> getSubjectMetrics(HealthTestSubject subject,
                                                                  HealthCheckSession session,
                                                                  ReadOnlyConfigDescriptor scmConfigDescriptor) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(scmConfigDescriptor);
    // The window start comes from the overridable getValidStartInstant, so subclasses can widen or
    // narrow the metric window.
    Instant start = getValidStartInstant(session.getTimestamp(), subject, scmConfigDescriptor);
    return session.getMetricsForSubject(subject, start);
  }
  
  protected Map<String, Map<MetricEnum, Collection<DataPoint>>> getDirectoryMetrics(HealthTestSubject subject,
      @Nullable AbstractSubjectStatus subjectStatus,
      Collection<String> directories,
      HealthCheckSession session,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(directories);
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(scmConfigDescriptor);

    Instant start = getValidStartInstant(session.getTimestamp(), subject, scmConfigDescriptor);
    Map<String, Map<MetricEnum, Collection<DataPoint>>> metrics = Maps.newHashMap();
    
    // Get the directory time series ids for the directory paths of this role.
    Map<String, TimeSeriesEntity> ids = getDirectoryIDs(subject, subjectStatus, session.getTimeSeriesStore(), directories);
    
    // For each directory tsid, we create a separate entry in the metric map.
    // Health test tasks can handle it however they desire.      
    for (Entry<String, TimeSeriesEntity> entry : ids.entrySet()) {
      Map<MetricEnum, Collection<DataPoint>> metricsForTsid = session.getMetricsForTSID(entry.getValue(), start);
      // Directories with no metrics for their id are left out of the result, so callers must
      // handle keys that are absent.
      if (metricsForTsid != null) {
        metrics.put(entry.getKey(), metricsForTsid);
      }
    }
    
    return metrics;
  }

  protected Map<com.wellerix.cmon.MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> getCmServerMetrics(HealthCheckSession session) {
    Preconditions.checkNotNull(session);
    // The CM server has no subject, so the default window is used instead of getValidStartInstant.
    Instant start = MetricWindowUtil.getValidStartInstant(session.getTimestamp());
    TimeSeriesEntity tsID = getCmServerTsID(session.getTimeSeriesStore());
    if (tsID != null) {
      return session.getMetricsForTSID(tsID, start);
    }
    
    // An unknown server entity yields an empty mutable map rather than null, so callers can test
    // with metricPresent directly.
    return Maps.newHashMap();
  }

  /**
   * Checks role state is present in the metric result. Returns a HealthTestResult that indicates
   * either that the role is stopped, that it was recently started, or that we don't have a role
   * state metric. If this method returns null it means that the role is available.
   */
  private HealthTestResult checkRoleState(Map<MetricEnum, Collection<DataPoint>> data,
      HealthCheckSession session,
      boolean requiredMetricsPresent) {
    Preconditions.checkNotNull(data);
    Preconditions.checkNotNull(session);

    // Without a role state metric the role's availability cannot be judged, so the result is
    // unavailable whatever the other metrics show.
    if (!metricPresent(MetricEnum.SCM_ROLE_STATE, data)) {
      return new UnavailableHealthTestResult(descriptor);
    }

    RoleState roleState =
        RoleState.safeFromInt((int)getMostRecentMetricValue(data, MetricEnum.SCM_ROLE_STATE));

    if (!roleState.generatesMetrics()) {
      return RoleStateDisabledHealthTestResult.roleStateDisabledResult(descriptor,
          roleState);
    } else if (!requiredMetricsPresent &&
        isRoleWithinGenericSMONStartupTolerance(data, session)) {
      return RoleStateDisabledHealthTestResult.roleRecentlyStartedResult(descriptor);
    }

    return null;
  }

  /**
   * Checks the role state in the status record. Returns a HealthTestResult that indicates either
   * that the role is stopped or that it was started within the startup tolerance. If this method
   * returns null it means that the role is available.
   */
  private HealthTestResult checkRoleState(RoleStatus roleStatus,
      HealthCheckSession session,
      Duration startupTolerance) {
    Preconditions.checkNotNull(roleStatus);
    Preconditions.checkNotNull(session);

    RoleState roleState = roleStatus.getScmRoleState();
    if (!roleState.generatesMetrics()) {
      return RoleStateDisabledHealthTestResult.roleStateDisabledResult(descriptor, roleState);
    } else if (new Instant(roleStatus.getRoleStartTimeMillis()).isAfter(
        session.getTimestamp().minus(startupTolerance))) {
      return RoleStateDisabledHealthTestResult.roleRecentlyStartedResult(descriptor);
    }

    return null;
  }

  /**
   * Checks if a role has been within the generic SMON startup tolerance interval.
   *
   * @param data metric results.
   * @param session the health check session in which this test is being run.
   * @return true if the role has been started within the generic SMON startup tolerance.
   */
  protected boolean isRoleWithinGenericSMONStartupTolerance(
      Map<MetricEnum, Collection<DataPoint>> data,
      HealthCheckSession session) {
    Preconditions.checkNotNull(data);

    // With no start time metric the role is treated as outside the tolerance, so missing metrics
    // then surface as unavailable.
    if (!metricPresent(MetricEnum.ROLE_START_TIME, data)) {
      // Assume the role agent hasn't reported with us with metrics yet
      return false;
    }
    return isRoleWithinGenericSMONStartupTolerance(
        (long)getMostRecentMetricValue(data, MetricEnum.ROLE_START_TIME),
        session);
  }

  /**
   * Checks if a role has been within the generic SMON startup tolerance interval.
   *
   * @param roleStartTimeMillis role start time in milliseconds.
   * @param session the health check session in which this test is being run.
   * @return true if the role has been started within the generic tolerance.
   */
  private boolean isRoleWithinGenericSMONStartupTolerance(long roleStartTimeMillis,
      HealthCheckSession session) {
    Preconditions.checkNotNull(session);

    // The comparison is strict, so a role started exactly ROLE_STARTUP_TOLERANCE ago is no longer
    // within the tolerance.
    return new Instant(roleStartTimeMillis).isAfter(session.getTimestamp().minus(
        ROLE_STARTUP_TOLERANCE));
  }

  /**
   * Checks the service state from the status record. Returns a HealthTestResult that indicates
   * the service is stopped. If this method returns null it means that the service is
   * available.
   */
  private HealthTestResult checkServiceState(ServiceStatus serviceStatus) {
    Preconditions.checkNotNull(serviceStatus);

    ServiceState serviceState = serviceStatus.getScmServiceState();
    if (!serviceState.generatesMetrics()) {
      return new ServiceStateDisabledHealthTestResult(descriptor, serviceState);
    }

    return null;
  }

  /**
   * Checks the HBase master role to see if it is the active master. Returns a HealthTestResult that
   * indicates either that the master is stopped or that it is in backup mode. If this method
   * returns null then it is the active master.
   */
  protected HealthTestResult checkHbaseMasterActive(MasterStatus masterStatus) {
    Preconditions.checkNotNull(masterStatus);
    return checkHbaseMasterActive(masterStatus.getMasterRoleStatus());
  }

  private HealthTestResult checkHbaseMasterActive(MasterRoleStatus status) {
    Preconditions.checkNotNull(status);

    switch (status) {
      case ACTIVE:
        return null;
      case BACKUP:
        return DisabledHealthTestResult.disabledForBackupMasterResult(descriptor);
      case NOT_RUNNING:
        return DisabledHealthTestResult.disabledForNonRunningMasterResult(descriptor);
      default:
        return UnavailableHealthTestResult.unknownHbaseMasterStatusResult(descriptor);
    }
  }

  /**
   * Checks the JobTracker HA role to see if it is the active jobtracker. Returns a HealthTestResult
   * that indicates either that the jobtracker is stopped or that it is in standby mode. If this
   * method returns null then it is the active jobtracker.
   */
  protected HealthTestResult checkJobTrackerActive(JobTrackerStatus jobTrackerStatus) {
    Preconditions.checkNotNull(jobTrackerStatus);
    return checkJobTrackerActive(jobTrackerStatus.getJTHAServiceState());
  }

  private HealthTestResult checkJobTrackerActive(JTHAServiceState status) {
    Preconditions.checkNotNull(status);

    switch (status) {
      case ACTIVE:
        return null;
      case STANDBY:
        return DisabledHealthTestResult.disabledForStandbyJobTrackerResult(descriptor);
      case NOT_RUNNING:
        return DisabledHealthTestResult.disabledForNonRunningJobTrackerResult(descriptor);
      default:
        return UnavailableHealthTestResult.unknownJobTrackerStatusResult(descriptor);
    }
  }

  protected HealthTestResult checkNameNodeActive(NameNodeStatus nameNodeStatus) {
    Preconditions.checkNotNull(nameNodeStatus);
    switch (nameNodeStatus.getHAState()) {
      case ACTIVE:
        return null;
      case STANDBY:
        return DisabledHealthTestResult.disabledForStandbyNameNodeResult(descriptor);
      case NOT_RUNNING:
        return DisabledHealthTestResult.disabledForNonRunningNameNodeResult(descriptor);
      default:
        return UnavailableHealthTestResult.unknownNameNodeHAStateResult(descriptor);
    }
  }

  /**
   * Validates if the metrics in the result are as expected.
   * 
   * @returns the HealthTestResult representing why it is unacceptable or null if the result is
   *          valid
   */
  protected HealthTestResult validateMetrics(Map<MetricEnum, Collection<DataPoint>> data,
      HealthCheckSession session, HealthTestSubject subject) {
    // Validate results using default validations.
    return validateMetrics(data, session, NO_VALIDATIONS, subject);
  }

  /**
   * Validates if the metrics in the result are as expected.
   * 
   * @returns the HealthTestResult representing why it is unacceptable or null if the result is
   *          valid
   */
  protected HealthTestResult validateRoleMetrics(Map<MetricEnum, Collection<DataPoint>> data,
      HealthCheckSession session, HealthTestSubject subject) {
    // Validate results using role state validations.
    return validateMetrics(data, session, ROLE_STATE_VALIDATIONS, subject);
  }

  /**
   * Options controlling which validations validateMetrics performs.
   */
  public static class MetricValidations {
    // Flag indicating whether to check for an available role state metric.
    public boolean checkRoleState = false;
    /**
     * Indicate which metrics should be excluded from validation.
     */
    public Set<MetricEnum> metricsSkipValidation = ImmutableSet.of();
  }

  protected HealthTestResult validateMetrics(Map<MetricEnum, Collection<DataPoint>> data,
      HealthCheckSession session, MetricValidations validations, HealthTestSubject subject) {

    Preconditions.checkNotNull(validations);

    if (data == null) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // This is computed before the role state check because checkRoleState uses it to decide
    // between recently started and unavailable.
    boolean requiredMetricsPresent =
        requiredMetricsPresent(data, validations.metricsSkipValidation, subject);

    // The role state check runs first, so a stopped role reports as disabled rather than as
    // missing metrics.
    if (validations.checkRoleState) {
      HealthTestResult result = checkRoleState(data, session, requiredMetricsPresent);
      if (result != null) {
        return result;
      }
    }

    if (!requiredMetricsPresent) {
      return new UnavailableHealthTestResult(descriptor);
    }

    return null;
  }

  /**
   * For each directory id, makes sure the time series for required directory metrics are present.
   */
  protected HealthTestResult validateDirectoryMetrics(
      List<String> directories,
      Map<String, Map<MetricEnum, Collection<DataPoint>>> data,
      HealthTestSubject subject) {
    
    if (data == null) {
      return new UnavailableHealthTestResult(descriptor);
    }
    
    ImmutableSet<MetricEnum> requiredDirectoryMetrics 
      = getRequiredMetrics(HealthTestRunner.MetricsType.DIRECTORY, subject);

    for (String directory : directories) {
      
      // data.get may return null for a directory with no id or no metrics, and that counts as
      // missing, so one such directory makes the whole test unavailable.
      if (!requiredDirectoryMetricsPresent(directory, data.get(directory), requiredDirectoryMetrics)) {
        return new UnavailableHealthTestResult(descriptor);
      }
    }
    
    return null;
  }

  protected boolean requiredMetricsPresent(Map<MetricEnum, Collection<DataPoint>> data,
      HealthTestSubject subject) {
    // There are no metrics to skip.
    return requiredMetricsPresent(data, ImmutableSet.<MetricEnum> of(), subject);
  }

  private boolean requiredMetricsPresent(
      Map<MetricEnum, Collection<DataPoint>> data, 
      Set<MetricEnum> metricsSkipValidation,
      HealthTestSubject subject) {
    
    Preconditions.checkNotNull(metricsSkipValidation);
    Preconditions.checkNotNull(subject);

    if (data == null) {
      return false;
    }
    for (MetricEnum metric : getRequiredSubjectMetrics(subject)) {
      // Skipped metrics are not required to be present; every other required metric must be.
      if (metricsSkipValidation.contains(metric))
        continue;
      if (!metricPresent(metric, data)) {
        if (LOG.isDebugEnabled()) {
          LOG.debug("Required metric " + metric + " not present: " + descriptor);
        }
        // The first missing metric decides the result; the rest are not checked.
        return false;
      }
    }
    return true;
  }

  protected boolean requiredDirectoryMetricsPresent(
      String directory,
      Map<MetricEnum, Collection<DataPoint>> data,
      ImmutableSet<MetricEnum> requiredDirectoryMetrics) {
    
    if (data == null) {
      return false;
    }
    for (MetricEnum metric : requiredDirectoryMetrics) {
      if (!metricPresent(metric, data)) {
        return false;
      }
    }
    return true;
  }

  protected boolean requiredCmserverMetricsPresent(Map<MetricEnum, Collection<DataPoint>> data,
      ImmutableSet<MetricEnum> requiredCmserverMetrics) {
    Preconditions.checkNotNull(requiredCmserverMetrics);

    if (data == null) {
      return false;
    }
    for (MetricEnum metric : requiredCmserverMetrics) {
      if (!metricPresent(metric, data)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Whether a metric is present in the result.
   */
  protected static boolean metricPresent(com.wellerix.cmon.MetricEnum metric,
      Map<MetricEnum, Collection<DataPoint>> data) {
    Preconditions.checkNotNull(metric);
    if (data == null) {
      return false;
    }

    Collection<DataPoint> values = data.get(metric);
    // Present means the key maps to at least one point. An empty collection counts as absent.
    return values != null && !values.isEmpty();
  }

  /**
   * Get the most recent value of the metric. If the metric is missing, it throws an exception
   * 
   * Calling metricPresent can guard against this case. No effort is made here because the
   * method is meant for use in the case that has already been validated.
   */
  protected static double getMostRecentMetricValue(Map<MetricEnum, Collection<DataPoint>> data,
      MetricEnum metric) {
    Preconditions.checkNotNull(data);
    Preconditions.checkNotNull(metric);

    // The last element of the collection is treated as the most recent, so collections must be in
    // timestamp order. A missing metric makes data.get return null, which Iterables.getLast
    // rejects, and an empty collection makes it throw.
    return Iterables.getLast(data.get(metric)).getValue();
  }

  /**
   * Get the most recent value of the metric or the defaultValue if the metric is not present
   */
  protected static double getMostRecentMetricValueOrDefault(
      Map<MetricEnum, Collection<DataPoint>> data,
      MetricEnum metric,
      double defaultValue) {
    Preconditions.checkNotNull(data);
    Preconditions.checkNotNull(metric);

    Collection<DataPoint> points = data.get(metric);
    // Both a missing key and an empty collection fall back to defaultValue.
    DataPoint lastPoint = (points == null) ? null : Iterables.getLast(points, null);
    return (lastPoint == null) ? defaultValue : lastPoint.getValue();
  }

  /**
   * Calculates the delta sum of counter, discarding spurious negative values.
   * 
   * Returns -1 in the case of no data.
   */
  protected static double getChangeInCounter(Collection<DataPoint> data) {
    Preconditions.checkNotNull(data);

    // -1 marks "no data", distinct from a real change of 0. Callers must test for it before using
    // the result as a count.
    if (data.isEmpty()) {
      return -1;
    }
    double changeSum = 0;
    for (DataPoint dp : data) {
      if (dp instanceof RawDataPointResult) {
        // Only positive deltas are summed. Zero and negative deltas, such as after a counter
        // reset, are dropped.
        double delta = RawDataPointResult.getCounterDelta(dp);
        if (delta > 0) {
          changeSum += delta;
        }
      } else if (dp instanceof RawXEntityDataPointWrapper) {
        // Cross-entity wrappers already hold a summed value, so it is added as-is with no sign
        // filtering.
        changeSum += ((RawXEntityDataPointWrapper) dp).getSum();
      } else {
        // Any other DataPoint implementation fails loudly rather than being silently miscounted.
        throw new UnsupportedOperationException("Unsupported data point type: " +
            dp.getClass().getSimpleName());
      }
    }
    return changeSum;
  }

  /**
   * Gets the config key=configName for the role.
   */
  protected String getConfig(HealthTestSubject subject, ReadOnlyConfigDescriptor scmConfigDescriptor,
      String configName) {
    return scmConfigDescriptor.getConfig(subject, configName);
  }

  /**
   * Gets the long config key=configName for the role.
   * 
   * Returns defaultValue if the config can not be parsed as a long.
   */
  protected Long getLongFromConfig(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor,
      String configName,
      long defaultValue) {
    String valueString = scmConfigDescriptor.getConfig(subject, configName);
    try {
      // A null config value also throws NumberFormatException here, so it falls back to
      // defaultValue as well.
      return Long.valueOf(valueString);
    } catch (NumberFormatException ex) {
      THROTTLED_LOG.warn("Cannot convert value " + valueString + " for configuration "
          + configName + " for subject {}. Exception: {}",
          subject.getContextKey(), ex.toString());
      return defaultValue;
    }
  }

  /**
   * Common private implementation of getRecentStart.
   */
  private Instant getRecentStart(long roleStartTimeMs,
      HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptor scmConfigDescriptor,
      String roleType,
      String startupToleranceConfigName,
      long startupToleranceDefaultValue,
      boolean inSeconds) {

    // -1 is treated as "no recorded start time" and yields null.
    if (roleStartTimeMs == -1) {
      return null;
    }

    Instant start = new Instant(roleStartTimeMs);

    // The tolerance always comes from the config, falling back to 180 when the value does not
    // parse; startupToleranceDefaultValue and roleType are accepted but never read here. With
    // inSeconds the fallback means 180 seconds, otherwise 180 minutes.
    long toleranceLong;

    // A fixed fallback of 180 is used here rather than startupToleranceDefaultValue.
    toleranceLong =
        getLongFromConfig(subject,
            scmConfigDescriptor,
            startupToleranceConfigName,
            3 * 60);

    Duration tolerance =
        inSeconds ? Duration.standardSeconds(toleranceLong) :
            Duration.standardMinutes(toleranceLong);
    // A start exactly at (session timestamp - tolerance) is not "after" and so returns null. For
    // example, with a session at 10:05:00, a tolerance of 180 seconds and a start at 10:03:00, the
    // result is the start instant.
    return start.isAfter(session.getTimestamp().minus(tolerance)) ? start : null;
  }

  /**
   * Get the role start time if the role started within the startup tolerance, measured in
   * seconds.
   * 
   * Returns null if the role has not started or started earlier.
   */
  protected Instant getRecentStartSeconds(long roleStartTimeMs,
      HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptor scmConfigDescriptor,
      String roleType,
      String startupToleranceConfigName,
      long startupToleranceDefaultValue) {
    return getRecentStart(roleStartTimeMs,
        subject,
        session,
        scmConfigDescriptor,
        roleType,
        startupToleranceConfigName,
        startupToleranceDefaultValue,
        true);
  }

  /**
   * Get the role start time if the role started within the startup tolerance, measured in
   * minutes.
   * 
   * Returns null if the role has not started or started earlier.
   */
  protected Instant getRecentStartMinutes(long roleStartTimeMs,
      HealthTestSubject subject,
      HealthCheckSession session,
      ReadOnlyConfigDescriptor scmConfigDescriptor,
      String roleType,
      String startupToleranceConfigName,
      long startupToleranceDefaultValue) {
    return getRecentStart(roleStartTimeMs,
        subject,
        session,
        scmConfigDescriptor,
        roleType,
        startupToleranceConfigName,
        startupToleranceDefaultValue,
        false);
  }

  /**
   * A null start time means no cutoff, so no point counts as before it.
   */
  protected static boolean safeBeforeStartTime(DataPoint point, Instant startTime) {
    if (startTime == null) {
      return false;
    }
    return point.getTimestamp().isBefore(startTime);
  }

  /**
   * Checks if this data point was before the first longest running master's start-time. This method
   * is safe in the sense that it can handle null startTimes.
   */
  protected static boolean beforeLongestRunningMasterRoleStart(DataPoint point,
      Instant roleStartTime) {
    if (roleStartTime == null) {
      return false;
    }
    return point.getTimestamp().isBefore(roleStartTime);
  }

  /**
   * Gets the role start time as an Instant or null if the input is invalid.
   */
  protected static Instant getSafeRoleStart(long roleStartTimeMs) {
    // -1 is the sentinel for no start time; every other value, including 0, becomes an Instant.
    if (roleStartTimeMs == -1) {
      return null;
    }
    return new Instant(roleStartTimeMs);
  }

  // =================================================================
  // Metric provisioning (use these in getRequired[Subject|Directory]Metrics)
  // =================================================================

  protected static final ImmutableSet<MetricEnum> NO_METRICS = ImmutableSet.of();
  protected static final ImmutableSet<TimeSeriesEntity> NO_TIME_SERIES_IDS =
      new ImmutableSet.Builder<TimeSeriesEntity>().build();
  protected static final ImmutableSet<SubjectRecordId> NO_SUBJECT_RECORDS =
      new ImmutableSet.Builder<SubjectRecordId>().build();

  protected ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return NO_METRICS;
  }

  @Override
  public ImmutableSet<MetricEnum> getRequiredMetrics(MetricsType type, HealthTestSubject subject) {
    switch (type) {
    case SUBJECT:
      return getRequiredSubjectMetrics(subject);
    case DIRECTORY:
      return NO_METRICS;
    case CMSERVER:
      return NO_METRICS;
    default:
      return NO_METRICS;
    }
  }

  @Override
  public ImmutableSet<TimeSeriesEntity> getTimeSeriesIDs
      (HealthTestSubject subject,
       @Nullable AbstractSubjectStatus subjectStatus, 
       ReadOnlyConfigDescriptor scmConfigDescriptor, 
       MetricsType type,
       TimeSeriesStore tstore) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(scmConfigDescriptor);
    Preconditions.checkNotNull(tstore);

    switch (type) {
    case SUBJECT:
      TimeSeriesEntityType entityType =
          MonitoringTypes.entityTypeFromSubjectType(subject.getSubjectType());
      // Subject entities are looked up by their context key under the entity type mapped from the
      // subject type.
      TimeSeriesEntity id = tstore.lookupTimeSeriesEntity(entityType, subject.getContextKey());
      
      if (id == null) {
        THROTTLED_LOG.info("Cannot find {} in time series store.", subject);
        // A missing entity yields an empty set instead of failing, so the test later sees no
        // metrics and reports unavailable.
        return NO_TIME_SERIES_IDS;
      }
      return ImmutableSet.of(id);

    case CMSERVER:
      TimeSeriesEntity serverID = getCmServerTsID(tstore);
      
      if (serverID == null) {
        THROTTLED_LOG.debug("Cannot find CMSERVER in time series store.");
        return NO_TIME_SERIES_IDS;
      }
      
      return ImmutableSet.of(serverID);

    case DIRECTORY:
    default:
      // Directory ids are resolved separately by getDirectoryIDs, so none are requested here.
      return NO_TIME_SERIES_IDS;
    }
  }

  /**
   * Returns directories and their associated time series IDs.
   * We return only the directories that have an associated time series ID.
   */
  protected Map<String, TimeSeriesEntity> getDirectoryIDs(
      HealthTestSubject subject, AbstractSubjectStatus subjectStatus, 
      TimeSeriesStore tstore,
      Collection<String> directories)
  {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(directories);

    Map<String, TimeSeriesEntity> map = Maps.newHashMap();
    
    for (String directory : directories) {
      // Directory entities are keyed by the subject's config key, a colon and the path; the same
      // path under different roles gives distinct entities.
      TimeSeriesEntity id = tstore.lookupTimeSeriesEntity(MonitoringTypes.DIRECTORY_ENTITY_TYPE, subject.getConfigKey() + ":" + directory);
      if (id == null) {
        continue;
      }
      map.put(directory, id);
    }
    
    return map;
  }
    
  private TimeSeriesEntity getCmServerTsID(TimeSeriesStore tstore) {
    Preconditions.checkNotNull(tstore);

    // The CM server has a single entity under a fixed name.
    return tstore.lookupTimeSeriesEntity(MonitoringTypes.CMSERVER_ENTITY_TYPE, "cloudera_manager_server");
  }

  /**
   * Computes an exponentially weighted moving average over the points, without assuming
   * samples at even intervals.
   * 
   * Notably, this is computed from "genesis" - so the time-span since we first started sampling is
   * less significantly affecting the calculation than the window parameter
   * 
   */
  @VisibleForTesting
  public static double computeMovingAverage(Collection<DataPoint> points, Duration window) {
    Preconditions.checkNotNull(points);
    Preconditions.checkNotNull(window);

    double average = 0;
    Instant lastTimestamp = null;
    for (DataPoint dp : points) {
      // This reads getValueWritten rather than getValue, unlike the other helpers in this class.
      double value = dp.getValueWritten();
      // The first point seeds the average, so a single-point collection returns that point's value
      // and an empty collection returns 0.
      if (lastTimestamp == null) {
        // in the first case, can't do any average, just take value as-is
        // because there is no "average" yet.
        average = value;
      } else {
        // Gaps are measured between consecutive points, so uneven sampling is weighted correctly.
        // Points are assumed to be iterated in timestamp order.
        double deltaTime = dp.getTimestamp().getMillis() - lastTimestamp.getMillis();
        average = computeMovingAverageForPoint(deltaTime, window, average, value);
      }
      lastTimestamp = dp.getTimestamp();
    }
    return average;
  }

  /**
   * Computes a new moving average given a weight duration.
   * 
   * It weights new points based on the time elapsed since the previous point, with the window
   * being an exponential time decay factor.
   * 
   * @param timeDeltaMs time delta in milliseconds since last point.
   * @param window window duration (i.e. The Duration that we want to "average" over)
   * @param currentAverage current average
   * @param pointValue point value
   * @return the new average value.
   */

  @VisibleForTesting
  public static double computeMovingAverageForPoint(double timeDeltaMs, Duration window,
      double currentAverage, double pointValue) {
    Preconditions.checkNotNull(window);
    Preconditions.checkArgument(window.getMillis() > 0);

    // The weight decays with elapsed time: a gap equal to the window gives exp(-1), about 0.37, so
    // the new point contributes about 63%. A gap of 0 gives weight 1, so the point is ignored. A
    // negative delta (out-of-order points) gives a weight above 1.
    double weight = Math.exp(-1 * timeDeltaMs / window.getMillis());
    // With weight 0.37, average 10 and point 20, this gives 0.63*20 + 0.37*10 = 16.3.
    return (1 - weight) * pointValue + weight * currentAverage;
  }

  @Override
  public ImmutableSet<SubjectRecordId> getAdditionalRequiredSubjects(HealthTestSubject subject,
      AbstractSubjectStatus subjectRecord) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(subjectRecord);

    // By default, there are no additional subjects.
    return NO_SUBJECT_RECORDS;
  }
  
  // =================================================================
  // Status provisioning (use these in your health test)
  //
  // You needn't use all of these -- just the ones you care about!
  // It is more common to use some subset of the second set -- validate*Status -- than it is to use
  // the first set -- get*Status.
  // =================================================================

  /**
   * Validate the status from the HealthCheckSession is a {@link HostStatus}. If the status is null,
   * returns an UnavailableHealthTestResult.
   */
  protected HealthTestResult validateHostStatus(HealthTestSubject subject,
                                                HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.getSubjectType().isHostSubjectType());
    Preconditions.checkNotNull(session);

    AbstractSubjectStatus status = session.getStatusRecord(subject);
    if (status == null) {
      return new UnavailableHealthTestResult(descriptor);
    }

    Preconditions.checkState(status instanceof HostStatus);
    return null;
  }

  /**
   * Validates a {@link RoleStatus} subject, using the default tolerance value
   * 
   * @see #validateRoleStatus(HealthTestSubject, HealthCheckSession, Class, Duration)
   */
  protected HealthTestResult validateRoleStatus(HealthTestSubject subject,
                                                HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.getSubjectType().isRoleSubjectType());
    Preconditions.checkNotNull(session);

    return validateRoleStatus(subject, session, RoleStatus.class);
  }

  /**
   * Validating for a specific {@link RoleStatus} class, using default startup interval tolerance.
   * 
   * @see #validateRoleStatus(HealthTestSubject, HealthCheckSession, Class, Duration)
   */
  protected HealthTestResult validateRoleStatus(HealthTestSubject subject,
                                                HealthCheckSession session,
                                                Class<? extends RoleStatus> statusClass) {
    return validateRoleStatus(subject, session, statusClass, ROLE_STARTUP_TOLERANCE);
  }

  /**
   * Validate the status for a specific {@link RoleStatus} class. This method checks that the status
   * record exists (and returns an UnavailableHealthTestResult if it doesn't), and then evaluates
   * whether the result indicates that the instance is a currently-running instance.
   * 
   * @param subject The role subject to validate
   * @param session The session of the current test
   * @param statusClass The class of the status record expected
   * @param startupTolerance The duration tolerance for startup. If the role is less than this
   *          duration old, then the startup interval is considered to still be within the valid
   *          period, and a recently-started result is returned.
   * @return <code>null</code> if the status record checks pass
   * @see #checkRoleState(RoleStatus, HealthCheckSession, Duration)
   */
  protected HealthTestResult validateRoleStatus(HealthTestSubject subject,
                                                HealthCheckSession session,
                                                Class<? extends RoleStatus> statusClass,
                                                Duration startupTolerance) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.getSubjectType().isRoleSubjectType());
    Preconditions.checkNotNull(session);

    AbstractSubjectStatus status = session.getStatusRecord(subject);
    if (status == null) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // A status record of the wrong class is a programming error and fails the precondition rather
    // than producing a result.
    Preconditions.checkState(statusClass.isInstance(status));
    RoleStatus roleStatus = (RoleStatus) status;
    return checkRoleState(roleStatus, session, startupTolerance);
  }

  /**
   * Validate the {@link ServiceStatus} subject. See
   * {@link #validateServiceStatus(HealthTestSubject, HealthCheckSession, Class)}.
   */
  protected HealthTestResult validateServiceStatus(HealthTestSubject subject,
                                                   HealthCheckSession session) {
    return validateServiceStatus(subject, session, ServiceStatus.class);
  }

  /**
   * Validate the status for a specific {@link ServiceStatus} class. This method checks that the
   * record exists (returning {@link UnavailableHealthTestResult} if it doesn't), checks that the
   * class of the record is the expected class, and checks that the service state generates
   * metrics. Individual tests should consider adding more checks if they care about specific
   * service states.
   * 
   * @param subject The service subject to validate
   * @param session The session of the current test
   * @param statusClass The class of the status record expected
   * @return <code>null</code> if the status record checks pass
   * @see #checkServiceState(ServiceStatus)
   */
  protected HealthTestResult validateServiceStatus(HealthTestSubject subject,
                                                   HealthCheckSession session,
                                                   Class<? extends ServiceStatus> statusClass) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.getSubjectType().isServiceSubjectType());
    Preconditions.checkNotNull(session);

    AbstractSubjectStatus status = session.getStatusRecord(subject);
    if (status == null) {
      return new UnavailableHealthTestResult(descriptor);
    }

    // possibly extract underlying hdfs status
    ServiceStatus serviceStatus;
    // A nameservice is checked through its backing HDFS service state, so a stopped HDFS disables
    // nameservice tests.
    if (status instanceof NameServiceStatus) {
      serviceStatus = ((NameServiceStatus) status).getHdfsStatus();
    } else if (status instanceof ServiceStatus) {
      serviceStatus = (ServiceStatus) status;
    } else {
      // Any non-service record for a service subject is rejected.
      throw new UnsupportedOperationException();
    }

    // check subtypes
    Preconditions.checkState(statusClass.isInstance(serviceStatus));

    return checkServiceState(serviceStatus);
  }

  /**
   * Gets a service subject status from the session, or null if it doesn't exist.
   */
  protected ServiceStatus getServiceStatus(HealthTestSubject subject, HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.getSubjectType().isServiceSubjectType());
    Preconditions.checkNotNull(session);

    AbstractSubjectStatus status = session.getStatusRecord(subject);
    if (status == null) {
      return null;
    }

    // possibly extract underlying hdfs status
    Preconditions.checkState(status instanceof ServiceStatus || status instanceof NameServiceStatus);
    if (status instanceof ServiceStatus) {
      return (ServiceStatus) status;
    } else {
      return ((NameServiceStatus) status).getHdfsStatus();
    }
  }

  /**
   * Gets a service subject status from the session, or null if it doesn't exist or the service
   * type is unknown.
   *
   * @param serviceName service to get status for.
   * @param serviceType service type for the TS entity type.
   * @param session the current session.
   */
  protected ServiceStatus getServiceStatus(String serviceName, String serviceType,
      HealthCheckSession session) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(session);

    // An empty name cannot identify a record, so it returns null without a lookup.
    if (serviceName.isEmpty()) {
      return null;
    }

    // Nameservices use a different TS format. Extract what we need to
    // build the subject record id.
    SubjectRecordId id;
    // Nameservice ids are encoded names; both the HDFS service and the nameservice are recovered
    // from them to build the record id.
    if (ReadOnlyScmDescriptorPlus.isServiceNameHDFSNameServiceFormat(serviceName)) {
      String service = ReadOnlyScmDescriptorPlus.getServiceNameForNameServiceTSIDName(serviceName);
      String nameService =
          ReadOnlyScmDescriptorPlus.deconstructNameServiceTSIDName(service, serviceName);
      id = SubjectRecordId.createForNameService(service, nameService);
    } else {
      SubjectType subjectType = SubjectType.fromServiceType(serviceType);
      // An unknown service type returns null rather than failing.
      if (subjectType == null) {
        return null;
      }
      id = SubjectRecordId.createForSubjectType(serviceName, subjectType);
    }

    AbstractSubjectStatus status = session.getStatusRecord(id);
    if (status == null) {
      return null;
    }
    Preconditions.checkState(status instanceof ServiceStatus || status instanceof NameServiceStatus);

    // Extract underlying hdfs status if relevant.
    if (status instanceof ServiceStatus) {
      return (ServiceStatus) status;
    } else {
      return ((NameServiceStatus) status).getHdfsStatus();
    }
  }

  /**
   * Gets a host subject status from the session, or null if it doesn't exist.
   *
   * @param hostId host to get status for.
   * @param session the current session.
   */
  protected HostStatus getHostStatus(String hostId, HealthCheckSession session) {
    Preconditions.checkNotNull(hostId);
    Preconditions.checkNotNull(session);

    if (hostId.isEmpty()) {
      return null;
    }
    SubjectRecordId id = SubjectRecordId.createForSubjectType(hostId,
        MonitoringTypes.HOST_SUBJECT_TYPE);
    AbstractSubjectStatus status = session.getStatusRecord(id);
    if (status == null) {
      return null;
    }
    Preconditions.checkState(status instanceof HostStatus);
    return (HostStatus) status;
  }

  /**
   * Gets a role subject status from the session, or null if it doesn't exist or the role type
   * is unknown.
   *
   * @param roleName role to get status for.
   * @param serviceType service type for the TS entity type.
   * @param roleType role type for the TS entity type.
   * @param session the current session.
   */
  protected RoleStatus getRoleStatus(String roleName, String serviceType,
      String roleType, HealthCheckSession session) {
    Preconditions.checkNotNull(roleName);
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(session);

    if (roleName.isEmpty()) {
      return null;
    }
    // An unknown service and role type pair gives no subject type, and the method returns null.
    SubjectType subjectType = SubjectType.fromRoleType(serviceType, roleType);
    if (subjectType == null) {
      return null;
    }
    SubjectRecordId id = SubjectRecordId.createForSubjectType(roleName, subjectType);
    AbstractSubjectStatus status = session.getStatusRecord(id);
    if (status == null) {
      return null;
    }
    Preconditions.checkState(status instanceof RoleStatus);
    return (RoleStatus) status;
  }

  /**
   * Gets a role subject status from the session, or null if it doesn't exist.
   */
  protected RoleStatus getRoleStatus(HealthTestSubject subject, HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.getSubjectType().isRoleSubjectType());
    Preconditions.checkNotNull(session);

    AbstractSubjectStatus status = session.getStatusRecord(subject);
    if (status == null) {
      return null;
    }
    Preconditions.checkState(status instanceof RoleStatus);
    return (RoleStatus) status;
  }

  /**
   * Gets a host subject status from the session, or null if it doesn't exist.
   */
  protected HostStatus getHostStatus(HealthTestSubject subject, HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.getSubjectType().isHostSubjectType());
    Preconditions.checkNotNull(session);

    AbstractSubjectStatus status = session.getStatusRecord(subject);
    if (status == null) {
      return null;
    }
    Preconditions.checkState(status instanceof HostStatus);
    return (HostStatus) status;
  }

  /**
   * Maps metric names to their enums. Returns null if any name is unknown.
   */
  protected ImmutableMap<String, MetricEnum> getMetricsEnumsByName(Set<String> names) {
    Preconditions.checkNotNull(names);

    ImmutableMap.Builder<String, MetricEnum> builder = ImmutableMap.builder();
    for (String name : names) {
      // Get the most up-to-date schema
      MetricSchema schema = MetricSchema.getCurrentSchema();
      MetricInfo info = schema.getMetricInfoByName(name);
      if (info == null) {
        // A single unknown name fails the whole lookup and returns null, not a partial map.
        return null;
      }
      builder.put(name, info.getMetricEnum());
    }

    return builder.build();
  }

  /**
   * Fetch role names based on role type. For services just return what is returned by {@link
   * ServiceStatus#getRoleNamesForRoleType(String)}. For NameService the logic gets trickier and
   * just return a intersection between nameservice and the role list for the backing HDFS.
   *
   * @param subject the test subject.
   * @param session the current health check session.
   * @param masterRoleType the role type to fetch.
   * @param scmConfigDescriptor the config descriptor.
   * @return the matching role names.
   */
  protected List<String> getRoleNamesForServiceOrNameService(HealthTestSubject subject,
      HealthCheckSession session, String masterRoleType,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(session);
    Preconditions.checkNotNull(masterRoleType);

    AbstractSubjectStatus status = session.getStatusRecord(subject);
    // This method requires a status record; unlike the get*Status helpers, a missing record fails
    // instead of returning null.
    Preconditions.checkNotNull(status);

    // If the subject is a service then the role type can be directly looked up in the
    // status. If the subject is a NameService instance then the roles that make up that
    // instance must be resolved.
    if (status instanceof ServiceStatus) {
      // For a standard service the roles are exactly what ServiceStatus provides.
      return ((ServiceStatus) status).getRoleNamesForRoleType(masterRoleType);
    } else if (status instanceof NameServiceStatus) {
      // For NS, we need to fetch the roles from HDFS and intersect them with NSs.
      NameServiceStatus nameServiceStatus = (NameServiceStatus) status;
      // The HDFS role list is narrowed to the NameNodes that belong to this nameservice.
      return scmConfigDescriptor.getNameNodesForNameService(
          nameServiceStatus.getHdfsStatus().getRoleNamesForRoleType(masterRoleType),
          subject.getContextKey(), subject.getVersion());
    } else {
      throw new UnsupportedOperationException();
    }
  }

  /**
   * Gets a RoleDirectoryPolicy for the given directory template.
   *
   * @param subject which role is affected.
   * @param scmConfigDescriptor config descriptor.
   * @param directoryTemplateName directory template to match against.
   * @return the policy if available and null otherwise.
   */
  protected RoleDirectoryPolicy getRoleDirectoryPolicy(HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor,
      String directoryTemplateName) {
    String policyString =
        getConfig(subject, scmConfigDescriptor,
            SubjectType.getDirectoryPolicyName(directoryTemplateName));

    RoleDirectoryPolicy dirPolicy;
    // A policy that cannot be parsed yields null.
    try {
      // Any failure, including a null or malformed string, yields null, so callers cannot tell a
      // missing policy from a broken one.
      dirPolicy = JsonUtil2.valueFromString(RoleDirectoryPolicy.class, policyString);
    } catch (Exception e) {
      dirPolicy = null;
    }
    return dirPolicy;
  }


  /**
   * Check if the config for a directory template is present.
   *
   * @param subject for which role to check.
   * @param scmConfigDescriptor config descriptor to read the directory config from; the config
   *                            must be non-empty
   * @param directoryTemplateName template to check field for.
   * @return true if existent, otherwise false.
   */
  protected boolean directoriesPresent(HealthTestSubject subject,
                                       ReadOnlyConfigDescriptorPlus scmConfigDescriptor,
                                       String directoryTemplateName) {
    String configString =
        getConfig(subject, scmConfigDescriptor, directoryTemplateName);
    // Both a null and an empty config count as no directories configured.
    return !(configString == null || configString.isEmpty());
  }

}
