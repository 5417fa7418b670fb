package com.wellerix.cmon.tstore.db;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.Map;
import java.util.Set;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A persistent version of a time-series.
 */
public class DbLongLivedTimeSeriesId implements TimeSeriesMetadataStore.TimeSeriesEntity {

  private static Logger LOG = LoggerFactory.getLogger(DbLongLivedTimeSeriesId.class);
  private static Logger THROTTLED_LOG =
      new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /** Auto-generated id. */
  private long id;
  private TimeSeriesCategory category;
  private String name;
  private Set<DbLongLivedTimeSeriesAttribute> rawAttributes;

  private Map<String, String> timeSeriesAttributes;

  /**
   * The stored integer is an enum ordinal, so reordering or inserting TimeSeriesCategory constants
   * changes the meaning of existing rows.
   */
  public void setCategoryForDb(Integer category) {
    this.category = TimeSeriesCategory.values()[category];
  }

  public Integer getCategoryForDb() {
    return this.category.ordinal();
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setId(long id) {
    this.id = id;
  }

  @Override
  public long getId() {
    return this.id;
  }

  @Override
  public boolean equals(Object obj) {
    // Identity is the generated id alone; two unsaved objects that share an id are equal
    // regardless of name or attributes.
    return obj != null
        && obj instanceof DbLongLivedTimeSeriesId
        && Objects.equal(((DbLongLivedTimeSeriesId) obj).getId(), id);
  }

  @Override
  public int hashCode() {
    return Long.valueOf(getId()).hashCode();
  }

  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this)
        .add("id", id)
        .add("name", name)
        .toString();
  }

  public TimeSeriesCategory getCategory() {
    return category;
  }

  @Override
  public Map<String, String> getAttributes() {
    // Built once from rawAttributes and cached; replaceAttributes clears the cache so the next
    // call rebuilds it. Pairs with a null key or value are dropped.
    if (timeSeriesAttributes == null) {
      Map<String, String> newAttributes = Maps.newHashMap();
      for (DbLongLivedTimeSeriesAttribute attribute : rawAttributes) {
        String key = attribute.getAttributeKey();
        String value = attribute.getValue();
        if (key == null || value == null) {
          THROTTLED_LOG.warn(
              "Time series attribute has null key or value, key={}, value={}",
              (null != key) ? key : "null", (null != value) ? value : "null");
          continue;
        }
        newAttributes.put(key, value);
      }

      timeSeriesAttributes = newAttributes;
    }
    // Callers get a read-only view, so changes must go through replaceAttributes.
    return Collections.unmodifiableMap(timeSeriesAttributes);
  }

  @Override
  public String getName() {
    return this.name;
  }

  /**
   * Hibernate-only getter. This method should never be called by user code
   * since Hibernate can be configured to access fields and properties that
   * probably shouldn't be available to normal application code.
   */
  private Set<DbLongLivedTimeSeriesAttribute> getRawAttributes() {
    return this.rawAttributes;
  }

  /**
   * Hibernate-only setter. This method should never be called by user code
   * since Hibernate can be configured to access fields and properties that
   * probably shouldn't be available to normal application code. The field
   * must be set before the object enters the persistent state.
   */
  private void setRawAttributes(Set<DbLongLivedTimeSeriesAttribute> rawAttributes) {
    // Fails if the cached map was already built, since it would then no longer match the new raw
    // set.
    Preconditions.checkState(null == timeSeriesAttributes);
    this.rawAttributes = rawAttributes;
  }

  void replaceAttributes(Map<String, String> attributes) {
    Preconditions.checkNotNull(attributes);
    if (null != rawAttributes) {
      // The existing set is cleared in place rather than replaced, keeping the collection instance
      // the persistence layer already holds.
      rawAttributes.clear();
    } else {
      rawAttributes = Sets.newHashSet();
    }
    // Don't simply return attributes. Hibernate may be using a custom
    // value type.
    for (Map.Entry<String, String> attribute : attributes.entrySet()) {
      String key = attribute.getKey();
      String value = attribute.getValue();
      // Stricter than getAttributes: empty keys or values are also dropped on write.
      if (key == null || key.isEmpty() || value == null || value.isEmpty()) {
        THROTTLED_LOG.warn(
            "Tried to write tsid with null or empty key or value, key={}, value={}",
            (null != key) ? key : "null",
            (null != value) ? value : "null");
        continue;
      }
      DbLongLivedTimeSeriesAttribute attr = new DbLongLivedTimeSeriesAttribute();
      attr.setSeriesId(this);
      attr.setAttributeKey(attribute.getKey());
      attr.setValue(attribute.getValue());
      rawAttributes.add(attr);
    }
    // Invalidate the cached attribute map; it is rebuilt lazily.
    timeSeriesAttributes = null;
  }

  /**
   * We assume that our category will not change, since this is a concrete
   * reflection of how we store data, and are not a mapping from the outside
   * world.
   */
  public void setCategory(TimeSeriesCategory category) {
    setCategoryForDb(category.ordinal());
  }

  @Override
  public TimeSeriesEntityType getType() {
    // Returns null for ROLE or SERVICE when the needed type attributes are missing.
    switch(category) {
    // role category is special - we expect the role type and service type
    // to come out of the tsid's attributes.
      case ROLE:
        String serviceType = getAttributes().get(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString());
        String roleType = getAttributes().get(MonitoringTypes.ROLE_TYPE_ATTRIBUTE.toString());
        if (null != serviceType && null != roleType) {
          return TimeSeriesEntityType.fromRoleType(serviceType, roleType);
        }
        return null;
      case SERVICE:
        serviceType = getAttributes().get(MonitoringTypes.SERVICE_TYPE_ATTRIBUTE.toString());
        if (null != serviceType) {
          return TimeSeriesEntityType.fromServiceType(serviceType);
        }
        return null;
      default:
        // we can always map the category to the type from the name since
        // type names are unique.
        return TimeSeriesEntityType.fromString(category.toString());
    }
  }
}
