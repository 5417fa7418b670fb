package com.wellerix.cmon.kaiser;

import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.Collection;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A container for entries that can be looked up by ip address, hostname, or a
 * massaged hostname.
 *
 */

public class IpAndHostnameKeyedStore<T> {
  /**
   * Collisions are logged through a logger throttled to one message per thirty minutes, so
   * repeated conflicts do not flood the log.
   */
  private static Logger LOG = LoggerFactory.getLogger(IpAndHostnameKeyedStore.class);
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Keeps the full hostname beside the value so a later put can tell a true collision on the short
   * name from re-adding the same host.
   */
  private static class MassagedHostnameEntry<T> {
    /** The original full hostname. */
    final String hostname;

    final T t;

    MassagedHostnameEntry(String hostname, T t) {
      Preconditions.checkNotNull(hostname);
      this.hostname = hostname;
      this.t = t;
    }
  }

  final Map<String, T> keyedByIP = Maps.newHashMap();
  final Map<String, T> keyedByHostname = Maps.newHashMap();
  final Map<String, MassagedHostnameEntry<T>> keyedByMassagedHostname = Maps.newHashMap();

  /**
   * Put an entry into the store.
   */
  public boolean put(String ip, String hostname, T t) {
    Preconditions.checkNotNull(ip);
    Preconditions.checkNotNull(hostname);

    // The short name is the part before the first dot of the canonical name, e.g.
    // "Host1.Example.com." becomes "host1.example.com" and then "host1".
    String canonicalHostname = canonicalizeHostname(hostname);
    // Massage the name by turning it into a short name if it looks like
    // an FQDN.
    String massagedHostname = canonicalHostname.split("\\.")[0];
    MassagedHostnameEntry<T> existingEntry = keyedByMassagedHostname.get(massagedHostname);
    if (existingEntry != null) {
      // The comparison uses the raw hostname, not the canonical one, so the same host given with
      // different case or a trailing dot counts as a collision.
      if (!existingEntry.hostname.equals(hostname)) {
        THROTTLED_LOG.warn("Massaged hostname collision: "
          + hostname
          + " "
          + existingEntry.hostname);
        // On collision nothing is stored in any of the three maps.
        return false;
      }
    }
    MassagedHostnameEntry<T> entry = new MassagedHostnameEntry<>(hostname, t);
    keyedByMassagedHostname.put(massagedHostname, entry);
    keyedByHostname.put(canonicalHostname, t);
    keyedByIP.put(ip, t);
    return true;
  }

  /**
   * Retrieve an entry from the store, looking it up by IP, hostname, or massaged hostname.
   */
  public T get(String name) {
    if (name == null) {
      return null;
    }

    T t = keyedByIP.get(name);
    if (t != null) {
      return t;
    }

    String canonicalHostname = canonicalizeHostname(name);
    t = keyedByHostname.get(canonicalHostname);
    if (t != null) {
      return t;
    }

    // The lookup key is the full canonical name, so this only matches when the caller passes a
    // short name such as "host1".
    MassagedHostnameEntry<T> entry = keyedByMassagedHostname.get(canonicalHostname);
    if (entry != null) {
      return entry.t;
    }

    return null;
  }

  /**
   * Return a canonical version of the hostname, which will have lowercase letters and the
   * removed trailing dot, if present.
   */
  private String canonicalizeHostname(String hostname) {
    String lowerCaseHostname = hostname.toLowerCase();
    if (lowerCaseHostname.endsWith(".")) {
      lowerCaseHostname = lowerCaseHostname.substring(0, lowerCaseHostname.length() - 1);
    }
    return lowerCaseHostname;
  }

  public Collection<T> values() {
    // Values are taken from the IP map; an IP reused by a later put replaces the earlier entry
    // here.
    return keyedByIP.values();
  }
}
