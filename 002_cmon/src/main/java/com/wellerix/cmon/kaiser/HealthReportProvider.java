package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyConfigDescriptorPlusImpl;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.protocol.firehose.nozzle.util.AvroHealthUtil;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroHealthReports;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.JodaUtil;
import com.wellerix.enterprise.SupportedLocale;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides health reports.
 */
public class HealthReportProvider {
  private static Logger LOG = LoggerFactory.getLogger(HealthReportProvider.class);

  /**
   * Repeated "no result time" messages from getHealthReport are logged at most once per 30
   * minutes; failedSnaps still counts every miss.
   */
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  private final PollingScmProxy scmProxy;
  private final TimeSeriesStore metricStore;
  private final LDBSubjectRecordStore subjectStore;
  private final ExecutorService executor;
  private final FirehosePipeline.PipelineType pipelineType;
  private final ImpalaQueryManager impalaQueryManager;
  private final YarnApplicationManager yarnApplicationManager;
  /**
   * Counts single-subject calls that found no health history and fell back to the requested
   * instant.
   */
  protected final AtomicLong failedSnaps = new AtomicLong();

  /**
   * executor may be null for getHealthReport, which passes null to fetchDataForSubject;
   * getHealthReports needs it for parallel fetch and invokeAll.
   */
  public HealthReportProvider(TimeSeriesStore metricStore,
      LDBSubjectRecordStore subjectStore,
      ImpalaQueryManager impalaQueryManager,
      YarnApplicationManager yarnApplicationManager,
      PollingScmProxy scmProxy,
      ExecutorService executor,
        CMONConfiguration conf, FirehosePipeline.PipelineType pipelineType) {
    Preconditions.checkNotNull(scmProxy);
    Preconditions.checkNotNull(metricStore);
    Preconditions.checkNotNull(subjectStore);
    Preconditions.checkNotNull(conf);
    Preconditions.checkNotNull(pipelineType);
    this.scmProxy = scmProxy;
    this.metricStore = metricStore;
    this.subjectStore = subjectStore;
    this.executor = executor;
    this.pipelineType = pipelineType;
    this.impalaQueryManager = impalaQueryManager;
    this.yarnApplicationManager = yarnApplicationManager;
  }

  /**
   * Runs every subject's tests against one shared instant and session. Failures are logged, not
   * thrown, so callers may get an empty or partial report list.
   */
  public AvroHealthReports getHealthReports(List<HealthTestSubject> subjects,
      Instant instant, final String locale, final boolean currentMode) {
    Preconditions.checkNotNull(subjects);
    Preconditions.checkNotNull(instant);
    Preconditions.checkNotNull(locale);

    // Snap the instant to the most recent run of all health history records.
    Instant testInstant = instant;
    // The shared instant becomes the earliest subject result time that is earlier than instant.
    // Example: for results at 10:00 and 9:55 with instant 10:05,
    // the result is 9:55 whatever the iteration order. Subjects with no history or with a result at
    // or after instant leave it unchanged.
    for (HealthTestSubject subject : subjects) {
      Instant mostRecentResultInstant =
          HealthTestExecutionUtils.findMostRecentHealthResultTime(subjectStore,
          subject, instant);
      // If no health tests have run for the subject, the result time is null
      if (mostRecentResultInstant != null &&
          mostRecentResultInstant.isBefore(testInstant)) {
        testInstant = mostRecentResultInstant;
      }
    }
    if (LOG.isTraceEnabled()) {
      LOG.trace("getHealthReports at {}. Snap to {}.", new Object[] {
          JodaUtil.FORMATTER.print(instant), JodaUtil.FORMATTER.print(testInstant)
        });
    }
    AvroHealthReports avroReports = new AvroHealthReports();
    List<AvroHealthReport> reports =
      Lists.newArrayList();
    // The list is attached before filling, so an early return or a caught exception still yields a
    // valid, possibly empty, reports object.
    avroReports.setHealthReports(reports);

    try {
      // Get the ConfigDescriptor, exit early if none.
      final ReadOnlyScmDescriptorPlus scmDescriptor = scmProxy.getScmDescriptor();
      final ReadOnlyConfigDescriptor configDescriptor =
          getConfigDescriptor(scmDescriptor, testInstant, currentMode);
      if (configDescriptor == null) {
        LOG.error("Unable to fetch config descriptor for health report.");
        return avroReports;
      }

      // Set up a session for all tests to run for this set of subjects
      final HealthCheckSession session =
          new HealthCheckSession(testInstant, metricStore, subjectStore,
              impalaQueryManager, yarnApplicationManager, scmProxy, pipelineType, false);

      // Fetch data for all subjects, in parallel
      final ReadOnlyConfigDescriptorPlusImpl safeConfigDescriptor =
          new ReadOnlyConfigDescriptorPlusImpl(configDescriptor);
      // Data for all subjects is fetched before any test runs; the test callables only read from
      // the shared session.
      session.fetchDataForSubjects(subjects, safeConfigDescriptor, executor);

      // Run all tests and generate reports
      List<Callable<AvroHealthReport>> runAllSubjectTestsCallableList =
          new ArrayList<Callable<AvroHealthReport>>(subjects.size());
      for (final HealthTestSubject subject : subjects) {
        // Each callable runs on a pooled thread, so the locale and mode are set per task.
        runAllSubjectTestsCallableList.add(new Callable<AvroHealthReport>() {
          @Override
          public AvroHealthReport call() {
            SupportedLocale oldLocale = Translator.getThreadLocale();
            try {
              Translator.setLocale(locale);
              Translator.setCurrentMode(currentMode);
              HealthTestExecutionUtils.runAllTestsOnSubject(session, subject,
                  safeConfigDescriptor, scmDescriptor);
              return createReport(session, subject);
            } finally {
              // The thread's locale and mode are restored so a pooled thread does not carry them
              // into unrelated work. The mode resets to true regardless of its earlier value.
              Translator.setThreadLocale(oldLocale);
              Translator.setCurrentMode(true);
            }
          }
        });
      }
      // invokeAll blocks until every task finishes, and its futures keep task order, so reports
      // line up with subjects.
      List<Future<AvroHealthReport>> healthReportFutures =
          executor.invokeAll(runAllSubjectTestsCallableList);
      for (Future<AvroHealthReport> reportFuture : healthReportFutures) {
        // One failing subject aborts the loop. Reports gathered before it stay in the result;
        // later ones are dropped.
        reports.add(reportFuture.get());
      }
    } catch (InterruptedException e) {
      // The interrupt flag is not restored here, and whatever reports were gathered are returned.
      LOG.error("Unexpected interruption:", e);
    } catch (ExecutionException e) {
      // Can throw from runAllTestsOnSubject
      LOG.error("Unexpected execution error:", e);
    }

    return avroReports;
  }

  /**
   * Generate results and report for a single subject
   *
   * @param subject Subject to find health data
   * @param instant Instant from which to find health data
   *
   * @return AvroHealthReport with test results and summary
   */
  public AvroHealthReport getHealthReport(HealthTestSubject subject,
      Instant instant, boolean currentMode) {
    // Snap the instant to the most recent history record.
    Instant testInstant =
        HealthTestExecutionUtils.findMostRecentHealthResultTime(
            subjectStore, subject, instant);

    // If no health tests have run for the subject, the result time is null
    if (testInstant == null) {
      THROTTLED_LOG.info("Unable to get most recent health result time for "
          + subject.getContextKey() + ".");
      // Falls back to the requested instant so the tests still run when no history exists.
      testInstant = instant;
      failedSnaps.incrementAndGet();
    }

    final HealthCheckSession session =
        new HealthCheckSession(testInstant, metricStore, subjectStore,
            impalaQueryManager, yarnApplicationManager,  scmProxy, pipelineType, false);

    try {
      // Get the ConfigDescriptor, exit early if none
      final ReadOnlyScmDescriptorPlus scmDescriptor = scmProxy.getScmDescriptor();
      final ReadOnlyConfigDescriptor configDescriptor =
          getConfigDescriptor(scmDescriptor, testInstant, currentMode);
      if (configDescriptor == null) {
        LOG.error("Unable to fetch config descriptor for health report.");
        // This still returns a report from the empty session instead of null.
        return createReport(session, subject);
      }

      // Create and populate results for tests of this subject type
      final ReadOnlyConfigDescriptorPlusImpl safeConfigDescriptor =
          new ReadOnlyConfigDescriptorPlusImpl(configDescriptor);
      // Passes the raw descriptor and no executor, so the fetch runs on the calling thread, unlike
      // the batch path.
      session.fetchDataForSubject(subject, configDescriptor, null);
      HealthTestExecutionUtils.runAllTestsOnSubject(session, subject,
          safeConfigDescriptor, scmDescriptor);
    } catch (InterruptedException e) {
      LOG.error("Unexpected interruption:", e);
    } catch (ExecutionException e) {
      // Can throw from runAllTestsOnSubject
      LOG.error("Unexpected execution error:", e);
    }

    // Any failure above still yields a report built from whatever the session holds.
    return createReport(session, subject);
  }

  private ReadOnlyConfigDescriptor getConfigDescriptor(
      ReadOnlyScmDescriptorPlus scmDescriptor, Instant testInstant,
      boolean currentMode) {
    // In current mode the live SCM descriptor is used; otherwise the configuration as of
    // testInstant is fetched, which may be null.
    if (currentMode) {
      return scmDescriptor;
    }

    return scmProxy.getConfigDescriptor(testInstant);
  }

  private AvroHealthReport createReport(HealthCheckSession session,
      HealthTestSubject subject) {
    return AvroHealthUtil.toAvroHealthReport(
        session.getSubjectResults(subject),
        session.getSubjectSummary(subject));
  }
}
