/*
 * Holds an immutable description of one filterable attribute, built only through the nested
 * Builder. The setters fill the builder in any order, and build checks the four required fields
 * before copying everything into a new instance. Both list fields are Guava immutable lists.
 */
package com.wellerix.ipe.rules;

import com.wellerix.ipe.AttributeDataType;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;

import java.util.List;

/**
 * Describes one attribute of a work item: its name, the message keys of its display name and
 * description, its type and the values it may take.
 */
public class AttributeMetadata {
  private final String name;
  private final String displayNameKey;
  private final String descriptionKey;
  private final AttributeDataType filterType;
  private final List<String> validValues;
  private final boolean supportsHistograms;
  /**
   * May be null, as when ImpalaAttributes.metadata is passed a null hint.
   */
  private final String unitHint;
  private final List<String> aliases;
  private final boolean yarnCounterBased;

  /**
   * The builder's lists are immutable, and its setters replace a list rather than change it, so
   * later builder calls cannot alter this object.
   */
  private AttributeMetadata(Builder b) {
    this.name = b.name;
    this.displayNameKey = b.displayNameKey;
    this.descriptionKey = b.descriptionKey;
    this.filterType = b.filterType;
    this.validValues = b.validValues;
    this.supportsHistograms = b.supportsHistograms;
    this.unitHint = b.unitHint;
    this.aliases = b.aliases;
    this.yarnCounterBased = b.yarnCounterBased;
  }

  public static Builder newBuilder() {
    return new Builder();
  }

  public String getName() {
    return name;
  }

  public String getDisplayNameKey() {
    return displayNameKey;
  }

  public String getDescriptionKey() {
    return descriptionKey;
  }

  public AttributeDataType getFilterType() {
    return filterType;
  }

  public List<String> getValidValues() {
    return validValues;
  }

  public boolean getSupportsHistograms() {
    return supportsHistograms;
  }

  public String getUnitHint() {
    return unitHint;
  }

  public List<String> getAliases() {
    return aliases;
  }

  public boolean isYarnCounterBased() {
    return yarnCounterBased;
  }

  /**
   * Whether the attribute's values are numbers (plain, bytes, rates, byte-seconds or
   * milliseconds), which can be compared, summed and charted.
   */
  public boolean isNumeric() {
    // Any type other than STRING and BOOLEAN counts as numeric, so a newly added data type is
    // numeric unless it is listed here.
    return filterType != AttributeDataType.STRING && filterType != AttributeDataType.BOOLEAN;
  }

  public static class Builder {
    private String name;
    private String displayNameKey;
    private String descriptionKey;
    private AttributeDataType filterType;
    /**
     * validValues and aliases default to empty lists, so their getters do not return null when
     * these fields were never set.
     */
    private List<String> validValues = ImmutableList.of();
    private boolean supportsHistograms;
    private String unitHint;
    private List<String> aliases = ImmutableList.of();
    private boolean yarnCounterBased;

    public Builder setName(String name) {
      this.name = name;
      return this;
    }

    public Builder setDisplayNameKey(String displayNameKey) {
      this.displayNameKey = displayNameKey;
      return this;
    }

    public Builder setDescriptionKey(String descriptionKey) {
      this.descriptionKey = descriptionKey;
      return this;
    }

    public Builder setFilterType(AttributeDataType filterType) {
      this.filterType = filterType;
      return this;
    }

    public Builder setValidValues(List<String> validValues) {
      // ImmutableList.copyOf copies the caller's list, so later changes to that list are not seen
      // here; it throws NullPointerException on a null list or a null element.
      this.validValues = ImmutableList.copyOf(validValues);
      return this;
    }

    public Builder setSupportsHistograms(boolean supportsHistograms) {
      this.supportsHistograms = supportsHistograms;
      return this;
    }

    public Builder setUnitHint(String unitHint) {
      this.unitHint = unitHint;
      return this;
    }

    public Builder setAliases(List<String> aliases) {
      this.aliases = ImmutableList.copyOf(aliases);
      return this;
    }

    public Builder setYarnCounterBased(boolean yarnCounterBased) {
      this.yarnCounterBased = yarnCounterBased;
      return this;
    }

    public AttributeMetadata build() {
      // Only name, the two message keys and filterType are required, and each missing one throws
      // NullPointerException here. unitHint may stay null, and the booleans default to false.
      Preconditions.checkNotNull(name);
      Preconditions.checkNotNull(displayNameKey);
      Preconditions.checkNotNull(descriptionKey);
      Preconditions.checkNotNull(filterType);
      return new AttributeMetadata(this);
    }
  }
}
