package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.ProductState;
import com.wellerix.cmf.notification.NotificationProducer;
import com.wellerix.cmf.version.Release;
import com.wellerix.cmf.version.ReleaseRangeMap;
import com.wellerix.cmf.version.ReleaseUtils;
import com.wellerix.enterprise.HumanizeBase.PreTranslatedResult;
import com.wellerix.enterprise.Translator;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Range;
import com.google.common.collect.RangeMap;

import java.util.Map;

/**
 * Each health test is applicable for one {@link SubjectType} and a set of versions.
 * A test is applicable to a subject only if the subject's type matches the
 * test's subject scope and the subject's release lies within the test's
 * release scope.
 */
public class HealthTestDescriptor implements NotificationProducer {
  // An entire major version of CDH is applicable
  public static final ImmutableSet<Long> CDH4 = ImmutableSet.of(4L);
  /**
   * CDH5_PLUS and ALL_CDH_VERSIONS hold the same majors; CDH4_PLUS adds 4.
   */
  public static final ImmutableSet<Long> CDH5_PLUS = ImmutableSet.of(5L, 6L, 7L);
  public static final ImmutableSet<Long> CDH6 = ImmutableSet.of(6L);
  public static final ImmutableSet<Long> CDH4_PLUS = ImmutableSet.of(4L, 5L, 6L, 7L);
  public static final ImmutableSet<Long> ALL_CDH_VERSIONS = ImmutableSet.of(5L, 6L, 7L);
  public static final ImmutableSet<Long> ENTERPRISE = ImmutableSet.of(-1L);

  /**
   * This description key is set for deprecated health tests.
   */
  public static final String HEALTH_TEST_DEPRECATED_DESCRIPTION = "health.test.deprecated.description";

  private static final String ENABLE_PARAM_SUFFIX = "_test_enable";

  /**
   * @see {@link #getSubjectScope()}
   */
  private final SubjectType subjectScope;

  /**
   * @see {@link #getReleaseScope()}
   */
  private final ReleaseRangeMap<String> releaseScope;

  /**
   * The unique name of the test.
   */
  private final String uniqueName;

  /**
   * The descriptionKey of this test, looked up in a property bundle.
   */
  private final PreTranslatedResult descriptionKey;
  private final PreTranslatedResult shortDescriptionKey;

  /**
   * SubjectType this test checks strict dependencies on, i.e. where a candidate
   * test fails only if there is a known dependency
   * between the subject being tested and the subject type chosen by this field.
   */
  private final SubjectType strictDependencyCheckOnSubjectType;

  /**
   * Relates the test subject to a feature.
   */
  private final ProductState.Feature featureDependency;

  /**
   * Alarm name for the health test
   */
  private final String alarmName;

  /**
   * Setting nextGen to true for health tests which are ready to be used in /status/ implementation.
   * Default value is false.
   */
  private final boolean nextGen;

  public static HealthTestDescriptor newDeprecatedHealthTestDescriptor(
          SubjectType subjectType, String healthTestName) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(healthTestName);

    // A deprecated test is scoped to every supported release, and its keys use the shared
    // deprecated-description keys with the test name as the argument.
    return new Builder()
            .setSubjectScope(subjectType)
            .setUniqueName(healthTestName)
            .setVersionScope(Constants.SUPPORTED_RELEASE_RANGE)
            .setDescriptionKey(new PreTranslatedResult(HEALTH_TEST_DEPRECATED_DESCRIPTION, healthTestName))
            .setShortDescriptionKey(new PreTranslatedResult(
                HEALTH_TEST_DEPRECATED_DESCRIPTION + ".short", healthTestName))
            .build();
  }

  @Deprecated
  public HealthTestDescriptor(SubjectType subjectScope,
      String uniqueName, ImmutableSet<Long> versionScope) {
    // The keys come from the lowercased name, for example "FOO_BAR" gives
    // "health.test.foo_bar.description" and "...description.short".
    this(subjectScope, uniqueName,
        ReleaseUtils.getReleaseScopeForMajorVersions(versionScope),
        "health.test." + uniqueName.toLowerCase() + ".description",
        "health.test." + uniqueName.toLowerCase() + ".description.short");
  }

  @Deprecated
  public HealthTestDescriptor(SubjectType subjectScope,
                              String uniqueName,
                              ReleaseRangeMap<String> versionScope,
                              String descriptionKey,
                              String shortDescriptionKey /* AKA title */) {
    this(subjectScope, uniqueName, versionScope, descriptionKey, shortDescriptionKey, null, null);
  }

  @Deprecated
  public HealthTestDescriptor(SubjectType subjectScope,
                              String uniqueName,
                              ReleaseRangeMap<String> versionScope,
                              String descriptionKey,
                              String shortDescriptionKey /* AKA title */,
                              SubjectType strictDependencyCheck,
                              ProductState.Feature featureDependency) {
    this(subjectScope, uniqueName, versionScope,
        new PreTranslatedResult(descriptionKey),
        new PreTranslatedResult(shortDescriptionKey),
        strictDependencyCheck,
        featureDependency,
        null,
        false);
  }

  private HealthTestDescriptor(SubjectType subjectScope,
                              String uniqueName,
                              ReleaseRangeMap<String> versionScope,
                              PreTranslatedResult descriptionKey,
                              PreTranslatedResult shortDescriptionKey /* AKA title */,
                              SubjectType strictDependencyCheck,
                              ProductState.Feature featureDependency,
                              String alarmName,
                              boolean nextGen) {
    Preconditions.checkNotNull(subjectScope);
    Preconditions.checkNotNull(versionScope);
    // An empty release scope would make the test apply to nothing, so it is rejected.
    Preconditions.checkArgument(!versionScope.asMapOfRanges().isEmpty());
    Preconditions.checkNotNull(uniqueName);
    Preconditions.checkNotNull(descriptionKey, uniqueName +
        " has no description key");
    Preconditions.checkNotNull(shortDescriptionKey);

    this.subjectScope = subjectScope;
    this.releaseScope = versionScope;
    this.uniqueName = uniqueName;
    this.descriptionKey = descriptionKey;
    this.shortDescriptionKey = shortDescriptionKey;
    strictDependencyCheckOnSubjectType = strictDependencyCheck;
    this.featureDependency = featureDependency;
    this.alarmName = alarmName;
    this.nextGen = nextGen;
  }

  /* Simple builder class for creating health test descriptors */
  public static class Builder {

    private SubjectType subjectScope;
    private String uniqueName;
    private ReleaseRangeMap<String> versionScope;
    private PreTranslatedResult descriptionKey;
    private PreTranslatedResult shortDescriptionKey; /* AKA title */
    private SubjectType strictDependencyCheckOnSubjectType;
    private ProductState.Feature featureDependency;
    private String alarmName;
    private boolean nextGen = false;

    public Builder setSubjectScope(SubjectType subjectScope) {
      this.subjectScope = subjectScope;
      return this;
    }

    public Builder setUniqueName(String uniqueName) {
      this.uniqueName = uniqueName;
      return this;
    }

    public Builder setVersionScope(ReleaseRangeMap<String> versionScope) {
      this.versionScope = versionScope;
      return this;
    }

    public Builder setDescriptionKey(String descriptionKey) {
      this.descriptionKey = new PreTranslatedResult(descriptionKey);
      return this;
    }

    public Builder setDescriptionKey(PreTranslatedResult descriptionKey) {
      this.descriptionKey = descriptionKey;
      return this;
    }

    public Builder setShortDescriptionKey(String shortDescriptionKey) {
      this.shortDescriptionKey = new PreTranslatedResult(shortDescriptionKey);
      return this;
    }

    public Builder setShortDescriptionKey(PreTranslatedResult shortDescriptionKey) {
      this.shortDescriptionKey = shortDescriptionKey;
      return this;
    }

    public Builder setStrictDependencyCheckSubjectType(SubjectType strictDependencyCheckOnSubjectType) {
      this.strictDependencyCheckOnSubjectType = strictDependencyCheckOnSubjectType;
      return this;
    }

    public Builder setFeatureDependency(ProductState.Feature feature) {
      this.featureDependency = feature;
      return this;
    }

    public Builder setAlarmName(String alarmName) {
      this.alarmName = alarmName;
      return this;
    }

    public Builder setNextGen(boolean nextGen) {
      this.nextGen = nextGen;
      return this;
    }

    public HealthTestDescriptor build() {
      Preconditions.checkNotNull(subjectScope);
      Preconditions.checkNotNull(versionScope);
      // These checks run before the default keys are made, since the keys are built from
      // uniqueName.
      Preconditions.checkArgument(versionScope.asMapOfRanges().size() > 0);
      Preconditions.checkNotNull(uniqueName);

      // Key defaults follow the same naming scheme as the deprecated constructor; a key set
      // explicitly is left as it is.
      if (descriptionKey == null) {
        setDescriptionKey("health.test." + uniqueName.toLowerCase() + ".description");
      }
      if (shortDescriptionKey == null) {
        setShortDescriptionKey("health.test." + uniqueName.toLowerCase() + ".description.short");
      }

      return new HealthTestDescriptor(subjectScope, uniqueName, versionScope,
          descriptionKey, shortDescriptionKey, strictDependencyCheckOnSubjectType,
          featureDependency, alarmName, nextGen);
    }
  }

  /**
   * @return the unique name for the descriptor
   */
  @Override
  public String toString() {
    return uniqueName;
  }

  /**
   * Each health test is applicable for one {@link SubjectType} and a set of versions.
   *
   * @return the {@link SubjectType} supported by this test.
   */
  public SubjectType getSubjectScope() {
    return subjectScope;
  }

  /**
   * @see {@link #getSubjectScope()}. Returns a map with key range bounds.
   *
   * @return the release scope
   */
  public ReleaseRangeMap<String> getReleaseScope() {
    return releaseScope;
  }

  /**
   * @param subject the subject to check
   * @return true if this desriptor is applicable to the subject
   */
  public boolean isApplicableForSubject(HealthTestSubject subject) {
    return isApplicableForSubjectTypeAndRelease(subject.getSubjectType(), subject.getVersion());
  }

  /**
   * @return True if this descriptor is applicable to the subject type and
   * release
   */
  public boolean isApplicableForSubjectTypeAndRelease(SubjectType subjectType,
      Release release) {
    if (!subjectType.equals(subjectScope)) {
      return false;
    }

    // The value stored for the range is never used; only its presence decides applicability.
    String suffix = releaseScope.get(release);
    if (suffix == null) {
      return false;
    } else {
      return true;
    }
  }

  /**
   * @return True if this descriptor is applicable to the subject type within
   * the specified release range.
   */
  public boolean isApplicableForSubjectTypeAndReleaseRange(
      SubjectType subjectType, Range<Release> releaseRange) {
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(releaseRange);

    if (!subjectType.equals(subjectScope)) {
      return false;
    }

    // A release range counts if any part of it overlaps the scope, not only if it lies fully
    // inside.
    RangeMap<Release, String> subMap = releaseScope.subRangeMap(releaseRange);
    if (subMap == null) {
      // Not applicable for this range
      return false;
    }

    Map<Range<Release>, String> rangeMap = subMap.asMapOfRanges();
    return !rangeMap.isEmpty();
  }

  /**
   *
   * @return A key to the health test description that is looked up in a
   * translation bundle.
   */
  public PreTranslatedResult getDescriptionKey() {
    return descriptionKey;
  }

  /**
   * @return Short description in the form of a title
   */
  public PreTranslatedResult getShortDescriptionKey() {
    return shortDescriptionKey;
  }

  /**
   * @return the uniquename
   */
  public String getUniqueName() {
    return uniqueName;
  }

  /**
   * @return The {@link SubjectType} of subject this health test depends on,
   * or <code>null</code> if that's not the case.
   */
  public SubjectType getStrictDependencyCheckOnSubjectType() {
    return strictDependencyCheckOnSubjectType;
  }

  /**
   *
   * @return True if this health test checks strict case of relations.
   */
  public boolean isStrictDependencyCheck() {
    return (strictDependencyCheckOnSubjectType != null);
  }

  /**
   * @return the name of the alarm that this health test generates.
   */
  public String getAlarmName() {
    return alarmName;
  }

  /**
   * @return true if this health test actually generates alarms.
   */
  public boolean isAlarm() {
    return null != alarmName;
  }

  /**
   * Returns if this health test is ready to be used in /status/ API or not.
   * @return the nextGen
   */
  public boolean isNextGen() {
    return nextGen;
  }

  /**
   * Returns the config name used to enable/disable the health test and its alerts.
   * Returns null if the health test is not nextgen
   *
   * @return the enable param name
   */
  public String getEnableParamName() {
    // For example "FOO" gives "FOO_test_enable" when nextGen; otherwise null.
    return isNextGen() ? (getUniqueName() + ENABLE_PARAM_SUFFIX) : null;
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    // Identity rests on uniqueName alone, so descriptors with the same name but different scopes
    // are equal; hashCode agrees.
    if (!(other instanceof HealthTestDescriptor)) {
      return false;
    }

    HealthTestDescriptor descriptor = (HealthTestDescriptor) other;
    return descriptor.uniqueName.equals(uniqueName);
  }

  @Override
  public int hashCode() {
    return uniqueName.hashCode();
  }

  public ProductState.Feature getFeatureDependency() {
    return featureDependency;
  }

  @Override
  public String getNotificationProducerId() {
    return getUniqueName();
  }

  @Override
  public String getDisplayName() {
    return Translator.t(getShortDescriptionKey());
  }

  @Override
  public String getDescription() {
    return Translator.t(getDescriptionKey());
  }

  @Override
  public NotificationType getType() {
    return NotificationType.HEALTH;
  }

  @Override
  public boolean isSuppressible() {
    return true;
  }
}
