/*
 * Reads a JSON array of objects back into a list of CompareType, accepting the shape
 * CompareTypeListSerializer writes but using only each object's name.
 */
package com.wellerix.filter;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;

public class CompareTypeListDeserializer extends JsonDeserializer<List<CompareType>> {

  @Override
  public List<CompareType> deserialize(JsonParser jsonParser,
                                                 DeserializationContext context) throws IOException, JsonProcessingException {
    // The parser must be on an array start; otherwise Guava throws IllegalStateException before
    // anything is read.
    Preconditions.checkState(jsonParser.isExpectedStartArrayToken());
    JsonNode arrayNode = jsonParser.readValueAsTree();

    List<CompareType> result = Lists.newArrayList();
    for (JsonNode instance : arrayNode) {

      JsonNode nameNode = instance.findValue("name");
      // valueOf matches constant names exactly, so {"name":"GTE"} yields GTE, while an unknown
      // name throws IllegalArgumentException.
      result.add(CompareType.valueOf(nameNode.getTextValue()));
    }
    return result;
  }
}
