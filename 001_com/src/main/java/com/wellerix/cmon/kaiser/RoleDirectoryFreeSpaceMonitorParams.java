/*
 * Describes a free-space health test for role directories: test name, i18n key prefix, names of
 * the absolute and percentage threshold settings, directory template, single-or-multiple flag, and
 * a release range that decides which releases the test applies to. Jackson auto-detection is
 * switched off, so JSON carries only the @JsonProperty fields plus "releaseRange", which the
 * private accessor pair converts to and from a list of RangeMaps. Equality, hashing and ordering
 * all depend on healthTestName alone.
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
 * Encapsulates the various parameters necessary to describe a free space
 * monitor health test for role directories.
 */
@JsonAutoDetect(
  fieldVisibility = JsonAutoDetect.Visibility.NONE,
  getterVisibility = JsonAutoDetect.Visibility.NONE,
  isGetterVisibility = JsonAutoDetect.Visibility.NONE,
  setterVisibility = JsonAutoDetect.Visibility.NONE,
  creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class RoleDirectoryFreeSpaceMonitorParams {

  /**
   * Sorts by healthTestName in natural String order, so uppercase sorts before lowercase. This
   * matches equals, which also compares only the name.
   */
  public static final Comparator<RoleDirectoryFreeSpaceMonitorParams> COMPARATOR
    = new Comparator<RoleDirectoryFreeSpaceMonitorParams>() {
    @Override
    public int compare(RoleDirectoryFreeSpaceMonitorParams params1, RoleDirectoryFreeSpaceMonitorParams params2) {
      Preconditions.checkNotNull(params1);
      Preconditions.checkNotNull(params2);
      return ComparisonChain.start().compare(params1.healthTestName, params2.healthTestName).result();
    }
  };

  /**
   * Fields are not final so Jackson can fill them after calling the private no-argument
   * constructor.
   */
  @JsonProperty private String healthTestName;
  @JsonProperty private String directoryI18nKeyPrefix;
  @JsonProperty private String freeSpaceAbsoluteThresholdsName;
  @JsonProperty private String freeSpacePercentageThresholdsName;
  @JsonProperty private String directoryTemplateName;
  @JsonProperty private boolean isMultipleDirectoryMonitor;

  /**
   * Not annotated; it reaches JSON only through the "releaseRange" accessors. After the private
   * constructor it stays null until the setter receives a non-null list.
   */
  private ReleaseRangeMap<String> releaseRange;

  // Values for the isMultipleDirectoryMonitor constructor argument.
  public static final boolean SINGLE_DIRECTORY = false;
  /**
   * Named values to pass as isMultipleDirectoryMonitor, so call sites read clearly.
   */
  public static final boolean MULTIPLE_DIRECTORIES = true;

  // Used by Jackson to create an instance for deserialization
  @JsonCreator
  private RoleDirectoryFreeSpaceMonitorParams() {
  }

  public RoleDirectoryFreeSpaceMonitorParams(
    String healthTestName,
    String directoryI18nKeyPrefix,
    String freeSpaceAbsoluteThresholdsName,
    String freeSpacePercentageThresholdsName,
    String directoryTemplateName,
    boolean isMultipleDirectoryMonitor,
    ReleaseRangeMap<String> releaseRange) {

    // Each check throws NullPointerException, so an instance built by this constructor never holds
    // null names or range.
    Preconditions.checkNotNull(healthTestName);
    Preconditions.checkNotNull(directoryI18nKeyPrefix);
    Preconditions.checkNotNull(freeSpaceAbsoluteThresholdsName);
    Preconditions.checkNotNull(freeSpacePercentageThresholdsName);
    Preconditions.checkNotNull(directoryTemplateName);
    Preconditions.checkNotNull(releaseRange);

    this.healthTestName = healthTestName;
    this.directoryI18nKeyPrefix = directoryI18nKeyPrefix;
    this.freeSpaceAbsoluteThresholdsName = freeSpaceAbsoluteThresholdsName;
    this.freeSpacePercentageThresholdsName = freeSpacePercentageThresholdsName;
    this.directoryTemplateName = directoryTemplateName;
    this.isMultipleDirectoryMonitor = isMultipleDirectoryMonitor;
    this.releaseRange = releaseRange;
  }

  public RoleDirectoryFreeSpaceMonitorParams(
    String healthTestName,
    String directoryI18nKeyPrefix,
    String directoryTemplateName,
    boolean isMultipleDirectoryMonitor,
    ReleaseRangeMap<String> releaseRange) {
    // Derives the threshold setting names from the test name. For example, "DATA_DIR" gives
    // "data_dir_absolute_thresholds" and "data_dir_percentage_thresholds". A null name fails here,
    // on toLowerCase, before the delegated null checks run.
    this(healthTestName,
      directoryI18nKeyPrefix,
      healthTestName.toLowerCase() + "_absolute_thresholds",
      healthTestName.toLowerCase() + "_percentage_thresholds",
      directoryTemplateName,
      isMultipleDirectoryMonitor,
      releaseRange);
  }

  /**
   * Is this health test applicable for a given type of entity (i.e. role)?
   *
   * @param release the version of the software that the entity is using.
   * @return true if this check is applicable to entities.
   */
  public boolean isApplicableFor(Release release) {
    Preconditions.checkNotNull(release);
    // Applicable only when the range map yields a non-null value for the release.
    return releaseRange.get(release) != null;
  }

  /*** Getters for the properties **/

  public String getHealthTestName() {
    return healthTestName;
  }

  public String getDirectoryI18nKeyPrefix() {
    return directoryI18nKeyPrefix;
  }

  public String getFreeSpaceAbsoluteThresholdsName() {
    return freeSpaceAbsoluteThresholdsName;
  }

  public String getFreeSpacePercentageThresholdsName() {
    return freeSpacePercentageThresholdsName;
  }

  public String getDirectoryTemplateName() {
    return directoryTemplateName;
  }

  public boolean isMultipleDirectoryMonitor() {
    return isMultipleDirectoryMonitor;
  }

  public ReleaseRangeMap<String> getApplicableReleaseRange() {
    // Returns the stored map itself.
    return releaseRange;
  }


  /**
   * Used for json serialization.
   */
  @JsonProperty("releaseRange")
  private List<RangeMap<Release, String>> getApplicableReleaseRangeMaps() {
    // Written under the JSON key "releaseRange" as ReleaseUtils' serialized list form.
    return ReleaseUtils.serializeReleaseRangeMap(releaseRange);
  }

  /**
   * Used for json deserialization.
   */
  @JsonProperty("releaseRange")
  private void setReleaseRangeRangeMaps(List<RangeMap<Release, String>> rangeMaps) {
    // A null or absent list leaves the current range unchanged.
    if (null == rangeMaps) {
      return;
    }

    this.releaseRange = ReleaseUtils.releaseRangeMapFromSerializedForm(rangeMaps);
  }

  @Override
  public int hashCode() {
    // Hashes only the name, so two params with the same name but different thresholds collide and
    // count as duplicates in sets and map keys.
    return Objects.hashCode(healthTestName);
  }

  @Override
  public boolean equals(Object obj) {
    // Two instances are equal exactly when their healthTestName values match, whatever their other
    // fields.
    return obj != null && obj instanceof RoleDirectoryFreeSpaceMonitorParams
      && Objects.equal(((RoleDirectoryFreeSpaceMonitorParams)obj).healthTestName, this.healthTestName);
  }
}
