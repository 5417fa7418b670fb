/*
 * Describes the rules one directory policy imposes: forbidden mount points, required and forbidden
 * mount options, forbidden colocated directory types and forbidden file-system types. The public
 * constructor copies each collection into an immutable sorted set. Jackson instead uses the
 * private no-arg creator and the annotated private setters, which store the set they are given and
 * replace null with an empty TreeSet. Either way no getter returns null, and equality and hashing
 * cover all five sets.
 */
package com.wellerix.cmon.kaiser;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.SortedSet;

/**
 * Data class that captures the intent for a particular rule on a particular
 * directory or set of directories.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE,
    creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleDirectoryPolicy {

  /**
   * Empty defaults cover JSON input that omits a property entirely, since Jackson then never calls
   * the matching setter.
   */
  private SortedSet<String> forbiddenMountPoints = Sets.newTreeSet();
  private SortedSet<String> requiredMountOptions = Sets.newTreeSet();
  private SortedSet<String> forbiddenMountOptions = Sets.newTreeSet();
  private SortedSet<String> forbiddenColocatedDirectoryTypes
      = Sets.newTreeSet();
  private SortedSet<String> forbiddenFsTypes = Sets.newTreeSet();

  public static final String ROOT_MOUNTPOINT = "/";
  public static final String NOATIME_MOUNTOPTION = "noatime";

  /**
   * Named sets meant as constructor arguments, so a call site reads as the rule it states; the
   * empty ones mean no restriction of that kind.
   */
  public static final ImmutableSet<String> ROOT_MOUNTPOINT_FORBIDDEN =
      ImmutableSet.of(ROOT_MOUNTPOINT);
  public static final ImmutableSet<String> NOATIME_MOUNTOPTION_REQUIRED =
      ImmutableSet.of(NOATIME_MOUNTOPTION);

  public static final ImmutableSet<String> NO_FORBIDDEN_MOUNTOPTIONS =
      ImmutableSet.of();
  public static final ImmutableSet<String> COLOCATED_DIRECTORIES_ALLOWED =
      ImmutableSet.of();
  public static final ImmutableSet<String> NFS_FORBIDDEN = ImmutableSet.of("nfs");

  public static final ImmutableSet<String> NO_FORBIDDEN_MOUNTPOINTS =
      ImmutableSet.of();
  public static final ImmutableSet<String> NO_REQUIRED_MOUNTOPTIONS =
      ImmutableSet.of();
  public static final ImmutableSet<String> NO_FORBIDDEN_FSTYPES =
      ImmutableSet.of();

  // This special value indicate that colocated directory types are all forbidden
  public static final ImmutableSet<String> DEDICATED_DRIVE_REQUIRED =
      ImmutableSet.of("*");

  /**
   * Every argument must be non-null; duplicates collapse and elements sort in natural String
   * order, so passing ["nfs", "nfs"] yields the one-element set {nfs}. ImmutableSortedSet.copyOf
   * also throws on a null element.
   */
  public RoleDirectoryPolicy(Collection<String> forbiddenMountPoints,
      Collection<String> requiredMountOptions,
      Collection<String> forbiddenMountOptions,
      Collection<String> forbiddenColocatedDirectoryTypes,
      Collection<String> forbiddenFsTypes) {

    Preconditions.checkNotNull(forbiddenMountPoints);
    Preconditions.checkNotNull(requiredMountOptions);
    Preconditions.checkNotNull(forbiddenMountOptions);
    Preconditions.checkNotNull(forbiddenColocatedDirectoryTypes);
    Preconditions.checkNotNull(forbiddenFsTypes);

    this.forbiddenMountPoints = ImmutableSortedSet.copyOf(forbiddenMountPoints);
    this.requiredMountOptions = ImmutableSortedSet.copyOf(requiredMountOptions);
    this.forbiddenMountOptions =
        ImmutableSortedSet.copyOf(forbiddenMountOptions);
    this.forbiddenColocatedDirectoryTypes =
        ImmutableSortedSet.copyOf(forbiddenColocatedDirectoryTypes);
    this.forbiddenFsTypes = ImmutableSortedSet.copyOf(forbiddenFsTypes);
  }

  /**
   * Returns the stored set itself: immutable when it came from the constructor, and the set
   * Jackson passed in when it came from JSON.
   */
  @JsonProperty
  public SortedSet<String> getForbiddenMountPoints() {
    return this.forbiddenMountPoints;
  }

  /**
   * Private and annotated so only Jackson calls it; the other four setters follow the same
   * null-to-empty pattern.
   */
  @JsonProperty
  private void setForbiddenMountPoints(SortedSet<String> fmp) {
    if (fmp == null) {
      // This is so we don't have to think about nulls
      this.forbiddenMountPoints = Sets.newTreeSet();
    } else {
      this.forbiddenMountPoints = fmp;
    }
  }

  @JsonProperty
  public SortedSet<String> getRequiredMountOptions() {
    return this.requiredMountOptions;
  }

  @JsonProperty
  private void setRequiredMountOptions(SortedSet<String> rmo) {
    if (rmo == null) {
      this.requiredMountOptions = Sets.newTreeSet();
    } else {
      this.requiredMountOptions = rmo;
    }
  }

  @JsonProperty
  public SortedSet<String> getForbiddenMountOptions() {
    return this.forbiddenMountOptions;
  }

  @JsonProperty
  private void setForbiddenMountOptions(SortedSet<String> fmo) {
    if (fmo == null) {
      this.forbiddenMountOptions = Sets.newTreeSet();
    } else {
      this.forbiddenMountOptions = fmo;
    }
  }

  @JsonProperty
  public SortedSet<String> getForbiddenColocatedDirectoryTypes() {
    return this.forbiddenColocatedDirectoryTypes;
  }

  @JsonProperty
  private void setForbiddenColocatedDirectoryTypes(SortedSet<String> fcdt) {
    if (fcdt == null) {
      this.forbiddenColocatedDirectoryTypes = Sets.newTreeSet();
    } else {
      this.forbiddenColocatedDirectoryTypes = fcdt;
    }
  }

  @JsonProperty
  public SortedSet<String> getForbiddenFsTypes() {
    return this.forbiddenFsTypes;
  }

  @JsonProperty
  private void setForbiddenFsTypes(SortedSet<String> fft) {
    if (fft == null) {
      this.forbiddenFsTypes = Sets.newTreeSet();
    } else {
      this.forbiddenFsTypes = fft;
    }
  }

  /**
   * Set equality compares contents regardless of implementation, so a constructed policy holding
   * ImmutableSortedSets equals a deserialized one holding TreeSets of the same strings. A null
   * argument fails the instanceof test and returns false.
   */
  @Override
  public boolean equals(Object other) {
    if (!(other instanceof RoleDirectoryPolicy)) {
      return false;
    }

    RoleDirectoryPolicy that = (RoleDirectoryPolicy) other;

    return Objects.equal(this.forbiddenMountPoints, that.forbiddenMountPoints) &&
        Objects.equal(this.requiredMountOptions, that.requiredMountOptions) &&
        Objects.equal(this.forbiddenMountOptions, that.forbiddenMountOptions) &&
        Objects.equal(this.forbiddenColocatedDirectoryTypes,
            that.forbiddenColocatedDirectoryTypes) &&
        Objects.equal(this.forbiddenFsTypes, that.forbiddenFsTypes);
  }

  /**
   * Hashes the same five sets that equals compares, so equal policies hash alike.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(this.forbiddenMountPoints,
        this.requiredMountOptions, this.forbiddenMountOptions,
        this.forbiddenColocatedDirectoryTypes, this.forbiddenFsTypes);
  }

  /**
   * Jackson calls this, and the field initializers supply the empty sets for any property the JSON
   * leaves out.
   */
  @SuppressWarnings("unused")
  @JsonCreator
  private RoleDirectoryPolicy() {
    // Private constructor for Jackson
  }
}
