package com.wellerix.cmon.firehose;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.common.cache.Weigher;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;

import java.util.List;

import org.joda.time.Instant;
import org.junit.Test;

/**
 * Tests for {@link OrderedCache}
 */
public class TestOrderedCache {

  @Test
  public void testDefaultWeigher() {
    // the natural ordering of Instant is in increasing time, so we'll use the reverse
    // ordering to create sort of a time-based cache
    OrderedCache<String, Instant> cache = new OrderedCache<String, Instant>(
        2, Ordering.<Instant> natural().reverse());

    Instant time1 = new Instant();
    cache.put("key1", time1);
    Instant time2 = time1.plus(1000);
    cache.put("key2", time2);
    Instant time3 = time2.plus(1000);
    cache.put("key3", time3);

    // the two latest times should be retained in the cache
    assertEquals(2, Lists.newArrayList(cache.orderedValuesIterator()).size());
    assertEquals(time2, cache.get("key2"));
    assertEquals(time3, cache.get("key3"));
    assertNull(cache.get("key1"));
  }

  @Test
  public void testCustomWeigher() {
    // the natural ordering of Instant is in increasing time, so we'll use the reverse
    // ordering to create sort of a time-based cache
    OrderedCache<String, Instant> cache = new OrderedCache<String, Instant>(
        8, Ordering.<Instant> natural().reverse(), new Weigher<String, Instant>() {

          @Override
          public int weigh(String key, Instant value) {
            return key.length();
          }
        });

    Instant time1 = new Instant();
    cache.put("key1", time1);
    Instant time2 = time1.plus(1000);
    cache.put("key2", time2);
    Instant time3 = time2.plus(1000);
    cache.put("key3", time3);

    // the two latest times should be retained in the cache
    assertEquals(2, Lists.newArrayList(cache.orderedValuesIterator()).size());
    assertEquals(time2, cache.get("key2"));
    assertEquals(time3, cache.get("key3"));
    assertNull(cache.get("key1"));

    Instant time4 = time3.plus(1000);
    // longKey weighs 7, and 7+4 = 11 is more than 8, so every older entry must be evicted.
    cache.put("longKey", time4);

    // only the last time should be retained, since its key plus any other key
    // exceeds the max capacity
    assertEquals(1, Lists.newArrayList(cache.orderedValuesIterator()).size());
    assertEquals(time4, cache.get("longKey"));

    Instant time5 = time4.plus(1000);
    // k1 weighs 2, and 2+7 = 9 is still more than 8, so longKey is evicted even though it is
    // newer.
    cache.put("k1", time5);

    // only the last time should be retained, since its key plus the previous key
    // exceeds the max capacity
    assertEquals(1, Lists.newArrayList(cache.orderedValuesIterator()).size());
    assertEquals(time5, cache.get("k1"));
  }

  @Test
  public void testOrdering() {
    // the natural ordering of Instant is in increasing time, so we'll use the reverse
    // ordering to create sort of a time-based cache
    OrderedCache<String, Instant> cache = new OrderedCache<String, Instant>(
        3, Ordering.<Instant> natural().reverse());

    Instant time1 = new Instant();
    Instant time2 = time1.plus(1000);
    Instant time3 = time2.plus(1000);
    Instant time4 = time3.plus(1000);

    // Entries are added out of time order to show that iteration follows the comparator and not
    // insertion order.
    cache.put("key2", time2);
    cache.put("key4", time4);
    cache.put("key1", time1);
    cache.put("key3", time3);

    List<Instant> values = Lists.newArrayList(cache.orderedValuesIterator());

    assertEquals(3, values.size());
    assertEquals(time4, values.get(0));
    assertEquals(time3, values.get(1));
    assertEquals(time2, values.get(2));

    // firstEntry and lastEntry return values, the first and last under the comparator.
    assertEquals(time4, cache.firstEntry());
    assertEquals(time2, cache.lastEntry());
  }

  @Test
  public void testNoCacheElements() {
    OrderedCache<String, Instant> cache = new OrderedCache<String, Instant>(
      3, Ordering.<Instant> natural().reverse());

    // An empty cache returns null for both ends rather than throwing.
    assertEquals(null, cache.firstEntry());
    assertEquals(null, cache.lastEntry());
  }

  @Test
  public void testPutSameKeyMultipleTimes() {
    OrderedCache<String, Instant> cache = new OrderedCache<String, Instant>
        (3, Ordering.<Instant> natural().reverse());
    Instant time = new Instant();
    cache.put("key1", time);
    boolean threwException = false;

    try {
      // Putting a key that is already present is rejected instead of replacing the entry.
      cache.put("key1", time.plus(1000));
    } catch (UnsupportedOperationException e) {
      threwException = true;
    }
    assertTrue(threwException);
  }

  @Test
  public void testPutDifferentKeysWithSameValue() {
    OrderedCache<String, Instant> cache = new OrderedCache<String, Instant>
        (3, Ordering.<Instant> natural().reverse());
    Instant time = new Instant();
    cache.put("key1", time);
    boolean threwException = false;

    try {
      // Two keys whose values compare equal are rejected, so every value must be unique under the
      // comparator.
      cache.put("key2", time);
    } catch (UnsupportedOperationException e) {
      threwException = true;
    }
    assertTrue(threwException);
  }
}
