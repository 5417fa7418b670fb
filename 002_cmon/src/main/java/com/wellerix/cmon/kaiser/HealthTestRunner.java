package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.collect.ImmutableSet;

import org.joda.time.Instant;

/**
 * Implementations supply one health test. The shouldSkip check is always made before getResult,
 * and a runner that is skipped is never asked for a result.
 */
public interface HealthTestRunner {

  /**
   * SUBJECT means the subject alone; DIRECTORY also covers the subject's children, as
   * getRequiredMetrics describes.
   */
  public static enum MetricsType {
    SUBJECT,
    DIRECTORY,
    CMSERVER
  }

  /**
   * Evaluates the test against the calling parameters and returns the result.
   */
  public HealthTestResult getResult(HealthTestSubject subject, HealthCheckSession session,
      ReadOnlyConfigDescriptorPlus descriptor);

  /**
   * @return {@code true} if the records for associated tracked roles are
   *         necessary for this {@link HealthTestRunner} for any tests to run on this subject,
   *         {@code false} otherwise.
   */
  public boolean requiresTrackedRoleRecords();

  /**
   * Get the set of relevant metrics for a specific subject and all of the subject's children if
   * {@code metricsType} is a directory.
   */
  public ImmutableSet<MetricEnum> getRequiredMetrics(MetricsType metricsType,
      HealthTestSubject subject);

  /**
   * Get the IDs for all the TimeSeries to be used by this health test
   */
  public ImmutableSet<TimeSeriesMetadataStore.TimeSeriesEntity> getTimeSeriesIDs(HealthTestSubject subject,
      AbstractSubjectStatus subjectStatus, ReadOnlyConfigDescriptor configDescriptor,
      MetricsType metricsType, TimeSeriesStore timeSeriesStore);

  /**
   * Get the set of additional SubjectRecordIDs to be used by this health test
   */
  public ImmutableSet<SubjectRecordId> getAdditionalRequiredSubjects(HealthTestSubject subject,
      AbstractSubjectStatus subjectStatus);

  /**
   * Get the valid start instant for a subject.
   */
  public Instant getValidStartInstant(Instant startInstant, HealthTestSubject subject,
      ReadOnlyConfigDescriptor configDescriptor);

  /**
   * @return True if the runner should be skipped based on the subject and descriptor
   * passed in.
   */
  boolean shouldSkip(HealthTestSubject subject, ReadOnlyScmDescriptorPlus scmDescriptor);
}
