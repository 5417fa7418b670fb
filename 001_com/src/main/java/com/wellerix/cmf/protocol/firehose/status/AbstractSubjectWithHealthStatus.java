/*
 * Reads the health test results kept in a subject's status record and turns them into
 * HealthTestSummary objects, and builds the empty health results and maintenance-mode status that
 * new records start with. A subclass points getHealthResults at the results inside its own record;
 * this class only reads them. Each map key is looked up together with the subject type to find
 * that test's descriptor.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroMaintenanceModeStatus;
import com.wellerix.cmon.firehose.nozzle.AvroStatusHealthTestResult;
import com.wellerix.cmon.kaiser.AllTestDescriptors;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestSummary;
import com.wellerix.cmon.kaiser.HealthTestSummaryImpl;
import com.wellerix.cmon.kaiser.SubjectType;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.avro.specific.SpecificRecord;

/**
 * The status of a subject that carries the results of its health tests.
 */
public abstract class AbstractSubjectWithHealthStatus extends AbstractSubjectStatus {

  protected AbstractSubjectWithHealthStatus(SpecificRecord record) {
    super(record);
  }

  /**
   * May return null; the summaries are then an empty list, not an error.
   */
  protected abstract AvroHealthResults getHealthResults();

  /**
   * The summary of each test result, the suppressed ones after the others.
   */
  public List<HealthTestSummary> getHealthCheckSummaries(SubjectType subjectType) {
    List<HealthTestSummary> summaries = Lists.newArrayList();
    AvroHealthResults results = getHealthResults();
    if (results == null) {
      return summaries;
    }
    // Unsuppressed results go first; within each map the order is the map's iteration order, which
    // for the HashMaps from newHealthResults is not fixed.
    addSummaries(subjectType, results.getResults(), false, summaries);
    addSummaries(subjectType, results.getSuppressedResults(), true, summaries);
    return summaries;
  }

  private static void addSummaries(SubjectType subjectType,
      Map<String, AvroStatusHealthTestResult> results, boolean suppressed,
      List<HealthTestSummary> summaries) {
    // A null map is skipped, so a record holding only one of the two maps still yields that map's
    // summaries.
    if (results == null) {
      return;
    }
    for (Map.Entry<String, AvroStatusHealthTestResult> e : results.entrySet()) {
      summaries.add(new HealthTestSummaryImpl(
          AllTestDescriptors.safeGetDescriptorForHealthTestOrAlarm(subjectType, e.getKey()),
          toSummary(e.getValue().getSummary()), suppressed));
    }
  }

  /**
   * A null value, or one for which fromInt returns null, becomes NOT_AVAIL; a result with no
   * summary set therefore yields NOT_AVAIL, never null.
   */
  static HealthTestResult.Summary toSummary(Integer value) {
    HealthTestResult.Summary summary =
        value == null ? null : HealthTestResult.Summary.fromInt(value);
    return summary == null ? HealthTestResult.Summary.NOT_AVAIL : summary;
  }

  /**
   * Both maps start empty, not null, so getHealthCheckSummaries on a new record returns an empty
   * list.
   */
  static AvroHealthResults newHealthResults() {
    return AvroHealthResults.newBuilder()
        .setResults(Maps.<String, AvroStatusHealthTestResult>newHashMap())
        .setSuppressedResults(Maps.<String, AvroStatusHealthTestResult>newHashMap())
        .build();
  }

  /**
   * Both flags start false: a new subject is not in maintenance mode.
   */
  static AvroMaintenanceModeStatus newMaintenanceModeStatus() {
    return AvroMaintenanceModeStatus.newBuilder()
        .setInActualMaintenanceMode(false)
        .setInEffectiveMaintenanceMode(false)
        .build();
  }
}
