/*
 * Defines a registry of time series entity types, each either a role type, a service type or a
 * plain category type, with its attributes, parents, cardinality, lifetime and name format. A
 * Builder gathers settings, and buildAndRegister merges the attributes inherited from every
 * ancestor before registering the type. register adds the type to three static indexes:
 * upper-cased name, service and role key, and creation order. The static lookups, the filtered
 * listings and the lazily built descendant cache all read those indexes. Jackson sees only members
 * marked @JsonProperty; attributes and parents are written as sorted name sets and resolved
 * through the registry on read, so any type they name must already be registered.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.HumanizeBase;
import com.wellerix.enterprise.ThrottlingLogger;
import com.wellerix.enterprise.Translator;
import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;
import com.google.common.collect.Collections2;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Type of a time series entity.
 * Either a category type or a concrete role or service type. Entities can be long lived
 * or short lived.
 */
@JsonAutoDetect(fieldVisibility = Visibility.NONE,
    getterVisibility = Visibility.NONE,
    isGetterVisibility = Visibility.NONE,
    setterVisibility = Visibility.NONE,
    creatorVisibility = Visibility.NONE)
@JsonIgnoreProperties(ignoreUnknown = true)
public class TimeSeriesEntityType {
  // The I18n key format of this entity type name.
  public static final String DISPLAY_NAME_I18N_KEY_FORMAT = "common.entity.timeseriesentitytype.%s.name";
  // The I18n key format of this entity type name in plural format.
  public static final String DISPLAY_NAME_PLURAL_I18N_KEY_FORMAT = "common.entity.timeseriesentitytype.%s.name.plural";
  // The I18n key format of this entity type description.
  public static final String DESCRIPTION_I18N_KEY_FORMAT = "common.entity.timeseriesentitytype.%s.description";

  private static Logger LOG = LoggerFactory.getLogger(TimeSeriesEntityType.class);
  /**
   * Warnings from fromServiceType and fromRoleType go through this wrapper around LOG, built with
   * a 30-minute duration, rather than straight to LOG.
   */
  private static Logger THROTTLED_LOG = new ThrottlingLogger(LOG, Duration.standardMinutes(30));

  /**
   * Rough indication of the order of magnitude this type exists in a deployment.
   */
  public static enum Cardinality {
    SMALL,
    MEDIUM,
    LARGE,
    VERY_LARGE,
  }

  /**
   * Pairs one attribute with whether constructName must receive a value for it. As with the outer
   * class, Jackson auto-detection is off, so only the annotated members are read or written.
   */
  @JsonAutoDetect(fieldVisibility = Visibility.NONE,
      getterVisibility = Visibility.NONE,
      isGetterVisibility = Visibility.NONE,
      setterVisibility = Visibility.NONE,
      creatorVisibility = Visibility.NONE)
  @JsonIgnoreProperties(ignoreUnknown = true)
  public static class NameComponent {
    /**
     * Not annotated directly; Jackson moves it as the attribute's string form through
     * getAttributeName and setAttributeName.
     */
    private TimeSeriesAttribute attribute;
    @JsonProperty
    private boolean required;

    public static NameComponent required(TimeSeriesAttribute attribute) {
      return new NameComponent(attribute, true);
    }

    public static NameComponent optional(TimeSeriesAttribute attribute) {
      return new NameComponent(attribute, false);
    }

    /**
     * Used only by Jackson, which then fills the fields through the annotated setter and field, so
     * attribute stays null until "attribute" is read.
     */
    @JsonCreator
    private NameComponent() {
    }

    private NameComponent(TimeSeriesAttribute attribute, boolean required) {
      Preconditions.checkNotNull(attribute);
      this.attribute = attribute;
      this.required = required;
    }

    public TimeSeriesAttribute getAttribute() {
      return attribute;
    }

    @JsonProperty("attribute")
    private String getAttributeName() {
      return attribute.toString();
    }

    /**
     * Rejects an unknown attribute name with a NullPointerException from checkNotNull, so a bad
     * JSON document fails instead of producing a component with no attribute.
     */
    @JsonProperty("attribute")
    private void setAttributeName(String attributeName) {
      TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(attributeName);
      Preconditions.checkNotNull(attribute);
      this.attribute = attribute;
    }

    public boolean isRequired() {
      return required;
    }

    /**
     * Two components are equal only when both the attribute and the required flag match, so
     * required(X) and optional(X) are different components.
     */
    @Override
    public boolean equals(Object obj) {
      if (!(obj instanceof NameComponent)) {
        return false;
      }
      NameComponent other = (NameComponent) obj;
      return Objects.equal(attribute, other.attribute) &&
          Objects.equal(required, other.required);
    }

    @Override
    public int hashCode() {
      return Objects.hashCode(attribute, required);
    }
  }

  /**
   * Construct a name using nameFormat, throwing an exception if a required attribute
   * is not specified in the supplied map of values.
   */
  public String constructName(Map<TimeSeriesAttribute,String> attributes) {
    // Walks the name format in order, skipping absent optional values. With format [A required, B
    // optional], {A:"x"} gives "x", {A:"x", B:"y"} gives "x:y", and {B:"y"} throws
    // IllegalArgumentException for A.
    Preconditions.checkNotNull(attributes);
    List<String> nameFormatValues = Lists.newArrayList();
    for (NameComponent component : getNameFormat()) {
      String value = attributes.get(component.attribute);
      if (value != null) {
        nameFormatValues.add(value);
      } else if (component.required) {
        throw new IllegalArgumentException("Missing value for " +
            component.attribute.toString());
      }
    }
    // Skipped optional parts leave no empty field, so a missing middle component shifts the later
    // values left instead of leaving "::".
    return Joiner.on(":").join(nameFormatValues);
  }

  /**
   * Construct a name using nameFormat from a map of values in which the key is the
   * String representation of the attribute, throwing an exception if a required
   * attribute is missing.
   */
   public String constructNameCaseSensitive(Map<String,String> attributes) {
    // Same walk as the map-keyed constructName, but each key is matched against the attribute's
    // toString form by exact string equality, so the caller's key case must match it.
    Preconditions.checkNotNull(attributes);
    List<String> nameFormatValues = Lists.newArrayList();
    for (NameComponent component : getNameFormat()) {
      String value = attributes.get(component.attribute.toString());
      if (value != null) {
        nameFormatValues.add(value);
      } else if (component.required) {
          throw new IllegalArgumentException("Missing value for " +
          component.attribute.toString());
        }
    }
    return Joiner.on(":").join(nameFormatValues);
   }

  /**
   * Construct a name using nameFormat from an array of values. This does not take the
   * attributes but only their values.
   */
  public String constructName(String... nameParts) {
    Preconditions.checkNotNull(nameParts);
    List<NameComponent> nameComponents = getNameFormat();
    // The values are matched to components by position, so one value is needed per component, with
    // null standing for an absent one. For a two-component format, ("x", null) gives "x" when the
    // second is optional and throws IllegalArgumentException when it is required.
    Preconditions.checkArgument(nameParts.length == nameComponents.size());
    List<String> nameFormatValues = Lists.newArrayList();
    for (int ii = 0; ii < nameComponents.size(); ii++) {
      NameComponent component = nameComponents.get(ii);
      String value = nameParts[ii];
      if (value != null) {
        nameFormatValues.add(value);
      } else if (component.required) {
        throw new IllegalArgumentException("Missing value for " +
            component.attribute.toString());
      }
    }
    return Joiner.on(":").join(nameFormatValues);
  }

  /**
   * Collects the settings of one type; nothing is checked until buildAndRegister calls the
   * constructor. That constructor rejects a null name, nameForAggregateMetrics, category or
   * cardinality, so those four must always be set.
   */
  public static class Builder {
    private String name;
    private String nameForAggregateMetrics;
    private String category;
    private String associatedRoleType;
    private String associatedServiceType;
    private boolean isSpreadAcrossHMONAndSMON = false;
    private boolean isValidWorkAggregationTarget = false;
    /**
     * The attribute and parent sets default to empty rather than null, so a type without them
     * passes the constructor's null checks.
     */
    private Set<TimeSeriesAttribute> immutableAttributes = ImmutableSet.of();
    private Set<TimeSeriesAttribute> mutableAttributes = ImmutableSet.of();
    private Cardinality expectedCardinality;
    private Set<TimeSeriesEntityType> parents = ImmutableSet.of();
    private Set<TimeSeriesEntityType> optionalParents = ImmutableSet.of();
    private boolean isLinkableInCMUI = false;
    private boolean isLongLived = false;
    private String csdServiceName;
    private String entityDisplayNameFormat;
    /**
     * Left null unless set; the constructor requires a non-empty value only for long-lived types
     * other than CMSERVER.
     */
    private List<NameComponent> nameFormat;

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setNameForAggregateMetrics(String nameForAggregateMetrics) {
      this.nameForAggregateMetrics = nameForAggregateMetrics;
      return this;
    }

    public Builder setCategory(String category) {
      this.category = category;
      return this;
    }

    /**
     * Used for types whose category is their own name. A name of "ROLE" or "SERVICE" used this way
     * makes a category type, since the constructor excludes those two names from being role or
     * service types.
     */
    public Builder setNameAndCategory(String name) {
      this.name = name;
      this.category = name;
      return this;
    }

    public Builder setIsValidWorkAggregationTarget(boolean isWorkAggregate) {
      this.isValidWorkAggregationTarget = isWorkAggregate;
      return this;
    }

    public Builder setIsSpreadAcrossHMONAndSMON(boolean isSpreadAcrossHMONAndSMON) {
      this.isSpreadAcrossHMONAndSMON = isSpreadAcrossHMONAndSMON;
      return this;
    }

    public Builder setImmutableAttributes(Set<TimeSeriesAttribute> immutableAttributes) {
      Preconditions.checkNotNull(immutableAttributes);
      this.immutableAttributes = immutableAttributes;
      return this;
    }

    public Builder setImmutableAttributesByName(
        @Nullable Collection<String> immutableAttributeNames) {
      return setImmutableAttributes(convertAttributeNamesSet(immutableAttributeNames));
    }

    public Builder setMutableAttributes(Set<TimeSeriesAttribute> mutableAttributes) {
      Preconditions.checkNotNull(mutableAttributes);
      this.mutableAttributes = mutableAttributes;
      return this;
    }

    public Builder setMutableAttributesByName(
        @Nullable Collection<String> mutableAttributeNames) {
      return setMutableAttributes(convertAttributeNamesSet(mutableAttributeNames));
    }

    public Builder setNameFormat(List<NameComponent> nameFormat) {
      Preconditions.checkNotNull(nameFormat);
      this.nameFormat = nameFormat;
      return this;
    }

    public Builder setNameFormatByName(List<String> nameFormatNames) {
      return setNameFormat(convertNameFormat(nameFormatNames));
    }

    /**
     * Every name becomes a required component, so a format loaded this way has no optional parts.
     * Order and duplicates are kept because the names go through the list converter, not the set
     * converter.
     */
    public static List<NameComponent> convertNameFormat(List<String> nameFormatNames) {
      Preconditions.checkNotNull(nameFormatNames);
      List<NameComponent> nameFormat = Lists.newArrayList();
      for (TimeSeriesAttribute attribute : convertAttributeNamesList(nameFormatNames)) {
        nameFormat.add(NameComponent.required(attribute));
      }
      return nameFormat;
    }

    /**
     * A null collection yields an empty set. Any unknown name aborts the whole conversion with a
     * RuntimeException naming it, and duplicate names collapse into one entry.
     */
    public static Set<TimeSeriesAttribute> convertAttributeNamesSet(
        @Nullable Collection<String> attributeNames) {
      Set<TimeSeriesAttribute> attributes = Sets.newHashSet();
      if (attributeNames != null) {
        for (String name : attributeNames) {
          TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(name);
          if (attribute == null) {
            throw new RuntimeException("Unknown TimeSeriesAttribute "
                + name);
          }
          attributes.add(attribute);
        }
      }
      return attributes;
    }

    public static List<TimeSeriesAttribute> convertAttributeNamesList(@Nullable List<String> attributeNames) {
      List<TimeSeriesAttribute> attributes = Lists.newArrayList();
      if (attributeNames != null) {
        for (String name : attributeNames) {
          TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(name);
          if (attribute == null) {
            throw new RuntimeException("Unknown TimeSeriesAttribute "
                + name);
          }
          attributes.add(attribute);
        }
      }
      return attributes;
    }

    /**
     * Parents are resolved against the registry by their exact upper-case key, so a parent named
     * here must already be registered and written in that case, or a RuntimeException is thrown.
     */
    public static Set<TimeSeriesEntityType> convertTypeNamesSet(
        @Nullable Collection<String> typeNames) {
      Set<TimeSeriesEntityType> entities = Sets.newHashSet();
      if (typeNames != null) {
        for (String name : typeNames) {
          TimeSeriesEntityType entity = TimeSeriesEntityType.byString.get(name);
          if (entity == null) {
            throw new RuntimeException("Unknown TimeSeriesEntityType "
                + name);
          }
          entities.add(entity);
        }
      }
      return entities;
    }

    /**
     * This is the only setter for expectedCardinality; the constructor requires it to be non-null.
     */
    public Builder setWorstExpectedCardinality(Cardinality expectedCardinality) {
      Preconditions.checkNotNull(expectedCardinality);
      this.expectedCardinality = expectedCardinality;
      return this;
    }

    public Builder setParents(Set<TimeSeriesEntityType> parents) {
      Preconditions.checkNotNull(parents);
      this.parents = parents;
      return this;
    }

    public Builder setOptionalParents(Set<TimeSeriesEntityType> parents) {
      Preconditions.checkNotNull(parents);
      this.optionalParents = parents;
      return this;
    }

    public Builder setParentsByName(@Nullable Collection<String> parentNames) {
      return setParents(convertTypeNamesSet(parentNames));
    }

    public Builder setAssociatedRoleType(String associatedRoleType) {
      this.associatedRoleType = associatedRoleType;
      return this;
    }

    public Builder setAssociatedServiceType(String associatedServiceType) {
      this.associatedServiceType = associatedServiceType;
      return this;
    }

    public Builder setCsdServiceName(String csdServiceName) {
      this.csdServiceName = csdServiceName;
      return this;
    }

    public Builder setLinkableInCMUI(boolean isLinkableInCMUI) {
      this.isLinkableInCMUI = isLinkableInCMUI;
      return this;
    }

    public Builder setLongLived(boolean isLongLived) {
      this.isLongLived = isLongLived;
      return this;
    }

    public Builder setEntityDisplayNameFormat(String entityDisplayNameFormat) {
      this.entityDisplayNameFormat = entityDisplayNameFormat;
      return this;
    }

    /**
     * Works out the inherited attributes, builds the type and registers it, so the type is visible
     * through the static lookups as soon as this returns. It fails if a type with the same
     * upper-cased name already exists.
     */
    public TimeSeriesEntityType buildAndRegister() {
      // Get all required (canonical) attributes, which is the union of the
      // immutable attributes of all its ancestors (except those this type
      // declares mutable) and its own immutable attributes.
      Set<TimeSeriesAttribute> allImmutableAttributes =
          Sets.newHashSet(immutableAttributes);
      // Collect the mutable attributes of all ancestors that this type does
      // not itself declare as mutable or immutable.
      Set<TimeSeriesAttribute> ancestorMutableAttributes = Sets.newHashSet();
      // Gathers the direct parents plus each parent's full ancestry, deduplicated in a set so a
      // shared grandparent is visited once.
      Set<TimeSeriesEntityType> ancestors = Sets.newHashSet();
      ancestors.addAll(parents);
      for (TimeSeriesEntityType parent : parents) {
        ancestors.addAll(TimeSeriesEntityType.getAncestors(parent));
      }
      // A type's own mutable declaration overrides what it inherits. If a parent has immutable {A,
      // B} and mutable {C}, and this type has immutable {D} and mutable {B}, the result is
      // immutable {D, A} and ancestor-mutable {C}.
      for (TimeSeriesEntityType ancestor : ancestors) {
        for (TimeSeriesAttribute attribute : ancestor.getImmutableAttributes()) {
          if (!mutableAttributes.contains(attribute)) {
            allImmutableAttributes.add(attribute);
          }
        }
        for (TimeSeriesAttribute attribute : ancestor.getMutableAttributes()) {
          if (!mutableAttributes.contains(attribute) &&
              !immutableAttributes.contains(attribute)) {
            ancestorMutableAttributes.add(attribute);
          }
        }
      }

      // allImmutableAttributes becomes the full immutableAttributes, while the builder's own set
      // is stored separately as ownImmutableAttributes.
      TimeSeriesEntityType type = new TimeSeriesEntityType(name, nameForAggregateMetrics,
          category, isSpreadAcrossHMONAndSMON,
          isValidWorkAggregationTarget, allImmutableAttributes, immutableAttributes,
          mutableAttributes, ancestorMutableAttributes,
          expectedCardinality, parents, optionalParents, associatedRoleType,
          associatedServiceType, isLinkableInCMUI, csdServiceName, isLongLived,
          entityDisplayNameFormat, nameFormat);
      register(type);
      return type;
    }
  }

  /**
   * Adds a type to every static index under the byString lock, so the duplicate check and the
   * inserts happen as one step. The duplicate check uses the upper-cased name, so "Host" and
   * "HOST" collide.
   */
  public static void register(TimeSeriesEntityType type) {
    Preconditions.checkNotNull(type);
    synchronized (byString) {
      Preconditions.checkArgument(
          !byString.containsKey(type.toString().toUpperCase()),
          "TimeSeriesEntityType " + type.toString() + " already exists");
      byCreationOrder.add(type);
      byString.put(type.toString().toUpperCase(), type);
      // For role types the service key comes from getAssociatedServiceType, which for a
      // non-service type returns the associated service type of a service-type ancestor rather
      // than the type's own field, and the role key comes from the type's own associatedRoleType.
      if (type.isRoleType()) {
        String serviceType = type.getAssociatedServiceType().toUpperCase();
        String roleType = type.getAssociatedRoleType().toUpperCase();
        // putIfAbsent keeps an existing inner map, so several role types under one service share
        // one map keyed by upper-cased role type.
        byServiceTypeAndRoleType.putIfAbsent(serviceType, Maps.<String, TimeSeriesEntityType>newConcurrentMap());
        final ConcurrentMap<String, TimeSeriesEntityType> byRoleType = byServiceTypeAndRoleType.get(serviceType);
        byRoleType.put(roleType, type);
      }
    }
    LOG.debug("Registered TimeSeriesEntityType {}", type.toString());
  }

  /**
   * Orders by category with String.compareTo, so case matters and two types sharing a category
   * compare as 0, which a sorted set would treat as duplicates.
   */
  public static final Comparator<TimeSeriesEntityType> CATEGORY_COMPARATOR = new Comparator<TimeSeriesEntityType>() {
    @Override
    public int compare(TimeSeriesEntityType o1, TimeSeriesEntityType o2) {
        Preconditions.checkNotNull(o1);
        Preconditions.checkNotNull(o2);
        return o1.getCategory().compareTo(o2.getCategory());
    }
  };

  /*
   * Distinction between role, service, and category types:
   *  - Role types have the category ROLE (other than the ROLE type itself).
   *  - Service types have the category SERVICE (other than the SERVICE type itself).
   *  - All other types are category types.
   */
  @JsonProperty
  private String name;
  @JsonProperty
  private String nameForAggregateMetrics;
  @JsonProperty
  private String category;
  @JsonProperty
  private String associatedRoleType;
  @JsonProperty
  private String associatedServiceType;
  @JsonProperty
  private boolean isSpreadAcrossHMONAndSMON;
  @JsonProperty
  private boolean isLongLived;
  // Derived from category and name in the constructor.
  @JsonProperty
  private boolean isRoleType;
  @JsonProperty
  private boolean isServiceType;
  @JsonProperty
  private boolean isCategoryType;
  /**
   * Set by the constructor from the position of the category in LegacyTimeSeriesCategory, or null
   * when the category is not one of its constants.
   */
  @JsonProperty
  // Only used to map to legacy timeseries category
  private Integer legacyCategoryOrdinal;
  @JsonProperty
  private boolean isValidWorkAggregationTarget;
  @JsonProperty
  private Cardinality expectedCardinality;
  @JsonProperty
  private boolean isLinkableInCMUI;
  @JsonProperty
  private String csdServiceName; // may be null for non-CSD services
  @JsonProperty
  private String entityDisplayNameFormat;

  /**
   * Includes the immutable attributes inherited from ancestors; ownImmutableAttributes holds only
   * those the builder set directly.
   */
  private ImmutableSet<TimeSeriesAttribute> immutableAttributes;
  private ImmutableSet<TimeSeriesAttribute> ownImmutableAttributes;
  private ImmutableSet<TimeSeriesAttribute> mutableAttributes;
  /**
   * Ancestor mutable attributes that this type declares as neither mutable nor immutable, as
   * computed in buildAndRegister.
   */
  private ImmutableSet<TimeSeriesAttribute> mutableAncestorAttributes;
  private ImmutableSet<TimeSeriesEntityType> parents;
  private ImmutableSet<TimeSeriesEntityType> optionalParents;
  private ImmutableList<NameComponent> nameFormat;


  /**
   * Returns a TreeSet, so the JSON lists attribute names in sorted order whatever the order of the
   * set.
   */
  private static SortedSet<String> getAttributesNames(ImmutableSet<TimeSeriesAttribute> attributes) {
    Preconditions.checkNotNull(attributes);
    SortedSet<String> ret = Sets.newTreeSet();
    for (TimeSeriesAttribute attribute : attributes) {
      ret.add(attribute.toString());
    }
    return ret;
  }

  /**
   * A null or missing JSON property becomes an empty set; an unknown name throws
   * NullPointerException from checkNotNull.
   */
  private static ImmutableSet<TimeSeriesAttribute> fromAttributesNames(Set<String> attributesNames) {
    if (null == attributesNames) {
      return ImmutableSet.of();
    }
    ImmutableSet.Builder<TimeSeriesAttribute> b = ImmutableSet.builder();
    for (String attributeName : attributesNames) {
      TimeSeriesAttribute attribute = TimeSeriesAttribute.fromString(attributeName);
      Preconditions.checkNotNull(attribute);
      b.add(attribute);
    }
    return b.build();
  }

  private static SortedSet<String> getEntityTypesNames(ImmutableSet<TimeSeriesEntityType> entityTypes) {
    Preconditions.checkNotNull(entityTypes);
    SortedSet<String> ret = Sets.newTreeSet();
    for (TimeSeriesEntityType entityType : entityTypes) {
      ret.add(entityType.toString());
    }
    return ret;
  }

  /**
   * Looks each parent up through fromString, so a document naming a type that is not yet
   * registered fails with NullPointerException.
   */
  private static ImmutableSet<TimeSeriesEntityType> fromEntityTypesNames(Set<String> entityTypes) {
    if (null == entityTypes) {
      return ImmutableSet.of();
    }
    ImmutableSet.Builder<TimeSeriesEntityType> b = ImmutableSet.builder();
    for (String entityTypeName : entityTypes) {
      TimeSeriesEntityType entityType = TimeSeriesEntityType.fromString(entityTypeName);
      Preconditions.checkNotNull(entityType);
      b.add(entityType);
    }
    return b.build();
  }

  /**
   * The constant order fixes legacyCategoryOrdinal; inserting or reordering constants changes the
   * ordinal of every later category. The flag given to each constant replaces the builder's
   * long-lived flag for that category.
   */
  @VisibleForTesting
  // Legacy time series categories and whether their entities are long lived.
  enum LegacyTimeSeriesCategory {
    ROLE(true),
    DIRECTORY(true),
    HOST(true),
    FILESYSTEM(true),
    SERVICE(true),
    ATTEMPT(false),
    ACTIVITY(false),
    NETWORK_INTERFACE(true),
    DISK(true),
    CLUSTER(true),
    FLUME_SOURCE(true),
    FLUME_CHANNEL(true),
    FLUME_SINK(true),
    HTABLE(true),
    USER(true),
    YARN_POOL(true),
    IMPALA_QUERY(false),
    DEPRECATED_IMPALA_QUERY_STREAM(false),
    DEPRECATED_YARN_APPLICATION_STREAM(false),
    TIME_SERIES_TABLE(true),
    HREGION(true),
    SOLR_COLLECTION(true),
    SOLR_SHARD(true),
    SOLR_REPLICA(true),
    RACK(true),
    HNAMESPACE(true),
    HDFS_CACHE_POOL(true),
    HDFS_CACHE_DIRECTIVE(true),
    YARN_APPLICATION(false),
    DEPRECATED_IMPALA_DAEMON_POOL(true),
    DEPRECATED_IMPALA_POOL(true),
    CMSERVER(true),
    FLUME_SOURCE_TIER(true),
    FLUME_CHANNEL_TIER(true),
    FLUME_SINK_TIER(true);

    private final boolean isLongLived;

    private LegacyTimeSeriesCategory(boolean isLongLived) {
      this.isLongLived = isLongLived;
    }

    public boolean isLongLived() {
      return isLongLived;
    }
  }

  /**
   * Used only by Jackson; a type created this way skips every constructor check and derived value
   * except what the annotated fields and setters fill in, and it is not registered.
   */
  @JsonCreator
  private TimeSeriesEntityType() {
  }

  private TimeSeriesEntityType(String name, String nameForAggregateMetrics,
                               String category, boolean isSpreadAcrossHMONAndSMON,
                               boolean isValidWorkAggregationTarget,
                               Set<TimeSeriesAttribute> immutableAttributes,
                               Set<TimeSeriesAttribute> ownImmutableAttributes,
                               Set<TimeSeriesAttribute> mutableAttributes,
                               Set<TimeSeriesAttribute> mutableAncestorAttributes,
                               Cardinality expectedCardinality,
                               Set<TimeSeriesEntityType> parents,
                               Set<TimeSeriesEntityType> optionalParents,
                               String associatedRoleType,
                               String associatedServiceType,
                               boolean isLinkableInCMUI,
                               @Nullable String csdServiceName,
                               boolean isLongLived,
                               String entityDisplayNameFormat,
                               List<NameComponent> nameFormat) {
    Preconditions.checkNotNull(name);
    Preconditions.checkNotNull(nameForAggregateMetrics);
    Preconditions.checkNotNull(category);
    Preconditions.checkNotNull(immutableAttributes);
    Preconditions.checkNotNull(ownImmutableAttributes);
    Preconditions.checkNotNull(mutableAttributes);
    Preconditions.checkNotNull(mutableAncestorAttributes);
    Preconditions.checkNotNull(expectedCardinality);
    Preconditions.checkNotNull(parents);
    Preconditions.checkNotNull(optionalParents);

    this.name = name;
    this.nameForAggregateMetrics = nameForAggregateMetrics;
    this.category = category;
    // Role and service status come only from category and name: category "ROLE" with name
    // "DATANODE" makes a role type, while the type named "ROLE" itself stays a category type.
    this.isRoleType = "ROLE".equals(category) && !"ROLE".equals(name);
    this.isServiceType = "SERVICE".equals(category) && !"SERVICE".equals(name);
    // Role types must have both associated types and service types their service type; any other
    // type must have neither, or checkState throws IllegalStateException.
    if (this.isRoleType) {
      Preconditions.checkNotNull(associatedRoleType);
      Preconditions.checkNotNull(associatedServiceType);
    } else if (this.isServiceType) {
      Preconditions.checkNotNull(associatedServiceType);
    } else {
      Preconditions.checkState(associatedRoleType == null);
      Preconditions.checkState(associatedServiceType == null);
    }
    this.associatedRoleType = associatedRoleType;
    this.associatedServiceType = associatedServiceType;
    this.isCategoryType = !isRoleType && !isServiceType;
    this.isSpreadAcrossHMONAndSMON = isSpreadAcrossHMONAndSMON;
    this.isValidWorkAggregationTarget = isValidWorkAggregationTarget;
    // Each set is copied into an ImmutableSet, so changes to the builder's sets later do not reach
    // this type.
    this.immutableAttributes = ImmutableSet.copyOf(immutableAttributes);
    this.ownImmutableAttributes = ImmutableSet.copyOf(ownImmutableAttributes);
    this.mutableAttributes = ImmutableSet.copyOf(mutableAttributes);
    this.mutableAncestorAttributes = ImmutableSet.copyOf(mutableAncestorAttributes);
    this.expectedCardinality = expectedCardinality;
    this.parents = ImmutableSet.copyOf(parents);
    this.optionalParents = ImmutableSet.copyOf(optionalParents);
    this.isLinkableInCMUI = isLinkableInCMUI;
    this.csdServiceName = csdServiceName;
    this.entityDisplayNameFormat = entityDisplayNameFormat;
    boolean legacyLongLived = false;
    LegacyTimeSeriesCategory legacyCategory;
    Integer legacyOrdinal = null;
    // valueOf throws IllegalArgumentException for any category that is not a constant name, which
    // here just means there is no legacy ordinal. For example, category "HOST" gives ordinal 2 and
    // long-lived true, while an unlisted category keeps the builder's flag.
    try {
      legacyCategory = LegacyTimeSeriesCategory.valueOf(category);
      legacyOrdinal = legacyCategory.ordinal();
      legacyLongLived = legacyCategory.isLongLived();
    } catch (IllegalArgumentException iae) {
      // Not a legacy category.
    }
    this.legacyCategoryOrdinal = legacyOrdinal;
    // A legacy category overrides the given long lived flag.
    if (legacyOrdinal != null) {
      this.isLongLived = legacyLongLived;
    } else {
      this.isLongLived = isLongLived;
    }
    // Here isLongLived is the constructor argument, not the field set just above, so the name
    // format check follows the builder's flag even when a legacy category overrides it.
    boolean expectNameFormat = isLongLived && !"CMSERVER".equals(name);
    Preconditions.checkState(!expectNameFormat || nameFormat != null);
    Preconditions.checkState(!expectNameFormat || !nameFormat.isEmpty());
    this.nameFormat = nameFormat == null ? null : ImmutableList.copyOf(nameFormat);
  }

  /**
   * Starts as true, so the guarded lookups work at once; only setInitialized(false) makes them
   * throw.
   */
  private static boolean initialized = true;

  /**
   * Primary index: upper-cased type name to type. It is also the lock register uses.
   */
  private static final ConcurrentMap<String, TimeSeriesEntityType> byString =
      Maps.newConcurrentMap();
  /**
   * Service key to an inner map of role key to role type, both upper-cased; only role types are
   * entered.
   */
  private static final ConcurrentMap<String, ConcurrentMap<String, TimeSeriesEntityType>> byServiceTypeAndRoleType =
      Maps.newConcurrentMap();
  /**
   * Keeps registration order; the listing methods and populateDescendantTypes iterate it.
   */
  private static final List<TimeSeriesEntityType> byCreationOrder =
      Collections.synchronizedList(Lists.<TimeSeriesEntityType>newArrayList());
  /**
   * Cache of each type's descendants, filled all at once by populateDescendantTypes and emptied by
   * resetDescendentTypes or, for one entry, by remove.
   */
  private static final ConcurrentMap<TimeSeriesEntityType, ImmutableSet<TimeSeriesEntityType>> descendantTypes =
      Maps.newConcurrentMap();
  private static boolean descendantTypesPopulated = false;

  public String getCategory() {
    return category;
  }

  /**
   * A type counts as built-in exactly when it has no CSD service name.
   */
  public boolean isBuiltIn() {
    return csdServiceName == null;
  }

  @Nullable
  public String getCsdServiceName() {
    return csdServiceName;
  }

  public boolean isLinkableInCMUI() {
    return isLinkableInCMUI;
  }

  /**
   * Role and service types get their text from the associated role or service type through
   * HumanizeBase; other types use the key format with the lower-cased name, e.g.
   * "common.entity.timeseriesentitytype.host.name" for HOST.
   */
  public String getDisplayName() {
    if (isRoleType()) {
      return Translator.t(HumanizeBase.processRoleType(getAssociatedRoleType()));
    } else if (isServiceType()) {
      return Translator.t(HumanizeBase.processServiceType(getAssociatedServiceType()));
    } else {
      return Translator.t(String.format(DISPLAY_NAME_I18N_KEY_FORMAT, name.toLowerCase()));
    }
  }

  public String getDisplayNamePlural() {
    return Translator.t(getDisplayNamePluralKey());
  }

  /**
   * Mirrors getDisplayName but returns the key rather than the translated text, so
   * getDisplayNamePlural only translates it.
   */
  public String getDisplayNamePluralKey() {
    if (isRoleType()) {
      return HumanizeBase.processRoleTypePlural(getAssociatedRoleType()).key;
    } else if (isServiceType()) {
      return HumanizeBase.processServiceTypePlural(getAssociatedServiceType()).key;
    } else {
      return String.format(TimeSeriesEntityType.DISPLAY_NAME_PLURAL_I18N_KEY_FORMAT, name.toLowerCase());
    }
  }

  /**
   * Role and service descriptions are built from the display name and type name; other types
   * translate their own description key and pass it along with the raw name.
   */
  public String getDescription() {
    if (isRoleType()) {
      return Translator.t("common.entity.timeseriesentitytype.role.description",
          getDisplayName(), toString());
    } else if (isServiceType()) {
      return Translator.t("common.entity.timeseriesentitytype.service.description",
          getDisplayName(), toString());
    } else {
      return Translator.t("common.entity.timeseriesentitytype.description",
          Translator.t(String.format(DESCRIPTION_I18N_KEY_FORMAT, name.toLowerCase())), name);
    }
  }

  public static void setInitialized(boolean init) {
    initialized = init;
  }

  public static boolean isInitialized() {
    return initialized;
  }

  /**
   * Removes the type from every index by its upper-cased name and is a no-op for an unknown name.
   * The cached descendant sets of other types are left as they are.
   */
  @VisibleForTesting
  public static void remove(String name) {
    Preconditions.checkNotNull(name);
    final TimeSeriesEntityType type = byString.get(name.toUpperCase());
    if (type != null) {
      byCreationOrder.remove(type);
      byString.remove(name.toUpperCase());
      if (type.isRoleType()) {
        String serviceType = type.getAssociatedServiceType().toUpperCase();
        String roleType = type.getAssociatedRoleType().toUpperCase();
        final ConcurrentMap<String, TimeSeriesEntityType> byRoleType = byServiceTypeAndRoleType.get(serviceType);
        if (byRoleType != null) {
          byRoleType.remove(roleType);
        }
      }
      descendantTypes.remove(type);
    }
  }

  public static int getCount() {
    Preconditions.checkState(isInitialized(), "TimeSeriesEntityType not yet initialized");
    return byString.size();
  }

  /**
   * Returns a read-only view of the live creation-order list, not a copy, so later registrations
   * and removals show through it.
   */
  public static Iterable<TimeSeriesEntityType> getAllTypes() {
    Preconditions.checkState(isInitialized(), "TimeSeriesEntityType not yet initialized");
    return Iterables.unmodifiableIterable(byCreationOrder);
  }

  /**
   * Filters the creation-order list and copies the result, so the set keeps registration order and
   * later registrations are not reflected.
   */
  public static Set<TimeSeriesEntityType> getCategoryTypes() {
    Preconditions.checkState(isInitialized(), "TimeSeriesEntityType not yet initialized");
    return ImmutableSet.copyOf(Collections2.filter(
        byCreationOrder,
        new Predicate<TimeSeriesEntityType>() {
          public boolean apply(TimeSeriesEntityType input) {
            return input.isCategoryType();
          }
        }));
  }

  public static Set<TimeSeriesEntityType> getRoleTypes() {
    Preconditions.checkState(isInitialized(), "TimeSeriesEntityType not yet initialized");
    return ImmutableSet.copyOf(Collections2.filter(
        byCreationOrder,
        new Predicate<TimeSeriesEntityType>() {
          public boolean apply(TimeSeriesEntityType input) {
            return input.isRoleType();
          }
        }));
  }

  public static ImmutableSet<TimeSeriesEntityType> getServiceTypes() {
    Preconditions.checkState(isInitialized(), "TimeSeriesEntityType not yet initialized");
    return ImmutableSet.copyOf(Collections2.filter(
        byCreationOrder,
        new Predicate<TimeSeriesEntityType>() {
          public boolean apply(TimeSeriesEntityType input) {
            return input.isServiceType();
          }
        }));
  }

  public boolean isRoleType() {
    return isRoleType;
  }

  public boolean isServiceType() {
    return isServiceType;
  }

  public boolean isCategoryType() {
    return isCategoryType;
  }

  public boolean isSpreadAcrossHMONAndSMON() {
    return isSpreadAcrossHMONAndSMON;
  }

  public boolean isWorkAggregationTarget() {
    return isValidWorkAggregationTarget;
  }

  public String getNameForAggregateMetrics() {
    return nameForAggregateMetrics;
  }

  @Override
  public String toString() {
    return name;
  }

  /**
   * Equality and hashing use only the name, exactly as written, so two types are equal when their
   * names match case for case, even though the registry treats names case-insensitively.
   */
  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof TimeSeriesEntityType)) {
      return false;
    }
    TimeSeriesEntityType other = (TimeSeriesEntityType) obj;
    return Objects.equal(toString(), other.toString());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(toString());
  }

  /**
   * Resolves through MonitoringTypeUtils.lookup against the upper-case keyed index; a null name is
   * rejected before the lookup.
   */
  public static TimeSeriesEntityType fromString(String name) {
    Preconditions.checkNotNull(name);
    return MonitoringTypeUtils.lookup(name, byString);
  }

  public static TimeSeriesEntityType fromServiceType(String serviceType) {
    final TimeSeriesEntityType entityType = TimeSeriesEntityType.fromString(serviceType);
    if (entityType == null) {
      return null;
    }
    // Checks the category string rather than isServiceType, so the type named SERVICE, whose
    // category is also SERVICE, is returned here too.
    if (!"SERVICE".equals(entityType.getCategory())) {
      THROTTLED_LOG.warn("Category {} is not SERVICE for input service type {}.", entityType.getCategory(), serviceType);
      return null;
    }
    return entityType;
  }

  public static TimeSeriesEntityType fromRoleType(String serviceType, String roleType) {
    Preconditions.checkNotNull(serviceType);
    Preconditions.checkNotNull(roleType);
    // Two-level lookup: first the inner map for the service type, then the role type in it; a miss
    // at either level returns null.
    final ConcurrentMap<String, TimeSeriesEntityType> byRoleType = MonitoringTypeUtils.lookup(serviceType, byServiceTypeAndRoleType);
    if (byRoleType == null) {
      return null;
    }
    final TimeSeriesEntityType entityType = MonitoringTypeUtils.lookup(roleType, byRoleType);
    if (entityType != null && !"ROLE".equals(entityType.getCategory())) {
      THROTTLED_LOG.warn("Category {} is not ROLE for input role type {}-{}.", entityType.getCategory(), serviceType, roleType);
      return null;
    }
    return entityType;
  }

  public ImmutableSet<TimeSeriesAttribute> getImmutableAttributes() {
    return immutableAttributes;
  }

  /**
   * Jackson writes and reads the full immutable set as sorted attribute names under
   * "immutableAttributes".
   */
  @JsonProperty("immutableAttributes")
  private SortedSet<String> getImmutableAttributesNames() {
    return getAttributesNames(immutableAttributes);
  }

  @JsonProperty("immutableAttributes")
  private void setImmutableAttributesNames(Set<String> immutableAttributesNames) {
    this.immutableAttributes = fromAttributesNames(immutableAttributesNames);
  }

  public ImmutableSet<TimeSeriesAttribute> getOwnImmutableAttributes() {
    return ownImmutableAttributes;
  }

  @JsonProperty("ownImmutableAttributes")
  private SortedSet<String> getOwnImmutableAttributesNames() {
    return getAttributesNames(ownImmutableAttributes);
  }

  @JsonProperty("ownImmutableAttributes")
  private void setOwnImmutableAttributesNames(Set<String> ownImmutableAttributesNames) {
    this.ownImmutableAttributes = fromAttributesNames(ownImmutableAttributesNames);
  }

  public ImmutableSet<TimeSeriesAttribute> getMutableAttributes() {
    return mutableAttributes;
  }

  @JsonProperty("mutableAttributes")
  private SortedSet<String> getMutableAttributesNames() {
    return getAttributesNames(mutableAttributes);
  }

  @JsonProperty("mutableAttributes")
  private void setMutableAttributesNames(Set<String> mutableAttributesNames) {
    this.mutableAttributes = fromAttributesNames(mutableAttributesNames);
  }

  public ImmutableSet<TimeSeriesAttribute> getMutableAncestorAttributes() {
    return mutableAncestorAttributes;
  }

  @JsonProperty("mutableAncestorAttributes")
  private SortedSet<String> getMutableAncestorAttributesNames() {
    return getAttributesNames(mutableAncestorAttributes);
  }

  @JsonProperty("mutableAncestorAttributes")
  private void setMutableAncestorAttributesNames(Set<String> mutableAncestorAttributesNames) {
    this.mutableAncestorAttributes = fromAttributesNames(mutableAncestorAttributesNames);
  }

  /**
   * Union of the type's own mutable attributes and its inherited mutable ones; an attribute in
   * both appears once.
   */
  public ImmutableSet<TimeSeriesAttribute> getMutableAttributesIncludingAncestors() {
    ImmutableSet.Builder<TimeSeriesAttribute> b = ImmutableSet.builder();
    b.addAll(getMutableAttributes());
    b.addAll(getMutableAncestorAttributes());
    return b.build();
  }

  public Cardinality getWorstExpectedCardinality() {
    return expectedCardinality;
  }

  /**
   * Return those TimeSeriesEntityTypes which are direct or indirect descendants
   * of this entity type. This does not include this type.
   */
  public Set<TimeSeriesEntityType> getDescendantTypes() {
    // Throws IllegalStateException when setInitialized(false) has been called.
    Preconditions
        .checkState(isInitialized(), "TimeSeriesEntityType not yet initialized");
    // The cache is built once from every type registered at that moment. Types registered
    // afterwards are not in it until resetDescendentTypes clears it and the next call rebuilds it.
    if (!descendantTypesPopulated) {
      populateDescendantTypes();
    }
    // A type with no descendants gets an empty set. A type registered after the cache was built
    // has no entry and gets null.
    return descendantTypes.get(this);
  }

  /**
   * Inverts the ancestor relation. With A a parent of B and B a parent of C, the first pass gives
   * A {B, C} and B {C}, and the second pass gives every type an entry, so C gets an empty set.
   */
  private synchronized void populateDescendantTypes() {
    if (this.descendantTypesPopulated) {
      return;
    }
    // Built lazily on first use, from the types registered so far.
    Map<TimeSeriesEntityType, ImmutableSet.Builder<TimeSeriesEntityType>> descendantTypesSetBuilders =
        Maps.newHashMap();
    for (TimeSeriesEntityType type : byCreationOrder) {
      for (TimeSeriesEntityType ancestor : TimeSeriesEntityType.getAncestors(type)) {
        ImmutableSet.Builder<TimeSeriesEntityType> descendants =
            descendantTypesSetBuilders.get(ancestor);
        if (descendants == null) {
          descendants = ImmutableSet.builder();
          descendantTypesSetBuilders.put(ancestor, descendants);
        }
        descendants.add(type);
      }
    }
    for (TimeSeriesEntityType type : byCreationOrder) {
      ImmutableSet.Builder<TimeSeriesEntityType> descendants =
          descendantTypesSetBuilders.get(type);
      if (descendants != null) {
        descendantTypes.put(type, descendants.build());
      } else {
        descendantTypes.put(type, ImmutableSet.<TimeSeriesEntityType>of());
      }
    }
    this.descendantTypesPopulated = true;
  }

  public Set<TimeSeriesEntityType> getParents() {
    return parents;
  }

  @JsonProperty("parents")
  private SortedSet<String> getParentsNames() {
    return getEntityTypesNames(parents);
  }

  @JsonProperty("parents")
  private void setParentsNames(Set<String> parentNames) {
    this.parents = fromEntityTypesNames(parentNames);
  }

  /**
   * The argument must be one of this type's parents, or checkState throws IllegalStateException;
   * optional status is then just membership in optionalParents.
   */
  public boolean isParentOptional(TimeSeriesEntityType parent) {
    Preconditions.checkState(parents.contains(parent));
    return optionalParents.contains(parent);
  }

  @JsonProperty("optionalParents")
  private SortedSet<String> getOptionalParentsNames() {
    return getEntityTypesNames(optionalParents);
  }

  @JsonProperty("optionalParents")
  private void setOptionalParentsNames(Set<String> optionalParentsNames) {
    this.optionalParents = fromEntityTypesNames(optionalParentsNames);
  }

  /**
   * Non-optimal way of getting ancestors. Use parents if possibly.
   */
  public Set<TimeSeriesEntityType> getAncestors() {
    return getAncestors(this);
  }

  /**
   * Walks the parent links recursively and merges the results into a fresh set, so each call costs
   * a full traversal. This is why buildAndRegister and populateDescendantTypes call it once per
   * parent or type.
   */
  private static Set<TimeSeriesEntityType> getAncestors(TimeSeriesEntityType type) {
    Preconditions.checkNotNull(type);
    Set<TimeSeriesEntityType> ancestors = Sets.newHashSet();
    ancestors.addAll(type.parents);
    for (TimeSeriesEntityType parent : type.parents) {
      ancestors.addAll(getAncestors(parent));
    }
    return ancestors;
  }

  public String getAssociatedServiceType() {
    if (isServiceType()) {
      return associatedServiceType;
    }
    // The ancestors come back as a HashSet, so when more than one ancestor is a service type,
    // which one is returned is not defined. Null means no ancestor is a service type.
    for (TimeSeriesEntityType parent : getAncestors()) {
      if (parent.isServiceType()) {
        return parent.associatedServiceType;
      }
    }

    return null;
  }

  public String getAssociatedRoleType() {
    if (isRoleType()) {
      return associatedRoleType;
    }
    // Same search as getAssociatedServiceType, for role-type ancestors; null means none is found.
    for (TimeSeriesEntityType parent : getAncestors()) {
      if (parent.isRoleType()) {
        return parent.associatedRoleType;
      }
    }

    return null;
  }

  public boolean isLongLived() {
    return isLongLived;
  }

  /**
   * Ordinal of the legacy category of this type, or null if the category is not a legacy one.
   */
  public Integer getLegacyCategoryOrdinal() {
    return legacyCategoryOrdinal;
  }

  @Nullable
  public String getEntityDisplayNameFormat() {
    return entityDisplayNameFormat;
  }

  @JsonProperty
  public List<NameComponent> getNameFormat() {
    return nameFormat;
  }

  /**
   * A null value from JSON is ignored, so the name format keeps its previous value, which is null
   * on a type made by the Jackson constructor.
   */
  @JsonProperty
  private void setNameFormat(List<NameComponent> nameFormat) {
    if (null == nameFormat) {
      return;
    }
    this.nameFormat = ImmutableList.copyOf(nameFormat);
  }

  /**
   * Call after registering or removing types so that the next getDescendantTypes call rebuilds the
   * cache from the current registry.
   */
  public static void resetDescendentTypes() {
    descendantTypes.clear();
    descendantTypesPopulated = false;
  }
}
