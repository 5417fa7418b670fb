/*
 * Keeps read diagnostics for each thread: three IterationCounters for seek, next and decode, plus
 * the names of partitions read. getReadCounters returns the calling thread's instance, and
 * setReadCounters replaces it for later calls on that thread. Jackson writes out the partition
 * list and its size but skips the counter map.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.wellerix.cmon.IterationCounter;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Counters for diagnostics and performance of LDB reads
 */
public class LDBReadCounters {
  /**
   * initialValue runs on a thread's first get, unless set was called first, so each thread starts
   * with its own fresh counters and needs no locking.
   */
  private static ThreadLocal<LDBReadCounters> readCounters =
      new ThreadLocal<LDBReadCounters>() {
  @Override
  protected LDBReadCounters initialValue() {
    return new LDBReadCounters();
  }
  };

  @JsonIgnore
  private final ImmutableMap<Type, IterationCounter> counters;

  @JsonProperty
  private final List<String> partitionsRead;

  public static LDBReadCounters getReadCounters() {
    return readCounters.get();
  }

  public static void setReadCounters(LDBReadCounters counters) {
    Preconditions.checkNotNull(counters);
    readCounters.set(counters);
  }

  public static enum Type {SEEK, NEXT, DECODE}

  public LDBReadCounters() {
    ImmutableMap.Builder<Type, IterationCounter> b = ImmutableMap.builder();
    this.counters = b.
        put(Type.SEEK, new IterationCounter()).
        put(Type.NEXT, new IterationCounter()).
        put(Type.DECODE, new IterationCounter()).
        build();
    // Duplicates are kept, so adding "p1" twice makes getNumParititionsRead return 2, a count of
    // reads rather than of distinct partitions.
    this.partitionsRead = Lists.newArrayList();
  }

  @JsonProperty
  public int getNumParititionsRead() {
    return partitionsRead.size();
  }

  public IterationCounter getSeekCounter() {
    return counters.get(Type.SEEK);
  }

  public IterationCounter getNextCounter() {
    return counters.get(Type.NEXT);
  }

  public IterationCounter getDecodeCounter() {
    return counters.get(Type.DECODE);
  }

  public void addPartitionRead(String partitionName) {
    Preconditions.checkNotNull(partitionName);
    partitionsRead.add(partitionName);
  }
}
