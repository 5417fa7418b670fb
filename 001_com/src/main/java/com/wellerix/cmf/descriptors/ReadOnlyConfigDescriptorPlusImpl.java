/*
 * Decorates a ReadOnlyConfigDescriptor so that every config lookup that throws a RuntimeException
 * is logged at warn level and answered with null, which callers treat as an unset value. The two
 * static helpers hold the logic for reading the host config of a role or host subject and for
 * deciding suppression. ReadOnlyScmDescriptorPlus shares these helpers and passes itself as the
 * descriptor.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.notification.NotificationUtils;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.google.common.base.Preconditions;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wraps any {@link ReadOnlyConfigDescriptor}; a lookup that throws gives null instead, so one bad
 * config source does not stop the health tests that read it.
 */
public class ReadOnlyConfigDescriptorPlusImpl implements ReadOnlyConfigDescriptorPlus {
  private static final Logger LOG = LoggerFactory.getLogger(ReadOnlyConfigDescriptorPlusImpl.class);

  /**
   * Never null, as the constructor checks; every lookup goes through it.
   */
  private final ReadOnlyConfigDescriptor delegate;

  public ReadOnlyConfigDescriptorPlusImpl(ReadOnlyConfigDescriptor delegate) {
    this.delegate = Preconditions.checkNotNull(delegate);
  }

  @Override
  public String getConfigForService(String serviceName, String serviceType, Release version,
      String configName) {
    try {
      return delegate.getConfigForService(serviceName, serviceType, version, configName);
    } catch (RuntimeException e) {
      return failed(configName, e);
    }
  }

  @Override
  public String getConfigForService(String serviceName, String serviceType, Release version,
      String configName, String defaultValue) {
    // Goes through the guarded four-argument overload, so a lookup that throws also yields
    // defaultValue, not an exception.
    String value = getConfigForService(serviceName, serviceType, version, configName);
    return value == null ? defaultValue : value;
  }

  @Override
  public String getConfigForRole(String roleName, String roleType, Release version,
      String configName) {
    try {
      return delegate.getConfigForRole(roleName, roleType, version, configName);
    } catch (RuntimeException e) {
      return failed(configName, e);
    }
  }

  @Override
  public String getConfigForRole(String roleName, String serviceType, String roleType,
      Release version, String configName) {
    try {
      return delegate.getConfigForRole(roleName, serviceType, roleType, version, configName);
    } catch (RuntimeException e) {
      return failed(configName, e);
    }
  }

  @Override
  public String getConfigForHost(String hostId, String configName) {
    try {
      return delegate.getConfigForHost(hostId, configName);
    } catch (RuntimeException e) {
      return failed(configName, e);
    }
  }

  @Override
  public String getConfig(HealthTestSubject subject, String configName) {
    try {
      return delegate.getConfig(subject, configName);
    } catch (RuntimeException e) {
      return failed(configName, e);
    }
  }

  @Override
  public String getConfigForHostOfRoleOrHost(HealthTestSubject subject, String configName) {
    try {
      // Passes the raw delegate to the helper, so an exception from either host lookup inside it
      // lands in this one catch.
      return getConfigForHostOfRoleOrHost(delegate, subject, configName);
    } catch (RuntimeException e) {
      return failed(configName, e);
    }
  }

  @Override
  public boolean isSuppressed(HealthTestSubject subject, HealthTestDescriptor testDescriptor) {
    // Passes this, not the delegate, so the helper's getConfig call is the guarded one. A failed
    // read gives null, and Boolean.parseBoolean(null) is false, so the test counts as not
    // suppressed.
    return isSuppressed(this, subject, testDescriptor);
  }

  static String getConfigForHostOfRoleOrHost(ReadOnlyConfigDescriptor config,
      HealthTestSubject subject, String configName) {
    // For a host subject the config key is used directly as the host id.
    if (subject.getSubjectType().isHostSubjectType()) {
      return config.getConfigForHost(subject.getConfigKey(), configName);
    }
    // A role subject is resolved only when the descriptor is a full ReadOnlyScmDescriptor, because
    // finding the role and its host id needs the model. A role that is not found, and any other
    // subject type, falls through to null.
    if (subject.getSubjectType().isRoleSubjectType() && config instanceof ReadOnlyScmDescriptor) {
      ReadOnlyRoleDescriptor role =
          ScmDescriptor.findRole((ReadOnlyScmDescriptor) config, subject.getConfigKey());
      if (role != null) {
        return config.getConfigForHost(role.getHostId(), configName);
      }
    }
    return null;
  }

  static boolean isSuppressed(ReadOnlyConfigDescriptor config, HealthTestSubject subject,
      HealthTestDescriptor testDescriptor) {
    String name = NotificationUtils.getNotificationSuppressionTemplateName(
        NotificationUtils.NotificationEntityType.from(subject.getSubjectType()), testDescriptor);
    // Only a value equal to "true", ignoring case, suppresses the test; an unset or other value
    // does not.
    return Boolean.parseBoolean(config.getConfig(subject, name));
  }

  /**
   * Returns null so that a failed read looks like an unset config to every caller.
   */
  private static String failed(String configName, RuntimeException e) {
    LOG.warn("Unable to read config " + configName, e);
    return null;
  }
}
