package com.wellerix.csd.components;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The JSON mapper for service descriptors: it skips what the classes do not hold, leaves out
 * nulls and writes properties in a fixed order, so equal descriptors give equal JSON.
 */
public class JsonSdlObjectMapper extends ObjectMapper {
  private static final long serialVersionUID = 1L;

  public JsonSdlObjectMapper() {
    // Lets SDL parts that the descriptor classes have no field for be skipped instead of failing
    // the read.
    configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    // Property order follows the names, not the field declarations.
    configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
    // Absent values are left out rather than written as null.
    setSerializationInclusion(JsonInclude.Include.NON_NULL);
  }
}
