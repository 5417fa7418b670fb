package com.wellerix.filter;

import java.util.Comparator;

/**
 * Sort {@link FilterDefinition} instances by their display name.
 */
public class FilterDefinitionComparator implements Comparator<FilterDefinition> {

  @Override
  public int compare(FilterDefinition left, FilterDefinition right) {
    // Ordering depends on getDisplayName being non-null; a null display name on the left throws
    // NullPointerException.
    return left.getDisplayName().compareTo(right.getDisplayName());
  }
}
