/*
 * Exercises a store keyed by both an IP and a hostname. One put makes the value reachable by the
 * IP, by the full hostname in any letter case with or without a trailing dot, and by the part
 * before the first dot. Other prefixes, such as "hostname.foo", do not find it.
 */
package com.wellerix.cmon.kaiser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class IpAndHostnameKeyedStoreTest {
  @Test
  public void testIpAndHostnameKeyedStore() {
    IpAndHostnameKeyedStore<String> map = new IpAndHostnameKeyedStore<String>();

    assertTrue(map.put("ip", "hostname.foo.com", "value"));
    assertEquals("value", map.get("ip"));
    assertEquals("value", map.get("hostname.foo.com"));
    assertEquals("value", map.get("hostname.foo.com."));
    assertEquals("value", map.get("HOSTNAME.FOO.com"));
    assertEquals("value", map.get("HOSTNAME.FOO.com."));
    assertEquals("value", map.get("hostname"));
    assertEquals("value", map.get("HOSTNAME"));
    assertNull(map.get("bogus"));
    assertNull(map.get("hostname.foo"));

    assertTrue(map.put("ip2.foo.com", "hostname2.foo.com", "value2"));
    // The short-name lookup comes only from the hostname argument. So "ip2" finds nothing, even
    // though "ip2.foo.com" was given as the IP; the "value" argument is only the assertion
    // message.
    assertNull("value", map.get("ip2"));

    assertFalse(map.put("ip", "hostname.bar.com", "value")); // Can't change existing mapping.
    // A hostname with no dot is still stored and is found by its full form.
    assertTrue(map.put("ip3", "hostname-without-a-dot", "value3"));
    assertEquals("value3", map.get("hostname-without-a-dot"));
  }
}
