/*
 * Registers and unregisters beans with the local platform MBean server, opens JMX connectors to
 * remote agents, and reads remote MBeans through name queries, typed proxies and wrapper objects.
 * Remote work follows one path: getJMXConnector opens a connector, getMBeanServerConnection turns
 * it into a connection that every query, proxy and wrapper helper uses, and closeJMXConnector
 * releases it. IO and URL failures are turned into JMException by createJMException, which keeps
 * the original exception as the cause. main is a timing harness: for four remote hosts it builds
 * each metric wrapper two ways and adds the elapsed nanoseconds into one map keyed by metric name
 * and method.
 */
package com.wellerix.enterprise;

import com.wellerix.cmf.cdhclient.common.GarbageCollectorMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.MemoryMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.ThreadMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.DataTreeMXBean;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.DataTreeMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.FollowerMXBean;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.LeaderElectionMXBeanWrapper;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.LeaderMXBean;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ObserverMXBean;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerMXBean;
import com.wellerix.cmf.cdhclient.common.zookeeper.jmx.ZooKeeperServerMXBeanWrapper;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.IOException;
import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.ThreadMXBean;
import java.net.MalformedURLException;
import java.util.Map;
import java.util.Set;

import javax.management.JMException;
import javax.management.JMX;
import javax.management.MBeanServer;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility class for interacting with local JVM Mbeans and remote JMX connectors.
 */
public class JmxUtil {
  public static final String JMX_URL_PREFIX = "service:jmx:rmi:///jndi/rmi://";
  public static final String JMX_URL = "/jmxrmi";

  private static Logger LOG = LoggerFactory.getLogger(JmxUtil.class);

  /**
   * Register an MBean with the platform MBean server.
   */
  public static boolean register(Object bean, String name) {
    // The null checks throw NullPointerException before the try block, so null arguments are
    // raised to the caller instead of being reported as false.
    Preconditions.checkNotNull(bean);
    Preconditions.checkNotNull(name);

    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    if (mbs == null) {
      LOG.warn("Unable to get MBean Server.");
      return false;
    }

    // Catching Throwable turns every registration failure into a logged false and nothing escapes.
    // This covers a malformed name, a name already registered (InstanceAlreadyExistsException) and
    // a bean the server rejects.
    try {
      mbs.registerMBean(bean, new ObjectName(name));
      return true;
    } catch (Throwable t) {
      LOG.error("Failed to register bean " + name, t);
      return false;
    }
  }

  /**
   * Unregister an MBean with the platform MBean server.
   */
  public static boolean unregister(String name) {
    Preconditions.checkNotNull(name);

    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    if (mbs == null) {
      LOG.warn("Unable to get MBean Server.");
      return false;
    }

    // A name that is not registered (InstanceNotFoundException) or is malformed is logged and
    // reported as false, like any other failure here.
    try {
      mbs.unregisterMBean(new ObjectName(name));
      return true;
    } catch (Throwable t) {
      LOG.error("Failed to unregister bean " + name, t);
      return false;
    }
  }

  /**
   * Parses the URL, then connects, in two separate try blocks so the JMException message tells a
   * malformed URL apart from a failed connection. env is passed straight to JMXConnectorFactory,
   * which accepts null as main does. The returned connector is open, and the caller must release
   * it, for example with closeJMXConnector.
   */
  public static JMXConnector getJMXConnector(String agentUrlString,
      Map<String, Object> env)
    throws JMException {
    Preconditions.checkNotNull(agentUrlString);
    JMXServiceURL jmxServiceUrl = null;
    JMXConnector jmxConnector = null;
    try {
      jmxServiceUrl = new JMXServiceURL(agentUrlString);
    } catch (MalformedURLException mfe) {
      throw createJMException("JMX agent url string '" + agentUrlString
      + "' is malformed", mfe);
    }
    try {
      jmxConnector = JMXConnectorFactory.connect(jmxServiceUrl, env);
    } catch (IOException ioe) {
      throw createJMException("Failed to get a JMXConnector to agent at '"
          + agentUrlString + "'", ioe);
    }
    return jmxConnector;
  }

  /**
   * Get a set of all MBean names for a given domain.
   */
  public static Set<ObjectName> getDomainMBeanNames(JMXConnector jmxConnector,
      String domain)
    throws JMException {
    Preconditions.checkNotNull(jmxConnector);
    Preconditions.checkNotNull(domain);

    // Gets the connection from the connector first, so a connection failure surfaces as a
    // JMException before any query is sent.
    return getDomainMBeanNames(getMBeanServerConnection(jmxConnector), domain);
  }

  /**
   * Get a set of all MBean names for a given domain.
   * @return Set of MBean ObjectNames
   * @throws JMException
   */
  @VisibleForTesting
  protected static Set<ObjectName> getDomainMBeanNames(
      MBeanServerConnection mBeanServerConnection, String domain)
    throws JMException {
    Preconditions.checkNotNull(mBeanServerConnection);
    Preconditions.checkNotNull(domain);
    // Appending ":*" makes a pattern that matches every MBean in the domain whatever its key
    // properties. For example "org.apache.ZooKeeperService" becomes
    // "org.apache.ZooKeeperService:*".
    return getMBeanNames(mBeanServerConnection, domain + ":*");
  }

  /**
   * Get a set of all MBean names for a given object name (can have
   * wildcards).
   * @throws JMException
   * @throws MalformedObjectNameException
   */
  private static Set<ObjectName> getMBeanNames(
      MBeanServerConnection mBeanServerConnection, String objectName)
    throws MalformedObjectNameException, JMException {
    // A null query expression means the name pattern alone filters the result. A malformed pattern
    // throws MalformedObjectNameException, a JMException subclass, which is not caught here. Only
    // IOException from the remote call is wrapped.
    try {
      return mBeanServerConnection.queryNames(new ObjectName(objectName), null);
    } catch (IOException ioe) {
      throw createJMException("Failed to query domain mbeans ", ioe);
    }
  }

  /**
   * Get an MBeanServerConnection from a JMXConnector.
   * @param jmxConnector JMXConnector to get the MBeanServerConnection from
   * @throws JMException
   */
  public static MBeanServerConnection getMBeanServerConnection(JMXConnector jmxConnector)
    throws JMException {
    // There is no null check, so a null connector fails with NullPointerException rather than a
    // JMException.
    try {
      return jmxConnector.getMBeanServerConnection();
    } catch (IOException ioe) {
      throw createJMException("Failed to get the MBean server connection.", ioe);
    }
  }

  public static void closeJMXConnector(JMXConnector jmxConnector)
    throws JMException {
    // A null connector is accepted and does nothing, so callers can close unconditionally. Only a
    // failing close is reported.
    if (jmxConnector != null) {
      try {
        jmxConnector.close();
      } catch (IOException ioe) {
        throw createJMException("Failed to close JMX connector", ioe);
      }
    }
  }

  /**
   * Return a MemoryMXBeanWrapper for a remote JVM or null if unable
   * to retrieve the MemoryMXBean
   * @param target String representing address of the JVM - used for logging
   * @param jmxConnector JMXConnector connected to the remote JVM
   * @return MemoryMXBeanWrapper or null if unable to retrieve the memory mxbean
   * @throws JMException
   */
  public static MemoryMXBeanWrapper getMemoryMXBeanWrapper(String target,
      JMXConnector jmxConnector)
    throws JMException, IOException {
    // target is used only in the warning. A null wrapper from create is logged and returned as
    // null, so callers must check for null. Connection failures still arrive as JMException.
    MemoryMXBeanWrapper memMXBeanWrapper = MemoryMXBeanWrapper.create(getMBeanServerConnection(jmxConnector));
    if (memMXBeanWrapper != null) {
      return memMXBeanWrapper;
    }
    LOG.warn("Failed to retrieve MemoryMXBean from " + target);
    return null;
  }

  /**
   * Return a GarbageCollectorMXBeanWrapper instance for a remote JVM or null if unable
   * to retrieve the garbage collector mx beans.
   * @throws JMException
   * @throws IOException
   */
  public static GarbageCollectorMXBeanWrapper getGarbageCollectorMXBeanWrapper(String target,
      JMXConnector jmxConnector)
    throws JMException, IOException {
    // Same pattern as the memory wrapper: a null result is logged against target and returned as
    // null.
    GarbageCollectorMXBeanWrapper gcMXBeanWrapper =
      GarbageCollectorMXBeanWrapper.create(getMBeanServerConnection(jmxConnector));
    if (gcMXBeanWrapper != null) {
      return gcMXBeanWrapper;
    }
    LOG.warn("Failed to retrieve GarbageCollectorMXBean from " + target);
    return null;
  }

  /**
   * Return a ThreadMXBeanWrapper for a remote JVM or null if unable
   * to retrieve the ThreadMXBean
   * @param target String representing address of the JVM - used for logging
   * @param jmxConnector JMXConnector connected to the remote JVM
   * @return ThreadMXBeanWrapper or null if unable to retrieve the thread mxbean
   * @throws JMException
   */
  public static ThreadMXBeanWrapper getThreadMXBeanWrapper(String target,
      JMXConnector jmxConnector)
    throws JMException, IOException {
    // Same pattern again for the thread wrapper: a null result is logged and passed back.
    ThreadMXBeanWrapper threadMXBeanWrapper =
        ThreadMXBeanWrapper.create(getMBeanServerConnection(jmxConnector));
    if (threadMXBeanWrapper != null) {
      return threadMXBeanWrapper;
    }
    LOG.warn("Failed to retrieve ThreadMXBean from " + target);
    return null;
  }

  /**
   * Unlike the memory, GC and thread helpers, this and the two ZooKeeper helpers below log
   * nothing. They return whatever create gives back for the object name and connection.
   */
  public static DataTreeMXBeanWrapper getDataTreeMXBeanWrapper(String objectName,
      JMXConnector jmxConnector)
      throws JMException, IOException {
    return DataTreeMXBeanWrapper.create(objectName,
        getMBeanServerConnection(jmxConnector));
  }

  @SuppressWarnings("unchecked")
  public static ZooKeeperServerMXBeanWrapper getZooKeeperServerMXBeanWrapper(String objectName,
      JMXConnector jmxConnector)
      throws JMException, IOException {
    return ZooKeeperServerMXBeanWrapper.create(objectName,
        getMBeanServerConnection(jmxConnector));
  }

  @SuppressWarnings("unchecked")
  public static LeaderElectionMXBeanWrapper getLeaderElectionMXBeanWrapper(String objectName,
      JMXConnector jmxConnector)
      throws JMException, IOException {
    return LeaderElectionMXBeanWrapper.create(objectName,
        getMBeanServerConnection(jmxConnector));
  }

  /**
   * Get a proxy for an MXBean running in an arbitrary JVM.
   * @param target String representing addr of JVM that contains the MXBean - used for logging
   * @param objectName String representing the MXBean name
   * @param clazz Class object for the MXBean desired
   * @param jmxConnector JMXConnector that contains the MBeanServerConnection for communicating with the JVM
   * @param <T> Class type for the MXBean desired
   * @return A MXBean proxy object for the interface clazz.
   * @throws JMException
   */
  public static <T> T getMBeanProxy(String target, String objectName, Class<T> clazz,
      JMXConnector jmxConnector)
    throws JMException {
    // new ObjectName throws MalformedObjectNameException, a JMException, for a bad name.
    // JMX.newMBeanProxy makes a local proxy without contacting the remote server, so a missing
    // MBean shows up only when a proxy method is first called.
    T mxBean =
      JMX.newMBeanProxy(getMBeanServerConnection(jmxConnector),
        new ObjectName(objectName), clazz);
    if (mxBean == null) {
      LOG.warn("Failed to retrieve MXBean " + clazz.getName() + " from " + target);
    }
    return mxBean;
  }

  /**
   * JMException has no constructor that takes a cause, so initCause attaches the underlying
   * exception after construction.
   */
  private static JMException createJMException(String message, Throwable cause) {
    JMException jme = new JMException(message);
    jme.initCause(cause);
    return jme;
  }

  /**
   * Compares metric retrieval times through MXBean proxies against
   * multi-attribute fetches over a set of hosts and prints the averages.
   */
  public static void main(String [] args) throws Exception {
    // Each key, such as "MemProxy" or "MemMultiAttr", holds nanoseconds summed over every
    // iteration and every host.
    Map<String, Long> cumulativeTimeMap = Maps.newHashMap();
    String urlString = null;
    JMXServiceURL url = null;
    JMXConnector jmxc = null;
    // These three are declared outside both loops, so a name and interface found on one connection
    // stay set for later hosts and iterations.
    String zooKeeperServerMXBeanObjectName = null;
    Class<?> zooKeeperServerBeanInterface = null;
    String dataTreeMXBeanObjectName = null;
    int iterations = 100;
    System.out.println("Starting MBean metrics gathering - " + iterations + " iterations");
    for (int j = 0; j < iterations; j++) {
      // Prints progress at iterations 10, 20, … 90, and never at 0.
      if (j % 10 == 0 && j > 0) {
        System.out.println("In iteration: " + j);
      }
      // Hosts 9 through 12 inclusive are four hosts. Each iteration opens a new connection per
      // host, so 100 iterations make 400 connections.
      for (int i = 9; i <= 12; i++) {
          urlString = JMX_URL_PREFIX + "testhost-" + i +
            ".cluster.example:9010" + JMX_URL;
          url = new JMXServiceURL(urlString);
          jmxc = JMXConnectorFactory.connect(url, null);
          doMemoryMXBeanInstrumentation(cumulativeTimeMap, urlString, jmxc);
          doThreadMXBeanInsrumentation(cumulativeTimeMap, urlString, jmxc);
          doGcMXBeanInstrumentation(cumulativeTimeMap, urlString, jmxc);

          Set<ObjectName> domainMBeanNames = getDomainMBeanNames(jmxc, "org.apache" +
            ".ZooKeeperService");
          for (ObjectName objectName : domainMBeanNames) {
            String name = objectName.getCanonicalName();
            // The order of these checks matters. Any name containing "LeaderElection" also
            // contains "Leader", so the empty LeaderElection branch must come first to keep such
            // names from being taken as LeaderMXBean. The empty Connections branch likewise keeps
            // those names out of the later branches.
            if (name.indexOf("DataTree") != -1) {
              dataTreeMXBeanObjectName = name;
            } else if (name.indexOf("Connections") != -1) {
            } else if (name.indexOf("StandaloneServer") != -1) {
              zooKeeperServerMXBeanObjectName = name;
              zooKeeperServerBeanInterface = ZooKeeperServerMXBean.class;
            } else if (name.indexOf("Follower") != -1) {
              zooKeeperServerMXBeanObjectName = name;
              zooKeeperServerBeanInterface = FollowerMXBean.class;
            } else if (name.indexOf("LeaderElection") != -1) {
            } else if (name.indexOf("Leader") != -1) {
              zooKeeperServerMXBeanObjectName = name;
              zooKeeperServerBeanInterface = LeaderMXBean.class;
            } else if (name.indexOf("Observer") != -1) {
              zooKeeperServerMXBeanObjectName = name;
              zooKeeperServerBeanInterface = ObserverMXBean.class;
            }
          }
          // The ZooKeeper server timing runs only once some server-type MBean name has been seen.
          // The DataTree timing below runs on every pass.
          if (zooKeeperServerMXBeanObjectName != null) {
            doZkServerMXBeanInstrumentation(cumulativeTimeMap, urlString, jmxc,
              zooKeeperServerMXBeanObjectName, zooKeeperServerBeanInterface);
          }

          doDataTreeMXBeanInstrumentation(cumulativeTimeMap, urlString, jmxc,
                  dataTreeMXBeanObjectName);

          jmxc.close();
      }
    }
    // Unboxing each map value needs that key to have been recorded at least once. The ZkServer
    // keys exist only if a server MBean name was ever found.
    long cumMemoryMXBeanTime = cumulativeTimeMap.get("MemProxy");
    long cumMultiAttrMemoryMXBeanTime = cumulativeTimeMap.get("MemMultiAttr");
    // Dividing by iterations only, not by iterations times four hosts, gives a per-iteration total
    // across all hosts. For example, 4,000,000,000 ns cumulative / 100 = 40,000,000 ns, which
    // prints as 40.0 ms after the division by 1,000,000.0.
    long avgMemoryMXBeanTime = cumMemoryMXBeanTime / iterations;
    long avgMultiAttrMemoryMXBeanTime = cumMultiAttrMemoryMXBeanTime / iterations;
    System.out.println("Memory metrics retrieval times: " +
        avgMemoryMXBeanTime / 1000000.0d + " ms (proxy), " +
        avgMultiAttrMemoryMXBeanTime / 1000000.0d + " ms (multiattr)");

    long cumThreadMXBeanTime = cumulativeTimeMap.get("ThreadProxy");
    long cumMultiAttrThreadMXBeanTime = cumulativeTimeMap.get("ThreadMultiAttr");
    long avgThreadMXBeanTime = cumThreadMXBeanTime / iterations;
    long avgMultiAttrThreadMXBeanTime = cumMultiAttrThreadMXBeanTime / iterations;
    System.out.println("Thread metrics retrieval times: " +
        avgThreadMXBeanTime / 1000000.0d + " ms (proxy), " +
        avgMultiAttrThreadMXBeanTime / 1000000.0d + " ms (multiattr)");

    long cumGcMXBeanTime = cumulativeTimeMap.get("GcProxy");
    long cumMultiAttrGcMXBeanTime = cumulativeTimeMap.get("GcMultiAttr");
    long avgGcMXBeanTime = cumGcMXBeanTime / iterations;
    long avgMultiAttrGcMXBeanTime = cumMultiAttrGcMXBeanTime / iterations;
    System.out.println("GC metrics retrieval times: " +
        avgGcMXBeanTime / 1000000.0d + " ms (proxy), " +
        avgMultiAttrGcMXBeanTime / 1000000.0d + " ms (multiattr)");

    long cumZksMXBeanTime = cumulativeTimeMap.get("ZkServerProxy");
    long cumMultiAttrZksMXBeanTime = cumulativeTimeMap.get("ZkServerMultiAttr");
    long avgZksMXBeanTime = cumZksMXBeanTime / iterations;
    long avgMultiAttrZksMXBeanTime = cumMultiAttrZksMXBeanTime / iterations;
    System.out.println("ZK server metrics retrieval times: " +
        avgZksMXBeanTime / 1000000.0d + " ms (proxy), " +
        avgMultiAttrZksMXBeanTime / 1000000.0d + " ms (multiattr)");

    long cumDtMXBeanTime = cumulativeTimeMap.get("DataTreeProxy");
    long cumMultiAttDtMXBeanTime = cumulativeTimeMap.get("DataTreeMultiAttr");
    long avgDtMXBeanTime = cumDtMXBeanTime / iterations;
    long avgMultiAttrDtMXBeanTime = cumMultiAttDtMXBeanTime / iterations;
    System.out.println("DataTree metrics retrieval times: " +
        avgDtMXBeanTime / 1000000.0d + " ms (proxy), " +
        avgMultiAttrDtMXBeanTime / 1000000.0d + " ms (multiattr)");
  }

  /**
   * Times two ways of building a DataTree wrapper from the same MBean: first a typed proxy wrapped
   * by create(proxy), then create(name, connection). Both results are discarded, so only the
   * elapsed time is kept.
   */
  private static void doDataTreeMXBeanInstrumentation(Map<String, Long> cumulativeTimeMap,
      String urlString, JMXConnector jmxc, String dataTreeMXBeanObjectName)
    throws JMException, IOException {
    long startTime = System.nanoTime();
    DataTreeMXBean dataTreeMXBeanProxy = JmxUtil.getMBeanProxy
      (urlString, dataTreeMXBeanObjectName, DataTreeMXBean.class, jmxc);
    DataTreeMXBeanWrapper.create(dataTreeMXBeanProxy);
    long endTime = System.nanoTime();
    Long cumulativeTime = cumulativeTimeMap.get("DataTreeProxy");
    long newCumulativeTime = (endTime - startTime);
    // On the first call the map has no entry, so the elapsed time alone is stored. After that,
    // each run adds to the running total.
    if (cumulativeTime != null) {
      newCumulativeTime += cumulativeTime;
    }
    cumulativeTimeMap.put("DataTreeProxy", newCumulativeTime);

    startTime = System.nanoTime();
    // The connection lookup sits inside the timed region, so it counts toward the multi-attribute
    // time.
    MBeanServerConnection mbsc = JmxUtil.getMBeanServerConnection(jmxc);
    DataTreeMXBeanWrapper.create(dataTreeMXBeanObjectName, mbsc);
    endTime = System.nanoTime();
    cumulativeTime = cumulativeTimeMap.get("DataTreeMultiAttr");
    newCumulativeTime = (endTime - startTime);
    if (cumulativeTime != null) {
      newCumulativeTime += cumulativeTime;
    }
    cumulativeTimeMap.put("DataTreeMultiAttr", newCumulativeTime);
  }

  /**
   * The proxy implements the interface chosen in main (Follower, Leader, Observer or plain server)
   * and is cast to ZooKeeperServerMXBean. A chosen interface not assignable to it would fail here
   * with ClassCastException.
   */
  private static void doZkServerMXBeanInstrumentation(Map<String, Long> cumulativeTimeMap,
      String urlString, JMXConnector jmxc, String zooKeeperServerMXBeanObjectName,
      Class<?> zooKeeperServerBeanInterface)
    throws JMException, IOException {
    long startTime = System.nanoTime();
    @SuppressWarnings("unchecked")
    ZooKeeperServerMXBean zooKeeperServerMXBeanProxy = (ZooKeeperServerMXBean) JmxUtil.getMBeanProxy(urlString,
      zooKeeperServerMXBeanObjectName, zooKeeperServerBeanInterface, jmxc);
    ZooKeeperServerMXBeanWrapper.create(zooKeeperServerMXBeanProxy);
    long endTime = System.nanoTime();
    Long cumulativeTime = cumulativeTimeMap.get("ZkServerProxy");
    long newCumulativeTime = (endTime - startTime);
    if (cumulativeTime != null) {
      newCumulativeTime += cumulativeTime;
    }
    cumulativeTimeMap.put("ZkServerProxy", newCumulativeTime);

    startTime = System.nanoTime();
    MBeanServerConnection mbsc = JmxUtil.getMBeanServerConnection(jmxc);
    // The name-based create is timed separately under "ZkServerMultiAttr", with the same
    // first-call null handling as the proxy total.
    ZooKeeperServerMXBeanWrapper.create(zooKeeperServerMXBeanObjectName, mbsc);
    endTime = System.nanoTime();
    cumulativeTime = cumulativeTimeMap.get("ZkServerMultiAttr");
    newCumulativeTime = (endTime - startTime);
    if (cumulativeTime != null) {
      newCumulativeTime += cumulativeTime;
    }
    cumulativeTimeMap.put("ZkServerMultiAttr", newCumulativeTime);
  }

  /**
   * The proxy path queries every MBean matching "java.lang:type=GarbageCollector,*". The trailing
   * ",*" allows extra key properties such as a collector name. It then builds one platform proxy
   * per match.
   */
  private static void doGcMXBeanInstrumentation(Map<String, Long> cumulativeTimeMap, String urlString,
      JMXConnector jmxc)
    throws JMException, IOException {
    long startTime = System.nanoTime();
    Set<GarbageCollectorMXBean> gcMXBeans = Sets.newHashSet();
    String gcMXBeanObjName = "java.lang:type=GarbageCollector,*";
    for (ObjectName name : getMBeanNames(getMBeanServerConnection(jmxc),
      gcMXBeanObjName)) {
      // getMBeanServerConnection is called again for each collector, so each lookup is included in
      // the "GcProxy" time.
      GarbageCollectorMXBean gcMXBean =
        ManagementFactory.newPlatformMXBeanProxy(getMBeanServerConnection(jmxc),
          name.getCanonicalName(), GarbageCollectorMXBean.class);
      if (gcMXBean != null) {
        gcMXBeans.add(gcMXBean);
      }
    }
    // The wrapper is built from the collected proxy set, and reads through those proxies fall
    // inside the timed region.
    GarbageCollectorMXBeanWrapper.create(gcMXBeans);

    long endTime = System.nanoTime();
    Long cumulativeTime = cumulativeTimeMap.get("GcProxy");
    long newCumulativeTime = (endTime - startTime);
    if (cumulativeTime != null) {
      newCumulativeTime += cumulativeTime;
    }
    cumulativeTimeMap.put("GcProxy", newCumulativeTime);

    startTime = System.nanoTime();
    // The multi-attribute path goes through getGarbageCollectorMXBeanWrapper, which also logs when
    // its result is null. The wrapper itself is discarded.
    JmxUtil.getGarbageCollectorMXBeanWrapper(urlString, jmxc);
    endTime = System.nanoTime();
    cumulativeTime = cumulativeTimeMap.get("GcMultiAttr");
    newCumulativeTime = (endTime - startTime);
    if (cumulativeTime != null) {
      newCumulativeTime += cumulativeTime;
    }
    cumulativeTimeMap.put("GcMultiAttr", newCumulativeTime);
  }

  private static void doThreadMXBeanInsrumentation(Map<String, Long> cumulativeTimeMap, String urlString,
      JMXConnector jmxc)
    throws JMException, IOException {
    long startTime = System.nanoTime();
    // "java.lang:type=Threading" is the standard object name of the platform thread MXBean. The
    // wrapper is built only when a proxy is returned.
    ThreadMXBean mxBean =
      ManagementFactory.newPlatformMXBeanProxy(getMBeanServerConnection(jmxc),
        "java.lang:type=Threading", ThreadMXBean.class);
    if (mxBean != null) {
      ThreadMXBeanWrapper.create(mxBean);
    }
    long endTime = System.nanoTime();
    Long cumulativeTime = cumulativeTimeMap.get("ThreadProxy");
    long newCumulativeTime = (endTime - startTime);
    if (cumulativeTime != null) {
      newCumulativeTime += cumulativeTime;
    }
    cumulativeTimeMap.put("ThreadProxy", newCumulativeTime);

    startTime = System.nanoTime();
    // This uses the public helper, so its null check and warning are included in the
    // "ThreadMultiAttr" time.
    JmxUtil.getThreadMXBeanWrapper(urlString, jmxc);
    endTime = System.nanoTime();
    cumulativeTime = cumulativeTimeMap.get("ThreadMultiAttr");
    newCumulativeTime = (endTime - startTime);
    if (cumulativeTime != null) {
      newCumulativeTime += cumulativeTime;
    }
    cumulativeTimeMap.put("ThreadMultiAttr", newCumulativeTime);
  }

  private static void doMemoryMXBeanInstrumentation(Map<String, Long> cumulativeTimeMap, String urlString,
      JMXConnector jmxc)
    throws JMException, IOException {
    long startTime = System.nanoTime();
    // "java.lang:type=Memory" is the standard object name of the platform memory MXBean. Proxy
    // creation and wrapper building are timed together as "MemProxy".
    MemoryMXBean mxBean =
      ManagementFactory.newPlatformMXBeanProxy(getMBeanServerConnection(jmxc),
        "java.lang:type=Memory", MemoryMXBean.class);
    if (mxBean != null) {
      MemoryMXBeanWrapper.create(mxBean);
    }
    long endTime = System.nanoTime();
    Long cumulativeTime = cumulativeTimeMap.get("MemProxy");
    long newCumulativeTime = (endTime - startTime);
    if (cumulativeTime != null) {
      newCumulativeTime += cumulativeTime;
    }
    cumulativeTimeMap.put("MemProxy", newCumulativeTime);

    startTime = System.nanoTime();
    // The connection-based wrapper is timed as "MemMultiAttr". Its result is discarded after
    // timing.
    JmxUtil.getMemoryMXBeanWrapper(urlString, jmxc);
    endTime = System.nanoTime();
    cumulativeTime = cumulativeTimeMap.get("MemMultiAttr");
    newCumulativeTime = (endTime - startTime);
    if (cumulativeTime != null) {
      newCumulativeTime += cumulativeTime;
    }
    cumulativeTimeMap.put("MemMultiAttr", newCumulativeTime);
  }
}
