package com.wellerix.cmon.csd;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.common.base.Preconditions;

/**
 * Registers the monitoring types that the CSDs of service plugins define, as the management
 * server hands them out: {@code {"attributes": [...], "entityTypes": [...]}}, each in the JSON
 * form of {@link TimeSeriesAttribute} and {@link TimeSeriesEntityType}. They are registered once
 * at start, before the metric schema that names them is read; a type that arrives later needs a
 * restart.
 */
public class CsdMonitoringTypes {
  private CsdMonitoringTypes() {
  }

  public static void register(String json) {
    Preconditions.checkNotNull(json);
    // The plugin types build on the built-in attributes (serviceName, roleName, ...).
    MonitoringTypes.touch();
    JsonNode types = JsonUtil2.valueFromString(JsonNode.class, json);
    // path yields an empty node for a missing key. JSON without "attributes" or "entityTypes"
    // registers nothing for it rather than failing.
    for (JsonNode attribute : types.path("attributes")) {
      TimeSeriesAttribute.register(
          JsonUtil2.valueFromString(TimeSeriesAttribute.class, attribute.toString()));
    }
    // An entity type names its attributes and parents, which must be registered when it is read:
    // the attributes above, and the types listed before it.
    for (JsonNode entityType : types.path("entityTypes")) {
      TimeSeriesEntityType.register(
          JsonUtil2.valueFromString(TimeSeriesEntityType.class, entityType.toString()));
    }
  }
}
