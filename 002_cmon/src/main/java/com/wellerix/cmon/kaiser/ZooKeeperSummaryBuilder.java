/*
 * Builds a ZooKeeper summary for one service at a given instant. The service's current xid and
 * epoch come from the time series store, and the status records of the named servers come from the
 * subject record store, converted to Avro form. The stores and the validity window are fixed at
 * construction and used on every call. If the service is absent from the time series store, the
 * summary comes back with an empty server map and no xid or epoch set.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.protocol.firehose.status.ServerStatus;
import com.wellerix.cmon.MetricEnum;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.nozzle.AvroServerStatus;
import com.wellerix.cmon.firehose.nozzle.AvroZooKeeperSummary;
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

public class ZooKeeperSummaryBuilder {
  private static final Logger LOG = LoggerFactory.getLogger(ZooKeeperSummaryBuilder.class);
  /**
   * Wraps LOG with a 30-minute duration. It is used for the missing-service message, which can
   * come up on every call.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * These are the service-level metrics read from the time series store for every summary.
   */
  private static final ImmutableSet<MetricEnum> requiredServiceMetrics =
      ImmutableSet.of(MetricEnum.CURRENT_XID,
          MetricEnum.CURRENT_EPOCH);

  private final TimeSeriesStore tstore;
  private final LDBSubjectRecordStore subjectRecordStore;
  /**
   * Passed along with the query instant to every subject record read.
   */
  private final Duration subjectValidityWindow;

  public ZooKeeperSummaryBuilder(TimeSeriesStore tstore, LDBSubjectRecordStore subjectRecordStore,
      Duration subjectValidityWindow) {
    Preconditions.checkNotNull(tstore);
    Preconditions.checkNotNull(subjectRecordStore);
    Preconditions.checkNotNull(subjectValidityWindow);

    this.tstore = tstore;
    this.subjectRecordStore = subjectRecordStore;
    this.subjectValidityWindow = subjectValidityWindow;
  }

  /**
   * This builds a summary for ZooKeeper, including the (Xid, epoch) tuple from
   * the time series store, and the latest server records from the subject record
   * store.
   */
  public AvroZooKeeperSummary createSummary(String serviceName, List<String> serverNames, Instant instant) {
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(serverNames);
    Preconditions.checkNotNull(instant);

    AvroZooKeeperSummary summary = new AvroZooKeeperSummary();

    // The map is attached before any early return, so even an early-returned summary carries a
    // non-null map.
    Map<String, AvroServerStatus> serverStatusMap = Maps.newHashMap();
    summary.setZooKeeperServerStatus(serverStatusMap);


    TimeSeriesMetadataStore.TimeSeriesEntity serviceEntity =
        TimeSeriesEntityRetriever.getService(tstore, serviceName);
    // With no service entity, neither store is read further and xid, epoch and server statuses
    // stay unfilled.
    if (serviceEntity == null) {
      THROTTLED_LOG.info("Cannot find service " + serviceName + " in time series store");
      return summary;
    }

    // Get the required data, some of which come from the time series store.
    Instant start = MetricWindowUtil.getValidStartInstantForRate(instant, requiredServiceMetrics);
    Map<MetricEnum, List<TimeSeriesDataStore.DataPoint>> tsData =
        tstore.read(serviceEntity, start, instant, requiredServiceMetrics)
        .getResults();

    // Go backwards until the beginning of the validity window.
    Instant validStart = MetricWindowUtil.getValidStartInstant(instant);
    // Xid uses the plain last value and epoch the counter variant. Either is null when no point
    // qualifies, and safeToLong passes that null through.
    summary.setXid(safeToLong(
        TimeSeriesHelper.getLastValue(tsData, validStart, MetricEnum.CURRENT_XID)));
    summary.setEpoch(safeToLong(
        TimeSeriesHelper.getLastCounterValue(tsData, validStart, MetricEnum.CURRENT_EPOCH)));

    // Build up the list of SubjectId's in a set and load the status record, map it
    // back into the ZooKeeper summary object
    Set<String> serverSubjects = Sets.newHashSet();
    // Collecting the ids into a set means duplicate server names are read only once.
    for (String serverName : serverNames) {
      SubjectRecordId id = SubjectRecordId.createForSubjectType(serverName,
          MonitoringTypes.SERVER_SUBJECT_TYPE);
      serverSubjects.add(id.toString());
    }

    Map<String, LDBSubjectRecordStore.SubjectRecord> subjectRecords =
        subjectRecordStore.read(serverSubjects, instant, subjectValidityWindow);

    // Only servers for which the store returned a record appear in the map. Each is keyed by the
    // entity id parsed back from its subject id string.
    for (Map.Entry<String, LDBSubjectRecordStore.SubjectRecord> entry : subjectRecords.entrySet()) {
      SubjectRecordId id = SubjectRecordId.createFromSubjectId(entry.getKey());
      LDBSubjectRecordStore.SubjectRecord record = entry.getValue();

      // The server status fields within SubjectRecord is a ServerStatus record,
      // while the ZooKeeperSummary wants an AvroServerStatus.
      ServerStatus status = ServerStatus.createServerStatus(record.record);
      serverStatusMap.put(id.getEntityId(),
          status.getAvroRecord(AvroServerStatus.class));
    }

    return summary;
  }


  /**
   * Keeps null as null instead of unboxing it. Otherwise it truncates the fraction, so 42.9
   * becomes 42.
   */
  private Long safeToLong(Double val) {
    if (val == null) {
      return null;
    }
    return val.longValue();
  }
}
