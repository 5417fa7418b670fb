/*
 * Drives the Solr core status collection health check through a fixed sequence of metric samples
 * for one Solr server role, asserting the summary each sample yields. One encoded role status,
 * marked RUNNING, is stored in a records map keyed by the subject's record id. Every step passes
 * that map, a new SolrCoreStatusCollectionRunner, the duration and status metrics, and the
 * expected summary to testHealthCheck from KaiserTestBase. The timestamp moves forward one second
 * between steps, and the last step swaps in a role status whose start time equals the check time.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.solr.SolrCoreStatusCollectionRunner;
import com.wellerix.cmon.kaiser.solr.SolrCoreStatusCollectionStatus;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Instant;
import org.junit.Test;

public class TestSolrHealthTests extends KaiserTestBase {
  
   /**
    * Expected outcomes by step: duration 5.0 with GOOD gives GREEN; COMMUNICATION_FAILURE and
    * PARSE_FAILURE give RED; UNKNOWN gives NOT_AVAIL; duration 11000.0 with GOOD gives YELLOW
    * twice in a row; a just-started role then gives DISABLED.
    */
   @Test
   public void testSolrCoreStatusCollectionHealth() throws Exception {
     // Initialize the subject
     HealthTestSubject subject = new HealthTestSubject(MonitoringTypes.SOLR_SERVER_SUBJECT_TYPE,
         "solr-server-role-name", CdhReleases.CDH5_0_0);
     // The string form of this id is the key for the subject's role status in records.
     SubjectRecordId subjectRecordId = ReadOnlyScmDescriptorPlus.getIdForSubject(subject);
     // Starts from the unknown status for the subject type and marks the role RUNNING; no start
     // time is set at this point.
     RoleStatus roleStatus = StatusUtil.createUnknownStatus(subject.getSubjectType());
     roleStatus.setScmRoleState(RoleState.RUNNING);
     // A mutable map, so the same entry can be overwritten before the last step.
     Map<String, byte[]> records = Maps.newHashMap();
     records.put(subjectRecordId.toString(), roleStatus.encode());

     // Initialize the timestamp
     Instant timestamp = new Instant();

     // State: GREEN
     testHealthCheck(subject,
                     new SolrCoreStatusCollectionRunner(),
                     timestamp,
                     records,
                     ImmutableMap.of(
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_DURATION, 5.0,
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_STATUS,
                         (double) SolrCoreStatusCollectionStatus.GOOD.value
                     ),
                     HealthTestResult.Summary.GREEN);

     // State: RED (COMMUNICATION_FAILURE)
     timestamp = timestamp.plus(1000);
     // The duration is the same 5.0 as in the GREEN step, so only the status code turns the result
     // RED.
     testHealthCheck(subject,
                     new SolrCoreStatusCollectionRunner(),
                     timestamp,
                     records,
                     ImmutableMap.of(
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_DURATION, 5.0,
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_STATUS,
                         (double) SolrCoreStatusCollectionStatus.COMMUNICATION_FAILURE.value
                     ),
                     HealthTestResult.Summary.RED);

     // State: NOT_AVAIL (UNKNOWN)
     timestamp = timestamp.plus(1000);
     // An UNKNOWN collection status maps to NOT_AVAIL rather than RED.
     testHealthCheck(subject,
                     new SolrCoreStatusCollectionRunner(),
                     timestamp,
                     records,
                     ImmutableMap.of(
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_DURATION, 5.0,
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_STATUS,
                         (double) SolrCoreStatusCollectionStatus.UNKNOWN.value
                     ),
                     HealthTestResult.Summary.NOT_AVAIL);

     // State: RED (PARSE_FAILURE)
     timestamp = timestamp.plus(1000);
     // A parse failure is expected to give the same RED result as a communication failure.
     testHealthCheck(subject,
                     new SolrCoreStatusCollectionRunner(),
                     timestamp,
                     records,
                     ImmutableMap.of(
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_DURATION, 5.0,
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_STATUS,
                         (double) SolrCoreStatusCollectionStatus.PARSE_FAILURE.value
                     ),
                     HealthTestResult.Summary.RED);

     // State: YELLOW (Slow)
     timestamp = timestamp.plus(1000);
     // The status is GOOD but the duration is 11000.0; since 5.0 gave GREEN, these expectations
     // put the slowness threshold somewhere between 5.0 and 11000.0.
     testHealthCheck(subject,
                     new SolrCoreStatusCollectionRunner(),
                     timestamp,
                     records,
                     ImmutableMap.of(
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_DURATION, 11000.0,
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_STATUS,
                         (double) SolrCoreStatusCollectionStatus.GOOD.value
                     ),
                     HealthTestResult.Summary.YELLOW);

     // State: YELLOW (still slow)
     timestamp = timestamp.plus(1000);
     // A second slow sample one second later is still expected to give YELLOW, not a worse state.
     testHealthCheck(subject,
                     new SolrCoreStatusCollectionRunner(),
                     timestamp,
                     records,
                     ImmutableMap.of(
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_DURATION, 11000.0,
                         MetricEnum.SOLR_CORE_STATUS_COLLECTION_STATUS,
                         (double) SolrCoreStatusCollectionStatus.GOOD.value
                     ),
                     HealthTestResult.Summary.YELLOW);

     // Reset roleStatus to UNKNOWN with RUNNING state and a role start time of now
     timestamp = timestamp.plus(1000);
     // Replaces the role status with a fresh one, so fields set earlier do not carry over.
     roleStatus = StatusUtil.createUnknownStatus(subject.getSubjectType());
     roleStatus.setScmRoleState(RoleState.RUNNING);
     // The start time equals the check timestamp, so at the next check the role has only just
     // started.
     roleStatus.setRoleStartTimeMillis(timestamp.getMillis());
     // Overwrites the same key, so the next check sees this status; even with
     // COMMUNICATION_FAILURE and a duration of 9000.0, that step expects DISABLED.
     records.put(subjectRecordId.toString(), roleStatus.encode());

     // State: DISABLED
     testHealthCheck(subject,
         new SolrCoreStatusCollectionRunner(),
         timestamp,
         records,
         ImmutableMap.of(
              MetricEnum.SOLR_CORE_STATUS_COLLECTION_DURATION, 9000.0,
              MetricEnum.SOLR_CORE_STATUS_COLLECTION_STATUS,
              (double) SolrCoreStatusCollectionStatus.COMMUNICATION_FAILURE.value),
         HealthTestResult.Summary.DISABLED);
   }
}
