package com.wellerix.cmon.firehose;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.cache.Weigher;
import com.google.common.collect.Iterators;
import com.google.common.collect.Maps;
import com.google.common.collect.UnmodifiableIterator;

import java.util.Comparator;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class allows an ordered cache that will evict items beyond the specified max size. In order to do this, a
 * Comparator is used on the values of the map. The actual map key (K) does not have to obey the order.
 * The cache maintains a reference to keys ordered by the comparator. The weight of each item is taken from the
 * {@link Weigher}, and after each put the sum of weights is lesser or equal to maxSize; the values at the end of the
 * order are evicted first.
 *
 * @param <K> the map key
 * @param <V> the map value, ordered by the comparator
 */
public class OrderedCache<K, V> {
  private static Logger LOG = LoggerFactory.getLogger(OrderedCache.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  private final long maxSize;
  private final Weigher<K, V> weigher;
  private final Map<K, V> keyToValue;
  private final ConcurrentSkipListMap<V, K> orderedValuesToKeys;
  private final AtomicLong size;

  public OrderedCache(long maxSize, Comparator<? super V> comparator, Weigher<K, V> weigher) {
    Preconditions.checkArgument(maxSize > 0);
    Preconditions.checkNotNull(comparator);
    Preconditions.checkNotNull(weigher);
    this.maxSize = maxSize;
    this.weigher = weigher;
    keyToValue = Maps.newConcurrentMap();
    orderedValuesToKeys = new ConcurrentSkipListMap<V, K>(comparator);
    size = new AtomicLong(0);
  }

  public OrderedCache(long maxSize, Comparator<? super V> comparator) {
    // With this weigher size is the entry count, so maxSize 3 keeps the three smallest values.
    this(maxSize, comparator, new Weigher<K, V>() {
      @Override
      public int weigh(K kKey, V vValue) {
        return 1;
      }
    });
  }

  public synchronized void put(K key, V originalValue) {
    // Weighed before the duplicate check, so the weigher runs even for a put that then throws.
    long originalSize = weigher.weigh(key, originalValue);
    // Overwriting an existing key, or adding a value that is already present under another key, is not supported:
    // not equal values must always compare different, so replacing an entry could break the ordering.
    if (keyToValue.containsKey(key) || orderedValuesToKeys.containsKey(originalValue)) {
      throw new UnsupportedOperationException();
    }
    // Both maps are written before size is updated; readers outside the lock can briefly see the
    // entry before it counts toward size.
    keyToValue.put(key, originalValue);
    orderedValuesToKeys.put(originalValue, key);
    // Try to evict values until the max capacity has been reached
    long currentSize = size.addAndGet(originalSize);
    // Eviction takes the greatest values under the comparator first, so the entry just added can
    // itself be evicted if it sorts last; a single item heavier than maxSize is evicted at once.
    while (currentSize > maxSize) {
      // There should always be an entry here while the size exceeds maxSize
      Map.Entry<V, K> lastEntry = orderedValuesToKeys.pollLastEntry();
      // Only reachable if the weigher gives different weights for the same entry on put and on
      // eviction, leaving size above the sum of the remaining entries.
      if (lastEntry == null) {
        THROTTLED_LOG.warn("The cache thought it was full, but now it's empty, size={}, maxSize={}", currentSize, maxSize);
        return;
      }
      K lastKey = lastEntry.getValue();
      V lastValue = lastEntry.getKey();
      keyToValue.remove(lastKey);
      // The weight is recomputed here rather than stored, so the weigher must return the same
      // number for a key and value every time or size drifts.
      long lastSize = weigher.weigh(lastKey, lastValue);
      currentSize = size.addAndGet(lastSize * -1);
    }
  }

  /**
   * @return the sum of the weights returned by the {@link Weigher}. If there is no custom weigher, the default Weigher
   * returns 1 and the sum ends up being the same as the number of elements.
   */
  public long size() {
    return size.get();
  }

  /**
   * @return a value at the beginning of this map's ordered values iterator, or null if the map is empty
   */
  public V firstEntry() {
    if (orderedValuesToKeys.isEmpty()) {
      return null;
    } else {
      return orderedValuesToKeys.firstKey();
    }
  }

  /**
   * @return a value at the end of this map's ordered values iterator, or null if the map is empty
   */
  public V lastEntry() {
    if (orderedValuesToKeys.isEmpty()) {
      return null;
    } else {
      return orderedValuesToKeys.lastKey();
    }
  }

  /**
   * Iterates values in comparator order, smallest first; it is weakly consistent with concurrent
   * puts and evictions.
   */
  public UnmodifiableIterator<V> orderedValuesIterator() {
    return Iterators.unmodifiableIterator(orderedValuesToKeys.keySet().iterator());
  }

  public V get(K key) {
    return keyToValue.get(key);
  }
}
