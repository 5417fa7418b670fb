/*
 * Holds one property filter: a property name, a comparison type and the values to compare with.
 * The list starts empty. setValue and the three-argument constructor replace it with a new list of
 * exactly one value. getValues returns the list itself, so callers can add more values to it.
 */
package com.wellerix.filter;

import com.google.common.collect.Lists;

import java.util.List;

/**
 * One filter: a property compared with one or more values.
 */
public class Filter {
  private String propertyName;
  private CompareType compareType;
  private List<String> values = Lists.newArrayList();

  public Filter() {
  }

  public Filter(String propertyName, CompareType compareType, String value) {
    this.propertyName = propertyName;
    this.compareType = compareType;
    setValue(value);
  }

  public String getPropertyName() {
    return propertyName;
  }

  public void setPropertyName(String propertyName) {
    this.propertyName = propertyName;
  }

  public CompareType getCompareType() {
    return compareType;
  }

  public void setCompareType(CompareType compareType) {
    this.compareType = compareType;
  }

  public List<String> getValues() {
    return values;
  }

  /** The filter compares with this value alone. */
  public void setValue(String value) {
    this.values = Lists.newArrayList(value);
  }
}
