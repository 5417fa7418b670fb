/*
 * Builds an HBase summary from a list of master names. Each name becomes a master subject record
 * id, and the record store returns the records valid for the given instant and validity window.
 * Each returned record is decoded into a master status keyed by the master's entity id.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.protocol.firehose.status.MasterStatus;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroHBaseSummary;
import com.wellerix.cmon.firehose.nozzle.AvroMasterStatus;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * A simple helper class that builds an HBase summary from the stored
 * master subject records.
 */
public class HBaseSummaryBuilder {
  private final LDBSubjectRecordStore subjectRecordStore;
  private final Duration subjectValidityWindow;

  public HBaseSummaryBuilder(LDBSubjectRecordStore subjectRecordStore,
          Duration subjectValidityWindow) {
    Preconditions.checkNotNull(subjectRecordStore);
    Preconditions.checkNotNull(subjectValidityWindow);

    this.subjectRecordStore = subjectRecordStore;
    this.subjectValidityWindow = subjectValidityWindow;
  }

  public AvroHBaseSummary createSummary(List<String> masterNames, Instant instant) {
    Preconditions.checkNotNull(masterNames);
    Preconditions.checkNotNull(instant);

    // Set up the subject records we want
    AvroHBaseSummary summary = new AvroHBaseSummary();
    // The map is attached to the summary before it is filled, so entries added later in the loop
    // appear in the returned summary.
    Map<String, AvroMasterStatus> masterStatusMap = Maps.newHashMap();
    summary.setMasterStatus(masterStatusMap);
    // Because this is a set, duplicate master names are read only once.
    Set<String> masterSubjects = Sets.newHashSet();
    for (String masterName : masterNames) {
      SubjectRecordId id = SubjectRecordId.createForSubjectType(masterName,
                                                                MonitoringTypes.MASTER_SUBJECT_TYPE);
      masterSubjects.add(id.toString());
    }

    // Go fetch the ones that exist within the validity window
    Map<String, LDBSubjectRecordStore.SubjectRecord> subjectRecords = subjectRecordStore.read(
            masterSubjects, instant, subjectValidityWindow);
    // Load them up into the summary
    for (Map.Entry<String, LDBSubjectRecordStore.SubjectRecord> entry : subjectRecords.entrySet()) {
      // Masters with no record inside the window are missing from the read result and therefore
      // from the summary. An empty name list yields a summary with an empty map.
      SubjectRecordId id = SubjectRecordId.createFromSubjectId(entry.getKey());
      LDBSubjectRecordStore.SubjectRecord record = entry.getValue();
      MasterStatus status = MasterStatus.createMasterStatus(record.record);
      masterStatusMap.put(id.getEntityId(), status.getAvroRecord(AvroMasterStatus.class));
    }

    return summary;
  }
}
