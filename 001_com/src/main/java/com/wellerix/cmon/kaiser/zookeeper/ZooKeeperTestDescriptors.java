/*
 * Declares five health test descriptors: one canary test on the ZooKeeper subject type and four
 * tests on the server subject type. Each is built from a subject type, a test name string and the
 * all-versions marker. All five are gathered into one immutable list, built once at class
 * initialization in a fixed order.
 */
package com.wellerix.cmon.kaiser.zookeeper;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.google.common.collect.ImmutableList;

/**
 * Definition of the ZooKeeper health tests
 *
 */
public class ZooKeeperTestDescriptors {

  /**
   * Service health test: ZOOKEEPER_CANARY_HEALTH
   */
  public final static HealthTestDescriptor ZOOKEEPER_CANARY_HEALTH = new HealthTestDescriptor(
      MonitoringTypes.ZOOKEEPER_SUBJECT_TYPE, "ZOOKEEPER_CANARY_HEALTH", HealthTestDescriptor.ALL_CDH_VERSIONS);

  /**
   * Server health test: ZOOKEEPER_SERVER_MAX_LATENCY
   */
  public final static HealthTestDescriptor ZOOKEEPER_SERVER_MAX_LATENCY = new HealthTestDescriptor(
      MonitoringTypes.SERVER_SUBJECT_TYPE, "ZOOKEEPER_SERVER_MAX_LATENCY", HealthTestDescriptor.ALL_CDH_VERSIONS);

  /**
   * Server health test: ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP
   */
  public final static HealthTestDescriptor ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP = new HealthTestDescriptor(
      MonitoringTypes.SERVER_SUBJECT_TYPE, "ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP", HealthTestDescriptor.ALL_CDH_VERSIONS);

  /**
   * Server health test: ZOOKEEPER_SERVER_CONNECTION_COUNT
   */
  public final static HealthTestDescriptor ZOOKEEPER_SERVER_CONNECTION_COUNT = new HealthTestDescriptor(
      MonitoringTypes.SERVER_SUBJECT_TYPE, "ZOOKEEPER_SERVER_CONNECTION_COUNT", HealthTestDescriptor.ALL_CDH_VERSIONS);

  /**
   * Server health test: ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS
   */
  public final static HealthTestDescriptor ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS = new HealthTestDescriptor(
      MonitoringTypes.SERVER_SUBJECT_TYPE, "ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS", HealthTestDescriptor.ALL_CDH_VERSIONS);

  /**
   * Package-private, so classes in this package can read it directly. It holds the five
   * descriptors in declaration order, with the canary test first.
   */
  static final ImmutableList<HealthTestDescriptor> all;

  static {
    // Static initializers run in textual order, so the descriptor fields above are already
    // assigned when this block adds them.
    ImmutableList.Builder<HealthTestDescriptor> b = ImmutableList.builder();
    b.add(ZOOKEEPER_CANARY_HEALTH);
    b.add(ZOOKEEPER_SERVER_MAX_LATENCY);
    b.add(ZOOKEEPER_SERVER_QUORUM_MEMBERSHIP);
    b.add(ZOOKEEPER_SERVER_CONNECTION_COUNT);
    b.add(ZOOKEEPER_SERVER_OUTSTANDING_REQUESTS);
    all = b.build();
  }

  /**
   * Returns the same shared list on every call, and callers cannot modify it because it is
   * immutable.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }
}
