package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.version.Release;
import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;

/**
 *
 * Summary of a subject relevant to a health test(s) which might include hosts,
 * service roles, services, host sets, etc.
 *
 */
public class HealthTestSubject {

  /**
   * Instances are immutable and every field is non-null after construction, so equals never
   * dereferences null.
   */
  private final SubjectType subjectType;
  private final String contextKey;
  private final String configKey;
  private final Release version;

  public HealthTestSubject(SubjectType subjectType,
                           String contextKey,
                           Release version) {
    // With no separate config key, the context key doubles as the i18n config key.
    this(subjectType, contextKey, contextKey, version);
  }

  /**
   * @param contextKey the name to use in places like ZK keys that exposed to only cmon.  It will change if needed.
   * @param configKey the name to use for references in i18n keys.
   */
  public HealthTestSubject(SubjectType subjectType,
                           String contextKey,
                           String configKey,
                           Release version) {
    // All four values are required; null fails fast here rather than later in equals or toString.
    Preconditions.checkNotNull(subjectType);
    Preconditions.checkNotNull(contextKey);
    Preconditions.checkNotNull(configKey);
    Preconditions.checkNotNull(version);
    this.subjectType = subjectType;
    this.contextKey = contextKey;
    this.version = version;
    this.configKey = configKey;
  }
  
  public SubjectType getSubjectType() {
    return subjectType;
  }

  public String getContextKey() {
    return contextKey;
  }

  public String getConfigKey() {
    return configKey;
  }

  public Release getVersion() {
    return version;
  }

  @Override
  public String toString() {
    // The string omits configKey, so two subjects differing only in config key print identically
    // while equals treats them as different.
    return MoreObjects.toStringHelper(SubjectType.class)
            .add("type", subjectType)
            .add("version", version)
            .add("name", contextKey)
            .toString();
  }

  @Override
  public boolean equals(Object other) {
    if(other == null || !(other instanceof HealthTestSubject)) {
      return false;
    } else {
      HealthTestSubject o = (HealthTestSubject)other;
      // Equality uses all four fields, matching the fields hashed in hashCode.
      return this.subjectType.equals(o.getSubjectType())
              && this.version.equals(o.getVersion())
              && this.configKey.equals(o.getConfigKey())
              && this.contextKey.equals(o.getContextKey());
    }
  }

  @Override
  public int hashCode() {
    // The null branches can never be taken because the constructor rejects nulls; hashing covers
    // the same fields equals compares.
    int result = subjectType != null ? subjectType.hashCode() : 0;
    result = 31 * result + (contextKey != null ? contextKey.hashCode() : 0);
    result = 31 * result + (configKey != null ? configKey.hashCode() : 0);
    result = 31 * result + (version != null ? version.hashCode() : 0);
    return result;
  }
}
