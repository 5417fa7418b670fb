/*
 * Builds a HealthTimeTracker from the configuration singleton and feeds it three health-check
 * sessions, 100 ms apart, for one journal node subject whose only result is GREEN. It then forces
 * a flush and reads the HEALTH_GOOD and HEALTH_BAD series back from tStore. tStore and
 * ldbSubjectRecordStore are inherited from KaiserTestBase, and each session is built with
 * createPopulatedSession before the result is added and the tracker is updated.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.CMONConfiguration;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;

import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for HealthTimeTracker class. Lives here in order to take advantage of some of the
 * code in KaiserTestBase. Maybe it belongs in a "HealthTestingBase"...
 */
public class HealthTimeTrackerTest extends KaiserTestBase {

  /**
   * Tolerance for the double comparisons in the final assertions.
   */
  private static final double EPSILON = 1e-8;

  /* Tests that the tracker is writing correct good/bad values to tstore */
  @Test
  public void testHealthTimeTracker() {
    CMONConfiguration conf = CMONConfiguration.getSingleton();
    // Cache size, expiration, check interval and validity come from the configuration, so the
    // tracker runs with the same settings the configuration supplies at run time.
    HealthTimeTracker tracker = new HealthTimeTracker(tStore,
        conf.getMaxExpectedSubjects(),
        conf.getHealthTimeTrackerCacheExpiration(),
        conf.getHealthCheckInterval(),
        conf.getHealthCheckValidity());

    HealthTestSubject subject = new HealthTestSubject(
        MonitoringTypes.JOURNALNODE_SUBJECT_TYPE, "test-journalnode",
        CdhReleases.CDH5_0_0);

    // Entity with the same name as the subject; the read at the end of the test queries this
    // entity, so the assertions depend on the tracker's output landing under it.
    TimeSeriesMetadataStore.TimeSeriesEntity tsid = tStore.createTimeSeriesEntity(
        MonitoringTypes.JOURNALNODE_ENTITY_TYPE,
        "test-journalnode",
        ImmutableMap.of(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString(), "HDFS",
            MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString(), "NAMENODE"));

    // Ensure the health times are written out as they occur
    List<HealthTestResult> results = ImmutableList.<HealthTestResult>of(
        new HealthTestResult() {
          // Fixed result: journal node sync status, always GREEN and never suppressed, reused in
          // all three sessions.
          @Override
          public HealthTestDescriptor getTestDescriptor() {
            return HdfsTestDescriptors.JOURNAL_NODE_SYNC_STATUS;
          }

          @Override
          public Summary getTestSummary() {
            return Summary.GREEN;
          }

          @Override
          public String getTestResultExplanation() {
            return "Green!";
          }

          public NotificationProducer getNotificationProducer() {
            return getTestDescriptor();
          }

          @Override
          public boolean isSuppressed() {
            return false;
          }

          public boolean isSuppressible() {
            return true;
          }
        }
    );

    // The first session is taken at the current time; the later ones are 100 ms and 200 ms after
    // it.
    Instant instant = new Instant();
    HealthCheckSession session = createPopulatedSession(instant, tStore,
        ldbSubjectRecordStore, subject);
    session.addSubjectResult(subject, results);
    tracker.update(session);

    instant = instant.plus(100);
    session = createPopulatedSession(instant, tStore, ldbSubjectRecordStore, subject);
    session.addSubjectResult(subject, results);
    tracker.update(session);

    // Called between updates, so the third update comes after whatever this call flushed.
    tracker.flushIfNecessary();
    instant = instant.plus(100);
    session = createPopulatedSession(instant, tStore, ldbSubjectRecordStore, subject);
    session.addSubjectResult(subject, results);
    tracker.update(session);

    // Backdates the recorded last flush time by five minutes so the following flushIfNecessary
    // runs with the previous flush well in the past.
    tracker.setLastFlushTime(new Instant().minus(Duration.standardMinutes(5)));
    tracker.flushIfNecessary();

    // Here instant is start+200 ms, so the window runs from start to start+400 ms and covers all
    // three update times.
    Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> metrics =
        tStore.read(tsid, instant.minus(200), instant.plus(200),
            ImmutableSet.of(MetricEnum.HEALTH_GOOD, MetricEnum.HEALTH_BAD))
        .getResults();

    // Every result was GREEN, so the newest good value must be 1.0 and the newest bad value 0.0.
    Assert.assertEquals(1.0d, Iterables.getLast(metrics.get(MetricEnum.HEALTH_GOOD)).getValue(),
         EPSILON);
    Assert.assertEquals(0.0d, Iterables.getLast(metrics.get(MetricEnum.HEALTH_BAD)).getValue(),
        EPSILON);
  }
}
