package com.wellerix.cmf.model.impala;

import com.google.common.collect.ImmutableMap;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Representation of basic information about an Impala query.
 *
 */
public interface ImpalaQuery {

  /**
   * @return unique ID of the query
   */
  String getQueryId();

  /**
   * @return the query statement
   */
  String getStatement();

  /**
   * @return The query type reported by Impala.
   */
  String getQueryType();

  /**
   * @return the time at which the query started
   */
  Instant getStartTime();

  /**
   * @return the time at which the query ended or {@code null} if
   *         {@link #isExecuting()} returns {@code true}.
   */
  Instant getEndTime();

  /**
   * @return {@code true} if the query is currently executing, otherwise
   *         {@code false}.
   */
  boolean isExecuting();

  /**
   * @return {@code true} if the query is not currently executing, otherwise
   *         {@code false}.
   */
  boolean isCompleted();

  /**
   * @return the query's state
   */
  String getState();

  /**
   * How long has the query been running?
   * @return How long the query has been/was executing. Returns null if duration cannot be computed.
   */
  Duration getDuration();

  /**
   * Returns the number of rows fetched or {@code null} if not available.
   *
   * @return the number of rows fetched by the query.
   */
  Long getRowsProduced();

  /**
   * The username associated with the query.
   *
   * @return The username
   */
  String getUser();

  /**
   * @return The default db for the query. Empty if there is no default db.
   */
  String getDefaultDatabase();

  /**
   * @return The synthetic attributes associated with the query.
   */
  public ImmutableMap<String, String> getSyntheticAttributes();

  /**
   * Sets the synthetic attributes associated with the query.
   */
  public void setSyntheticAttributes(ImmutableMap<String, String> syntheticAttributes);

  /**
   *
   * @return Impala service name.
   */
  String getServiceName();

  /**
   * @return ID of the front-end host of the query
   */
  String getFrontEndHostId();

  /**
   * @return True if start/end times are estimated.
   */
  boolean estimatedTimes();
}
