/*
 * Exercises JmxUtil against the JVM-wide platform MBean server. The tests register one or several
 * MXBeans under given object names, reach them again through MBeanServer.invoke and through a JMX
 * proxy, and list the names registered in a domain. The server is shared by every test in the JVM
 * and nothing is unregistered, so each test uses object names no other test uses.
 */
package com.wellerix.enterprise;

import static javax.management.JMX.newMBeanProxy;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.management.ManagementFactory;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.junit.Test;

public class JmxUtilTest {

  /**
   * Minimal MXBean whose only method returns the number it was built with, so tests can tell their
   * registered beans apart by value.
   */
  private class TestBeanImpl implements TestMXBean {

    private final int x;

    public TestBeanImpl(int x) {
      this.x = x;
    }

    @Override
    public int whatever() {
      return x;
    }
  }

  @Test
  public void register() throws Exception {
    TestMXBean bean = new TestBeanImpl(7);
    assertTrue(JmxUtil.register(bean, "com.wellerix.enterprise:type=TestMXBean"));
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    // whatever() is not named like a getter, so the MXBean exposes it as an operation rather than
    // an attribute. It is therefore called through invoke with no parameters or signature, and its
    // int result comes back boxed.
    assertEquals(Integer.valueOf(7), mbs.invoke(new ObjectName("com.wellerix.enterprise:type=TestMXBean"), "whatever", null, null));
  }

  @Test
  public void registerTwo() throws Exception {
    TestMXBean bean1 = new TestBeanImpl(6);
    TestMXBean bean2 = new TestBeanImpl(8);
    assertTrue(JmxUtil.register(bean1, "com.wellerix.enterprise:type=TestMXBean,id=bean1"));
    assertTrue(JmxUtil.register(bean2, "com.wellerix.enterprise:type=TestMXBean,id=bean2"));
    MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
    assertEquals(Integer.valueOf(6), mbs.invoke(new ObjectName("com.wellerix.enterprise:type=TestMXBean,id=bean1"), "whatever", null, null));
    assertEquals(Integer.valueOf(8), mbs.invoke(new ObjectName("com.wellerix.enterprise:type=TestMXBean,id=bean2"), "whatever", null, null));
  }

  @Test
  public void getDomainMBeanNames() throws Exception {
    String domain = "com.wellerix.enterprise";
    TestMXBean bean1 = new TestBeanImpl(100);
    String objectName1 = domain + ":id=bean1";
    JmxUtil.register(bean1, objectName1);
    TestMXBean bean2 = new TestBeanImpl(101);
    String objectName2 = domain + ":id=bean2";
    JmxUtil.register(bean2, objectName2);
    TestMXBean bean3 = new TestBeanImpl(102);
    String objectName3 = domain + ":id=bean3";
    JmxUtil.register(bean3, objectName3);

    // Only containment is asserted, because other tests may already have registered more beans in
    // this domain on the shared server.
    Set<ObjectName> objectNames = JmxUtil.getDomainMBeanNames(ManagementFactory.getPlatformMBeanServer(), domain);
    assertTrue(objectNames.contains(new ObjectName(objectName1)));
    assertTrue(objectNames.contains(new ObjectName(objectName2)));
    assertTrue(objectNames.contains(new ObjectName(objectName3)));
  }

  @Test
  public void getMBeanProxy() throws Exception {
    TestMXBean bean = new TestBeanImpl(10);
    String objectName = "com.wellerix.enterprise:type=TestMXBean,id=bean";
    JmxUtil.register(bean, objectName);

    TestMXBean testMBean = newMBeanProxy(ManagementFactory.getPlatformMBeanServer(), new ObjectName(objectName), TestMXBean.class);
    assertEquals(10, testMBean.whatever());
  }

}
