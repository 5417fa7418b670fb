/*
 * Writes a list of CompareType as a JSON array, one object per constant holding its name, display
 * name and ordinal.
 */
package com.wellerix.filter;

import java.io.IOException;
import java.util.List;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;

public class CompareTypeListSerializer extends JsonSerializer<List<CompareType>> {
  @Override
  public void serialize(List<CompareType> value,
                        JsonGenerator generator,
                        SerializerProvider provider) throws IOException, JsonProcessingException {

    generator.writeStartArray();
    for (CompareType compareType : value) {
      generator.writeStartObject();

      // Only this name field is read back by CompareTypeListDeserializer.
      generator.writeFieldName("name");
      generator.writeString(compareType.name());

      generator.writeFieldName("displayName");
      generator.writeString(compareType.getDisplayName());

      generator.writeFieldName("ordinal");
      // Ordinal follows declaration order, so LIKE becomes
      // {"name":"LIKE","displayName":"like","ordinal":7}, and reordering the constants changes
      // these numbers.
      generator.writeNumber(compareType.ordinal());

      generator.writeEndObject();
    }
    generator.writeEndArray();
  }
}
