/*
 * Fills an AvroHdfsSummary in two independent steps: free and used space come from the last values
 * of three DFS capacity metrics in the time series store, and a status per NameNode is decoded
 * from subject records. The summary starts with zero sizes and an empty status map, so the caller
 * still gets a result when either step finds nothing. The stores and the validity window are fixed
 * at construction, and createSummary keeps no state between calls.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.protocol.firehose.status.NameNodeStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroHdfsSummary;
import com.wellerix.cmon.firehose.nozzle.AvroNameNodeStatus;
import com.wellerix.cmon.tstore.TimeSeriesDataStore;
import com.wellerix.cmon.tstore.TimeSeriesEntityRetriever;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.joda.time.Instant;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds an AvroHdfsSummary for the given HDFS service: the space figures from the service's
 * time series, and the NameNode statuses from the subject record store.
 */
public class HdfsSummaryBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(HdfsSummaryBuilder.class);
  private static final Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * Only these three metrics are read, and all three must have a value for the sizes to be set.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.DFS_CAPACITY, MetricEnum.DFS_CAPACITY_USED,
          MetricEnum.DFS_CAPACITY_USED_NON_HDFS);

  private final TimeSeriesStore tstore;
  private final LDBSubjectRecordStore subjectRecordStore;
  private final Duration subjectValidityWindow;

  public HdfsSummaryBuilder(TimeSeriesStore tstore,
      LDBSubjectRecordStore subjectRecordStore, Duration subjectValidityWindow) {
    // Fails at construction with a NullPointerException rather than on the first summary.
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(subjectRecordStore);
    Preconditions.checkNotNull(subjectValidityWindow);
    this.tstore = tstore;
    this.subjectRecordStore = subjectRecordStore;
    this.subjectValidityWindow = subjectValidityWindow;
  }

  /**
   * Always returns a summary; space figures that are not known are 0, and NameNodes with no
   * record inside the validity window are absent from the status map.
   */
  public AvroHdfsSummary createSummary(String serviceName, List<String> nameNodeNames,
      Instant instant) {
    Preconditions.checkNotNull(nameNodeNames);
    Preconditions.checkNotNull(instant);

    AvroHdfsSummary summary = new AvroHdfsSummary();
    Map<String, AvroNameNodeStatus> nameNodeStatusMap = Maps.newHashMap();
    // The map is attached before it is filled, so the statuses put in below appear in the returned
    // summary.
    summary.setNameNodeStatus(nameNodeStatusMap);
    summary.setSizeFree(0L);
    summary.setSizeUsed(0L);

    TimeSeriesMetadataStore.TimeSeriesEntity entity =
        TimeSeriesEntityRetriever.getService(tstore, serviceName);
    // A missing service skips the space figures but not the NameNode statuses.
    if (entity == null) {
      THROTTLED_LOG.warn("Cannot find service " + serviceName + " in time series store");
    } else {
      // Reads only from this start up to instant, and the same start bounds each last-value
      // lookup.
      Instant validStart = MetricWindowUtil.getValidStartInstant(instant);
      Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> tsData =
          tstore.read(entity, validStart, instant, requiredMetrics).getResults();
      Double capacity =
          TimeSeriesHelper.getLastValue(tsData, validStart, MetricEnum.DFS_CAPACITY);
      Double used =
          TimeSeriesHelper.getLastValue(tsData, validStart, MetricEnum.DFS_CAPACITY_USED);
      Double usedNonHdfs = TimeSeriesHelper.getLastValue(tsData, validStart,
          MetricEnum.DFS_CAPACITY_USED_NON_HDFS);
      // Example: capacity 1000, used 300 and non-HDFS 50.7 give sizeUsed 350 (the sum 350.7
      // truncated) and sizeFree 650. If any of the three is null, both sizes stay 0. Free space
      // goes negative when used plus non-HDFS exceeds capacity.
      if (capacity != null && used != null && usedNonHdfs != null) {
        long sizeUsed = (long) (used + usedNonHdfs);
        summary.setSizeUsed(sizeUsed);
        summary.setSizeFree(capacity.longValue() - sizeUsed);
      }
    }

    // A set, so a repeated NameNode name is read only once; an empty list gives an empty status
    // map.
    Set<String> nameNodeSubjects = Sets.newHashSet();
    for (String nameNodeName : nameNodeNames) {
      nameNodeSubjects.add(SubjectRecordId.createForSubjectType(nameNodeName,
          MonitoringTypes.NAMENODE_SUBJECT_TYPE).toString());
    }
    Map<String, LDBSubjectRecordStore.SubjectRecord> subjectRecords =
        subjectRecordStore.read(nameNodeSubjects, instant, subjectValidityWindow);
    for (Map.Entry<String, LDBSubjectRecordStore.SubjectRecord> entry :
        subjectRecords.entrySet()) {
      SubjectRecordId id = SubjectRecordId.createFromSubjectId(entry.getKey());
      LDBSubjectRecordStore.SubjectRecord record = entry.getValue();
      NameNodeStatus status = StatusUtil.decodeResult(id, record.version, record.record);
      // Keyed by the entity id parsed back from the subject id, not by the record key string.
      nameNodeStatusMap.put(id.getEntityId(), status.getAvroRecord(AvroNameNodeStatus.class));
    }
    return summary;
  }
}
