/*
 * Connects a ZooKeeper library client to the given servers and waits for the session before
 * returning. Each node call turns the library's KeeperException or interruption into a
 * ZooKeeperException. Watchers from getNodeCreationWatcher or getNodeDeletionWatcher are handed to
 * nodeExists or getNodeData and then awaited.
 */
package com.wellerix.stubs.cdhclient;

import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperClient;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcher;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperEventWatcherTimeoutException;
import com.wellerix.cmf.cdhclient.common.zookeeper.ZooKeeperException;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.WatchedEvent;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.ZooDefs;
import org.apache.zookeeper.ZooKeeper;

/**
 * Stand-in for the ZooKeeper client binding of the per-version client jars (not part of the
 * product): hands each call on to the ZooKeeper client library (org.apache.zookeeper), connected
 * to the servers of the address it was given, e.g. a local server started with
 * {@code org.apache.zookeeper.server.ZooKeeperServerMain PORT DIR}.
 */
class ZooKeeperStandInClient implements ZooKeeperClient {
  private final String serverAddr;
  private final ZooKeeper zk;
  private final long sessionTimeoutMs;

  ZooKeeperStandInClient(String serverAddr, long connectionTimeoutMs, long sessionTimeoutMs)
      throws ZooKeeperException {
    this.serverAddr = serverAddr;
    this.sessionTimeoutMs = sessionTimeoutMs;
    final CountDownLatch connected = new CountDownLatch(1);
    try {
      // The library constructor returns before the connection is made, so the latch makes this
      // constructor wait until SyncConnected arrives.
      zk = new ZooKeeper(serverAddr, (int) sessionTimeoutMs, new Watcher() {
        @Override
        public void process(WatchedEvent event) {
          if (event.getState() == Event.KeeperState.SyncConnected) {
            connected.countDown();
          }
        }
      });
    } catch (IOException | IllegalArgumentException e) {
      throw new ZooKeeperException("Could not connect to " + serverAddr, e);
    }
    try {
      if (!connected.await(connectionTimeoutMs, TimeUnit.MILLISECONDS)) {
        zk.close();
        throw new ZooKeeperException("No connection to " + serverAddr + " within "
            + connectionTimeoutMs + " ms");
      }
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new ZooKeeperException("Interrupted while connecting to " + serverAddr, e);
    }
  }

  @Override
  public String getServerAddr() {
    return serverAddr;
  }

  /** Waits (up to the session timeout) until the server has caught up with the leader. */
  @Override
  public void sync(String path) {
    final CountDownLatch done = new CountDownLatch(1);
    // The result code rc is ignored, so a failed sync, a timeout and an interrupt all return
    // normally.
    zk.sync(path, (rc, p, ctx) -> done.countDown(), null);
    try {
      done.await(sessionTimeoutMs, TimeUnit.MILLISECONDS);
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
  }

  private static Watcher watcherOf(ZooKeeperEventWatcher watcher) {
    // Any other watcher becomes null, and the library then sets no watch.
    return watcher instanceof Watcher ? (Watcher) watcher : null;
  }

  private ZooKeeperException failed(String what, String path, Exception e) {
    if (e instanceof InterruptedException) {
      Thread.currentThread().interrupt();
    }
    return new ZooKeeperException("Could not " + what + " " + path + " on " + serverAddr, e);
  }

  @Override
  public Object nodeExists(String path, ZooKeeperEventWatcher watcher) throws ZooKeeperException {
    try {
      return zk.exists(path, watcherOf(watcher));
    } catch (KeeperException | InterruptedException e) {
      throw failed("check", path, e);
    }
  }

  private void create(String path, byte[] contents, CreateMode mode) throws ZooKeeperException {
    try {
      zk.create(path, contents, ZooDefs.Ids.OPEN_ACL_UNSAFE, mode);
    } catch (KeeperException | InterruptedException e) {
      throw failed("create", path, e);
    }
  }

  @Override
  public void createPersistentNode(String path, byte[] contents) throws ZooKeeperException {
    create(path, contents, CreateMode.PERSISTENT);
  }

  @Override
  public void createEphemeralNode(String path, byte[] contents) throws ZooKeeperException {
    create(path, contents, CreateMode.EPHEMERAL);
  }

  @Override
  public byte[] getNodeData(String path, ZooKeeperEventWatcher watcher) throws ZooKeeperException {
    try {
      return zk.getData(path, watcherOf(watcher), null);
    } catch (KeeperException | InterruptedException e) {
      throw failed("read", path, e);
    }
  }

  @Override
  public List<String> getNodeChildren(String path) throws ZooKeeperException {
    try {
      return zk.getChildren(path, false);
    } catch (KeeperException | InterruptedException e) {
      throw failed("list", path, e);
    }
  }

  @Override
  public void deleteNode(String path) throws ZooKeeperException {
    try {
      // Version -1 deletes the node whatever its version.
      zk.delete(path, -1);
    } catch (KeeperException | InterruptedException e) {
      throw failed("delete", path, e);
    }
  }

  @Override
  public ZooKeeperEventWatcher getNodeCreationWatcher(String path, long timeoutMillis) {
    return new EventWatcher(Watcher.Event.EventType.NodeCreated, Sets.newHashSet(path),
        timeoutMillis);
  }

  @Override
  public ZooKeeperEventWatcher getNodeDeletionWatcher(List<String> paths, long timeoutMillis) {
    return new EventWatcher(Watcher.Event.EventType.NodeDeleted, Sets.newHashSet(paths),
        timeoutMillis);
  }

  @Override
  public void close() throws InterruptedException {
    zk.close();
  }

  /** Waits for one kind of event on each of its nodes; registered on them as their watcher. */
  private static class EventWatcher implements ZooKeeperEventWatcher, Watcher {
    private final Watcher.Event.EventType type;
    private final Set<String> pending;
    private final long timeoutMillis;

    EventWatcher(Watcher.Event.EventType type, Set<String> paths, long timeoutMillis) {
      this.type = type;
      this.pending = paths;
      this.timeoutMillis = timeoutMillis;
    }

    @Override
    public synchronized void process(WatchedEvent event) {
      if (event.getType() == type && pending.remove(event.getPath())) {
        notifyAll();
      }
    }

    @Override
    public synchronized void await()
        throws ZooKeeperEventWatcherTimeoutException, InterruptedException {
      long end = System.currentTimeMillis() + timeoutMillis;
      while (!pending.isEmpty()) {
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
          throw new ZooKeeperEventWatcherTimeoutException(
              "No " + type + " event within " + timeoutMillis + " ms for " + pending);
        }
        wait(left);
      }
    }
  }
}
