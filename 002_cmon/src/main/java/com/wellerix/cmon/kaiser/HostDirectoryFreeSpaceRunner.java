/*
 * Abstract base for free-space checks on host directories. It demands no per-subject metrics and
 * validates whatever subject metrics are fetched with the generic validateMetrics helper.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.google.common.collect.ImmutableSet;

import java.util.Collection;
import java.util.Map;

/**
 * Base runner for testing free space on host directories
 */
public abstract class HostDirectoryFreeSpaceRunner extends DirectoryFreeSpaceRunner {
  public HostDirectoryFreeSpaceRunner(HealthTestDescriptor descriptor) {
    super(descriptor);
  }

  /**
   * The set is empty, so this base asks for no subject metric; the same instance is shared by
   * every subclass and subject.
   */
  private static final ImmutableSet<MetricEnum> requiredSubjectMetrics = ImmutableSet.of(

  );

  @Override
  public ImmutableSet<MetricEnum> getRequiredSubjectMetrics(HealthTestSubject subject) {
    return requiredSubjectMetrics;
  }

  @Override
  protected HealthTestResult validateSubjectMetrics(
      Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> data,
      HealthCheckSession session,
      HealthTestSubject subject) {
    return validateMetrics(data, session, subject);
  }
}
