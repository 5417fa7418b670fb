package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * Config values of services, roles and hosts. A value set on the entity wins over the default for
 * its type and release; null when neither exists.
 */
public interface ReadOnlyConfigDescriptor {
  /**
   * Null when the service has no value and its type has no default for the release.
   */
  String getConfigForService(String serviceName, String serviceType, Release version,
      String configName);

  String getConfigForRole(String roleName, String roleType, Release version, String configName);

  String getConfigForRole(String roleName, String serviceType, String roleType, Release version,
      String configName);

  /**
   * Host values take no release.
   */
  String getConfigForHost(String hostId, String configName);

  /** The value for the subject's host, role or service; null for other subjects. */
  String getConfig(HealthTestSubject subject, String configName);
}
