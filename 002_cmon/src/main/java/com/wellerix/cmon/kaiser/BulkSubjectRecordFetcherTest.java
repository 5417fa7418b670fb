/*
 * Checks that a BulkSubjectRecordFetcher reading one stored NameNode record returns either the
 * stored HA state or an overriding value, depending on a single constructor flag. The test stores
 * a NameNode status marked ACTIVE and registers a STANDBY value for the same role through
 * KaiserSubjectRecordFactory. It then fetches with two fetchers that differ only in their fourth
 * argument.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.FirehosePipeline;
import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;
import com.wellerix.cmon.kaiser.hdfs.NameNodeHAState;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class BulkSubjectRecordFetcherTest extends KaiserTestBase {

  @Test
  public void testSubjectRecordUpdateSemantics() {
    Instant startTime = new Instant();

    HealthTestSubject nnSubject = new HealthTestSubject(MonitoringTypes.NAMENODE_SUBJECT_TYPE, "my_hdfs-NAMENODE-3", CdhReleases.CDH5_0_0);
    // The record id string is both the key the status is written under and the key getRecord looks
    // up, so it must use the same role name and subject type as the subject.
    SubjectRecordId nnRecordId = SubjectRecordId.createForSubjectType("my_hdfs-NAMENODE-3", MonitoringTypes.NAMENODE_SUBJECT_TYPE);

    NameNodeStatus nnStatus = (NameNodeStatus) StatusUtil.createUnknownStatus(MonitoringTypes.NAMENODE_SUBJECT_TYPE);
    nnStatus.getAvroRecord(AvroNameNodeStatus.class).setHaState(NameNodeHAState.ACTIVE.value);

    ldbSubjectRecordStore.write(nnRecordId.toString(), startTime, nnStatus.encode());

    // This is registered after the write, so the stored record still says ACTIVE; only the fetcher
    // built with the flag set to true is expected to report STANDBY.
    KaiserSubjectRecordFactory.setMasterRoleStatusValue("my_hdfs-NAMENODE-3", NameNodeHAState.STANDBY.value, true, Duration.standardMinutes(1), NameNodeHAState.UNKNOWN.value);

    BulkSubjectRecordFetcher firstFetcher = new BulkSubjectRecordFetcher(startTime, ldbSubjectRecordStore, FirehosePipeline.PipelineType.SERVICE_MONITORING, false, scmDescriptor);
    firstFetcher.fetchRecordsForSubject(scmDescriptor, nnSubject);
    NameNodeStatus firstFetchedStatus = (NameNodeStatus) firstFetcher.getRecord(nnRecordId);
    Assert.assertEquals(NameNodeHAState.ACTIVE, firstFetchedStatus.getHAState());

    BulkSubjectRecordFetcher secondFetcher = new BulkSubjectRecordFetcher(startTime, ldbSubjectRecordStore, FirehosePipeline.PipelineType.SERVICE_MONITORING, true, scmDescriptor);
    secondFetcher.fetchRecordsForSubject(scmDescriptor, nnSubject);
    NameNodeStatus secondFetchedStatus = (NameNodeStatus) secondFetcher.getRecord(nnRecordId);
    Assert.assertEquals(NameNodeHAState.STANDBY, secondFetchedStatus.getHAState());

  }

}
