/*
 * Stored attempt of an activity, holding an attempt type, a host and its owning DbActivity. It
 * acts as a time series entity of the attempt entity type.
 */
package com.wellerix.cmon.tree.db;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

public class DbAttempt extends AbstractDbTreeEntity<DbAttemptLastMetricValue>
                       implements TimeSeriesMetadataStore.TimeSeriesEntity {
  /**
   * Boxed, so it may be null.
   */
  private Integer attemptType;
  private DbActivity activity;
  private String host;

  public DbActivity getActivity() {
    return activity;
  }

  public void setActivity(DbActivity activity) {
    this.activity = activity;
  }

  public Integer getAttemptType() {
    return attemptType;
  }

  public void setAttemptType(Integer attemptType) {
    this.attemptType = attemptType;
  }

  public String getHost() {
    return host;
  }

  public void setHost(String host) {
    this.host = host;
  }

  @Override
  public DbAttemptLastMetricValue createLMV() {
    DbAttemptLastMetricValue lmv = new DbAttemptLastMetricValue();
    lmv.setAttempt(this);
    return lmv;
  }

  /**
   * Always returns an empty immutable map.
   */
  @Override
  public Map<String, String> getAttributes() {
    // TODO: back attempt entities with a map and data
    return ImmutableMap.of();
  }

  @Override
  public TimeSeriesEntityType getType() {
    return MonitoringTypes.ATTEMPT_ENTITY_TYPE;
  }
}
