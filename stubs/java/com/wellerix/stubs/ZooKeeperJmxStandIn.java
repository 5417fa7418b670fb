/*
 * Stand-in for a ZooKeeper server's JMX agent, for local runs only: the ZooKeeper servers are
 * hosts that are not here. It registers, in this JVM's platform MBean server, one bean per entry
 * of a JSON file ({"<object name>": {"<attribute>": value, ...}}, read again on each call, a
 * top-level "_about" left out) and serves them over JMX RMI at
 * service:jmx:rmi:///jndi/rmi://<host>:<port>/jmxrmi, as ZooKeeperServiceStateFetcher reads a
 * server (the role config server_jmx_agent_port names the port). An operation without arguments
 * answers the attribute of the same name with a capital first letter (approximateDataSize gives
 * ApproximateDataSize). The JVM's own beans (memory, threads, garbage collectors) are this JVM's.
 *
 *   java -cp $CP com.wellerix.stubs.ZooKeeperJmxStandIn [port] [beans.json]
 *
 * Defaults: port 9010, stubs/cluster/zookeeper/beans.json.
 */
package com.wellerix.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.rmi.registry.LocateRegistry;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnectorServer;
import javax.management.remote.JMXConnectorServerFactory;
import javax.management.remote.JMXServiceURL;

public class ZooKeeperJmxStandIn {
  private static final ObjectMapper MAPPER = new ObjectMapper();
  /** The attributes that ZooKeeper's beans declare as int (the others are long), as MXBean proxies cast them. */
  private static final Set<String> INT_ATTRIBUTES = ImmutableSet.of("NodeCount", "WatchCount");

  /** One bean of the file, answering from it on each call. */
  static class FileBean implements DynamicMBean {
    private final File file;
    private final String name;

    FileBean(File file, String name) {
      this.file = file;
      this.name = name;
    }

    private JsonNode attributes() throws IOException {
      JsonNode bean = MAPPER.readTree(file).get(name);
      return bean == null ? MAPPER.createObjectNode() : bean;
    }

    private static Object value(String attribute, JsonNode v) {
      if (v.isIntegralNumber()) {
        return INT_ATTRIBUTES.contains(attribute) ? (Object) v.asInt() : (Object) v.asLong();
      }
      return v.isNumber() ? (Object) v.asDouble() : v.asText();
    }

    @Override
    public Object getAttribute(String attribute) throws AttributeNotFoundException,
        ReflectionException {
      try {
        JsonNode v = attributes().get(attribute);
        if (v == null) {
          throw new AttributeNotFoundException(attribute);
        }
        return value(attribute, v);
      } catch (IOException e) {
        throw new ReflectionException(e);
      }
    }

    @Override
    public AttributeList getAttributes(String[] names) {
      AttributeList list = new AttributeList();
      for (String n : names) {
        try {
          list.add(new Attribute(n, getAttribute(n)));
        } catch (Exception e) {
          // left out, as a JMX agent does for attributes it does not have
        }
      }
      return list;
    }

    @Override
    public Object invoke(String action, Object[] params, String[] signature)
        throws ReflectionException {
      try {
        // ZooKeeper's server bean has operations that change state, such as resetStatistics. Here
        // every operation is looked up as an attribute, so those find none and fail.
        return getAttribute(Character.toUpperCase(action.charAt(0)) + action.substring(1));
      } catch (AttributeNotFoundException e) {
        throw new ReflectionException(e);
      }
    }

    @Override
    public void setAttribute(Attribute attribute) {
      // Every attribute is read-only here. ZooKeeper's server bean lets its tick time, session
      // timeouts and per-host connection limit be set.
      throw new UnsupportedOperationException("read-only");
    }

    @Override
    public AttributeList setAttributes(AttributeList attributes) {
      return new AttributeList();
    }

    @Override
    public MBeanInfo getMBeanInfo() {
      MBeanAttributeInfo[] infos;
      try {
        JsonNode bean = attributes();
        infos = new MBeanAttributeInfo[bean.size()];
        Iterator<Map.Entry<String, JsonNode>> fields = bean.fields();
        for (int i = 0; fields.hasNext(); i++) {
          Map.Entry<String, JsonNode> f = fields.next();
          infos[i] = new MBeanAttributeInfo(f.getKey(), value(f.getKey(), f.getValue()).getClass().getName(),
              f.getKey(), true, false, false);
        }
      } catch (IOException e) {
        infos = new MBeanAttributeInfo[0];
      }
      return new MBeanInfo(FileBean.class.getName(), name, infos, null, null, null);
    }
  }

  public static void main(String[] args) throws Exception {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 9010;
    File file = new File(args.length > 1 ? args[1] : "stubs/cluster/zookeeper/beans.json");
    MBeanServer server = ManagementFactory.getPlatformMBeanServer();
    Iterator<String> names = MAPPER.readTree(file).fieldNames();
    while (names.hasNext()) {
      String name = names.next();
      if (!name.equals("_about")) {
        server.registerMBean(new FileBean(file, name), new ObjectName(name));
      }
    }
    LocateRegistry.createRegistry(port);
    JMXServiceURL url =
        new JMXServiceURL("service:jmx:rmi:///jndi/rmi://localhost:" + port + "/jmxrmi");
    JMXConnectorServer connector =
        JMXConnectorServerFactory.newJMXConnectorServer(url, null, server);
    connector.start();
    System.out.println("ZooKeeper JMX stand-in at " + url + " from " + file);
    Thread.currentThread().join();
  }
}
