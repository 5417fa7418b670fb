/*
 * Static helpers that turn a getAttributes result into a name-to-value map and read values from
 * that map as a Long or a String.
 */
package com.wellerix.cmf.cdhclient.common.zookeeper.jmx;

import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.Map;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanServerConnection;
import javax.management.ObjectName;

/**
 * Reads several attributes of a bean in one call; attributes the bean does not have are left
 * out.
 */
final class JmxAttributes {
  private JmxAttributes() {
  }

  static Map<String, Object> read(MBeanServerConnection conn, String objectName,
      String... attributes) throws JMException, IOException {
    Map<String, Object> values = Maps.newHashMap();
    // getAttributes returns only the attributes it could read, so missing names are simply absent
    // from the map and read back as null.
    for (Object o : conn.getAttributes(new ObjectName(objectName), attributes)) {
      Attribute attribute = (Attribute) o;
      values.put(attribute.getName(), attribute.getValue());
    }
    return values;
  }

  static Long getLong(Map<String, Object> values, String attribute) {
    Object v = values.get(attribute);
    if (v instanceof Number) {
      return ((Number) v).longValue();
    }
    // A value that is not a Number is parsed from its text, so text that is not a decimal whole
    // number, such as "0x1a", makes Long.valueOf throw NumberFormatException.
    return v == null ? null : Long.valueOf(v.toString());
  }

  static String getString(Map<String, Object> values, String attribute) {
    Object v = values.get(attribute);
    return v == null ? null : v.toString();
  }
}
