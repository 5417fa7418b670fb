package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.protocol.firehose.status.AbstractSubjectStatus;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MetricSchema;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.kaiser.hbase.HbaseTestDescriptors;
import com.wellerix.cmon.pipeline.ItemRejectedException;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.net.UnknownHostException;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for HealthCheckSession: per-subject result storage and summary, and fetching metric data
 * for role subjects serially or through an executor, checked against values written to the time
 * series store.
 */
public class TestHealthCheckSession extends KaiserTestBase {
  static final double EPSILON = 1e-10;

  private static final HealthTestSubject MASTER1 = new HealthTestSubject(
      MonitoringTypes.MASTER_SUBJECT_TYPE, "master1", CdhReleases.CDH5_0_0);
  private static final HealthTestSubject MASTER2 = new HealthTestSubject(
      MonitoringTypes.MASTER_SUBJECT_TYPE, "master2", CdhReleases.CDH5_0_0);
  private static final HealthTestSubject RS1 = new HealthTestSubject(
      MonitoringTypes.REGIONSERVER_SUBJECT_TYPE, "rs1", CdhReleases.CDH5_0_0);
  private static final HealthTestSubject RS2 = new HealthTestSubject(
      MonitoringTypes.REGIONSERVER_SUBJECT_TYPE, "rs2", CdhReleases.CDH5_0_0);
  private static final HealthTestSubject RS3 = new HealthTestSubject(
      MonitoringTypes.REGIONSERVER_SUBJECT_TYPE, "rs3", CdhReleases.CDH5_0_0);
  private static final HealthTestSubject RS4 = new HealthTestSubject(
      MonitoringTypes.REGIONSERVER_SUBJECT_TYPE, "rs4", CdhReleases.CDH5_0_0);
  private static final HealthTestDescriptor DUMMY_DESCRIPTOR =
      HbaseTestDescriptors.HBASE_MASTER_HEALTH;


  /**
   * Wraps each summary in a mock result under one shared descriptor with an empty message; the
   * order of the summaries is kept in the returned list.
   */
  private List<HealthTestResult> makeResultList(HealthTestResult.Summary... summaries) {
    List<HealthTestResult> res = Lists.newArrayList();
    for(HealthTestResult.Summary s : summaries) {
      res.add(new MockHealthTestResult(DUMMY_DESCRIPTOR, "", s));
    }
    return res;
  }

  @Test
  public void testSubjectResultRetrieval()
  {
    // Results are added in GREEN, YELLOW order for MASTER1, but the assertions below expect the
    // session to return them worst first and to report the worst one as the subject summary.
    HealthCheckSession session = createHealthTestSession(Instant.now());
    session.addSubjectResult(MASTER1, makeResultList(HealthTestResult.Summary.GREEN, HealthTestResult.Summary.YELLOW));
    session.addSubjectResult(RS1, makeResultList(HealthTestResult.Summary.RED, HealthTestResult.Summary.YELLOW));

    Assert.assertEquals(HealthTestResult.Summary.YELLOW, session.getSubjectSummary(MASTER1));
    Assert.assertEquals(HealthTestResult.Summary.RED, session.getSubjectSummary(RS1));
    // A subject that never had results added reports NOT_AVAIL and, below, an empty result list
    // rather than null.
    Assert.assertEquals(HealthTestResult.Summary.NOT_AVAIL, session.getSubjectSummary(RS2));

    List<HealthTestResult> masterResults = session.getSubjectResults(MASTER1);
    Assert.assertEquals(HealthTestResult.Summary.YELLOW, masterResults.get(0).getTestSummary());
    Assert.assertEquals(HealthTestResult.Summary.GREEN,  masterResults.get(1).getTestSummary());

    List<HealthTestResult> rs1Results = session.getSubjectResults(RS1);
    Assert.assertEquals(HealthTestResult.Summary.RED,    rs1Results.get(0).getTestSummary());
    Assert.assertEquals(HealthTestResult.Summary.YELLOW, rs1Results.get(1).getTestSummary());

    Assert.assertTrue(session.getSubjectResults(RS2).isEmpty());
  }

  /**
   * Very basic test of the fetching logic when no time series exist for the
   * role subjects.
   *
   * @throws InterruptedException
   * @throws ExecutionException
   */
  @Test
  public void testMetricFetchingWithNoTSIDs() throws InterruptedException, ExecutionException
  {
    // Create a controlled HealthCheck session so we can get the metrics that the session fetched.
    HealthCheckSession session = createHealthTestSession(Instant.now());

    // Only monitored role types become subjects, so the list can be shorter than the number of
    // roles in the descriptor.
    List<HealthTestSubject> roleSubjects = getRoleSubjects(scmDescriptor);
    session.fetchDataForSubjects(roleSubjects, scmDescriptor, null);

    for(HealthTestSubject subject : roleSubjects ) {
      for(HealthTestDescriptor d : AllTestDescriptors.getApplicableDescriptors(subject)) {
        HealthTestRunner runner = HealthTestRunnerFactory.getRunner(d);
        Instant instant = runner.getValidStartInstant(session.getTimestamp(),
                                                      subject,
                                                      scmDescriptor);
        // With nothing stored for these subjects the session holds no metric map at all, so the
        // lookup gives null rather than an empty map.
        Assert.assertEquals(null, session.getMetricsForSubject(subject, instant));

        HealthTestResult.Summary testSummary = runner.getResult(subject, session, scmDescriptor).getTestSummary();

        // Since there is no TSIDS, then all of the tests should be considered to be disabled or not available.
        Assert.assertTrue(d.getUniqueName(),
                          testSummary == HealthTestResult.Summary.NOT_AVAIL ||
                              testSummary == HealthTestResult.Summary.DISABLED);
      }
    }
  }

  /**
   * Delegates everything to the wrapped runner except getValidStartInstant, which always returns
   * null, to check that a null start instant yields no metrics and no failure in getResult.
   */
  private static class NoValidStartInstantRunner implements HealthTestRunner {
    private final HealthTestRunner runner;

    public NoValidStartInstantRunner(HealthTestRunner runner) {
      this.runner = runner;
    }

    @Override
    public ImmutableSet<MetricEnum> getRequiredMetrics(MetricsType type, HealthTestSubject subject) {
      return runner.getRequiredMetrics(type, subject);
    }

    @Override
    public ImmutableSet<TimeSeriesMetadataStore.TimeSeriesEntity> getTimeSeriesIDs(HealthTestSubject subject,
        AbstractSubjectStatus subjectStatus,
        ReadOnlyConfigDescriptor scmConfigDescriptor, MetricsType type,
        TimeSeriesStore tStore) {
      return runner.getTimeSeriesIDs(subject, subjectStatus, scmConfigDescriptor, type, tStore);
    }

    @Override
    public HealthTestResult getResult(HealthTestSubject subject,
        HealthCheckSession session, ReadOnlyConfigDescriptorPlus scmConfigDescriptor) {
      return runner.getResult(subject, session, scmConfigDescriptor);
    }

    @Override
    public Instant getValidStartInstant(Instant end, HealthTestSubject subject,
        ReadOnlyConfigDescriptor scmConfigDescriptor) {
      return null;
    }

    public ImmutableSet<SubjectRecordId> getAdditionalRequiredSubjects(
      HealthTestSubject subject, AbstractSubjectStatus subjectRecord) {
      return null;
    }

    @Override
    public boolean shouldSkip(HealthTestSubject subject,
                              ReadOnlyScmDescriptorPlus scmDescriptor) {
      return false;
    }

    public boolean requiresTrackedRoleRecords() {
      return false;
    }
  }

  @Test
  public void testMetricFetchingWithNoValidStartInstant() throws InterruptedException, ExecutionException {
    HealthCheckSession session = createHealthTestSession(Instant.now());

    List<HealthTestSubject> roleSubjects = getRoleSubjects(scmDescriptor);
    session.fetchDataForSubjects(roleSubjects, scmDescriptor, null);

    for(HealthTestSubject subject : roleSubjects) {
      for(HealthTestDescriptor d : AllTestDescriptors.getApplicableDescriptors(subject)) {
        HealthTestRunner realRunner = HealthTestRunnerFactory.getRunner(d);
        // Purposefully sabotage the runner so that getValidStartInstant makes it return
        // null. This is to confirm non-fetching of metrics in the case where there is no
        // valid start instant.
        HealthTestRunner runner = new NoValidStartInstantRunner(realRunner);

        // Assert that the session fetch no metrics for the sabotaged subject.
        Instant instant = runner.getValidStartInstant(session.getTimestamp(),
                                                      subject,
                                                      scmDescriptor);
        // The lookup is made with a null instant; the session must answer it with null rather than
        // throw.
        Assert.assertEquals(null, session.getMetricsForSubject(subject, instant));

        // Assert that if the test itself isn't DISABLED, then its result should be NOT_AVAIL because no metrics are available
        HealthTestResult.Summary result =
          runner.getResult(subject, session, scmDescriptor).getTestSummary();
        Assert.assertTrue(d.getUniqueName(),
                          HealthTestResult.Summary.NOT_AVAIL == result ||
                              HealthTestResult.Summary.DISABLED == result);
      }
    }
  }

  @Test
  public void testSerialBulkMetricCollection() throws Exception {
    // A null executor makes the session fetch on the calling thread.
    testBulkMetricCollection(null);
  }

  @Test
  public void testParallelBulkMetricCollection() throws Exception {
    // Same checks as the serial case, with the fetch spread over an eight-thread pool.
    testBulkMetricCollection(createTestExecutorService());
  }

  /**
   * In this test we check if the metric collection for {@link HealthCheckSession} uses bulk
   * query to time series store correctly.
   * The way this is tested is through generating random metric values for roles, managed by a test
   * Cloudera Manager and store them (using the time series store) in the form of time series (time
   * series with artificial values are generated by the
   * {@link TestHealthCheckSession#generateMetricsForSubject(org.joda.time.Instant,
   * com.wellerix.cmon.kaiser.HealthTestSubject, java.util.Map, java.util.Map)} method). Then using
   * a {@link HealthCheckSession}, we fetch the metrics using bulk query.  We reverse the generated
   * metrics to the form:
   * subject --> metric --> [time ==> value]
   * And we compare the one from {@link HealthCheckSession} with it. If they differ then the bulk
   * collection of metrics isn't correct.
   */
  @SuppressWarnings("unchecked")
  private void testBulkMetricCollection(
      ExecutorService executor) throws UnknownHostException, ItemRejectedException,
      InterruptedException, ExecutionException {
    // This will be the time at which health tests will run.
    Instant testTime = new Instant();

    // This will hold the generated metrics
    Map<HealthTestSubject, Map<MetricEnum, Map<Instant, Double>>> metrics = Maps.newHashMap();
    // Flat copy of every generated point, keyed by subject, instant and metric strings
    // concatenated, so it can be compared key for key with what the session returns.
    Map<String, Double> generated = Maps.newHashMap();
    // This is a container for all fetched metrics using the health check session. It's here only
    // to be compared to generated.
    Map<String, Double> bulkFetched = Maps.newHashMap();
    // This is the container of all subjects we will be using for fetching in the health check
    // session
    List<HealthTestSubject> subjects = Lists.newArrayList();

    // Each managed role of the services will be processed
    for (ReadOnlyServiceDescriptor s : scmDescriptor.getServices().values()) {
      for (ReadOnlyRoleDescriptor r : s.getRoles().values()) {
        // If the role type isn't in the SubjectType enum, then simply skip it
        if (!SubjectType.isMonitoredRoleType(s.getServiceType(), r.getRoleType())) {
          // Subjects built here must equal the ones rebuilt in the second pass below, since the
          // generated metrics are looked up by subject.
          continue;
        }
        // Create the subject
        HealthTestSubject subject =
            new HealthTestSubject(SubjectType.fromRoleType(s.getServiceType(), r.getRoleType()),
                r.getName(), s.getServiceVersion());

        // Generate metrics for this subject
        generateMetricsForSubject(testTime, subject, metrics, generated);

        // add the subject to the container
        subjects.add(subject);
      }
    }

    // Create a health check session
    HealthCheckSession bulkSession = createHealthTestSession(testTime);
    // Let the health check session fetch the data using the executor
    bulkSession.fetchDataForSubjects(subjects, scmDescriptor, executor);

    // For each subject
    for (ReadOnlyServiceDescriptor s : scmDescriptor.getServices().values()) {
      for (ReadOnlyRoleDescriptor r : s.getRoles().values()) {
        // Skip role types that aren't monitored
        if (!SubjectType.isMonitoredRoleType(s.getServiceType(), r.getRoleType())) {
          continue;
        }

        // Create the subject again
        HealthTestSubject subject =
            new HealthTestSubject(SubjectType.fromRoleType(s.getServiceType(), r.getRoleType()),
                r.getName(), s.getServiceVersion());

        // Retrieve the metrics for the current subject
        Map<MetricEnum, Map<Instant, Double>> subjectMetrics = metrics.get(subject);
        // For each health test descriptor
        for (HealthTestDescriptor d : AllTestDescriptors.getApplicableDescriptors(subject)) {
          HealthTestRunner runner = HealthTestRunnerFactory.getRunner(d);

          // Find the valid start instant
          Instant start =
              runner.getValidStartInstant(testTime, subject, scmDescriptor);
          // Get the metrics from the health check session
          Map<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> bulkMetrics =
              bulkSession.getMetricsForSubject(subject, start);
          // For each metric
          for (Map.Entry<MetricEnum, Collection<TimeSeriesDataStore.DataPoint>> entry : bulkMetrics.entrySet()) {
            MetricEnum metric = entry.getKey();

            for (TimeSeriesDataStore.DataPoint dp : entry.getValue()) {
              Instant instant = dp.getTimestamp();
              double value = dp.getValueWritten();
              // Every fetched metric must be one that was generated; if the session returned a
              // metric not generated for this subject, this map is null and the next line fails.
              Map<Instant, Double> subjectMetricValues = subjectMetrics.get(metric);
              // TESTING: Now get the value for this timestamp and compare it to what the session
              // returned. They should match. EPSILON is used, since we are dealing with values that
              // are converted to Double, so precisions is an issue.
              Assert.assertEquals(subjectMetricValues.get(instant), value, EPSILON);

              // The same point can be fetched through several descriptors; the map keeps one entry
              // per key, so duplicates do not inflate the count compared below.
              bulkFetched.put(subject.toString() + instant.toString() + metric.toString(), value);
            }
          }
        }
      }
    }

    // Just for nicely displaying the error.
    String message = "Generated Size: " + generated.size() + "\n";
    message += "Bulk Fetched Size: " + bulkFetched.size() + "\n";
    message += "Generated " + generated.toString() + "\n";
    message += "Bulk Fetched " + bulkFetched.toString() + "\n";

    // TESTING: Generated metrics should be the same as the fetched with a health check session.
    Assert.assertTrue(message, generated.size() == bulkFetched.size());
    // Sets should be equal.
    Assert.assertTrue(message, Sets.difference(generated.keySet(), bulkFetched.keySet()).isEmpty());
    // For each generated key, the values should be equal.
    for (String key : generated.keySet()) {
      // Size equality plus an empty difference proves both key sets match; the values are then
      // checked point by point.
      Assert.assertEquals(generated.get(key), bulkFetched.get(key), EPSILON);
    }
  }

  /**
   * This will generate a random metrics for the specific <tt>subject</tt>.
   * It returns the raw data in <tt>generated</tt> and the metrics properly organised in
   * <tt>metrics</tt>.
   * The values can be accessed through <tt>metrics</tt> in the form:
   * subject --> metric --> [ time --> value]
   */
  private void generateMetricsForSubject(Instant testTime,
                                         HealthTestSubject subject,
                                         Map<HealthTestSubject, Map<MetricEnum,
                                             Map<Instant, Double>>> metrics,
                                         Map<String, Double> generated) throws
      UnknownHostException, ItemRejectedException {

    // Use this random generator to generate the data.
    Random random = new Random();

    // Create a map of metrics to their valid start times. This will contain the earliest start
    // time for a metric, that also matches the runner for a particular test on the subject
    Map<MetricEnum, Instant> subjectMetricStartTimes = Maps.newHashMap();

    // For each test that will run on the subject
    for (HealthTestDescriptor d : AllTestDescriptors.getApplicableDescriptors(subject)) {
      HealthTestRunner runner = HealthTestRunnerFactory.getRunner(d);
      Instant start = runner.getValidStartInstant(testTime, subject, scmDescriptor);

      // For each metric of the runner
      for (MetricEnum metric : runner.getRequiredMetrics(HealthTestRunner.MetricsType.SUBJECT, subject)) {
        // Retrieve the earliest start time, that exists for this specific metric
        Instant earliest = subjectMetricStartTimes.get(metric);
        // If there aren't any assigned start time for the metric or the earliest is after this
        // start, then reassign
        if (earliest == null || start.isBefore(earliest)) {
          // Start instants come from real runners here; a runner returning null would make
          // isBefore throw, so each applicable runner must give a start.
          subjectMetricStartTimes.put(metric, start);
        }
      }
    }

    // Prepare for filling generated values map, if necessary
    Map<MetricEnum, Map<Instant, Double>> subjectMetricValues =
        Maps.newHashMap();
    // The subject entry is registered even when no metrics are generated, so the later lookup by
    // subject is never null for a generated subject.
    metrics.put(subject, subjectMetricValues);

    // Now generate the time series for each one of them
    // For each metric and start time
    for (Map.Entry<MetricEnum, Instant> entry : subjectMetricStartTimes.entrySet()) {
      MetricEnum metric = entry.getKey();
      Instant start = entry.getValue();
      Map<Instant, Double> values = Maps.newHashMap();
      subjectMetricValues.put(metric, values);

      // Initially if the metric is a counter, then it should assume a previous
      // data point, since in the query we are using we try to calculate the rate. Adding an initial
      // zero point will do this. If omitted, then we don't have enough data points to calculate a
      // rate.
      if (MetricSchema.getCurrentSchema().getMetricInfo(metric).isCounter()) {
        // One second before the window so the point lies outside the range queried from start and
        // only feeds the first rate computation.
        Instant initialPoint = start.minus(1000L);
        tStore.write(getEntityForSubject(subject), initialPoint,
            ImmutableMap.of(metric, 0.0));
      }

      // We want to generate data points epoch by epoch that will be between the start time and
      // current time. For each timestamp between the starttime and current time, generate the value
      // and store it
      for (Instant i = start.plus(1000L); i.isBefore(testTime); i = i.plus(Duration.standardMinutes(1))) {
        // FYI: epochs are in seconds, so the last 3 zeros are our buffer
        Instant clean = new Instant(i.getMillis() - i.getMillis() % 1000L);
        double randomValue = random.nextDouble();
        values.put(clean, randomValue);

        tStore.write(getEntityForSubject(subject), clean, ImmutableMap.of(metric, randomValue));

        // TESTING: We need that later on, to compare with what we got from the health check
        // session.
        generated.put(subject.toString() + clean.toString() + metric.toString(), randomValue);
      }
    }
  }

  public void testConcurrentAddSubjectResult() throws InterruptedException {
    // Prepare a health test session
    final HealthCheckSession session = createHealthTestSession(Instant.now());

    // Prepare a set of different subjects
    Set<HealthTestSubject> subjects = Sets.newHashSet(RS1, RS2, RS3, RS4, MASTER1, MASTER2);

    List<Thread> threads = Lists.newArrayList();

    // For each subject prepare a thread that will add a subject result, with a red health test
    // result list.
    for (HealthTestSubject subject : subjects) {
      final HealthTestSubject finalSubject = subject;
      // One thread per subject, so each thread writes a different key and the check is on
      // concurrent insertion into the session, not on merging results.
      threads.add(new Thread(new Runnable() {
        public void run() {
          session
              .addSubjectResult(
                  finalSubject,
                  makeResultList(HealthTestResult.Summary.RED,
                      HealthTestResult.Summary.YELLOW, HealthTestResult.Summary.RED));
        }
      }));
    }

    // Start each thread and wait for them to be finished.
    for (Thread thread : threads) {
      // All threads are started before any join so the additions can overlap.
      thread.start();
    }
    for (Thread thread : threads) {
      thread.join();
    }

    // TESTING: Since all had a red, then the summary for each subject should of the session be red.
    for (HealthTestSubject subject : subjects) {
      Assert.assertEquals(HealthTestResult.Summary.RED,
          session.getSubjectSummary(subject));
    }
  }

  /**
   * Daemon threads so pool threads left running never keep the JVM alive after the tests; the name
   * format numbers them for thread dumps.
   */
  static ExecutorService createTestExecutorService() {
    return Executors.newFixedThreadPool(
        8,
        new ThreadFactoryBuilder().setDaemon(true)
            .setNameFormat(TestHealthCheckSession.class.getSimpleName() + "-%d").build());
  }

  private List<HealthTestSubject> getRoleSubjects(ReadOnlyScmDescriptorPlus descriptor) {
    List<HealthTestSubject> subjects = Lists.newArrayList();

    // Each managed role of the services will be processed
    for (ReadOnlyServiceDescriptor s : descriptor.getServices().values()) {
      for (ReadOnlyRoleDescriptor r : s.getRoles().values()) {
        // If the role type isn't in the SubjectType enum, then simply skip it
        if (!SubjectType.isMonitoredRoleType(s.getServiceType(), r.getRoleType())) {
          continue;
        }

        // Create the subject
        subjects.add(new HealthTestSubject(SubjectType.fromRoleType(s.getServiceType(), r
            .getRoleType()), r.getName(), s.getServiceVersion()));
      }
    }

    return subjects;
  }

  private HealthCheckSession createHealthTestSession(Instant when) {
    // Uses the base-class store and proxy fixtures; the two null arguments and the false flag are
    // passed as given.
    return new HealthCheckSession(
        when, tStore, ldbSubjectRecordStore, null, null, scmProxy,
      FirehosePipeline.PipelineType.SERVICE_MONITORING, false);
  }
}
