/*
 * Holds the settings for one per-role directory check: a message key prefix, the default
 * RoleDirectoryPolicy, a template name, whether several directories are watched, and the releases
 * it applies to. Code builds it through the public constructor, which rejects nulls. Jackson
 * instead builds it through the private no-arg creator and then fills only members marked
 * @JsonProperty, because all five auto-detection kinds are set to NONE. The release range travels
 * in JSON as a list of range maps under "releaseRange", converted by ReleaseUtils in both
 * directions, and isApplicableFor asks that range whether a given release is covered.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmf.version.ReleaseUtils;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ComparisonChain;
import com.google.common.collect.RangeMap;

import java.util.Comparator;
import java.util.List;

/**
 * Configuration object for per-role directory checks.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE,
    creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleDirectoryMonitorParams {
  /**
   * Orders params by directoryI18nKeyPrefix alone, while equals and hashCode look only at
   * directoryTemplateName, so two params with the same prefix compare as 0 even when their
   * templates differ, and a sorted collection using this comparator keeps just one of them.
   */
  public final static Comparator<RoleDirectoryMonitorParams> COMPARATOR = new Comparator<RoleDirectoryMonitorParams>() {
    public int compare(RoleDirectoryMonitorParams o1, RoleDirectoryMonitorParams o2) {
      Preconditions.checkNotNull(o1);
      Preconditions.checkNotNull(o2);

      return ComparisonChain.start()
          .compare(o1.directoryI18nKeyPrefix, o2.directoryI18nKeyPrefix)
          .result();
    }
  };

  @JsonProperty
  private String directoryI18nKeyPrefix;

  @JsonProperty
  private RoleDirectoryPolicy defaultRoleDirectoryPolicy;

  @JsonProperty
  private String directoryTemplateName;

  @JsonProperty
  private boolean isMultipleDirectoryMonitor;

  /**
   * Not annotated, so Jackson reaches it only through the private "releaseRange" getter and setter
   * below.
   */
  private ReleaseRangeMap<String> releaseRange;

  // Convenience constants for method calls
  public static final boolean SINGLE_DIRECTORY = false;
  public static final boolean MULTIPLE_DIRECTORIES = true;

  /**
   * Leaves every field unset for Jackson to fill; releaseRange stays null unless the JSON carries
   * a non-null "releaseRange".
   */
  @JsonCreator
  private RoleDirectoryMonitorParams() {}

  public RoleDirectoryMonitorParams(String directoryI18nKeyPrefix,
      RoleDirectoryPolicy defaultRoleDirectoryPolicy,
      String directoryTemplateName,
      boolean isMultipleDirectoryMonitor, 
      ReleaseRangeMap<String> releaseRange) {

    Preconditions.checkNotNull(directoryI18nKeyPrefix);
    Preconditions.checkNotNull(defaultRoleDirectoryPolicy);
    Preconditions.checkNotNull(directoryTemplateName);
    Preconditions.checkNotNull(isMultipleDirectoryMonitor);
    Preconditions.checkNotNull(releaseRange);
    

    this.directoryI18nKeyPrefix = directoryI18nKeyPrefix;
    this.directoryTemplateName = directoryTemplateName;
    this.defaultRoleDirectoryPolicy = defaultRoleDirectoryPolicy;
    this.isMultipleDirectoryMonitor = isMultipleDirectoryMonitor;
    this.releaseRange = releaseRange;
  }

  /**
   * A release counts as covered when the range map holds a value for it; the value itself is not
   * used.
   */
  public boolean isApplicableFor(Release release) {
    Preconditions.checkNotNull(release);
    return releaseRange.get(release) != null;
  }
  
  public RoleDirectoryPolicy getDefaultRoleDirectoryPolicy() {
    return defaultRoleDirectoryPolicy;
  }

  public String getDirectoryI18nKeyPrefix() {
    return directoryI18nKeyPrefix;
  }

  public String getDirectoryTemplateName() {
    return directoryTemplateName;
  }

  public boolean isMultipleDirectoryMonitor() {
    return isMultipleDirectoryMonitor;
  }

  public ReleaseRangeMap<String> getApplicableReleaseRange() {
    return releaseRange;
  }

  /**
   * Writes releaseRange out in the list form ReleaseUtils produces, under the same property name
   * the setter reads.
   */
  @JsonProperty("releaseRange")
  private List<RangeMap<Release, String>> getApplicableReleaseRangeMaps() {
    return ReleaseUtils.serializeReleaseRangeMap(releaseRange);
  }

  @JsonProperty("releaseRange")
  private void setReleaseRangeRangeMaps(
      List<RangeMap<Release, String>> releaseRangeMap) {
    // A null or JSON-null list keeps whatever range is already set instead of failing.
    if (null == releaseRangeMap) {
      return;
    }
    this.releaseRange = ReleaseUtils.releaseRangeMapFromSerializedForm(
        releaseRangeMap);
  }

  /**
   * Equality and hashing both use only directoryTemplateName, so params that differ in prefix,
   * policy or range but share a template are equal; the two methods must stay in step.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(directoryTemplateName);
  }

  @Override
  public boolean equals(Object obj) {
    return obj != null && obj instanceof RoleDirectoryMonitorParams &&
        Objects.equal(((RoleDirectoryMonitorParams)obj).directoryTemplateName,
            this.directoryTemplateName);
  }
}
