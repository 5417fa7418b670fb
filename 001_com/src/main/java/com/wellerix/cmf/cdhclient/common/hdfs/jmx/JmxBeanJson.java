package com.wellerix.cmf.cdhclient.common.hdfs.jmx;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Reads the attributes of one bean of a Hadoop {@code /jmx} answer. Some attributes hold JSON
 * text themselves (the NameNode's node lists); {@link #getJson} parses those.
 */
final class JmxBeanJson {
  /**
   * Shared by every parser in the package; reconfiguring it changes them all.
   */
  static final ObjectMapper MAPPER = new ObjectMapper();

  private final JsonNode bean;

  private JmxBeanJson(JsonNode bean) {
    this.bean = bean;
  }

  /**
   * Parses the JSON of one bean; null when it is no JSON object.
   */
  static JmxBeanJson parse(String json) {
    if (json == null) {
      return null;
    }
    try {
      JsonNode node = MAPPER.readTree(json);
      // readTree can yield null or a non-object node such as an array; both give null.
      return node != null && node.isObject() ? new JmxBeanJson(node) : null;
    } catch (IOException e) {
      return null;
    }
  }

  JsonNode getNode() {
    return bean;
  }

  boolean has(String attribute) {
    JsonNode v = bean.get(attribute);
    // A JSON null counts as absent.
    return v != null && !v.isNull();
  }

  Long getLong(String attribute) {
    JsonNode v = bean.get(attribute);
    if (v == null || v.isNull()) {
      return null;
    }
    if (v.isNumber()) {
      // Fractional numbers are truncated, e.g. 12.7 gives 12; text such as " 42 " is parsed below.
      return v.asLong();
    }
    try {
      return Long.valueOf(v.asText().trim());
    } catch (NumberFormatException e) {
      return null;
    }
  }

  String getString(String attribute) {
    JsonNode v = bean.get(attribute);
    return v == null || v.isNull() ? null : v.asText();
  }

  Boolean getBoolean(String attribute) {
    JsonNode v = bean.get(attribute);
    if (v == null || v.isNull()) {
      return null;
    }
    // Text other than true in any case gives false, not null: "yes" and 1 both give false.
    return v.isBoolean() ? v.asBoolean() : Boolean.valueOf(v.asText().trim());
  }

  /**
   * An attribute that holds JSON, either as an object or as JSON text; null when absent or
   * unparsable.
   */
  JsonNode getJson(String attribute) {
    JsonNode v = bean.get(attribute);
    if (v == null || v.isNull()) {
      return null;
    }
    if (v.isContainerNode()) {
      return v;
    }
    String text = v.asText();
    // Blank text gives null rather than a parse attempt; any other text may parse to a non-object
    // node.
    if (text.trim().isEmpty()) {
      return null;
    }
    try {
      return MAPPER.readTree(text);
    } catch (IOException e) {
      return null;
    }
  }
}
