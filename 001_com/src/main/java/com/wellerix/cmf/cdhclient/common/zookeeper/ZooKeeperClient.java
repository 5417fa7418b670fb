package com.wellerix.cmf.cdhclient.common.zookeeper;

import java.io.IOException;
import java.util.List;

/**
 * A client of one ZooKeeper server.
 */
public interface ZooKeeperClient {
  String getServerAddr();

  void sync(String path);

  /**
   * The node's stat, or null when it does not exist; sets the watcher on the node.
   */
  Object nodeExists(String path, ZooKeeperEventWatcher watcher) throws ZooKeeperException;

  void createPersistentNode(String path, byte[] contents) throws ZooKeeperException;

  void createEphemeralNode(String path, byte[] contents) throws ZooKeeperException;

  byte[] getNodeData(String path, ZooKeeperEventWatcher watcher) throws ZooKeeperException;

  List<String> getNodeChildren(String path) throws ZooKeeperException;

  void deleteNode(String path) throws ZooKeeperException;

  /**
   * A watcher whose await returns when the node was created.
   */
  ZooKeeperEventWatcher getNodeCreationWatcher(String path, long timeoutMillis);

  /**
   * A watcher whose await returns when all the nodes were deleted.
   */
  ZooKeeperEventWatcher getNodeDeletionWatcher(List<String> paths, long timeoutMillis);

  void close() throws IOException, InterruptedException;
}
