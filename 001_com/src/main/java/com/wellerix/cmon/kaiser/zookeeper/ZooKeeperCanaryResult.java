package com.wellerix.cmon.kaiser.zookeeper;

import com.google.common.collect.Maps;

import java.util.Map;

/**
 * Represents the result of a canary test, whether a success or an error. In the case of an error,
 * the application should try to surface it as a useful hint to the user.
 *
 */
public enum ZooKeeperCanaryResult {
  /**
   * Success. If this is the ZooKeeperCanaryResult, the server is functioning normally.
   */
  OK(0),
  /**
   * The client couldn't connect to the cluster.
   */
  FAIL_SERVICE_CONNECTION(1),
  /**
   * The client couldn't connect to the individual ZK server.
   */
  FAIL_SERVER_CONNECTION(2),
  /**
   * The client couldn't (properly) delete the znode that it was testing.
   */
  FAIL_DELETE_ZNODE(3),
  /**
   * The client couldn't create the permanent znode for the canary test.
   */
  FAIL_CREATE_PERMANENT_ZNODE(4),
  /**
   * The client couldn't create the ephemeral znode that it uses to make sure that that the
   * ZK server is updating the file system.
   */
  FAIL_CREATE_EPHEMERAL_ZNODE(5),
  /**
   * The client couldn't get the permanent znode's children
   */
  FAIL_GET_ZNODE_CHILDREN(6),
  /**
   * The operation completed successfully, but was too slow (exceeding the administrator-set
   * threshold).
   */
  FAIL_SLOW(7),
  /**
   * The test failed for a cause that has no more specific result.
   */
  UNKNOWN(8);

  public final int id;
  private ZooKeeperCanaryResult(int id) {
    this.id = id;
  }
  /**
   * Built once when the enum class loads, so every lookup reads a fully populated map. Each
   * constant needs a distinct id, or a later constant silently replaces an earlier one in the map.
   */
  private static final Map<Integer, ZooKeeperCanaryResult> idMap = Maps.newHashMap();

  static {
    for (ZooKeeperCanaryResult m: values()) {
      idMap.put(m.id, m);
    }
  }

  /**
   * Returns null for an id that no constant carries, for example 9 or -1, so callers must check
   * the result before using it.
   */
  public static ZooKeeperCanaryResult fromInt(int id) {
    return idMap.get(id);
  }
}
