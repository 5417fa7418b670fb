/*
 * Checks that YarnPollingUtilities turns two polled sources into AvroYarnApplicationDetails: a
 * ResourceManager application record, and a JobHistoryServer job record built from details,
 * counters and configuration. Each test fills its input through a private factory with distinct
 * values per field, runs the conversion, and compares fields one at a time, so a swapped mapping
 * fails. The RM test also checks that a zero finish time becomes a null end time. The job test
 * checks that RM-only fields stay null while the MR2 data holds the flattened counters and the
 * configuration.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo;
import com.wellerix.cmf.cdhclient.common.yarn.ResourceManagerPolledAppInfo;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplication;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.cmon.firehose.polling.yarn.YarnPollingUtilities;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import org.junit.Assert;
import org.junit.Test;

/**
 * Tests for {@link YarnPollingUtilities}
 */
public class TestYarnPollingUtilities {

  /**
   * Passed as the service name to both conversions and expected back unchanged from
   * getServiceName.
   */
  private static final String SERVICE_NAME_YARN = "yarn";
  /**
   * Passed as the third argument of appToAvroYarnApplicationDetails; the test expects it back from
   * getRmHttpAddress, so that argument becomes the RM HTTP address field.
   */
  private static final String RM_ROLE_NAME = "resourceManager";

  /**
   * Gives each field a different placeholder value, so an assertion can only pass if that field is
   * mapped from its own source. finishedTime is nonzero here because zero is handled as a special
   * case later.
   */
  private ResourceManagerPolledAppInfo.Application makeApplication() {
    ResourceManagerPolledAppInfo.Application app = new ResourceManagerPolledAppInfo.Application();
    app.amContainerLogs = "a";
    app.amHostHttpAddress = "b";
    app.clusterId = 1L;
    app.elapsedTime = 2L;
    app.finalStatus = "c";
    app.finishedTime = 3L;
    app.id = "d";
    app.name = "e";
    app.progress = 4.0;
    app.queue = "f";
    app.startedTime = 5L;
    app.state = "g";
    app.trackingUI = "h";
    app.trackingUrl = "i";
    app.user = "j";
    app.diagnostics = "killed by user";
    // A comma-separated tag string; the conversion is expected to split it into the ordered list
    // [oozie-app1, hive-app2].
    app.applicationTags = "oozie-app1,hive-app2";
    app.vcoreSeconds = 123L;
    app.memorySeconds = 456L;
    app.allocatedMB = 10;
    app.allocatedVCores = 1;
    app.runningContainers = 3;
    return app;
  }

  @Test
  public void testAppToAvroYarnApplicationDetails() {
    ResourceManagerPolledAppInfo.Application app = makeApplication();
    AvroYarnApplicationDetails ad = YarnPollingUtilities.appToAvroYarnApplicationDetails(app, SERVICE_NAME_YARN, RM_ROLE_NAME);
    AvroYarnApplication aya = ad.getApplication();

    // Source and target names differ: finishedTime maps to end time, finalStatus to final
    // application status, queue to pool, and state to RM app state.
    Assert.assertEquals(app.finishedTime, aya.getEndTimeMs());
    Assert.assertEquals(app.finalStatus, aya.getFinalApplicationStatus());
    Assert.assertEquals(app.id, aya.getId());
    Assert.assertEquals(app.name, aya.getName());
    Assert.assertEquals(app.progress, aya.getProgress());
    Assert.assertEquals(app.queue, aya.getPool());
    Assert.assertEquals(app.state, aya.getRmAppState());
    Assert.assertEquals(SERVICE_NAME_YARN, aya.getServiceName());
    Assert.assertEquals(app.startedTime, aya.getStartTimeMs());
    Assert.assertEquals(app.user, aya.getUser());
    Assert.assertEquals(app.amHostHttpAddress, aya.getAmHostHttpAddress());
    Assert.assertEquals(RM_ROLE_NAME, aya.getRmHttpAddress());
    // Diagnostics are read from the details wrapper, not from the AvroYarnApplication inside it.
    Assert.assertEquals(app.diagnostics, ad.getDiagnostics());
    Assert.assertEquals(ImmutableList.of("oozie-app1", "hive-app2"),
        aya.getApplicationTags());
    Assert.assertEquals(app.vcoreSeconds, aya.getAllocatedVcoreSeconds());
    Assert.assertEquals(app.memorySeconds, aya.getAllocatedMemorySeconds());
    Assert.assertEquals(app.allocatedMB, aya.getAllocatedMB());
    Assert.assertEquals(app.allocatedVCores, aya.getAllocatedVCores());
    Assert.assertEquals(app.runningContainers, aya.getRunningContainers());

    // The RM path has no MapReduce job state, so this stays null; the job-history test below
    // expects the opposite split.
    Assert.assertNull(aya.getJobState());

    // Special case, end time should be converted to null if it's missing
    app.finishedTime = 0L;
    // Converts the same app again after zeroing finishedTime, and checks only the end time; the
    // other fields are unchanged from the first conversion.
    aya = YarnPollingUtilities.appToAvroYarnApplicationDetails(app, SERVICE_NAME_YARN, RM_ROLE_NAME).getApplication();
    Assert.assertNull(aya.getEndTimeMs());
  }

  /**
   * Fills the JobHistoryServer job details with distinct values: counts and totals for maps and
   * reduces, average phase times, and per-outcome attempt counts.
   */
  private JobHistoryServerPolledJobInfo.JobDetails createDummyDetails() {
    JobHistoryServerPolledJobInfo.JobDetails jd = new JobHistoryServerPolledJobInfo.JobDetails();
    jd.finishTime = 1L;
    jd.id = "a";
    jd.mapsCompleted = 2;
    jd.mapsTotal = 3;
    jd.name = "b";
    jd.queue = "c";
    jd.reducesCompleted = 4;
    jd.reducesTotal = 5;
    jd.startTime = 6L;
    jd.state = "d";
    jd.user = "e";

    jd.avgMapTime = 7L;
    jd.avgMergeTime = 8L;
    jd.avgReduceTime = 9L;
    jd.avgShuffleTime = 10L;
    jd.failedMapAttempts = 11;
    jd.failedReduceAttempts = 12;
    jd.killedMapAttempts = 13;
    jd.killedReduceAttempts = 14;
    jd.successfulMapAttempts = 15;
    jd.successfulReduceAttempts = 16;
    return jd;
  }

  /**
   * Builds 2 counter groups of 3 counters each, named group<i>counter<j>, with total and map
   * values j and reduce value 0. After flattening, these give the 6 counters the job test expects.
   * The id is copied from the details so both parts describe the same job.
   */
  private JobHistoryServerPolledJobInfo.JobCounters createDummyCounters(
      JobHistoryServerPolledJobInfo.JobDetails jd) {
    JobHistoryServerPolledJobInfo.JobCounters jc =
        new JobHistoryServerPolledJobInfo.JobCounters();
    jc.id = jd.id;
    jc.counterGroup = Lists.newArrayList();
    for (int i = 0; i < 2; i++) {
      JobHistoryServerPolledJobInfo.JobCounterGroup cg = new JobHistoryServerPolledJobInfo.JobCounterGroup();
      cg.counterGroupName = "group" + i;
      cg.counter = Lists.newArrayList();
      for (int j = 0; j < 3; j++) {
        JobHistoryServerPolledJobInfo.JobCounter c = new JobHistoryServerPolledJobInfo.JobCounter();
        c.name = "group" + i + "counter" + j;
        c.totalCounterValue = (long) j;
        c.mapCounterValue = (long) j;
        c.reduceCounterValue = 0L;
        cg.counter.add(c);
      }
      jc.counterGroup.add(cg);
    }
    return jc;
  }

  /**
   * Two properties, foo=bar and alpha=beta, each with an empty source list; the path is set but
   * the test only checks the resulting property map.
   */
  private JobHistoryServerPolledJobInfo.JobConfiguration createDummyConfiguration() {
    JobHistoryServerPolledJobInfo.JobConfiguration jc =
        new JobHistoryServerPolledJobInfo.JobConfiguration();
    jc.path = "/ignored";
    jc.property = Lists.newArrayList();
    jc.property.add(new JobHistoryServerPolledJobInfo.JobConfigurationProperty());
    jc.property.get(0).name = "foo";
    jc.property.get(0).value = "bar";
    jc.property.get(0).source = Lists.newArrayList();

    jc.property.add(new JobHistoryServerPolledJobInfo.JobConfigurationProperty());
    jc.property.get(1).name = "alpha";
    jc.property.get(1).value = "beta";
    jc.property.get(1).source = Lists.newArrayList();

    return jc;
  }

  @Test
  public void testJobToAvroYarnApplicationDetails() {
    JobHistoryServerPolledJobInfo.JobDetails jd = createDummyDetails();
    // Puts the three parts into one JobInfo, which is the only input the job conversion takes
    // besides the service name.
    JobHistoryServerPolledJobInfo.JobInfo ji = new JobHistoryServerPolledJobInfo.JobInfo();
    ji.details = jd;
    ji.counters = createDummyCounters(jd);
    ji.configuration = createDummyConfiguration();
    AvroYarnApplicationDetails ayad = YarnPollingUtilities.jobToAvroYarnApplicationDetails(ji,
        SERVICE_NAME_YARN);
    AvroYarnApplication aya = ayad.getApplication();

    Assert.assertEquals(jd.finishTime, aya.getEndTimeMs());
    Assert.assertEquals(jd.id, aya.getId());
    Assert.assertEquals(jd.name, aya.getName());
    Assert.assertEquals(jd.queue, aya.getPool());
    Assert.assertEquals(jd.startTime, aya.getStartTimeMs());
    // A job-history record carries no RM state, final status or progress, so these must come out
    // null. This mirrors the RM path, where job state is null.
    Assert.assertNull(aya.getRmAppState());
    Assert.assertNull(aya.getFinalApplicationStatus());
    Assert.assertEquals(jd.state, aya.getJobState());
    Assert.assertEquals(jd.user, aya.getUser());
    Assert.assertEquals(SERVICE_NAME_YARN, aya.getServiceName());
    Assert.assertNull(aya.getProgress());

    MR2ApplicationData md = ayad.getMr2Data();
    // The 6 comes from 2 groups × 3 counters, so counters from every group land in one flat list.
    // The 2 is the number of configuration properties, which become a name-to-value map.
    Assert.assertEquals(6, md.getCounters().size());
    Assert.assertEquals(2, md.getConfiguration().size());
    Assert.assertEquals("bar", md.getConfiguration().get("foo"));

    Assert.assertEquals(jd.mapsTotal, md.getMapsTotal());
    Assert.assertEquals(jd.mapsCompleted, md.getMapsCompleted());
    Assert.assertEquals(jd.reducesTotal, md.getReducesTotal());
    Assert.assertEquals(jd.reducesCompleted, md.getReducesCompleted());

    Assert.assertEquals(jd.avgMapTime, md.getAvgMapTime());
    Assert.assertEquals(jd.avgMergeTime, md.getAvgMergeTime());
    Assert.assertEquals(jd.avgReduceTime, md.getAvgReduceTime());
    Assert.assertEquals(jd.avgShuffleTime, md.getAvgShuffleTime());

    // Casting the getter result to long selects assertEquals(long, long), so the comparison is
    // numeric rather than between boxed objects of possibly different types.
    Assert.assertEquals(jd.failedMapAttempts, (long) md.getFailedMapAttempts());
    Assert.assertEquals(jd.failedReduceAttempts, (long) md.getFailedReduceAttempts());
    Assert.assertEquals(jd.killedMapAttempts, (long) md.getKilledMapAttempts());
    Assert.assertEquals(jd.killedReduceAttempts, (long) md.getKilledReduceAttempts());
    Assert.assertEquals(jd.successfulMapAttempts, (long) md.getSuccessfulMapAttempts());
    Assert.assertEquals(jd.successfulReduceAttempts, (long) md.getSuccessfulReduceAttempts());

  }

}
