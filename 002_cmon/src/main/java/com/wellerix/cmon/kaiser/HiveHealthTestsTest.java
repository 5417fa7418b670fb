/*
 * Checks how MetastoreCanaryHealthRunner maps canary result codes to health summaries. One running
 * metastore status is built, its canary result set, then encoded into a record map under the
 * subject's record id, and testHealthCheck runs with no metrics. OK must give GREEN, UNKNOWN
 * NOT_AVAIL, FAIL_UNKNOWN YELLOW, and every other code RED. The same status object is changed and
 * re-encoded for each case.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.MetastoreStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroMetastoreStatus;
import com.wellerix.cmon.kaiser.hive.MetastoreCanaryHealthRunner;
import com.wellerix.cmon.kaiser.hive.MetastoreCanaryResult;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Instant;
import org.junit.Test;

public class HiveHealthTestsTest extends KaiserTestBase {
  /**
   * Its name matches the one used for meta1Id, so the record written below belongs to this
   * subject.
   */
  HealthTestSubject CDH5_HIVEMETASTORE_SUBJECT =
      new HealthTestSubject(MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE,
          "HIVE-1-HIVEMETASTORE-1", CdhReleases.CDH5_0_0);

  @Test
  public void testMetastoreCanaryHealth() throws Exception {
    SubjectRecordId meta1Id =
        SubjectRecordId.createForSubjectType("HIVE-1-HIVEMETASTORE-1",
            MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE);

    // Starts from an unknown status and sets the role state to RUNNING, so the canary result is
    // the only thing that varies between cases.
    MetastoreStatus status = StatusUtil.createUnknownStatus(MonitoringTypes.HIVEMETASTORE_SUBJECT_TYPE);
    status.setScmRoleState(RoleState.RUNNING);
    status.getAvroRecord(AvroMetastoreStatus.class)
        .setCanaryResult(MetastoreCanaryResult.OK.value);

    // Keyed by the record id string; the value holds the encoded status bytes.
    Map<String, byte[]> records = Maps.newHashMap();
    records.put(meta1Id.toString(), status.encode());

    testHealthCheck(CDH5_HIVEMETASTORE_SUBJECT,
        new MetastoreCanaryHealthRunner(),
        Instant.now(),
        records,
        NO_METRICS,
        HealthTestResult.Summary.GREEN);

    // Re-encoding after the change and putting under the same key replaces the earlier record, so
    // the map always holds exactly one entry.
    status.getAvroRecord(AvroMetastoreStatus.class)
        .setCanaryResult(MetastoreCanaryResult.UNKNOWN.value);
    records.put(meta1Id.toString(), status.encode());
    testHealthCheck(CDH5_HIVEMETASTORE_SUBJECT,
        new MetastoreCanaryHealthRunner(),
        Instant.now(),
        records,
        NO_METRICS,
        HealthTestResult.Summary.NOT_AVAIL);

    status.getAvroRecord(AvroMetastoreStatus.class)
        .setCanaryResult(MetastoreCanaryResult.FAIL_UNKNOWN.value);
    records.put(meta1Id.toString(), status.encode());
    testHealthCheck(CDH5_HIVEMETASTORE_SUBJECT,
        new MetastoreCanaryHealthRunner(),
        Instant.now(),
        records,
        NO_METRICS,
        HealthTestResult.Summary.YELLOW);

    // Covers every remaining enum value, so any code other than the three handled above is
    // expected to give RED.
    for (MetastoreCanaryResult result : MetastoreCanaryResult.values()) {
      if (!result.equals(MetastoreCanaryResult.OK) &&
          !result.equals(MetastoreCanaryResult.UNKNOWN) &&
          !result.equals(MetastoreCanaryResult.FAIL_UNKNOWN)) {
        status.getAvroRecord(AvroMetastoreStatus.class)
            .setCanaryResult(result.value);
        records.put(meta1Id.toString(), status.encode());
        testHealthCheck(CDH5_HIVEMETASTORE_SUBJECT,
            new MetastoreCanaryHealthRunner(),
            Instant.now(),
            records,
            NO_METRICS,
            HealthTestResult.Summary.RED);
      }
    }
  }
}
