/*
 * Stored activity node holding its service name, integer activity type, modification time,
 * integer-keyed attributes and an optional parent activity, which links activities into a tree. It
 * acts as a time series entity of the activity entity type and creates last-metric-value rows
 * bound to itself.
 */
package com.wellerix.cmon.tree.db;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Objects;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.util.Map;

import org.joda.time.Instant;

public class DbActivity extends AbstractDbTreeEntity<DbActivityLastMetricValue>
  implements TimeSeriesMetadataStore.TimeSeriesEntity {
  private String serviceName;
  private int activityType; // internally represented as an int
  private Instant modTime;

  /**
   * Starts as an empty map; the setter replaces it with the given map reference.
   */
  private Map<Integer, DbActivityAttribute> activityAttributes = Maps.newHashMap();

  private DbActivity parent;

  public Map<Integer, DbActivityAttribute> getActivityAttributes() {
    return activityAttributes;
  }

  public void setActivityAttributes(Map<Integer, DbActivityAttribute> activityAttributes) {
    this.activityAttributes = activityAttributes;
  }

  public String getServiceName() {
    return serviceName;
  }

  public void setServiceName(String serviceName) {
    this.serviceName = serviceName;
  }

  public int getActivityType() {
    return activityType;
  }

  public void setActivityType(int activityType) {
    this.activityType = activityType;
  }

  @Override
  public DbActivityLastMetricValue createLMV() {
    DbActivityLastMetricValue lmv = new DbActivityLastMetricValue();
    lmv.setActivity(this);
    return lmv;
  }
  public DbActivity getParent() {
    return parent;
  }

  public void setParent(DbActivity parent) {
    this.parent = parent;
  }

  /**
   * Always returns an empty immutable map; activityAttributes are not exposed through it.
   */
  @Override
  public Map<String, String> getAttributes() {
    // TODO: wrap activity attributs in a map
    return ImmutableMap.of();
  }

  public Instant getModTime() {
    return modTime;
  }

  public void setModTime(Instant modTime) {
    this.modTime = modTime;
  }

  @Override
  public boolean equals(Object obj) {
    // Equality and hash both rest only on getId(), so they agree with each other, and service
    // name, type and all other fields are ignored.
    return obj != null && obj instanceof DbActivity && Objects.equal(((DbActivity)obj).getId(), this.getId());
  }

  @Override
  public int hashCode() {
    return Long.valueOf(getId()).hashCode();
  }

  @Override
  public TimeSeriesEntityType getType() {
    return MonitoringTypes.ACTIVITY_ENTITY_TYPE;
  }
}
