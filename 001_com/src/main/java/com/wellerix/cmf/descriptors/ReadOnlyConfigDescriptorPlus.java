package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;

/**
 * A {@link ReadOnlyConfigDescriptor} with the lookups health tests build on it.
 */
public interface ReadOnlyConfigDescriptorPlus extends ReadOnlyConfigDescriptor {
  /** As the four-argument form, with defaultValue when there is no value. */
  String getConfigForService(String serviceName, String serviceType, Release version,
      String configName, String defaultValue);

  /** The value for the host of a role subject, or for a host subject's own host. */
  String getConfigForHostOfRoleOrHost(HealthTestSubject subject, String configName);

  /** Whether the user suppressed the given health test on the subject. */
  boolean isSuppressed(HealthTestSubject subject, HealthTestDescriptor testDescriptor);
}
