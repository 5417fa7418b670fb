package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyHostDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricInfo;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;

import org.joda.time.Instant;

/**
 * The state of one health-test run at one instant: the subject status records and the metric data
 * fetched for the subjects under test, and the results of the tests run on them.
 */
public class HealthCheckSession {
  private final Instant timestamp;
  private final TimeSeriesStore tstore;
  private final LDBSubjectRecordStore subjectStore;
  private final ImpalaQueryManager impalaQueryManager;
  private final YarnApplicationManager yarnApplicationManager;
  private final PollingScmProxy scmProxy;
  private final FirehosePipeline.PipelineType pipelineType;
  private final boolean updateSubjectRecordsFromFactory;

  private final BulkMetricFetcher metricFetcher;
  /**
   * Volatile because getRecordFetcher uses double-checked locking. Readers copy it to a local and
   * treat null as "no records fetched yet".
   */
  private volatile BulkSubjectRecordFetcher recordFetcher;

  // Results per subject, each list sorted worst first.
  private final ConcurrentMap<HealthTestSubject, List<HealthTestResult>> results =
      Maps.newConcurrentMap();
  /**
   * Concurrent, like results, so subjects can be added from several threads.
   */
  private final Set<HealthTestSubject> storedSubjects = Sets.newConcurrentHashSet();

  public HealthCheckSession(Instant timestamp,
                            TimeSeriesStore tstore,
                            LDBSubjectRecordStore subjectStore,
                            ImpalaQueryManager impalaQueryManager,
                            YarnApplicationManager yarnApplicationManager,
                            PollingScmProxy scmProxy,
                            FirehosePipeline.PipelineType pipelineType,
                            boolean updateSubjectRecordsFromFactory) {
    Preconditions.checkNotNull(timestamp);
    Preconditions.checkNotNull(tstore);
    this.timestamp = timestamp;
    this.tstore = tstore;
    this.subjectStore = subjectStore;
    this.impalaQueryManager = impalaQueryManager;
    this.yarnApplicationManager = yarnApplicationManager;
    this.scmProxy = scmProxy;
    this.pipelineType = pipelineType;
    this.updateSubjectRecordsFromFactory = updateSubjectRecordsFromFactory;
    // The accessor reads statuses through getStatusRecord, so the metric fetcher sees only records
    // already fetched. Before the record fetcher exists, every status it sees is null.
    this.metricFetcher = new BulkMetricFetcher(timestamp, tstore,
        new BulkMetricFetcher.SubjectStatusAccessor() {
          @Override
          public AbstractSubjectStatus getSubjectStatus(HealthTestSubject subject) {
            return getStatusRecord(subject);
          }
        });
  }

  public Instant getTimestamp() {
    return timestamp;
  }

  public TimeSeriesStore getTimeSeriesStore() {
    return tstore;
  }

  public LDBSubjectRecordStore getSubjectStore() {
    return subjectStore;
  }

  public ImpalaQueryManager getImpalaQueryManager() {
    return impalaQueryManager;
  }

  public YarnApplicationManager getYarnApplicationManager() {
    return yarnApplicationManager;
  }

  public PollingScmProxy getScmProxy() {
    return scmProxy;
  }

  public FirehosePipeline.PipelineType getPipelineType() {
    return pipelineType;
  }

  /** Stores the results of a subject, worst first. */
  public void addSubjectResult(HealthTestSubject subject, List<HealthTestResult> subjectResults) {
    Preconditions.checkNotNull(subject);
    Preconditions.checkNotNull(subjectResults);
    // A copy is sorted, so the caller's list is not reordered and may be immutable.
    List<HealthTestResult> sorted = Lists.newArrayList(subjectResults);
    Collections.sort(sorted, (r1, r2) -> HealthTestResult.Summary.REVERSE_SUMMARY_COMPARATOR
        .compare(r1.getTestSummary(), r2.getTestSummary()));
    // Adding results again for the same subject replaces the earlier list.
    results.put(subject, sorted);
  }

  /** The results of a subject, worst first; empty if none were added. */
  public List<HealthTestResult> getSubjectResults(HealthTestSubject subject) {
    List<HealthTestResult> subjectResults = results.get(subject);
    // This returns the stored list itself, so changing it changes the session's results.
    return subjectResults == null ? ImmutableList.<HealthTestResult>of() : subjectResults;
  }

  /** The worst result of a subject, or NOT_AVAIL if it has none. */
  public HealthTestResult.Summary getSubjectSummary(HealthTestSubject subject) {
    List<HealthTestResult> subjectResults = getSubjectResults(subject);
    // An empty list gives NOT_AVAIL directly, without calling summarize.
    if (subjectResults.isEmpty()) {
      return HealthTestResult.Summary.NOT_AVAIL;
    }
    List<HealthTestResult.Summary> summaries = Lists.newArrayList();
    for (HealthTestResult result : subjectResults) {
      summaries.add(result.getTestSummary());
    }
    return HealthTestResult.Summary.summarize(summaries);
  }

  public Set<Map.Entry<HealthTestSubject, List<HealthTestResult>>> getAllResults() {
    // The view cannot be modified, but it is backed by the concurrent map, so results added later
    // show through it.
    return Collections.unmodifiableSet(results.entrySet());
  }

  public void addStoredSubject(HealthTestSubject subject) {
    storedSubjects.add(subject);
  }

  public Set<HealthTestSubject> getStoredSubjects() {
    // A copy taken now; subjects added later do not appear in it.
    return ImmutableSet.copyOf(storedSubjects);
  }

  /**
   * Fetches the status records of the subject (and of the subjects its tests need), then the
   * metric data its tests need.
   */
  public void fetchDataForSubject(HealthTestSubject subject,
                                  ReadOnlyConfigDescriptor scmConfigDescriptor,
                                  ExecutorService executor)
      throws InterruptedException, ExecutionException {
    // Records must be fetched first, because the metric fetcher reads subject statuses through
    // getStatusRecord.
    getRecordFetcher().fetchRecordsForSubject(scmConfigDescriptor, subject);
    metricFetcher.fetchMetricDataForSubject(subject, scmConfigDescriptor, executor);
  }

  /** Like {@link #fetchDataForSubject} for several subjects at once. */
  public void fetchDataForSubjects(Collection<HealthTestSubject> subjects,
                                   ReadOnlyConfigDescriptor scmConfigDescriptor,
                                   ExecutorService executor)
      throws InterruptedException, ExecutionException {
    // Same order as fetchDataForSubject: records first, then metrics.
    getRecordFetcher().fetchRecordsForSubjects(scmConfigDescriptor, subjects);
    metricFetcher.fetchMetricDataForSubjects(scmConfigDescriptor,
        Lists.newArrayList(subjects), executor);
  }

  /**
   * Fetches only the metric data of the subjects, at most maxSubjectsPerBulkQuery subjects per
   * bulk fetch.
   */
  public BulkMetricFetcher.DataFetchReport fetchMetricDataForSubjects(
      List<HealthTestSubject> subjects, ReadOnlyConfigDescriptor scmConfigDescriptor,
      int maxSubjectsPerBulkQuery, ExecutorService executor)
      throws InterruptedException, ExecutionException {
    // Only the report of the last batch is returned, and null when subjects is empty.
    BulkMetricFetcher.DataFetchReport report = null;
    for (List<HealthTestSubject> part :
        Lists.partition(subjects, Math.max(1, maxSubjectsPerBulkQuery))) {
      report = metricFetcher.fetchMetricDataForSubjects(scmConfigDescriptor, part, executor);
    }
    return report;
  }

  /**
   * The metric data fetched for the subject's own time series from the given start, or null if
   * none was fetched.
   */
  public Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> getMetricsForSubject(
      HealthTestSubject subject, Instant start) {
    // A null start gives null, not an empty map.
    if (start == null) {
      return null;
    }
    TimeSeriesMetadataStore.TimeSeriesEntity entity = lookupTimeSeriesEntity(subject);
    if (entity == null) {
      return null;
    }
    return metricFetcher.getMetricsForTSID(entity, start);
  }

  public Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> getMetricsForTSID(
      TimeSeriesMetadataStore.TimeSeriesEntity id, Instant start) {
    if (start == null) {
      return null;
    }
    return metricFetcher.getMetricsForTSID(id, start);
  }

  public MetricInfo getMetricInfoByName(String name) {
    return MetricSchema.getCurrentSchema().getMetricInfoByName(name);
  }

  /** The time series entity of the subject, or null if the store has none. */
  public TimeSeriesMetadataStore.TimeSeriesEntity lookupTimeSeriesEntity(
      HealthTestSubject subject) {
    return tstore.lookupTimeSeriesEntity(
        MonitoringTypes.entityTypeFromSubjectType(subject.getSubjectType()),
        subject.getContextKey());
  }

  /** The fetched status record of the subject, as the status type the caller expects. */
  public <T extends AbstractSubjectStatus> T getStatusRecord(HealthTestSubject subject) {
    return getStatusRecord(ReadOnlyScmDescriptorPlus.getIdForSubject(subject));
  }

  @SuppressWarnings("unchecked")
  public <T extends AbstractSubjectStatus> T getStatusRecord(SubjectRecordId id) {
    BulkSubjectRecordFetcher fetcher = recordFetcher;
    return fetcher == null ? null : (T) fetcher.getRecord(id);
  }

  /** The start time of this pipeline's monitor role, or null if its record is unknown. */
  public Instant getMonitorStartTime() {
    BulkSubjectRecordFetcher fetcher = recordFetcher;
    AbstractSubjectStatus monitor = fetcher == null ? null : fetcher.getMonitorRecord();
    // The instanceof test also covers a null record and a null fetcher.
    if (!(monitor instanceof RoleStatus)) {
      return null;
    }
    return new Instant(((RoleStatus) monitor).getRoleStartTimeMillis());
  }

  /** The host name of the host id, or the id itself if the descriptor does not know it. */
  public String humanizeHostId(String hostId) {
    // The raw id is returned when there is no proxy, no descriptor or no matching host.
    ReadOnlyScmDescriptorPlus descriptor = scmProxy == null ? null : scmProxy.getScmDescriptor();
    ReadOnlyHostDescriptor host = descriptor == null ? null : descriptor.getHosts().get(hostId);
    return host == null ? hostId : host.getName();
  }

  /**
   * Created lazily on the first fetch, with the descriptor the proxy holds at that moment. The
   * constructor accepts a null scmProxy, but the first fetch needs one.
   */
  private BulkSubjectRecordFetcher getRecordFetcher() {
    if (recordFetcher == null) {
      synchronized (this) {
        if (recordFetcher == null) {
          recordFetcher = new BulkSubjectRecordFetcher(timestamp, subjectStore, pipelineType,
              updateSubjectRecordsFromFactory, scmProxy.getScmDescriptor());
        }
      }
    }
    return recordFetcher;
  }
}
