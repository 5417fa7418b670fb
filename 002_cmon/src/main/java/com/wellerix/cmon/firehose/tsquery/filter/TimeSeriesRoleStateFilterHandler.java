package com.wellerix.cmon.firehose.tsquery.filter;

import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.protocol.firehose.status.RoleStatus;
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
 * Handles the a filter based on the role.
 */
public class TimeSeriesRoleStateFilterHandler extends
    AbstractSubjectRecordStateFilterHandler {
  private static Logger LOG = LoggerFactory.getLogger(
      TimeSeriesRoleStateFilterHandler.class);
  /**
   * Throttles the repeated missing-record debug message, which fires for each unmatched subject,
   * to one burst per 15 minutes.
   */
  private static ThrottlingLogger THROTTLED_LOG = new ThrottlingLogger(LOG,
      Duration.standardMinutes(15));

  /**
   * The predicate value.
   */
  private final RoleState roleState;

  public TimeSeriesRoleStateFilterHandler(FilterEntityAttribute filterPredicate,
      TimeSeriesStore tsStore, TimeSeriesQueryContext context) {
    super(filterPredicate, tsStore, context,
        MonitoringTypes.ROLE_ENTITY_TYPE.getCategory());
    // Upper-cased so matching ignores case; for example "started" is looked up as "STARTED". A
    // value that does not parse leaves roleState null.
    this.roleState = RoleState.fromString(filterPredicate.getValue().toUpperCase());
  }

  /**
   * Checks if a role state can be converted from the predicate value. The predicate
   * value, once uppercased, must be a role state (for example, STARTING).
   *
   * @param predicateValue the value of the predicate
   * @return true if the predicate value is a role state, false otherwise.
   */
  @Override
  protected boolean isValidPredicateValue(String predicateValue) {
    Preconditions.checkNotNull(predicateValue);
    // fromString returns null for unknown names, which is what marks the value as invalid.
    return null != RoleState.fromString(predicateValue.toUpperCase());
  }

  /**
   * Checks that the role has the same state as the predicate, by decoding the subject
   * record into a role status object and then comparing its role state with the
   * predicate value.
   *
   * @param subjectId the subject id where the record may be attached to
   * @param subjectRecord the subject record that could be attached to the subject
   * @return true if the role state and the predicate value are the same, false
   *     otherwise.
   */
  @Override
  protected boolean doesMatchPredicate(SubjectRecordId subjectId,
      LDBSubjectRecordStore.SubjectRecord subjectRecord) {
    Preconditions.checkNotNull(subjectId);
    Preconditions.checkNotNull(subjectId.getSubjectType());
    // Only role subjects may reach here, since the record is decoded as a RoleStatus.
    Preconditions.checkState(subjectId.getSubjectType().isRoleSubjectType());

    if (null == subjectRecord) {
      // TODO: Is it possible that we could reach this if there are a lot of missing Status records?
      THROTTLED_LOG.debug("Could not find subject record for " + subjectId.toString()
          + " assuming it does not satisfy predicate");
      // A missing record counts as a non-match, never as an error.
      return false;
    } else {
      final RoleStatus roleStatus =
          StatusUtil.decodeResult(subjectId, subjectRecord.version, subjectRecord.record);
      Preconditions.checkNotNull(roleStatus);
      // Compares the decoded state with roleState; a roleState that never parsed will not equal
      // any decoded state.
      return roleStatus.getScmRoleState().equals(roleState);
    }
  }
}
