package com.wellerix.cmon;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.google.common.hash.Hashing;

import java.util.Map;
import java.util.Set;

/**
 * Gives ids to generated metrics (the cross-entity aggregates). An id is derived from the metric
 * name, so a metric generated again after a restart gets the same id as long as the schema is the
 * same; it lies above the range of the schema's own ids and skips ids already taken.
 */
public class MetricIdGenerator {
  /** Generated ids lie in [GENERATED_ID_BASE, Integer.MAX_VALUE]. */
  static final long GENERATED_ID_BASE = 1L << 30;
  /**
   * Number of ids in the generated range: Integer.MAX_VALUE - 2^30 + 1 = 2^30 = 1073741824.
   */
  private static final long GENERATED_ID_COUNT = Integer.MAX_VALUE - GENERATED_ID_BASE + 1;

  /**
   * Holds the schema ids, the ids passed in and every id handed out, so no two names ever share an
   * id.
   */
  private final Set<Long> takenIds = Sets.newHashSet();
  private final Map<String, Long> idsByName = Maps.newHashMap();

  /**
   * @param usedIds ids taken besides those of the schema's metrics
   * @param schema the schema whose metrics, deprecated ones included, keep their ids
   */
  public MetricIdGenerator(Set<Long> usedIds, MetricSchema schema) {
    Preconditions.checkNotNull(usedIds);
    Preconditions.checkNotNull(schema);
    takenIds.addAll(usedIds);
    // Only live metrics keep their id for their name; a deprecated metric's id is reserved, but
    // its name gets a generated id.
    for (MetricInfo metric : schema.getAllMetricInfo()) {
      takenIds.add((long) metric.getId());
      idsByName.put(metric.getName(), (long) metric.getId());
    }
    for (MetricInfo metric : schema.getDeprecatedMetrics()) {
      takenIds.add((long) metric.getId());
    }
  }

  /** The id of the named metric: its schema id, or the id generated for the name. */
  public synchronized long generateId(String name) {
    Preconditions.checkNotNull(name);
    Long known = idsByName.get(name);
    if (known != null) {
      return known;
    }
    // The mask clears the sign bit and the modulo fits the hash into the range. For example, a
    // hash of -1 gives 2147483647 % 1073741824 = 1073741823, and the id is Integer.MAX_VALUE.
    long offset = (Hashing.murmur3_32().hashString(name, Charsets.UTF_8).asInt() & 0x7fffffffL)
        % GENERATED_ID_COUNT;
    long id = GENERATED_ID_BASE + offset;
    // On a collision the next free id is taken, wrapping from Integer.MAX_VALUE to the base. So
    // names that collide get ids in the order they are first asked for.
    while (takenIds.contains(id)) {
      id = id == Integer.MAX_VALUE ? GENERATED_ID_BASE : id + 1;
    }
    takenIds.add(id);
    idsByName.put(name, id);
    return id;
  }
}
