/*
 * Holds the settings for monitoring one role type: the role type, a thresholds selector name,
 * warning and critical default values, a health test name and the releases it applies to. The
 * public constructor rejects null strings and a null range. Jackson instead uses the private
 * creator and the annotated fields, with the release range passed through ReleaseUtils under
 * "releaseRange". isApplicableFor checks a release against that range.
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
 * Configuration object for a role type to be monitored.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE,
    creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleTypeMonitorParams {
  /**
   * Orders by roleType only, so params for one role type with different thresholds compare as 0
   * even though equals tells them apart.
   */
  public final static Comparator<RoleTypeMonitorParams> COMPARATOR = new Comparator<RoleTypeMonitorParams>() {
    public int compare(RoleTypeMonitorParams o1, RoleTypeMonitorParams o2) {
      Preconditions.checkNotNull(o1);
      Preconditions.checkNotNull(o2);

      return ComparisonChain.start()
          .compare(o1.roleType, o2.roleType)
          .result();
    }
  };

  @JsonProperty
  private String roleType;

  // Name of the thresholds selector
  @JsonProperty
  private String thresholdsName;

  /**
   * The doubles get no null or range check; any value, including NaN, is kept.
   */
  @JsonProperty
  private double warningDefault;

  @JsonProperty
  private double criticalDefault;

  @JsonProperty
  private String healthTestUniqueName;

  /**
   * Jackson reaches this only through the private "releaseRange" accessors at the end of the
   * class.
   */
  private ReleaseRangeMap<String> releaseRange;

  @JsonCreator
  private RoleTypeMonitorParams() {}

  public RoleTypeMonitorParams(String roleType, String thresholdsName,
      String healthTestUniqueName,
      double warningDefault,
      double criticalDefault,
      ReleaseRangeMap<String> releaseRange) {
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(thresholdsName);
    Preconditions.checkNotNull(healthTestUniqueName);
    Preconditions.checkNotNull(releaseRange);

    this.roleType = roleType;
    this.thresholdsName = thresholdsName;
    this.warningDefault = warningDefault;
    this.criticalDefault = criticalDefault;
    this.healthTestUniqueName = healthTestUniqueName;
    this.releaseRange = releaseRange;
  }

  /**
   * True when the range map holds a value for the release; the value itself is ignored.
   */
  public boolean isApplicableFor(Release release) {
    Preconditions.checkNotNull(release);
    return releaseRange.get(release) != null;
  }

  public ReleaseRangeMap<String> getApplicableReleaseRange() {
    return releaseRange;
  }

  /**
   * Uses the same four fields as equals; healthTestUniqueName and releaseRange take no part in
   * either method.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(roleType, thresholdsName, warningDefault, criticalDefault);
  }

  /**
   * Objects.equal boxes the doubles and uses Double.equals, so NaN equals NaN while 0.0 and -0.0
   * are unequal.
   */
  @Override
  public boolean equals(Object obj) {
    return obj != null && obj instanceof RoleTypeMonitorParams &&
        Objects.equal(((RoleTypeMonitorParams) obj).roleType, this.roleType) &&
        Objects.equal(((RoleTypeMonitorParams) obj).thresholdsName, this.thresholdsName) &&
        Objects.equal(((RoleTypeMonitorParams) obj).warningDefault, this.warningDefault) &&
        Objects.equal(((RoleTypeMonitorParams) obj).criticalDefault, this.criticalDefault);
  }

  /**
   * Returns the same map as getApplicableReleaseRange.
   */
  public ReleaseRangeMap<String> getReleaseRange() {
    return releaseRange;
  }

  public String getRoleType() {
    return roleType;
  }

  public String getThresholdsName() {
    return thresholdsName;
  }

  public double getWarningDefault() {
    return warningDefault;
  }

  public double getCriticalDefault() {
    return criticalDefault;
  }

  public String getHealthTestUniqueName() {
    return healthTestUniqueName;
  }

  @JsonProperty("releaseRange")
  private List<RangeMap<Release, String>> getReleaseRangeMaps() {
    return ReleaseUtils.serializeReleaseRangeMap(releaseRange);
  }

  @JsonProperty("releaseRange")
  private void setReleaseRangeMaps(List<RangeMap<Release, String>> rangeMaps) {
    // A null list leaves the range as it was.
    if (null == rangeMaps) {
      return;
    }
    this.releaseRange = ReleaseUtils.releaseRangeMapFromSerializedForm(rangeMaps);
  }
}
