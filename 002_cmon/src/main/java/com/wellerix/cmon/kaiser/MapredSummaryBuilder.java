/*
 * Assembles a MapReduce service summary in two parts. Slot, job and task counts come from the
 * latest time-series values of the service entity. Per-JobTracker status comes from subject
 * records that are recent enough. createSummary reads the required metrics over a window wide
 * enough for rate metrics, then keeps only last values that fall inside the normal validity
 * window. It then maps each JobTracker name to a subject id, reads the records within the validity
 * window and converts each record into an Avro status keyed by entity id.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.protocol.firehose.status.JobTrackerStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroJobTrackerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroMapredSummary;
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
 * Builds an AvroMapredSummary object for the given MapReduce service from the time series
 * and subject record stores.
 */
public class MapredSummaryBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(MapredSummaryBuilder.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));
  /**
   * All eight metrics are read in a single tstore call per summary.
   */
  private static final ImmutableSet<MetricEnum> requiredMetrics =
      ImmutableSet.of(MetricEnum.TRACKERS_BLACKLISTED, MetricEnum.JOBS_RUNNING,
          MetricEnum.MAP_SLOTS, MetricEnum.REDUCE_SLOTS, MetricEnum.WAITING_MAPS,
          MetricEnum.WAITING_REDUCES, MetricEnum.MAPS_RUNNING,
          MetricEnum.REDUCES_RUNNING);

  private final TimeSeriesStore tstore;
  private final LDBSubjectRecordStore subjectRecordStore;
  /**
   * How far back from the requested instant a JobTracker subject record may be and still count.
   */
  private final Duration subjectValidityWindow;

  public MapredSummaryBuilder(TimeSeriesStore tstore,
      LDBSubjectRecordStore subjectRecordStore, Duration subjectValidityWindow) {
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(subjectRecordStore);
    Preconditions.checkNotNull(subjectValidityWindow);
    this.tstore = tstore;
    this.subjectRecordStore = subjectRecordStore;
    this.subjectValidityWindow = subjectValidityWindow;
  }

  public AvroMapredSummary createSummary(String serviceName,
      List<String> jobTrackerNames, Instant instant) {
    AvroMapredSummary summary = new AvroMapredSummary();
    // The map is attached to the summary first, and the status entries are added to this same map
    // object later.
    Map<String, AvroJobTrackerStatus> jobTrackerStatusMap = Maps.newHashMap();
    summary.setJobTrackerStatus(jobTrackerStatusMap);

    TimeSeriesMetadataStore.TimeSeriesEntity entity =
        TimeSeriesEntityRetriever.getService(tstore, serviceName);
    // An unknown service still yields a summary, with empty JobTracker statuses and no counts set.
    if (entity == null) {
      THROTTLED_LOG.warn("Cannot find service " + serviceName + " in time series store");
      return summary;
    }

    // The read starts early enough for rate-style metrics. The last-value lookups below then apply
    // the stricter validStart bound.
    Instant start = MetricWindowUtil.getValidStartInstantForRate(instant, requiredMetrics);
    Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> tsData =
        tstore.read(entity, start, instant, requiredMetrics).getResults();
    Instant validStart = MetricWindowUtil.getValidStartInstant(instant);
    // Each count stays null when no value falls within the window, because safeToLong passes null
    // through.
    summary.setNMapSlots(safeToLong(TimeSeriesHelper.getLastValue(tsData, validStart,
        MetricEnum.MAP_SLOTS)));
    summary.setNReduceSlots(safeToLong(TimeSeriesHelper.getLastValue(tsData, validStart,
        MetricEnum.REDUCE_SLOTS)));
    summary.setNBlacklistedTTs(safeToLong(TimeSeriesHelper.getLastValue(tsData, validStart,
        MetricEnum.TRACKERS_BLACKLISTED)));
    summary.setNRunningJobs(safeToLong(TimeSeriesHelper.getLastValue(tsData, validStart,
        MetricEnum.JOBS_RUNNING)));
    summary.setNRunningMaps(safeToLong(TimeSeriesHelper.getLastValue(tsData, validStart,
        MetricEnum.MAPS_RUNNING)));
    summary.setNRunningReduces(safeToLong(TimeSeriesHelper.getLastValue(tsData, validStart,
        MetricEnum.REDUCES_RUNNING)));
    summary.setNWaitingMaps(safeToLong(TimeSeriesHelper.getLastValue(tsData, validStart,
        MetricEnum.WAITING_MAPS)));
    summary.setNWaitingReduces(safeToLong(TimeSeriesHelper.getLastValue(tsData, validStart,
        MetricEnum.WAITING_REDUCES)));

    // A set, so duplicate JobTracker names produce a single lookup.
    Set<String> jobTrackerSubjects = Sets.newHashSet();
    for (String jobTrackerName : jobTrackerNames) {
      SubjectRecordId id = SubjectRecordId.createForSubjectType(jobTrackerName,
          MonitoringTypes.JOBTRACKER_SUBJECT_TYPE);
      jobTrackerSubjects.add(id.toString());
    }

    Map<String, LDBSubjectRecordStore.SubjectRecord> subjectRecords =
        subjectRecordStore.read(jobTrackerSubjects, instant, subjectValidityWindow);

    // JobTrackers with no record inside the validity window are simply missing from the status
    // map.
    for (Map.Entry<String, LDBSubjectRecordStore.SubjectRecord> entry : subjectRecords.entrySet()) {
      // The stored subject id is parsed back so that the map is keyed by entity id rather than by
      // the full id string.
      SubjectRecordId id = SubjectRecordId.createFromSubjectId(entry.getKey());
      LDBSubjectRecordStore.SubjectRecord record = entry.getValue();
      JobTrackerStatus status = JobTrackerStatus.createJobTrackerStatus(record.record);
      jobTrackerStatusMap.put(id.getEntityId(),
          status.getAvroRecord(AvroJobTrackerStatus.class));
    }
    return summary;
  }

  /**
   * Double.longValue truncates toward zero, so 3.7 becomes 3 and -2.9 becomes -2.
   */
  private Long safeToLong(Double val) {
    if (val == null) {
      return null;
    }
    return val.longValue();
  }
}
