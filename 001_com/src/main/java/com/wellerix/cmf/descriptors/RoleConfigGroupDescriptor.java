/*
 * Holds one role config group's identity and its config values, which ScmDescriptor's role lookup
 * reads after the role's own value and before the type defaults. Jackson reads and writes the
 * fields directly, since the annotation hides every getter and setter. The nested Builder only
 * wraps the public constructor.
 */
package com.wellerix.cmf.descriptors;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.util.SortedMap;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * A group of roles of one type in one service that share config values. A role's own value
 * overrides its group's.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class RoleConfigGroupDescriptor {
  private String name;
  private String roleType;
  private boolean base;
  private String serviceName;
  private String displayName;
  private SortedMap<String, String> configs = Maps.newTreeMap();

  /**
   * Leaves every field at its initializer, so configs starts as an empty sorted map.
   */
  private RoleConfigGroupDescriptor() {
  }

  /**
   * name, roleType and serviceName must be non-null or checkNotNull throws NullPointerException;
   * displayName may be null.
   */
  public RoleConfigGroupDescriptor(String name, String roleType, boolean base,
      String serviceName, String displayName) {
    this.name = Preconditions.checkNotNull(name);
    this.roleType = Preconditions.checkNotNull(roleType);
    this.base = base;
    this.serviceName = Preconditions.checkNotNull(serviceName);
    this.displayName = displayName;
  }

  public String getName() {
    return name;
  }

  public String getRoleType() {
    return roleType;
  }

  public String getDisplayName() {
    // Falls back to the group name when no display name was given, e.g. a group named "dn-base"
    // with a null displayName shows as "dn-base".
    return displayName == null ? name : displayName;
  }

  public String getServiceName() {
    return serviceName;
  }

  /**
   * Package-private and live: callers in this package read and change the group's values through
   * the returned map, which is kept sorted by config name.
   */
  SortedMap<String, String> getConfigs() {
    return configs;
  }

  public static class Builder {
    private final RoleConfigGroupDescriptor group;

    public Builder(String name, String roleType, boolean base, String serviceName,
        String displayName) {
      group = new RoleConfigGroupDescriptor(name, roleType, base, serviceName, displayName);
    }

    /**
     * Returns the same instance on every call, not a copy.
     */
    public RoleConfigGroupDescriptor build() {
      return group;
    }
  }
}
