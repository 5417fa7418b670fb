/*
 * Builds AvroYarnApplicationDetails fixtures from classpath resources for tests of YARN analysis
 * rules. loadWithCounters parses a JobHistoryServer counters document and flattens it into MR2
 * counters. loadWithProgressDetails parses ApplicationMaster job-progress JSON through progress
 * and copies it into an AvroMapReduceProgressDetail. Each loader fills only one of the two MR
 * parts, so a rule under test sees either counters or progress.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerPolledJobInfo;
import com.wellerix.cmf.cdhclient.common.yarn.JobHistoryServerSerialization;
import com.wellerix.cmf.cdhclient.common.yarn.MapReduceApplicationMasterJobInfo;
import com.wellerix.cmon.firehose.nozzle.AvroMapReduceProgressDetail;
import com.wellerix.cmon.firehose.nozzle.AvroYarnApplicationDetails;
import com.wellerix.cmon.firehose.nozzle.MR2ApplicationData;
import com.wellerix.cmon.firehose.nozzle.MR2Counter;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.joda.time.Duration;

public class YarnAnalysisRuleTestUtils {

  /**
   * The path is resolved as Class.getResourceAsStream does: relative to this class's package
   * unless it starts with a slash. Each counter keeps its group name and its map, reduce and total
   * values. The configuration is an empty map, so code reading it finds no properties rather than
   * null.
   */
  public static AvroYarnApplicationDetails loadWithCounters(String jobCounterPath) {
    InputStream is = YarnAnalysisRuleTestUtils.class.getResourceAsStream(jobCounterPath);
    JobHistoryServerPolledJobInfo.JobCounters jc = new JobHistoryServerSerialization().counters(is);

    List<MR2Counter> counters = Lists.newArrayList();
    for (JobHistoryServerPolledJobInfo.JobCounterGroup jcg : jc.counterGroup) {
      for (JobHistoryServerPolledJobInfo.JobCounter jcc : jcg.counter) {
        MR2Counter mr2Counter = new MR2Counter();
        mr2Counter.setName(jcc.name);
        mr2Counter.setMapValue(jcc.mapCounterValue);
        mr2Counter.setReduceValue(jcc.reduceCounterValue);
        mr2Counter.setTotalValue(jcc.totalCounterValue);
        mr2Counter.setGroup(jcg.counterGroupName);
        counters.add(mr2Counter);
      }
    }

    MR2ApplicationData data = new MR2ApplicationData();
    data.setConfiguration(Maps.<String, String>newHashMap());
    data.setCounters(counters);

    AvroYarnApplicationDetails details = new AvroYarnApplicationDetails();
    details.setMr2Data(data);
    return details;
  }


  /**
   * Parses the progress JSON, then overwrites the retrieval duration with a fixed 42 ms. It also
   * sets the tracking URL to a constant host prefix followed by the parsed job id, so the
   * fixture's output is the same on every run.
   */
  public static AvroYarnApplicationDetails loadWithProgressDetails(String
                                                                       progressDetailPath)
      throws IOException {
    InputStream is =
        YarnAnalysisRuleTestUtils.class.getResourceAsStream(progressDetailPath);
    MapReduceApplicationMasterJobInfo jobInfo = progress(is);
    jobInfo.retrievalDuration = new Duration(42);
    jobInfo.trackingUrl = "http://galaxy_far_far_away.com:8088/" + jobInfo.job.id;
    // Copies the parsed job's values field by field: task totals and completions, map and reduce
    // progress, pending and running counts, the uberized flag, diagnostics, and attempt counts for
    // each state.
    AvroMapReduceProgressDetail
        progressDetail =
        AvroMapReduceProgressDetail.newBuilder().setMapsTotal(jobInfo.job.mapsTotal)
            .setMapsCompleted(jobInfo.job.mapsCompleted)
            .setReducesTotal(jobInfo.job.reducesTotal)
            .setReducesCompleted(jobInfo.job.reducesCompleted)
            .setMapProgress(jobInfo.job.mapProgress)
            .setReduceProgress(jobInfo.job.reduceProgress)
            .setMapsPending(jobInfo.job.mapsPending)
            .setMapsRunning(jobInfo.job.mapsRunning)
            .setReducesPending(jobInfo.job.reducesPending)
            .setReducesRunning(jobInfo.job.reducesRunning)
            .setUberized(jobInfo.job.uberized)
            .setDiagnostics(jobInfo.job.diagnostics)
            .setNewReduceAttempts(jobInfo.job.newReduceAttempts)
            .setRunningReduceAttempts(jobInfo.job.runningReduceAttempts)
            .setFailedReduceAttempts(jobInfo.job.failedReduceAttempts)
            .setKilledReduceAttempts(jobInfo.job.killedReduceAttempts)
            .setSuccessfulReduceAttempts(jobInfo.job.successfulReduceAttempts)
            .setNewMapAttempts(jobInfo.job.newMapAttempts)
            .setRunningMapAttempts(jobInfo.job.runningMapAttempts)
            .setFailedMapAttempts(jobInfo.job.failedMapAttempts)
            .setKilledMapAttempts(jobInfo.job.killedMapAttempts)
            .setSuccessfulMapAttempts(jobInfo.job.successfulMapAttempts)
            .setRetrievalDurationMillis(jobInfo.retrievalDuration.getMillis())
            .setTrackingUrl(jobInfo.trackingUrl).build();

    AvroYarnApplicationDetails details = new AvroYarnApplicationDetails();
    // mr2Data is set to null explicitly, so a rule sees only the progress detail on this fixture.
    details.setMr2Data(null);
    details.setMrProgress(progressDetail);
    return details;
  }


  /**
   * Deserializes with a default Jackson ObjectMapper, so JSON property names must match the fields
   * of MapReduceApplicationMasterJobInfo; parse failures surface as IOException.
   */
  public static MapReduceApplicationMasterJobInfo progress(InputStream stream)
      throws IOException {
    ObjectMapper objectMapper = new ObjectMapper();
    MapReduceApplicationMasterJobInfo info =
        objectMapper.readValue(stream, MapReduceApplicationMasterJobInfo.class);
    return info;
  }
}
