package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmf.protocol.firehose.status.ServiceStatus;
import com.wellerix.cmf.protocol.firehose.status.StatusUtil;
import com.wellerix.cmf.tsquery.FilterEntityAttribute;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.firehose.tsquery.TimeSeriesQueryContext;
import com.wellerix.cmon.kaiser.SubjectRecordId;
import com.wellerix.cmon.tstore.TimeSeriesStore;
import com.wellerix.cmon.tstore.leveldb.LDBSubjectRecordStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles the a filter based on the service states.
 */
public class TimeSeriesServiceStateFilterHandler extends
    AbstractSubjectRecordStateFilterHandler {
  private static Logger LOG = LoggerFactory.getLogger(
      TimeSeriesServiceStateFilterHandler.class);
  /**
   * Throttles the per-subject missing-record debug message to one burst per 15 minutes.
   */
  private static ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  /**
   * The predicate value.
   */
  private final ServiceState serviceState;

  public TimeSeriesServiceStateFilterHandler(FilterEntityAttribute filterPredicate,
      TimeSeriesStore tsStore, TimeSeriesQueryContext context) {
    super(filterPredicate, tsStore, context, MonitoringTypes.SERVICE_ENTITY_TYPE.getCategory());
    // Upper-cased so the match ignores case; an unknown name gives null here.
    this.serviceState =
        ServiceState.fromString(filterPredicate.getValue().toUpperCase());
  }

  /**
   * Checks if a service state can be converted from the predicate value. The predicate
   * value, once uppercased, must be a service state (for example, STARTING).
   *
   * @param predicateValue the value of the predicate
   * @return true if the predicate value is a service state, false otherwise.
   */
  @Override
  protected boolean isValidPredicateValue(String predicateValue) {
    Preconditions.checkNotNull(predicateValue);
    // fromString returning null is the only signal that the predicate value is not a service
    // state.
    return null != ServiceState.fromString(predicateValue.toUpperCase());
  }

  /**
   * Checks that the service has the same state as the predicate, by decoding the
   * subject record into a service status object and then comparing its service state
   * with the predicate value.
   *
   * @param subjectId the subject id where the record may be attached to
   * @param subjectRecord the subject record that could be attached to the subject
   * @return true if the service state and the predicate value are the same, false
   *     otherwise.
   */
  @Override
  protected boolean doesMatchPredicate(SubjectRecordId subjectId,
      LDBSubjectRecordStore.SubjectRecord subjectRecord) {
    Preconditions.checkNotNull(subjectId);
    Preconditions.checkNotNull(subjectId.getSubjectType());
    // Only service subjects may reach here, since the record is decoded as a ServiceStatus.
    Preconditions.checkState(subjectId.getSubjectType().isServiceSubjectType());

    if (null == subjectRecord) {
      THROTTLED_LOG.debug("Could not find subject record for " + subjectId.toString()
          + " assuming it does not satisfy predicate");
      // A missing status record is treated as not matching rather than as a failure.
      return false;
    } else {
      final ServiceStatus serviceStatus =
          StatusUtil.decodeResult(subjectId, subjectRecord.version, subjectRecord.record);
      Preconditions.checkNotNull(serviceStatus);
      // Exact state equality; the decoded status must not be null.
      return serviceStatus.getScmServiceState().equals(serviceState);
    }
  }
}
