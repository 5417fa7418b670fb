package com.wellerix.navigator.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.Instant;

/**
 * A MapReduce activity (job) seen by the activity poller, with the delegation token its tasks use,
 * which ties the HDFS audit events of those tasks to the job.
 */
@Entity
@Table(name = "NAV_ACTIVITY_AUDIT")
public class DbActivityAudit {
  /**
   * The database assigns this on insert (identity column), so it is null on a new instance until
   * it is persisted. No getter or setter reads or writes it here.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "ID")
  private Long id;

  @Column(name = "ACTIVITY_ID", nullable = false)
  private String activityId;

  /**
   * May be null, unlike ACTIVITY_ID and BEGIN_TS.
   */
  @Column(name = "DELEGATION_TOKEN_ID")
  private String delegationTokenId;

  /**
   * Stored as milliseconds since the epoch in a numeric column, not as an SQL timestamp.
   */
  @Column(name = "BEGIN_TS", nullable = false)
  @Type(type = "org.jadira.usertype.dateandtime.joda.PersistentInstantAsMillisLong")
  private Instant begin;

  public String getActivityId() {
    return activityId;
  }

  public void setActivityId(String activityId) {
    this.activityId = activityId;
  }

  public String getDelegationTokenId() {
    return delegationTokenId;
  }

  public void setDelegationTokenId(String delegationTokenId) {
    this.delegationTokenId = delegationTokenId;
  }

  public Instant getBegin() {
    return begin;
  }

  public void setBegin(Instant begin) {
    this.begin = begin;
  }
}
