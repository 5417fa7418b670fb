/*
 * Presents a single ImpalaQuery or YarnApplication work item as a time series entity whose
 * attributes are fixed at construction. The attribute names come from the CMONConfiguration
 * singleton and are chosen by the item's runtime type. Each value is read through the supplied
 * AttributeGetter.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmf.model.Work;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

import java.util.Map;

public class WorkItemTsEntity<T extends Work> implements TimeSeriesMetadataStore.TimeSeriesEntity {

  private final T item;
  private final ImmutableMap<String, String> attributes;
  private final TimeSeriesEntityType type;

  /**
   * These initializers run on every construction, before the constructor body, so each instance
   * reads the configuration singleton.
   */
  private final ImmutableSet<String> IMPALA_ATTRIBUTES = CMONConfiguration.getSingleton().getImpalaSingleQueryAttributes();
  private final ImmutableSet<String> YARN_ATTRIBUTES = CMONConfiguration.getSingleton().getYarnSingleApplicationAttributes();

  /**
   * Constructor
   * @param item
   * @param type
   */
  public WorkItemTsEntity(T item, TimeSeriesEntityType type, AttributeGetter<T> getter) {
    Preconditions.checkNotNull(item);
    Preconditions.checkNotNull(type);
    Preconditions.checkNotNull(getter);

    this.type = type;
    this.item = item;

    // Set up the attributes map for this object
    ImmutableSet<String> attrNames = null;
    // Any other Work subtype throws UnsupportedOperationException, so only these two types can be
    // wrapped.
    if (item instanceof ImpalaQuery) {
      attrNames = IMPALA_ATTRIBUTES;
    } else if (item instanceof YarnApplication) {
      attrNames = YARN_ATTRIBUTES;
    } else {
      throw new UnsupportedOperationException();
    }

    ImmutableMap.Builder<String, String> builder = ImmutableMap.builder();
    for (String attrName : attrNames) {
      String attrValue = getter.getAttributeAsString(item, attrName);
      // Attributes whose getter returns null are left out, so the map may hold fewer entries than
      // the configured names.
      if (attrValue != null) {
        builder.put(attrName, attrValue);
      }
    }

    attributes = builder.build();
  }

  @Override
  public String getName() {
    return item.getId();
  }

  public T getWorkItem() {
    return item;
  }

  /**
   * The entity has no numeric id; it is identified through getName, which is the work item id.
   */
  @Override
  public long getId() {
    throw new UnsupportedOperationException();
  }

  @Override
  public Map<String, String> getAttributes() {
    return attributes;
  }

  @Override
  public TimeSeriesEntityType getType() {
    return type;
  }
}
