package com.wellerix.cmon;

import com.wellerix.enterprise.Translator;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents an attribute on a time series. These attributes provide additional
 * information about a timeseries, such as the role name if the timeseries represents
 * a role metric, the entityName if the timeseries represents an entity metric, etc.
 * <p>
 * To register an attribute, use the {@link TimeSeriesAttribute#register} method
 */
@JsonAutoDetect(
    fieldVisibility = JsonAutoDetect.Visibility.NONE,
    getterVisibility = JsonAutoDetect.Visibility.NONE,
    isGetterVisibility = JsonAutoDetect.Visibility.NONE,
    setterVisibility = JsonAutoDetect.Visibility.NONE,
    creatorVisibility = JsonAutoDetect.Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeSeriesAttribute {
  private static Logger LOG = LoggerFactory.getLogger(TimeSeriesAttribute.class);

  public static final String DISPLAY_NAME_I18N_KEY_FORMAT =
      "common.entity.timeseriesattribute.%s.name";
  public static final String DESCRIPTION_I18N_KEY_FORMAT =
      "common.entity.timeseriesattribute.%s.description";

  /** A static store for registered ATTRIBUTES. */
  private static final ConcurrentMap<String, TimeSeriesAttribute>
      byString = Maps.newConcurrentMap();
  private static final List<TimeSeriesAttribute>
      byCreationOrder = Collections.synchronizedList(Lists.<TimeSeriesAttribute>newArrayList());
  /** A static store for registered attributes which only contains the non-aliased keys. */
  private static final ConcurrentMap<String, TimeSeriesAttribute>
      byStringNoAliases = Maps.newConcurrentMap();

  @JsonProperty
  private String attributeName;
  @JsonProperty
  private boolean isValueCaseSensitive;
  @JsonProperty
  private boolean isHidden;
  private TimeSeriesAttribute correspondingImmutableAttribute;
  /**
   * This is null for built-in attributes, and the service name for custom
   * ones defined by CSDs.
   */
  @JsonProperty
  private String csdServiceName;
  private ImmutableSet<String> aliases = ImmutableSet.of();

  @JsonCreator
  private TimeSeriesAttribute() {
  }

  private TimeSeriesAttribute(String attributeName, boolean isValueCaseSensitive,
      boolean isHidden, TimeSeriesAttribute correspondingImmutableAttribute,
      @Nullable String csdServiceName, @Nullable Collection<String> aliases) {
    Preconditions.checkNotNull(attributeName);
    this.attributeName = attributeName;
    this.isValueCaseSensitive = isValueCaseSensitive;
    this.isHidden = isHidden;
    this.correspondingImmutableAttribute = correspondingImmutableAttribute;
    this.csdServiceName = csdServiceName;
    if (null == aliases) {
      this.aliases = ImmutableSet.of();
    } else {
      this.aliases = ImmutableSet.copyOf(aliases);
    }
  }

  /** Builder for {@link TimeSeriesAttribute}. */
  public static class Builder {
    private String attributeName;
    private List<String> aliases = Lists.newArrayList();
    private boolean isValueCaseSensitive;
    private boolean isHidden;
    private TimeSeriesAttribute correspondingImmutableAttribute;
    private String csdServiceName;

    public Builder setAttributeName(String attributeName) {
      this.attributeName = attributeName;
      return this;
    }

    public Builder setAliases(List<String> aliases) {
      this.aliases = aliases;
      return this;
    }

    public Builder setValueCaseSensitive(boolean isValueCaseSensitive) {
      this.isValueCaseSensitive = isValueCaseSensitive;
      return this;
    }

    public Builder isHidden(boolean isHidden) {
      this.isHidden = isHidden;
      return this;
    }

    /**
     * Sets the corresponding attribute (this is used when an attribute and its immutable and
     * mutable correspondants exist).
     */
    public Builder setCorrespondingImmutableAttribute(
        TimeSeriesAttribute correspondingImmutableAttribute) {
      this.correspondingImmutableAttribute = correspondingImmutableAttribute;
      return this;
    }

    public Builder setCsdServiceName(String csdServiceName) {
      this.csdServiceName = csdServiceName;
      return this;
    }

    /**
     * Create and register the TimeSeriesAttribute.
     *
     * @return The newly created and registered TimeSeriesAttribute.
     */
    public TimeSeriesAttribute buildAndRegister() {
      TimeSeriesAttribute attribute = new TimeSeriesAttribute(attributeName, isValueCaseSensitive,
          isHidden, correspondingImmutableAttribute, csdServiceName, aliases);
      TimeSeriesAttribute.register(attribute);
      return attribute;
    }
  }

  /** Registers a TimeSeriesAttribute. */
  public static void register(TimeSeriesAttribute attribute) {
    Preconditions.checkNotNull(attribute);
    // Names are stored upper-cased, so lookups by name or alias ignore case.
    String name = attribute.toString().toUpperCase();
    // Holding this lock makes the checks and inserts across all three stores one step;
    // registerAlias checks that it is held.
    synchronized (byString) {
      TimeSeriesAttribute previous = byString.putIfAbsent(name, attribute);
      // Registering an equal attribute again is allowed, because equality compares names only; a
      // clash with a different attribute throws.
      Preconditions.checkArgument(previous == null || previous.equals(attribute),
          "TimeSeriesAttribute " + attribute.toString() + " already exists in byString map.");
      // An existing alias entry does not block this put, because byStringNoAliases holds primary
      // names only.
      previous = byStringNoAliases.putIfAbsent(name, attribute);
      Preconditions.checkArgument(previous == null || previous.equals(attribute),
          "TimeSeriesAttribute " + attribute.toString() + " already exists in byStringNoAlias map.");
      // A repeated registration of an equal attribute is appended again, so getAllAttributes can
      // list it twice.
      byCreationOrder.add(attribute);
      for (String alias : attribute.getAliases()) {
        registerAlias(attribute, alias);
      }
    }
    LOG.debug("Registered TimeSeriesAttribute {} as {}", attribute.toString(), name);
  }

  private static void registerAlias(TimeSeriesAttribute attribute, String name) {
    Preconditions.checkNotNull(attribute);
    Preconditions.checkNotNull(name);
    Preconditions.checkState(Thread.holdsLock(byString));
    // An alias that matches an existing name or alias of another attribute throws
    // IllegalStateException, and by then the primary name is already stored.
    TimeSeriesAttribute previous = byString.putIfAbsent(name.toUpperCase(), attribute);
    Preconditions.checkState(previous == null || previous.equals(attribute),
        "TimeSeriesAttribute " + attribute.toString() + " already exists under " +
            name.toUpperCase() + " in byString map.");
    LOG.debug("Registered TimeSeriesAttribute {} as {}", attribute.toString(), name.toUpperCase());
  }

  /**
   * Remove a TimeSeriesAttribute from the global registered list. The name is
   * matched in its uppercase form.
   *
   * @param attributeName The name of the attribute to remove.
   */
  @VisibleForTesting
  public static void remove(String attributeName) {
    Preconditions.checkNotNull(attributeName);
    // The lookup runs before the removals below; after them it would find nothing.
    byCreationOrder.remove(fromString(attributeName.toUpperCase()));
    // Alias entries stay in byString and still resolve to the removed attribute.
    byString.remove(attributeName.toUpperCase());
    byStringNoAliases.remove(attributeName.toUpperCase());
  }

  /**
   * Returns the TimeSeriesAttributes registered in the system, in the order in
   * which they were registered.
   *
   * @return The TimeSeriesAttributes registered in the system.
   */
  public static Iterable<TimeSeriesAttribute> getAllAttributes() {
    // The view is read-only but live, and iterating it while another thread registers is not
    // guarded by the list's lock.
    return Iterables.unmodifiableIterable(byCreationOrder);
  }

  @Override
  public String toString() {
    return attributeName;
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TimeSeriesAttribute)) {
      return false;
    }
    TimeSeriesAttribute other = (TimeSeriesAttribute) obj;
    // Identity is the name alone; case, hidden flag, aliases and service name are ignored.
    return Objects.equal(this.toString(), other.toString());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(toString());
  }

  public boolean isValueCaseSensitive() {
    return isValueCaseSensitive;
  }

  public boolean isHidden() {
    return isHidden;
  }

  public TimeSeriesAttribute getCorrespondingImmutableAttribute() {
    return correspondingImmutableAttribute;
  }

  @JsonProperty("correspondingImmutableAttribute")
  private String getCorrespondingImmutableAttributeName() {
    return null == correspondingImmutableAttribute ? null : correspondingImmutableAttribute.toString();
  }

  @JsonProperty("correspondingImmutableAttribute")
  private void setCorrespondingImmutableAttributeName(String attributeName) {
    if (null == attributeName) {
      return;
    }
    TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(attributeName);
    Preconditions.checkNotNull(attribute);
    this.correspondingImmutableAttribute = attribute;
  }

  public boolean isBuiltIn() {
    return null == csdServiceName;
  }

  /**
   * Returns the translated user-visible display name of this attribute.
   *
   * @return The display name.
   */
  public String getDisplayName() {
    return Translator.t(String.format(DISPLAY_NAME_I18N_KEY_FORMAT, attributeName));
  }

  /**
   * Returns the translated user-visible description of this attribute.
   *
   * @return The description.
   */
  public String getDescription() {
    return Translator.t("common.entity.timeseriesattribute.description",
        Translator.t(String.format(DESCRIPTION_I18N_KEY_FORMAT, attributeName)), attributeName);
  }

  public ImmutableSet<String> getAliases() {
    return aliases;
  }

  @JsonProperty("aliases")
  private SortedSet<String> getAliasesSorted() {
    SortedSet<String> ret = Sets.newTreeSet();
    ret.addAll(aliases);
    return ret;
  }

  @JsonProperty
  private void setAliases(Set<String> aliases) {
    if (null == aliases) {
      this.aliases = ImmutableSet.of();
      return;
    }
    this.aliases = ImmutableSet.copyOf(aliases);
  }

  /**
   * Retrieves a TimeSeriesAttribute by its name or one of its aliases.
   *
   * @param name The name of the TimeSeriesAttribute.
   *
   * @return The TimeSeriesAttribute which has been registered under <code>name</code>.
   */
  public static TimeSeriesAttribute fromString(String name) {
    return MonitoringTypeUtils.lookup(name, byString);
  }
}
