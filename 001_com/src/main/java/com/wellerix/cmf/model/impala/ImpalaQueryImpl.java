/*
 * Holds the details of one Impala query as passed to the constructor and returns them unchanged
 * from its getters, while completed and executing state come from the end-time check in the
 * abstract base. The constructor rejects null for the identifying strings and the start time, but
 * end time, duration and row count may be null, so a null end time marks a running query.
 * Synthetic attributes are the one field that changes after construction, and they may only be
 * replaced while the current map is still empty.
 */
package com.wellerix.cmf.model.impala;

import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Representation of basic information about an Impala query.
 * 
 */
public class ImpalaQueryImpl extends AbstractImpalaQuery {
  private final String queryId;
  private final String statement;
  private final String queryType;
  private final Instant startTime;
  private final String state;
  private final String user;
  private final String defaultDatabase;
  private final Duration duration;
  private final Instant endTime;
  private final Long rowsFetched;
  /**
   * Starts as an empty map, which is what lets the first non-empty assignment through
   * setSyntheticAttributes succeed.
   */
  private ImmutableMap<String, String> syntheticAttributes = ImmutableMap.<String, String> of();
  private final String serviceName;
  private final String frontEndHostId;
  private final boolean estimatedTimes;

  /**
   * End time, duration and row count are left unchecked; passing null for end time makes
   * isCompleted return false and isExecuting return true.
   */
  public ImpalaQueryImpl(String queryId, String statement, String queryType, Instant startTime, Instant endTime,
                         String state, Long rowsFetched, String user, String defaultDatabase, Duration duration,
                         String serviceName, String frontEndHostId, boolean estimatedTimes) {
    Preconditions.checkNotNull(queryId);
    Preconditions.checkNotNull(statement);
    Preconditions.checkNotNull(queryType);
    Preconditions.checkNotNull(startTime);
    Preconditions.checkNotNull(state);
    Preconditions.checkNotNull(user);
    Preconditions.checkNotNull(defaultDatabase);
    Preconditions.checkNotNull(serviceName);
    Preconditions.checkNotNull(frontEndHostId);
    this.queryId = queryId;
    this.statement = statement;
    this.queryType = queryType;
    this.startTime = startTime;
    this.state = state;
    this.user = user;
    this.defaultDatabase = defaultDatabase;
    this.duration = duration;
    this.endTime = endTime;
    this.rowsFetched = rowsFetched;
    this.serviceName = serviceName;
    this.frontEndHostId = frontEndHostId;
    this.estimatedTimes = estimatedTimes;
  }

  @Override
  public String getQueryId() {
    return queryId;
  }

  @Override
  public String getStatement() {
    return statement;
  }

  @Override
  public String getQueryType() {
    return queryType;
  }

  @Override
  public Instant getStartTime() {
    return startTime;
  }

  @Override
  public Instant getEndTime() {
    return endTime;
  }

  @Override
  public String getState() {
    return state;
  }

  /**
   * May return null, since the constructor does not check the row count.
   */
  @Override
  public Long getRowsProduced() {
    return rowsFetched;
  }

  @Override
  public String getUser() {
    return user;
  }

  @Override
  public String getDefaultDatabase() {
    return defaultDatabase;
  }

  @Override
  public Duration getDuration() {
    return duration;
  }

  @Override
  public ImmutableMap<String, String> getSyntheticAttributes() {
    return syntheticAttributes;
  }

  @Override
  public void setSyntheticAttributes(ImmutableMap<String, String> syntheticAttributes) {
    // A null map fails here before any state changes. The guard that follows checks the current
    // map, not the new one: setting {a=1} on a fresh object succeeds and a second call then throws
    // UnsupportedOperationException, while setting an empty map leaves the field empty so a later
    // call still goes through.
    Preconditions.checkNotNull(syntheticAttributes);
    if (this.syntheticAttributes.size() > 0) {
      throw new UnsupportedOperationException();
    }
    this.syntheticAttributes = syntheticAttributes;
  }

  @Override
  public String getServiceName() {
    return serviceName;
  }

  @Override
  public String getFrontEndHostId() {
    return frontEndHostId;
  }

  @Override
  public boolean estimatedTimes() {
    return estimatedTimes;
  }
}
