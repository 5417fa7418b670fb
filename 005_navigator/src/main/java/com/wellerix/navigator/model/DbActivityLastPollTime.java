/*
 * A JPA entity with one row per service name in NAV_ACTIVITY_LAST_POLL_TIME; the poll instant is
 * stored as epoch milliseconds through a Joda persistent type.
 */
package com.wellerix.navigator.model;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.Type;
import org.joda.time.Instant;

/**
 * The time up to which the activities of a MapReduce service have been polled.
 */
@Entity
@Table(name = "NAV_ACTIVITY_LAST_POLL_TIME")
public class DbActivityLastPollTime {
  /**
   * The service name is the primary key, so each service has at most one stored poll time.
   */
  @Id
  @Column(name = "SERVICE_NAME")
  private String serviceName;

  /**
   * The column is not nullable, so a poll time must be set before the entity is persisted.
   */
  @Column(name = "POLL_TIME", nullable = false)
  @Type(type = "org.jadira.usertype.dateandtime.joda.PersistentInstantAsMillisLong")
  private Instant pollTime;

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public Instant getPollTime() {
    return pollTime;
  }

  public void setPollTime(Instant pollTime) {
    this.pollTime = pollTime;
  }
}
