/*
 * Immutable snapshot of an MR1 cluster: tracker and task counts, task capacities, the TaskTracker
 * expiry interval, the cluster state, and two tracker-name lists. Everything is set once in the
 * constructor.
 */
package com.wellerix.cmf.cdhclient.common.mapred;

import com.google.common.collect.ImmutableList;

import java.util.Collection;

/**
 * The state of an MR1 cluster as its JobTracker reports it.
 */
public class ClusterStatus {
  public enum State {
    INITIALIZING,
    RUNNING
  }

  private final int numTaskTrackers;
  private final int numBlacklistedTrackers;
  private final int numExcludedNodes;
  private final long ttExpiryInterval;
  private final int mapTasks;
  private final int reduceTasks;
  private final int maxMapTasks;
  private final int maxReduceTasks;
  private final State state;
  private final Collection<String> activeTrackers;
  private final Collection<String> blacklistedTrackers;

  /**
   * The argument order differs from the field order: numExcludedNodes is the third argument.
   * Several int parameters run in a row, so a swapped argument still compiles.
   */
  public ClusterStatus(int numTaskTrackers, int numBlacklistedTrackers, int numExcludedNodes,
      long ttExpiryInterval, int mapTasks, int reduceTasks, int maxMapTasks, int maxReduceTasks,
      State state, Collection<String> activeTrackers, Collection<String> blacklistedTrackers) {
    this.numTaskTrackers = numTaskTrackers;
    this.numBlacklistedTrackers = numBlacklistedTrackers;
    this.ttExpiryInterval = ttExpiryInterval;
    this.mapTasks = mapTasks;
    this.reduceTasks = reduceTasks;
    this.maxMapTasks = maxMapTasks;
    this.maxReduceTasks = maxReduceTasks;
    this.numExcludedNodes = numExcludedNodes;
    this.state = state;
    // copyOf throws NullPointerException on a null collection or a null name, so an empty tracker
    // list must be an empty collection. Duplicate names are kept.
    this.activeTrackers = ImmutableList.copyOf(activeTrackers);
    this.blacklistedTrackers = ImmutableList.copyOf(blacklistedTrackers);
  }

  /**
   * The names of the live TaskTrackers.
   */
  public Collection<String> getActiveTrackers() {
    return activeTrackers;
  }

  /**
   * The names of the blacklisted TaskTrackers.
   */
  public Collection<String> getBlacklistedTrackers() {
    return blacklistedTrackers;
  }
}
