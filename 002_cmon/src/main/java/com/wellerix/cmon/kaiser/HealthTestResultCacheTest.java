/*
 * Exercises HealthTestResultCache by optionally seeding its remembered results per subject,
 * feeding a new run's results through a HealthCheckSession, calling updateLastResults, and
 * counting what a registered listener receives. Each test keeps the same order: build the cache
 * with an event policy, register TestListener, optionally seed prior results with
 * addLastHealthResults, add the new results to a session, then update. The assertions fix which
 * changes the cache reports: a color change, a suppression change alone, a first result under each
 * policy, and duplicate subjects. They also fix the first-run flag and the previous and current
 * summaries that the listener sees across several runs.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.PollingScmProxy;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ScmDescriptor;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration.HealthEventGenerationPolicy;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.ImpalaQueryManager;
import com.wellerix.cmon.firehose.YarnApplicationManager;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.joda.time.Instant;
import org.junit.Test;

/**
 * Test that the HealthTestResultCache works correctly.
 */
public class HealthTestResultCacheTest extends KaiserTestBase {

  /**
   * Records what the cache reports. numTestsSeen adds up across every call, while the other three
   * fields keep only the values of the most recent update, so a test reading them sees the last
   * notification alone.
   */
  private static class TestListener implements HealthTestStateChangeListener {

    public int numTestsSeen = 0;
    public boolean isFirstRunEver = false;
    public HealthTestResult.Summary previousSummary = null;
    public HealthTestResult.Summary currentSummary = null;

    @Override
    public void testsChanged(HealthTestResultsUpdate update)
        throws IOException {
      // Summing result counts rather than counting calls means assertions measure reported
      // results, not notifications: one update with 1000 results and 1000 updates with one result
      // each both give 1000.
      numTestsSeen += update.getCurrentResults().size();
      isFirstRunEver = update.isFirstRunEver();
      previousSummary = update.getPreviousSummary();
      currentSummary = update.getCurrentSummary();
    }
  }

  /**
   * A very simple health test for this test.
   */
  private static final class MyTestResult extends MockHealthTestResult {

    /**
     * Every result built here uses the same test descriptor and an empty second argument, so a
     * before and an after result for one subject refer to the same health test and differ only in
     * summary or suppression state.
     */
    public MyTestResult(HealthTestResult.Summary summary) {
      super(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING, "", summary);
    }

    /**
     * Variant that also sets the suppression state, used to show that a suppression change alone
     * is reported.
     */
    public MyTestResult(HealthTestResult.Summary summary,
        boolean suppressionState) {
      super(HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING, "", summary,
          suppressionState);
    }
  }

  /**
   * Session for one run whose stores and managers are Mockito mocks, stamped with the current
   * instant; only the SCM proxy is supplied by the test. Tests that simulate several runs build a
   * new one per run.
   */
  static class MyHealthCheckSession extends HealthCheckSession {
    public MyHealthCheckSession(PollingScmProxy scmProxy) {
      super(new Instant(), mock(TimeSeriesStore.class),
          mock(LDBSubjectRecordStore.class), mock(ImpalaQueryManager.class),
          mock(YarnApplicationManager.class), scmProxy,
          FirehosePipeline.PipelineType.SERVICE_MONITORING, false);
    }
  }

  /**
   * Test that when the same test results are seen for MANY subjects, that the
   * state change listener is notified once per subject.
   */
  @Test
  public void testAllSubjectsResultsConsidered() {
    HealthTestResultCache cache = new HealthTestResultCache(
        HealthEventGenerationPolicy.BAD);

    // Create a bunch of subjects.
    List<HealthTestSubject> subjects = Lists.newArrayListWithCapacity(1000);
    // Subjects differ only by context name, dummyContext0 through dummyContext999, so each is
    // tracked separately, which the final count of 1000 relies on.
    for (int i = 0; i < 1000; i++) {
      subjects.add(new HealthTestSubject(MonitoringTypes.DATANODE_SUBJECT_TYPE,
          "dummyContext" + i, CdhReleases.CDH3_0_0));
    }
    // A read-only wrapper over a mocked ScmDescriptor; the same instance is returned by the proxy
    // and passed to updateLastResults.
    ReadOnlyScmDescriptorPlus scmDescriptor = new ReadOnlyScmDescriptorPlus(
        mock(ScmDescriptor.class));

    MyTestResult before = new MyTestResult(HealthTestResult.Summary.RED);
    MyTestResult after = new MyTestResult(HealthTestResult.Summary.GREEN);

    // This set of results will represent past values for all the subjects.
    List<HealthTestResult> testResultsBefore = Lists.newArrayList();
    testResultsBefore.add(before);

    TestListener listener = new TestListener();
    cache.addStateChangeListener(listener);
    for (HealthTestSubject subject : subjects) {
      // Seeding happens after the listener is registered, yet the final assertion counts
      // everything the listener ever saw, so these calls must report nothing for the count to
      // equal 1000.
      cache.addLastHealthResults(subject, testResultsBefore);
    }

    PollingScmProxy proxy = mock(PollingScmProxy.class);
    // The session reads the SCM descriptor through this stubbed proxy.
    when(proxy.getScmDescriptor()).thenReturn(scmDescriptor);
    MyHealthCheckSession session = new MyHealthCheckSession(proxy);

    List<HealthTestResult> testResultsAfter = Lists.newArrayList();
    testResultsAfter.add(after);

    for (HealthTestSubject subject : subjects) {
      // The same one-element list is shared by every subject; only the subject key differs.
      session.addSubjectResult(subject, testResultsAfter);
    }
    cache.updateLastResults(session, scmDescriptor);
    // Each subject goes from RED to GREEN with one result, so 1000 subjects give 1000 counted
    // results.
    assertEquals(subjects.size(), listener.numTestsSeen);
  }

  @Test
  public void testUpdateLastResults() {
    HealthTestResultCache cache = new HealthTestResultCache(
        HealthEventGenerationPolicy.BAD);

    HealthTestSubject mySubject = new HealthTestSubject(
        MonitoringTypes.DATANODE_SUBJECT_TYPE, "dummyContext",
        CdhReleases.CDH3_0_0);

    ReadOnlyScmDescriptorPlus scmDescriptor = new ReadOnlyScmDescriptorPlus(
        mock(ScmDescriptor.class));
    PollingScmProxy proxy = mock(PollingScmProxy.class);
    when(proxy.getScmDescriptor()).thenReturn(scmDescriptor);
    MyHealthCheckSession session = new MyHealthCheckSession(proxy);

    MyTestResult before = new MyTestResult(HealthTestResult.Summary.RED);

    TestListener listener = new TestListener();
    cache.addStateChangeListener(listener);
    List<HealthTestResult> testResultsBefore = Lists.newArrayList();
    testResultsBefore.add(before);
    // Seed RED as this subject's last result, so the GREEN run below is compared against it.
    cache.addLastHealthResults(mySubject, testResultsBefore);
    MyTestResult after = new MyTestResult(HealthTestResult.Summary.GREEN);
    List<HealthTestResult> testResultsAfter = Lists.newArrayList();
    testResultsAfter.add(after);
    session.addSubjectResult(mySubject, testResultsAfter);
    cache.updateLastResults(session, scmDescriptor);
    // One test result for one subject changed color, so exactly one result is counted.
    assertEquals(1, listener.numTestsSeen);
  }

  @Test
  public void testUpdateLastResultsNoChange() {
    HealthTestResultCache cache = new HealthTestResultCache(
        HealthEventGenerationPolicy.BAD);

    HealthTestSubject mySubject = new HealthTestSubject(
        MonitoringTypes.DATANODE_SUBJECT_TYPE, "dummyContext",
        CdhReleases.CDH3_0_0);

    ReadOnlyScmDescriptorPlus scmDescriptor = new ReadOnlyScmDescriptorPlus(
        mock(ScmDescriptor.class));
    PollingScmProxy proxy = mock(PollingScmProxy.class);
    when(proxy.getScmDescriptor()).thenReturn(scmDescriptor);
    MyHealthCheckSession session = new MyHealthCheckSession(proxy);

    MyTestResult before = new MyTestResult(HealthTestResult.Summary.RED);

    TestListener listener = new TestListener();
    cache.addStateChangeListener(listener);
    List<HealthTestResult> testResultsBefore = Lists.newArrayList();
    testResultsBefore.add(before);
    cache.addLastHealthResults(mySubject, testResultsBefore);
    MyTestResult after = new MyTestResult(HealthTestResult.Summary.RED);
    List<HealthTestResult> testResultsAfter = Lists.newArrayList();
    testResultsAfter.add(after);
    session.addSubjectResult(mySubject, testResultsAfter);
    cache.updateLastResults(session, scmDescriptor);
    // Same RED summary before and after with nothing else changed, so the cache reports nothing.
    assertEquals(0, listener.numTestsSeen);
  }

  @Test
  public void testUpdateLastResultsSuppressionChanged() {
    HealthTestResultCache cache = new HealthTestResultCache(
        HealthEventGenerationPolicy.BAD);

    HealthTestSubject mySubject = new HealthTestSubject(
        MonitoringTypes.DATANODE_SUBJECT_TYPE, "dummyContext",
        CdhReleases.CDH4_0_0);

    ReadOnlyScmDescriptorPlus scmDescriptor = new ReadOnlyScmDescriptorPlus(
        mock(ScmDescriptor.class));
    PollingScmProxy proxy = mock(PollingScmProxy.class);
    when(proxy.getScmDescriptor()).thenReturn(scmDescriptor);
    MyHealthCheckSession session = new MyHealthCheckSession(proxy);

    MyTestResult before = new MyTestResult(HealthTestResult.Summary.RED, false);

    TestListener listener = new TestListener();
    cache.addStateChangeListener(listener);
    List<HealthTestResult> testResultsBefore = Lists.newArrayList();
    testResultsBefore.add(before);
    cache.addLastHealthResults(mySubject, testResultsBefore);
    // The summary stays RED but suppression flips from false to true; the expected count of 1
    // shows that a suppression change alone is reported.
    MyTestResult after = new MyTestResult(HealthTestResult.Summary.RED, true);
    List<HealthTestResult> testResultsAfter = Lists.newArrayList();
    testResultsAfter.add(after);
    session.addSubjectResult(mySubject, testResultsAfter);
    cache.updateLastResults(session, scmDescriptor);
    assertEquals(1, listener.numTestsSeen);
  }

  /**
   * Runs one cold-cache case. Nothing is seeded, so the session's result is the first the cache
   * has seen for the subject, and the count shows whether the policy reports that first result. A
   * fresh cache and listener per call keep the two cases in each caller independent.
   */
  private void testUpdateLastResultsColdCache(
      HealthEventGenerationPolicy policy, HealthTestResult.Summary color,
      int expectedTests, int expectedSummaries) {
    HealthTestResultCache cache = new HealthTestResultCache(policy);

    HealthTestSubject mySubject = new HealthTestSubject(
        MonitoringTypes.DATANODE_SUBJECT_TYPE, "dummyContext",
        CdhReleases.CDH3_0_0);

    ReadOnlyScmDescriptorPlus scmDescriptor = new ReadOnlyScmDescriptorPlus(
        mock(ScmDescriptor.class));
    PollingScmProxy proxy = mock(PollingScmProxy.class);
    when(proxy.getScmDescriptor()).thenReturn(scmDescriptor);
    MyHealthCheckSession session = new MyHealthCheckSession(proxy);

    TestListener listener = new TestListener();
    cache.addStateChangeListener(listener);
    // The single result carries the color under test.
    MyTestResult result = new MyTestResult(color);
    List<HealthTestResult> testResults = Lists.newArrayList();
    testResults.add(result);
    session.addSubjectResult(mySubject, testResults);
    cache.updateLastResults(session, scmDescriptor);
    assertEquals(expectedTests, listener.numTestsSeen);
  }

  @Test
  public void testCodeCacheBadPolicy() {
    // Under BAD a first GREEN result is not reported, while a first RED one is.
    testUpdateLastResultsColdCache(HealthEventGenerationPolicy.BAD,
        HealthTestResult.Summary.GREEN, 0, 0);
    testUpdateLastResultsColdCache(HealthEventGenerationPolicy.BAD,
        HealthTestResult.Summary.RED, 1, 1);
  }

  @Test
  public void testCodeCacheNonePolicy() {
    // Under NONE no first result is reported, whether YELLOW or RED.
    testUpdateLastResultsColdCache(HealthEventGenerationPolicy.NONE,
        HealthTestResult.Summary.YELLOW, 0, 0);
    testUpdateLastResultsColdCache(HealthEventGenerationPolicy.NONE,
        HealthTestResult.Summary.RED, 0, 0);
  }

  @Test
  public void testCodeCacheAllPolicy() {
    // Under ALL a first result is reported whatever its color.
    testUpdateLastResultsColdCache(HealthEventGenerationPolicy.ALL,
        HealthTestResult.Summary.GREEN, 1, 1);
    testUpdateLastResultsColdCache(HealthEventGenerationPolicy.ALL,
        HealthTestResult.Summary.RED, 1, 1);
  }

  @Test
  public void testUpdateLastResultsNotSeenGoodSummary() {
    // Same situation as the BAD and GREEN cold-cache case, written as a standalone test: an unseen
    // subject whose first result is GREEN yields nothing.
    HealthTestResultCache cache = new HealthTestResultCache(
        HealthEventGenerationPolicy.BAD);

    HealthTestSubject mySubject = new HealthTestSubject(
        MonitoringTypes.DATANODE_SUBJECT_TYPE, "dummyContext",
        CdhReleases.CDH3_0_0);

    ReadOnlyScmDescriptorPlus scmDescriptor = new ReadOnlyScmDescriptorPlus(
        mock(ScmDescriptor.class));
    PollingScmProxy proxy = mock(PollingScmProxy.class);
    when(proxy.getScmDescriptor()).thenReturn(scmDescriptor);
    MyHealthCheckSession session = new MyHealthCheckSession(proxy);

    TestListener listener = new TestListener();
    cache.addStateChangeListener(listener);
    MyTestResult result = new MyTestResult(HealthTestResult.Summary.GREEN);
    List<HealthTestResult> testResults = Lists.newArrayList();
    testResults.add(result);
    session.addSubjectResult(mySubject, testResults);
    cache.updateLastResults(session, scmDescriptor);
    assertEquals(0, listener.numTestsSeen);
  }

  /**
   * Duplicate test subjects and ids should not cause the cache to trigger an
   * edge twice.
   */
  @Test
  public void testDuplicateTestSubjectsAndIds() {
    HealthTestResultCache cache = new HealthTestResultCache(
        HealthEventGenerationPolicy.BAD);

    // Two identical subjects
    HealthTestSubject subject1 = new HealthTestSubject(
        MonitoringTypes.DATANODE_SUBJECT_TYPE, "test", CdhReleases.CDH3_0_0);
    // Built separately but with the same type, name and release as subject1.
    HealthTestSubject subject2 = new HealthTestSubject(
        MonitoringTypes.DATANODE_SUBJECT_TYPE, "test", CdhReleases.CDH3_0_0);

    PollingScmProxy proxy = mock(PollingScmProxy.class);
    when(proxy.getScmDescriptor()).thenReturn(this.scmDescriptor);
    MyHealthCheckSession session = new MyHealthCheckSession(proxy);
    ReadOnlyScmDescriptorPlus scmDescriptor = new ReadOnlyScmDescriptorPlus(
        mock(ScmDescriptor.class));
    TestListener listener = new TestListener();
    cache.addStateChangeListener(listener);
    MyTestResult after = new MyTestResult(HealthTestResult.Summary.RED);
    List<HealthTestResult> testResults = Lists.newArrayList();
    testResults.add(after);
    session.addSubjectResult(subject1, testResults);
    // The same results list is added under both subjects.
    session.addSubjectResult(subject2, testResults);
    cache.updateLastResults(session, scmDescriptor);
    // Only one result is counted, so the two identical subjects carrying the same test are treated
    // as one and trigger a single edge.
    assertEquals(1, listener.numTestsSeen);
  }

  /**
   * Test that the 'first run' flag is properly set in the event
   */
  @Test
  public void testFirstRunFlagProperlySetOnNone() {
    // With NONE, the first RED run below adds nothing to numTestsSeen, which is why the count
    // after the second run is 1.
    HealthTestResultCache cache = new HealthTestResultCache(
        HealthEventGenerationPolicy.NONE);

    HealthTestSubject subject1 = new HealthTestSubject(
        MonitoringTypes.DATANODE_SUBJECT_TYPE, "test", CdhReleases.CDH3_0_0);

    PollingScmProxy proxy = mock(PollingScmProxy.class);
    when(proxy.getScmDescriptor()).thenReturn(this.scmDescriptor);
    MyHealthCheckSession session = new MyHealthCheckSession(proxy);

    ReadOnlyScmDescriptorPlus scmDescriptor = new ReadOnlyScmDescriptorPlus(
        mock(ScmDescriptor.class));
    TestListener listener = new TestListener();
    cache.addStateChangeListener(listener);

    MyTestResult before = new MyTestResult(HealthTestResult.Summary.RED);

    List<HealthTestResult> testResultsBefore = Lists.newArrayList();
    testResultsBefore.add(before);
    session.addSubjectResult(subject1, testResultsBefore);

    // First run on an empty cache, which this policy does not report.
    cache.updateLastResults(session, scmDescriptor);

    MyTestResult now = new MyTestResult(HealthTestResult.Summary.GREEN);

    // A fresh session per run, since each session carries only that run's subject results.
    session = new MyHealthCheckSession(proxy);
    List<HealthTestResult> testResultsMiddle = Lists.newArrayList();
    testResultsMiddle.add(now);
    session.addSubjectResult(subject1, testResultsMiddle);
    cache.updateLastResults(session, scmDescriptor);

    // Trace: run one (RED) contributes 0 and run two (GREEN) contributes 1. The second run's
    // update is not flagged as the first run ever, and its previous summary is null even though
    // run one saw RED.
    assertEquals(1L, listener.numTestsSeen);
    assertFalse(listener.isFirstRunEver);
    assertEquals(null, listener.previousSummary);
    assertEquals(HealthTestResult.Summary.GREEN, listener.currentSummary);

    MyTestResult after = new MyTestResult(HealthTestResult.Summary.RED);

    session = new MyHealthCheckSession(proxy);
    List<HealthTestResult> testResultsAfter = Lists.newArrayList();
    testResultsAfter.add(after);
    session.addSubjectResult(subject1, testResultsAfter);
    cache.updateLastResults(session, scmDescriptor);

    // Run three (RED) adds one more result, giving 2, and the previous summary is now run two's
    // GREEN.
    assertEquals(2L, listener.numTestsSeen);
    assertFalse(listener.isFirstRunEver);
    assertEquals(HealthTestResult.Summary.GREEN, listener.previousSummary);
    assertEquals(HealthTestResult.Summary.RED, listener.currentSummary);
  }

  /**
   * Test that the 'first run' flag is properly set in the event
   */
  @Test
  public void testFirstRunFlagProperlySet() {
    // ALL reports the very first result, so the first update itself carries the first-run flag.
    HealthTestResultCache cache = new HealthTestResultCache(
        HealthEventGenerationPolicy.ALL);

    HealthTestSubject subject1 = new HealthTestSubject(
        MonitoringTypes.DATANODE_SUBJECT_TYPE, "test", CdhReleases.CDH3_0_0);

    PollingScmProxy proxy = mock(PollingScmProxy.class);
    when(proxy.getScmDescriptor()).thenReturn(this.scmDescriptor);
    MyHealthCheckSession session = new MyHealthCheckSession(proxy);

    ReadOnlyScmDescriptorPlus scmDescriptor = new ReadOnlyScmDescriptorPlus(
        mock(ScmDescriptor.class));
    TestListener listener = new TestListener();
    cache.addStateChangeListener(listener);

    MyTestResult before = new MyTestResult(HealthTestResult.Summary.GREEN);

    List<HealthTestResult> testResultsBefore = Lists.newArrayList();
    testResultsBefore.add(before);
    session.addSubjectResult(subject1, testResultsBefore);

    cache.updateLastResults(session, scmDescriptor);

    // Run one (GREEN) on an empty cache gives one result, flagged as the first run ever, with no
    // previous summary.
    assertEquals(listener.numTestsSeen, 1L);
    assertTrue(listener.isFirstRunEver);
    assertEquals(null, listener.previousSummary);
    assertEquals(HealthTestResult.Summary.GREEN, listener.currentSummary);

    MyTestResult unknown = new MyTestResult(HealthTestResult.Summary.RED);

    session = new MyHealthCheckSession(proxy);
    List<HealthTestResult> testUnknownResults = Lists.newArrayList();
    testUnknownResults.add(unknown);
    session.addSubjectResult(subject1, testUnknownResults);
    cache.updateLastResults(session, scmDescriptor);

    // Run two (RED) brings the count to 2, the flag clears, and the previous summary is run one's
    // GREEN.
    assertEquals(listener.numTestsSeen, 2L);
    assertFalse(listener.isFirstRunEver);
    assertEquals(HealthTestResult.Summary.GREEN,
        listener.previousSummary);
    assertEquals(HealthTestResult.Summary.RED, listener.currentSummary);
  }
}
