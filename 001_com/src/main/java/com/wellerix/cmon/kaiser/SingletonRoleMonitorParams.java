/*
 * Holds the settings for monitoring one role type: the role type, the name of the parameter that
 * enables the check, an optional required feature, whether to skip when the role is absent, and
 * the releases it applies to. Code builds it through either public constructor. Jackson instead
 * uses the private creator and the annotated fields, with the range converted by ReleaseUtils
 * under "releaseRange". isApplicableFor then checks a release against that range.
 */
package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.ProductState;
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
 * Configuration object for a singleton role type to be monitored.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE,
    creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SingletonRoleMonitorParams {
  /**
   * Orders by roleType only, so two params for one role type compare as 0 even when equals tells
   * them apart.
   */
  public static final Comparator<SingletonRoleMonitorParams> COMPARATOR
      = new Comparator<SingletonRoleMonitorParams>() {
    public int compare(SingletonRoleMonitorParams o1, SingletonRoleMonitorParams o2) {
      Preconditions.checkNotNull(o1);
      Preconditions.checkNotNull(o2);

      return ComparisonChain.start()
          .compare(o1.roleType, o2.roleType)
          .result();
    }
  };

  @JsonProperty
  private String roleType;

  @JsonProperty
  private String enabledParameterName;

  /**
   * May be null: neither constructor checks it, and the shorter one sets it to null.
   */
  @JsonProperty
  private ProductState.Feature requiredFeature;

  @JsonProperty
  private boolean skipIfRoleNotPresent;

  private ReleaseRangeMap<String> releaseRange;

  @JsonCreator
  private SingletonRoleMonitorParams() {}

  public SingletonRoleMonitorParams(String roleType, String enabledParameterName,
      ReleaseRangeMap<String> range) {
    // Delegates with requiredFeature null and skipIfRoleNotPresent false, so only the role type,
    // parameter name and range need supplying.
    this(roleType, enabledParameterName, null, false, range);
  }

  public SingletonRoleMonitorParams(String roleType, String enabledParameterName,
      ProductState.Feature requiredFeature, boolean skipIfRoleNotPresent,
      ReleaseRangeMap<String> releaseRange) {
    Preconditions.checkNotNull(roleType);
    Preconditions.checkNotNull(enabledParameterName);
    Preconditions.checkNotNull(releaseRange);

    this.roleType = roleType;
    this.enabledParameterName = enabledParameterName;
    this.requiredFeature = requiredFeature;
    this.skipIfRoleNotPresent = skipIfRoleNotPresent;
    this.releaseRange = releaseRange;
  }

  /**
   * True when the range map holds a value for the release; the value itself is not read.
   */
  public boolean isApplicableFor(Release release) {
    Preconditions.checkNotNull(release);
    return releaseRange.get(release) != null;
  }

  public ReleaseRangeMap<String> getApplicableReleaseRange() {
    return releaseRange;
  }

  /**
   * Hashes the four fields equals compares; releaseRange is left out of both, so params differing
   * only in range are equal.
   */
  @Override
  public int hashCode() {
    return Objects.hashCode(roleType, enabledParameterName, requiredFeature, skipIfRoleNotPresent);
  }

  /**
   * Objects.equal tolerates a null requiredFeature on either side, and the boolean is boxed before
   * comparing.
   */
  @Override
  public boolean equals(Object obj) {
    return obj != null && obj instanceof SingletonRoleMonitorParams
        && Objects.equal(((SingletonRoleMonitorParams) obj).roleType, this.roleType)
        && Objects.equal(((SingletonRoleMonitorParams) obj).enabledParameterName,
            this.enabledParameterName)
        && Objects.equal(((SingletonRoleMonitorParams) obj).requiredFeature,
            this.requiredFeature)
        && Objects.equal(((SingletonRoleMonitorParams) obj).skipIfRoleNotPresent,
            this.skipIfRoleNotPresent);
  }

  public String getRoleType() {
    return roleType;
  }

  public String getEnabledParameterName() {
    return enabledParameterName;
  }

  public ProductState.Feature getRequiredFeature() {
    return requiredFeature;
  }

  public boolean isSkipIfRoleNotPresent() {
    return skipIfRoleNotPresent;
  }

  /**
   * Returns the same map as getApplicableReleaseRange.
   */
  public ReleaseRangeMap<String> getReleaseRange() {
    return releaseRange;
  }

  /**
   * Writes the range in the list form ReleaseUtils produces, which the setter reads back under the
   * same name.
   */
  @JsonProperty("releaseRange")
  private List<RangeMap<Release, String>> getReleaseRangeMaps() {
    return ReleaseUtils.serializeReleaseRangeMap(releaseRange);
  }

  @JsonProperty("releaseRange")
  private void setReleaseRangeMaps(List<RangeMap<Release, String>> rangeMaps) {
    // A null list keeps the current range.
    if (null == rangeMaps) {
      return;
    }
    this.releaseRange = ReleaseUtils.releaseRangeMapFromSerializedForm(rangeMaps);
  }
}
