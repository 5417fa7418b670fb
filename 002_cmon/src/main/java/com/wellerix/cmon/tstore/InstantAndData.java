package com.wellerix.cmon.tstore;

import com.google.common.base.MoreObjects;
import com.google.common.hash.HashFunction;
import com.google.common.hash.Hashing;

import org.joda.time.Duration;
import org.joda.time.Instant;

/**
 * Container that represents arbitrary data point value along a joda time instant and an associated
 * count. Instances are interned in a fixed-size cache so that identical data points can share a
 * single instance.
 */
class InstantAndData {
  final Instant timestamp;
  final long count;
  final double value;

  // Stores recently seen instances of InstantAndData, indexed by hash; a colliding instance
  // replaces the previous one.
  private static final int CACHE_SIZE = 1 << 17; /* 131072 */
  /**
   * Static and shared by every aggregation; reads and writes are not synchronized, so concurrent
   * creates may overwrite each other's slots.
   */
  private static InstantAndData[] internCache = new InstantAndData[CACHE_SIZE];
  /**
   * goodFastHash may use a different seed in each JVM, so slot positions can change between runs.
   */
  private static HashFunction hashF = Hashing.goodFastHash(32);

  /**
   * Factory method that returns a cached equal instance if one is present in the intern cache,
   * otherwise creates a new instance and stores it in the cache.
   */
  static InstantAndData create(Instant timestamp, long count, double value) {
    int hash = calculateHash(timestamp, count, value);

    // last 17 bits of hash
    int idx = (hash & 0x1FFFF);

    // lookup in the intern cache
    InstantAndData result;
    InstantAndData cached = internCache[idx];
    if (cached == null) {
      result = new InstantAndData(timestamp, count, value);
      internCache[idx] = result;
    } else if (timestamp.equals(cached.timestamp) && count == cached.count &&
        value == cached.value) {
      result = cached;
    } else {
        // collision occurs, put the new item in old spot
        result = new InstantAndData(timestamp, count, value);
        internCache[idx] = result;
    }

    return result;
  }

  private InstantAndData(Instant timestamp, long count, double value) {
    this.timestamp = timestamp;
    this.count = count;
    this.value = value;
  }

  boolean isWithinToleranceWindow(Instant currentTime, Duration tolerance) {
    // The window excludes its start: a point exactly tolerance older than currentTime is outside
    // it, while any later point, including one after currentTime, is inside.
    return timestamp.plus(tolerance).isAfter(currentTime);
  }

  private static int calculateHash(Instant ts, long count, double value) {
    // Covers the same three fields the equality check compares, so equal points land in the same
    // slot.
    return hashF.newHasher().putDouble(value).putLong(count).putLong(ts.getMillis()).hash().asInt();
  }


  @Override
  public String toString() {
    return MoreObjects.toStringHelper(this).add("timestamp", timestamp).add("count", count)
        .add("value", value).toString();
  }
}
