/*
 * Counts the entities of a time-series entity store by type name in one pass over getAllEntities,
 * then turns the counts into EntityTypeCount pairs sorted by count, largest first.
 */
package com.wellerix.cmon.firehose;

import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesEntityStore;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore.TimeSeriesEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang.mutable.MutableInt;

/**
 * Helpers of the debug pages and the statistics log.
 */
public class FirehoseDebugUtils {

  public static class EntityTypeCount {
    public final int entities;
    public final String entityType;

    EntityTypeCount(int entities, String entityType) {
      this.entities = entities;
      this.entityType = entityType;
    }
  }

  /**
   * Counts the entities of the store by type, most numerous first, and adds their total to
   * {@code total}.
   */
  public static List<EntityTypeCount> calculateEntityTypeCounts(TimeSeriesEntityStore store,
      MutableInt total) {
    // A TreeMap, so entries come out in type-name order, and the stable sort below keeps that
    // order among equal counts: A with 3 and B with 3 stay A first.
    Map<String, Integer> byType = new TreeMap<String, Integer>();
    for (Iterator<TimeSeriesEntity> it = store.getAllEntities(); it.hasNext(); ) {
      TimeSeriesEntityType type = it.next().getType();
      String name = type.toString();
      Integer count = byType.get(name);
      byType.put(name, count == null ? 1 : count + 1);
      // Adds one per entity to the caller's counter, which isn't reset, so any earlier value stays
      // in the total.
      total.increment();
    }
    List<EntityTypeCount> counts = new ArrayList<EntityTypeCount>();
    for (Map.Entry<String, Integer> entry : byType.entrySet()) {
      counts.add(new EntityTypeCount(entry.getValue(), entry.getKey()));
    }
    Collections.sort(counts, new Comparator<EntityTypeCount>() {
      @Override
      public int compare(EntityTypeCount a, EntityTypeCount b) {
        // Descending by count; both counts are at least one, so the subtraction can't overflow.
        return b.entities - a.entities;
      }
    });
    return counts;
  }
}
