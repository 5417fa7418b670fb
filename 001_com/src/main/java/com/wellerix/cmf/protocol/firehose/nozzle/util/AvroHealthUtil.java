package com.wellerix.cmf.protocol.firehose.nozzle.util;

import com.wellerix.cmon.firehose.nozzle.AvroHealthReport;
import com.wellerix.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Health test results in the form the nozzle returns them.
 */
public class AvroHealthUtil {

  private AvroHealthUtil() {
  }

  /**
   * A report with the subject's overall summary and the summary of each test result, in order.
   */
  public static AvroHealthReport toAvroHealthReport(List<HealthTestResult> results,
      HealthTestResult.Summary summary) {
    // An empty results list gives a report with an empty test-result list.
    List<AvroStatusHealthTestResult> testResults = Lists.newArrayList();
    for (HealthTestResult result : results) {
      // Only each result's summary code is copied. The order of results is kept.
      testResults.add(AvroStatusHealthTestResult.newBuilder()
          .setSummary(result.getTestSummary().value)
          .build());
    }
    return AvroHealthReport.newBuilder()
        .setSummary(summary.value)
        .setTestResults(testResults)
        .build();
  }
}
