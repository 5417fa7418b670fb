/*
 * Moving-average health check on JVM garbage collection time. The base runner is given the GC time
 * counter plus the subject scope's threshold and window setting names. This class turns each
 * counter sample into the percent of time spent in GC and formats averages as time per minute plus
 * percent. It also extends role validation so master and job tracker roles are checked for being
 * active.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.leveldb.RawCounterDataPointResult;
import com.wellerix.cmon.tstore.leveldb.RawDataPointResult;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.MgmtHumanize;
import com.google.common.base.Preconditions;

import java.util.ArrayList;
import java.util.Collection;

public class JavaGCDurationRunner extends MovingAverageRunner {
  public JavaGCDurationRunner(HealthTestDescriptor descriptor) {
    super(descriptor,
        MessageCode.HEALTH_TEST_GC_DURATION_RESULT,
        "jvm_gc_time_ms",
        descriptor.getSubjectScope().getJavaGCDurationThresholdsName(),
        ThresholdConstants.GC_DURATION_RELATION,
        descriptor.getSubjectScope().getJavaGCDurationWindowName());
  }

  @Override
  protected String getWeightedAverageString(double weightedAverage) {
    // The average is a percent of elapsed time, so it is scaled to GC milliseconds per minute: 5.0
    // gives 5.0 / 100 * 60 * 1000 = 3000 ms.
    long milliseconds = (long)(weightedAverage / 100.0 * 60.0 * 1000.0);
    return String.format("%s (%s)",
        MgmtHumanize.prettyDurationMillis(milliseconds),
        MgmtHumanize.humanizePercentage(weightedAverage, 2));
  }

  /**
   * Converts the GC time counter into the percentage of time the JVM spent in GC.
   * The counter rate is in ms of GC per second, so dividing it by 10 gives the
   * percentage. Negative rates are dropped.
   */
  @Override
  protected Collection<TimeSeriesDataStore.DataPoint> transformTimeseries(
      ReadOnlyConfigDescriptor scmConfigDescriptor,
      HealthTestSubject subject,
      Collection<TimeSeriesDataStore.DataPoint> timeseries) {
    ArrayList<TimeSeriesDataStore.DataPoint> result = new ArrayList<>(timeseries.size());
    for(TimeSeriesDataStore.DataPoint point : timeseries) {
      // A rate of 50 ms of GC per second becomes 5.0. Output points keep the input timestamps as
      // gauges, and the list can be shorter than the input.
      double rate = RawCounterDataPointResult.getCounterRate(point) / 10.0;
      if (rate >= 0) {
        result.add(RawDataPointResult.createGauge(point.getTimestamp(), rate));
      }
    }
    return result;
  }

  @Override
  protected HealthTestResult validateRoleStatus(HealthTestSubject subject,
      HealthCheckSession session) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkState(subject.getSubjectType().isRoleSubjectType());
    Preconditions.checkNotNull(session);

    // The generic role check runs first and any failure is returned as is. Only then are master
    // and job tracker roles checked for being active; other role kinds need nothing more.
    HealthTestResult validationFailure = validateRoleStatus(subject, session,
        RoleStatus.class);
    if (validationFailure != null) {
      return validationFailure;
    }

    RoleStatus roleStatus = getRoleStatus(subject, session);
    if (roleStatus instanceof MasterStatus) {
      validationFailure = checkHbaseMasterActive((MasterStatus) roleStatus);
    } else if (roleStatus instanceof JobTrackerStatus) {
      validationFailure = checkJobTrackerActive((JobTrackerStatus) roleStatus);
    }
    if (validationFailure != null) {
      return validationFailure;
    }
    return null;
  }

  @Override
  protected boolean treatThresholdsAsPercentage() {
    return true;
  }
}
