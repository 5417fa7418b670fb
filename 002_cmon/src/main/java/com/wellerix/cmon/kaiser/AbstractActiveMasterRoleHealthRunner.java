/*
 * Runs a window-based health test on an active master role. getResult first checks that the test
 * is configured and enabled, then fetches the subject metrics and validates them. It passes the
 * status and health streams, as reversed iterators, to the subclass's getResult, together with the
 * monitor start and the longest-running master role start. Subclasses supply the enabled flag and
 * the detection window length, and that length sets both getValidStartInstant and
 * testWindowSeconds. hadShortenedMonitoringPeriod tells a subclass when a monitor or role start
 * falls inside the window.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for runners for active master role health tests.
 */
public abstract class AbstractActiveMasterRoleHealthRunner extends AbstractTestRunner {
  private static Logger LOG = LoggerFactory.getLogger(AbstractActiveMasterRoleHealthRunner.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Returned as the metrics this test needs. getResult reads the status, health and
   * longest-running-start entries from the fetched map.
   */
  private final ImmutableSet<MetricEnum> requiredMetrics =
          ImmutableSet.of(MetricEnum.MASTER_ROLE_STATUS, MetricEnum.MASTER_ROLE_KAISER_HEALTH,
                  MetricEnum.LONGEST_RUNNING_MASTER_ROLE_START, MetricEnum.SCM_SERVICE_STATE);

  public AbstractActiveMasterRoleHealthRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  protected abstract String getEnabledString(HealthTestSubject subject,
          ReadOnlyConfigDescriptor scmConfigDescriptor);

  protected abstract long getDetectionWindowMinutes(HealthTestSubject subject,
          ReadOnlyConfigDescriptor scmConfigDescriptor);

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics() {
    return requiredMetrics;
  }

  @Override
  public boolean requiresInternalMetrics() {
    return true;
  }

  @Override
  public boolean isWindowTest() {
    return true;
  }

  @Override
  public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
      ReadOnlyConfigDescriptor scmConfigDescriptor) {
    // The window ends at the given instant and reaches back by the configured minutes, so an end
    // of 12:00 with a 10-minute window gives a valid start of 11:50.
    return end.minus(Duration.standardMinutes(getDetectionWindowMinutes(subject,
        scmConfigDescriptor)));
  }

  @Override
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
    validateGetResultArguments(subject, session, scmConfigDescriptor);

    String enabledString = getEnabledString(subject, scmConfigDescriptor);
    // A missing setting is reported as an invalid configuration, not treated as disabled.
    if (enabledString == null) {
      return new InvalidConfigurationHealthTestResult(getDescriptor());
    }

    // Boolean.valueOf is true only for "true" in any letter case, so any other string, such as
    // "yes", disables the test.
    if (!Boolean.valueOf(enabledString)) {
      return new UserDisabledHealthTestResult(getDescriptor());
    }

    // Converts the same window to seconds, so a 10-minute window gives 600.
    long testWindowSeconds = 60 * getDetectionWindowMinutes(subject, scmConfigDescriptor);
    Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> tsData =
            getSubjectMetrics(subject, session, scmConfigDescriptor);
    HealthTestResult validationFailure = validateServiceMetrics(tsData, session);
    if (validationFailure != null) {
      return validationFailure;
    }

    // The fetched collections are copied into lists so that Lists.reverse can present them back to
    // front.
    List<TimeSeriesDataStore.DataPoint> activeMasterStatus =
            Lists.newArrayList(tsData.get(MetricEnum.MASTER_ROLE_STATUS));
    List<TimeSeriesDataStore.DataPoint> activeMasterHealth =
            Lists.newArrayList(tsData.get(MetricEnum.MASTER_ROLE_KAISER_HEALTH));

    // Both streams go to the subclass as parallel iterators, so unequal lengths are logged and
    // reported as an internal error.
    if (activeMasterStatus.size() != activeMasterHealth.size()) {
      THROTTLED_LOG.error("Mismatched metric stream sizes. Status has {} items, and health has" +
          " {} items.", activeMasterStatus.size(), activeMasterHealth.size());
      return UnavailableHealthTestResult.internalErrorResult(descriptor);
    }
    // Lists.reverse is a view, so iteration runs from the last stored point back to the first.
    Iterator<TimeSeriesDataStore.DataPoint> statusIterator = Lists.reverse(activeMasterStatus).iterator();
    Iterator<TimeSeriesDataStore.DataPoint> healthIterator = Lists.reverse(activeMasterHealth).iterator();
    Instant longestRunningMasterRoleStart = getLongestRunningMasterRoleStart(tsData);

    return getResult(subject, scmConfigDescriptor, statusIterator, healthIterator,
            session.getMonitorStartTime(), longestRunningMasterRoleStart, testWindowSeconds,
            session);
  }

  protected abstract HealthTestResult getResult(HealthTestSubject subject,
          ReadOnlyConfigDescriptorPlus scmConfigDescriptor,
          Iterator<TimeSeriesDataStore.DataPoint> statusIterator,
          Iterator<TimeSeriesDataStore.DataPoint> healthIterator,
          Instant monitorStartTime, Instant longestRunningMasterRoleStart,
          long testWindowSeconds, HealthCheckSession session);

  /**
   * Returns true if the monitoring period was shortened.
   */
  protected boolean hadShortenedMonitoringPeriod(HealthTestSubject subject,
      HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor,
      Instant monitorStartTime, Instant longestRunningMasterRoleStartTime) {
    // The window is measured back from the session timestamp, using the same detection length as
    // the test.
    Instant startInstant = getValidStartInstant(session.getTimestamp(), subject,
        scmConfigDescriptor);
    // Monitor started after the start of the detection window.
    if (monitorStartTime != null && monitorStartTime.isAfter(startInstant)) {
      // Example: with the window starting at 11:50 and the monitor starting at 11:55, only part of
      // the window was observed. A null start time is skipped.
      return true;
    }
    // Longest running master role started after the start of the detection window.
    if (longestRunningMasterRoleStartTime != null
            && longestRunningMasterRoleStartTime.isAfter(startInstant)) {
      // The same rule applies to the longest-running master role start: a start inside the window
      // shortens the period.
      return true;
    }
    return false;
  }
}
