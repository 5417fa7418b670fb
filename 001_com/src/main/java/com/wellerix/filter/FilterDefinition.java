package com.wellerix.filter;

import java.util.List;

import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;

/**
 * Describes one filterable property and the compare types it allows. The compare types round-trip
 * through the custom list serializer and deserializer.
 */
public interface FilterDefinition {
  String getDisplayName();

  String getPropertyName();

  void setPropertyName(String propertyName);

  /**
   * Compare types available to filter on.
   */
  @JsonSerialize(using = CompareTypeListSerializer.class)
  List<CompareType> getCompareTypes();


  /**
   * Sets a list of {@link CompareType} that are valid for this definition.
   */
  @JsonDeserialize(using = CompareTypeListDeserializer.class)
  void setCompareTypes(List<CompareType> compareTypes);
}
