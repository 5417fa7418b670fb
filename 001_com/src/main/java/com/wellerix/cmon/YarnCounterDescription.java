/*
 * Holds the name, units, attribute, display name and description of one YARN counter bound from
 * JSON, and loads the default list from the classpath resource /yarn-counters.json.
 */
package com.wellerix.cmon;

import com.wellerix.enterprise.JsonUtil2;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.type.TypeReference;
import com.google.common.base.Preconditions;

import java.io.InputStream;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class YarnCounterDescription {
  @JsonProperty
  public String name;

  @JsonProperty
  public String units;

  @JsonProperty
  public String attributeName;

  @JsonProperty
  public String displayName;

  @JsonProperty
  public String description;

  @JsonIgnore
  public static List<YarnCounterDescription> getDefaultCounterDescriptions() {
    InputStream is =
        YarnCounterDescription.class.getResourceAsStream("/yarn-counters.json");
    // getResourceAsStream returns null when the resource is not on the classpath, so a missing
    // file fails here with NullPointerException instead of later inside JSON parsing.
    Preconditions.checkNotNull(is);
    return JsonUtil2.valueFromStream(
        new TypeReference<List<YarnCounterDescription>>() {}, is);
  }
}
