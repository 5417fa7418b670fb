/*
 * Wraps one shared Jackson 2 ObjectMapper, and a pretty-printing writer built from it, behind
 * static helpers that convert JSON strings, bytes and streams to typed values and back. Failures
 * in parsing, mapping, writing or reading a stream are rethrown as the unchecked
 * JsonRuntimeException, whose getUserFacingMessage gives Jackson's message without its location
 * detail. The mapper sorts properties alphabetically, supports Joda-Time types and hides the Avro
 * getSchema() getter through a mix-in. It also writes Release as a string and converts RangeMap
 * through SerializableRange forms on both write and read.
 */
package com.wellerix.enterprise;

import com.wellerix.cmf.Utf8Utils;
import com.wellerix.cmf.version.Release;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.JsonGenerationException;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.JsonToken;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.BeanDescription;
import com.fasterxml.jackson.databind.DeserializationConfig;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.JsonDeserializer;
import com.fasterxml.jackson.databind.JsonMappingException;
import com.fasterxml.jackson.databind.JsonSerializer;
import com.fasterxml.jackson.databind.MapperFeature;
import com.fasterxml.jackson.databind.Module;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.Deserializers;
import com.fasterxml.jackson.databind.jsontype.TypeDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.module.SimpleSerializers;
import com.fasterxml.jackson.databind.type.TypeFactory;
import com.fasterxml.jackson.datatype.joda.JodaModule;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.RangeMap;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.commons.io.IOUtils;

public class JsonUtil2 {

  public static class JsonRuntimeException extends RuntimeException {
    public JsonRuntimeException(Throwable e) {
      super(e);
    }

    /**
     * Lets callers raise the same exception type with their own message and no cause.
     */
    public JsonRuntimeException(String msg) {
      super(msg);
    }

    /**
     * For a wrapped JsonProcessingException, returns getOriginalMessage(), which leaves out the
     * location suffix that Jackson adds to getMessage(). Otherwise it returns getMessage(): the
     * given text, or the cause's toString() when the exception was built from a non-Jackson
     * Throwable.
     */
    public String getUserFacingMessage() {
      if (getCause() instanceof JsonProcessingException) {
        JsonProcessingException jpe = (JsonProcessingException) getCause();
        return jpe.getOriginalMessage();
      }

      return getMessage();
    }
  }

  /**
   * Shared by every helper. OBJECT_WRITER below is derived from it, so this field must stay
   * declared first or static initialization would call a method on null.
   */
  private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();
  /**
   * Built once and reused; the writer is immutable and carries the mapper's sorting and modules,
   * adding only indentation.
   */
  private static final ObjectWriter OBJECT_WRITER =
    OBJECT_MAPPER.writerWithDefaultPrettyPrinter();

  public static ObjectMapper createObjectMapper() {
    ObjectMapper newMapper = new ObjectMapper();
    // Alphabetical property order keeps written JSON stable whatever the field declaration order.
    newMapper.configure(MapperFeature.SORT_PROPERTIES_ALPHABETICALLY, true);
    // A new anonymous module is created on every call, so each mapper gets its own serializer and
    // deserializer instances.
    newMapper.registerModule(new SimpleModule() {
      @Override
      public void setupModule(SetupContext context) {
        // Applies the mix-in's ignored getSchema() to every SpecificRecordBase subclass.
        context.setMixInAnnotations(SpecificRecordBase.class,
          AvroNoSchemaFieldMixIn.class);
        SimpleSerializers ser = new SimpleSerializers();
        ser.addSerializer(new RangeMapSerializer());
        ser.addSerializer(Release.class, new ReleaseSerializer());
        Deserializers des = new CustomDeserializers();
        context.addSerializers(ser);
        context.addDeserializers(des);
      }
    });
    // Adds Jackson's Joda-Time support so Joda date and time values can be written and read.
    newMapper.registerModule(new JodaModule());
    return newMapper;
  }

  /**
   * We don't want to serialize the Avro schema field (when converting to json).
   */
  public static class AvroNoSchemaFieldMixIn {
    /**
     * Only the annotation matters; Jackson merges it onto the real getSchema() and leaves that
     * property out.
     */
    @JsonIgnore
    public Schema getSchema() {
      return null;
    }
  }

  /**
   * Writes the release as a JSON string from toString(); the reading side accepts only string
   * tokens.
   */
  public static class ReleaseSerializer extends JsonSerializer<Release> {
    @Override
    public void serialize(Release value, JsonGenerator jgen,
                          SerializerProvider provider)
      throws IOException, JsonProcessingException {
      jgen.writeString(value.toString());
    }
  }

  public static class ReleaseDeserializer extends JsonDeserializer<Release> {
    @Override
    public Release deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
      // Any token other than a string, such as a number or an object, fails with a mapping
      // exception rather than being coerced.
      if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
        return Release.parse(jp.getText());
      }
      throw ctxt.mappingException("Expected JSON string");
    }
  }

  /**
   * Stringified list to real list.
   * Null or empty strings lead to empty lists.
   */
  public static List<String> jsonStringToList(String strArray) {
    // Null and "" give an immutable empty list; other input is parsed, so ["x"] gives [x], and
    // malformed text throws JsonRuntimeException.
    if (strArray == null || strArray.length() == 0) {
      return Collections.emptyList();
    } else {
      return JsonUtil2.valueFromString(new TypeReference<List<String>>() {
      }, strArray);
    }
  }

  public static <T> T valueFromBytes(TypeReference<T> typeRef, byte[] bytes) {
    // Turns the bytes into a String through Utf8Utils, then parses with the TypeReference variant,
    // which keeps generic arguments.
    return valueFromString(typeRef, Utf8Utils.newString(bytes));
  }

  /*
   * Read a value from the supplied string as a particular type represented
   * by the specified TypeReference.  This may be of particular use when
   * deserializing generic types, e.g. asking for a List<Foo> as the destination
   * type, in which case the caller would pass in a TypeReference<List<Foo>> for
   * the return type.
   *
   * Catch the underlying JsonParseException or JsonMappingException and
   * re-throw it as a RuntimeException.
   *
   * @param typeRef structure representing the type to deserialize the string to
   * @param str string to deserialize into the specified type
   * @throws com.wellerix.enterprise.JsonUtil2.JsonRuntimeException
   */
  public static <T> T valueFromString(TypeReference<T> typeRef, String str) {
    try {
      // The TypeReference preserves generic arguments. The three catch blocks wrap identically,
      // and the two Jackson subclasses must come before IOException to compile.
      return OBJECT_MAPPER.readValue(str, typeRef);
    } catch (JsonParseException e) {
      throw new JsonRuntimeException(e);
    } catch (JsonMappingException e) {
      throw new JsonRuntimeException(e);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  /*
   * Convenience method for deserializing directly to a Class.  Be warned that
   * if the class is a generic type, the type information will be erased and
   * the result returned will be a List<Object>, Map<Object,Object>, etc.
   * Consider using valueFromString(TypeReference<T>, String) instead.
   *
   * @param clazz class to deserialize the string to
   * @param str string to deserialize to the specified class
   * @throws com.wellerix.enterprise.JsonUtil2.JsonRuntimeException
   */
  public static <T> T valueFromString(Class<T> clazz, String str) {
    try {
      // Parses directly with the shared mapper; the generic parameters of clazz are not available
      // at run time.
      return OBJECT_MAPPER.readValue(str, clazz);
    } catch (JsonParseException e) {
      throw new JsonRuntimeException(e);
    } catch (JsonMappingException e) {
      throw new JsonRuntimeException(e);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  public static <T> T valueFromStream(Class<T> clazz, InputStream is) {
    try {
      // The stream is closed in finally on both success and failure, so callers must not read from
      // it afterwards; any IOException becomes JsonRuntimeException.
      return OBJECT_MAPPER.readValue(is, clazz);
    } catch (IOException ioe) {
      throw new JsonRuntimeException(ioe);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  public static <T> T valueFromStream(TypeReference<T> typeReference, InputStream is) {
    try {
      // Same closing and wrapping as the Class variant, with the TypeReference keeping generic
      // arguments.
      return OBJECT_MAPPER.readValue(is, typeReference);
    } catch (IOException ioe) {
      throw new JsonRuntimeException(ioe);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }

  public static byte[] valueAsBytes(Object data) {
    // Compact JSON text, turned into bytes through Utf8Utils.
    return Utf8Utils.getBytes(valueAsString(data));
  }

  public static String valueAsString(Object data) {
    return valueAsString(data, false);
  }

  public static String valueAsString(Object data, boolean usePrettyFormat) {
    try {
      if (usePrettyFormat) {
        // Reuses the prebuilt pretty writer instead of creating one on each call.
        return OBJECT_WRITER.writeValueAsString(data);
      } else {
        return OBJECT_MAPPER.writeValueAsString(data);
      }
    } catch (JsonGenerationException e) {
      throw new JsonRuntimeException(e);
    } catch (JsonMappingException e) {
      throw new JsonRuntimeException(e);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  /**
   * Real list to a stringified one.
   */
  public static String listToJsonString(List<String> data) {
    return valueAsString(data);
  }

  public static String mapToJsonString(Map<String, String> data) {
    return valueAsString(data);
  }

  /**
   * Stringified Map<String,String> to real Map<String,String>.
   * Null or empty strings lead to empty maps.
   */
  public static Map<String, String> jsonStringToMap(String strMap) {
    // Null or "" give an immutable empty map; otherwise {"k":"v"} parses to {k=v}, and malformed
    // text throws JsonRuntimeException.
    if (strMap == null || strMap.length() == 0) {
      return Collections.emptyMap();
    } else {
      return JsonUtil2.valueFromString(new TypeReference<Map<String, String>>() {
      }, strMap);
    }
  }

  public static byte[] valueAsBytes(Object data, boolean usePrettyFormat) {
    // Serializes to a String, then encodes it as UTF-8.
    return valueAsString(data, usePrettyFormat).getBytes(Charsets.UTF_8);
  }

  public static <T> T valueFromBytes(Class<T> clazz, byte[] utf8Data) {
    // Decodes the bytes as UTF-8 and parses through the Class variant, so errors surface as
    // JsonRuntimeException.
    return valueFromString(clazz, new String(utf8Data, Charsets.UTF_8));
  }

  /**
   * Declared on the raw RangeMap type so that a single instance handles every key and value type.
   */
  private static class RangeMapSerializer extends JsonSerializer<RangeMap> {
    /**
     * SimpleSerializers.addSerializer(serializer) registers under handledType(), so this override
     * is what ties the serializer to RangeMap and its implementations.
     */
    @Override
    public Class<RangeMap> handledType() {
      return RangeMap.class;
    }

    /**
     * Converts to SerializableRange form and lets the provider choose the serializer for that
     * result; RangeMapDeserializer reads the same shape back.
     */
    @Override
    public void serialize(RangeMap value, JsonGenerator jgen,
                          SerializerProvider provider)
      throws IOException, JsonProcessingException {
      provider.defaultSerializeValue(
        SerializableRange.convertFromRangeMap(value), jgen);
    }
  }

  private static class RangeMapDeserializer<K extends Comparable<K>, V>
    extends JsonDeserializer<RangeMap<K, V>> {
    /**
     * Intermediate type, such as SerializableMap<SerializableRange<K>, V>, supplied by
     * CustomDeserializers.
     */
    private final JavaType type;

    /**
     * Rejects a null type with NullPointerException, and a type that is not a SerializableMap with
     * SerializableRange keys with IllegalArgumentException, when the deserializer is created.
     */
    public RangeMapDeserializer(JavaType type) {
      Preconditions.checkNotNull(type);
      // First containedType() must be SerializableRange<K>
      Preconditions.checkArgument(SerializableMap.class.isAssignableFrom(type.getRawClass()));
      Preconditions.checkArgument(
        SerializableRange.class.isAssignableFrom(type.containedType(0).getRawClass())
      );
      this.type = type;
    }

    /**
     * Resolves the intermediate map's deserializer on every call, with no property context, then
     * reads the map and converts it into a RangeMap.
     */
    @Override
    public RangeMap<K, V> deserialize(JsonParser jp, DeserializationContext ctxt)
      throws IOException, JsonProcessingException {
      JsonDeserializer deserializer =
        ctxt.findContextualValueDeserializer(type, null);
      SerializableMap<SerializableRange<K>, V> serializableMap =
        (SerializableMap<SerializableRange<K>, V>) deserializer.deserialize(jp, ctxt);
      return SerializableRange.convertToRangeMap(serializableMap);
    }

    /**
     * Used when polymorphic typing is on: the type deserializer reads the id and value, and the
     * result is cast to the intermediate map. A null result is then rejected, and the map is
     * converted.
     */
    public Object deserializeWithType(JsonParser jp, DeserializationContext ctxt,
                                      TypeDeserializer typeDeserializer)
      throws IOException, JsonProcessingException {
      SerializableMap<SerializableRange<K>, V> serializableMap =
        (SerializableMap<SerializableRange<K>, V>)
          typeDeserializer.deserializeTypedFromAny(jp, ctxt);
      Preconditions.checkNotNull(serializableMap);
      return SerializableRange.convertToRangeMap(serializableMap);
    }
  }

  private static class CustomDeserializers extends Deserializers.Base {
    /**
     * Any RangeMap subtype is rewritten to the intermediate type; RangeMap<Long, String> becomes
     * SerializableMap<SerializableRange<Long>, String>.
     */
    @Override
    public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config,
                                                    BeanDescription beanDesc) throws JsonMappingException {
      if (RangeMap.class.isAssignableFrom(type.getRawClass())) {
        TypeFactory typeFactory = config.getTypeFactory();
        JavaType keyType = type.containedType(0);
        JavaType valueType = type.containedType(1);
        return new RangeMapDeserializer(
          typeFactory.constructParametricType(SerializableMap.class,
            typeFactory.constructParametricType(SerializableRange.class, keyType),
            valueType));
      }
      // Release and its subclasses use ReleaseDeserializer, matching ReleaseSerializer's string
      // form.
      if (Release.class.isAssignableFrom(type.getRawClass())) {
        return new ReleaseDeserializer();
      }
      // Deserializers.Base supplies nothing here, so every other type gets Jackson's standard bean
      // deserializer.
      return super.findBeanDeserializer(type, config, beanDesc);
    }
  }
}
