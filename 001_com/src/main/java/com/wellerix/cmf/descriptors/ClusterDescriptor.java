/*
 * Holds one cluster's fields, which readers reach through ReadOnlyClusterDescriptor. The Jackson
 * annotation maps the JSON to the private fields directly and ignores getters and setters. The
 * private no-argument constructor serves that mapping. The public constructor and Builder both
 * require a non-null name and version, and Builder always starts a cluster outside maintenance
 * mode.
 */
package com.wellerix.cmf.descriptors;

import com.wellerix.cmf.version.Release;
import com.google.common.base.Preconditions;

import org.codehaus.jackson.annotate.JsonAutoDetect;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;

/**
 * Mutable cluster of an {@link ScmDescriptor}. The JSON form holds the fields.
 */
@JsonAutoDetect(fieldVisibility = Visibility.ANY, getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE, setterVisibility = Visibility.NONE)
public class ClusterDescriptor implements ReadOnlyClusterDescriptor {
  private long id;
  private String name;
  private String displayName;
  private Release version;
  private boolean inMaintenanceMode;

  /**
   * Used by Jackson, which then fills the fields by reflection. Fields left out of the JSON stay
   * null or zero.
   */
  private ClusterDescriptor() {
  }

  public ClusterDescriptor(long id, String name, Release version, boolean inMaintenanceMode) {
    this.id = id;
    this.name = Preconditions.checkNotNull(name);
    // displayName starts equal to the name. No setter changes it, so only the JSON can give a
    // different one.
    this.displayName = name;
    this.version = Preconditions.checkNotNull(version);
    this.inMaintenanceMode = inMaintenanceMode;
  }

  public static class Builder {
    private final ClusterDescriptor cluster;

    public Builder(long id, String name, Release version) {
      // Built clusters always start outside maintenance mode.
      cluster = new ClusterDescriptor(id, name, version, false);
    }

    public ClusterDescriptor build() {
      return cluster;
    }
  }

  @Override
  public Long getId() {
    // The primitive id is boxed, so the result is never null.
    return id;
  }

  @Override
  public String getName() {
    return name;
  }

  @Override
  public String getDisplayName() {
    // A cluster read from JSON without displayName falls back to its name.
    return displayName == null ? name : displayName;
  }

  @Override
  public Release getVersion() {
    return version;
  }

  @Override
  public boolean isInMaintenanceMode() {
    return inMaintenanceMode;
  }
}
