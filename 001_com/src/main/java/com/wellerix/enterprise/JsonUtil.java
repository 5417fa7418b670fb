/*
 * Wraps one shared Jackson 1 ObjectMapper behind static helpers that turn JSON strings, bytes and
 * streams into typed values and back, mostly rethrowing checked Jackson and I/O exceptions as the
 * unchecked JsonRuntimeException. The mapper sorts properties alphabetically and carries MODULE.
 * MODULE hides the Avro getSchema() getter through a mix-in, writes Release as its string form and
 * reads it back from a JSON string, and routes RangeMap through SerializableRange conversion in
 * both directions. The safe* helpers add null handling and log failures instead of throwing. Every
 * parse and write path ends in OBJECT_MAPPER, so changes to createObjectMapper reach every method
 * here.
 */
package com.wellerix.enterprise;

import com.wellerix.cmf.version.Release;
import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.collect.RangeMap;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.specific.SpecificRecordBase;
import org.apache.commons.io.IOUtils;
import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParseException;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonProcessingException;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.Version;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.map.BeanDescription;
import org.codehaus.jackson.map.BeanProperty;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.DeserializerProvider;
import org.codehaus.jackson.map.Deserializers;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.Module;
import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.map.ObjectWriter;
import org.codehaus.jackson.map.SerializationConfig;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.TypeDeserializer;
import org.codehaus.jackson.map.module.SimpleModule;
import org.codehaus.jackson.map.module.SimpleSerializers;
import org.codehaus.jackson.map.ser.SerializerBase;
import org.codehaus.jackson.map.type.TypeFactory;
import org.codehaus.jackson.type.JavaType;
import org.codehaus.jackson.type.TypeReference;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JSON utilities
 */
public class JsonUtil {
  /**
   * Used only by the safe* helpers, which log a failure and return null rather than throw.
   */
  private static final Logger LOG = LoggerFactory.getLogger(JsonUtil.class);

  /**
   * Unchecked wrapper thrown by most parse and write helpers; the Jackson or I/O exception is kept
   * as the cause.
   */
  public static class JsonRuntimeException extends RuntimeException {
    public JsonRuntimeException(Throwable e) {
      super(e);
    }
  }

  /**
   * One static instance, registered on every mapper that createObjectMapper builds. It must stay
   * declared above OBJECT_MAPPER: static fields initialize in textual order, and
   * createObjectMapper reads MODULE, so moving it below would register null.
   */
  public static final Module MODULE = new SimpleModule("RangeMapModule", new Version(1, 0, 0, null)) {
    @Override
    public void setupModule(SetupContext context) {
      // The mix-in's ignored getSchema() is applied to every SpecificRecordBase subclass, but only
      // in the serialization config, so it affects writing and not reading.
      context.getSerializationConfig().addMixInAnnotations(SpecificRecordBase.class,
        AvroNoSchemaFieldMixIn.class);
      // RangeMapSerializer registers under its own handled type, RangeMap, and Release under an
      // explicit class; reading both types is decided in CustomDeserializers.
      SimpleSerializers ser = new SimpleSerializers();
      ser.addSerializer(new RangeMapSerializer());
      ser.addSerializer(Release.class, new ReleaseSerializer());
      Deserializers des = new CustomDeserializers();
      context.addSerializers(ser);
      context.addDeserializers(des);

    }
  };


  /**
   * Single mapper shared by every static helper here, built once when the class loads.
   */
  private static final ObjectMapper OBJECT_MAPPER = createObjectMapper();


  /**
   * Builds a fresh mapper with the same settings as OBJECT_MAPPER. Alphabetical sorting makes the
   * property order of written JSON independent of declaration order; a bean declaring b then a is
   * written as {"a":..,"b":..}.
   */
  public static ObjectMapper createObjectMapper() {
    ObjectMapper newMapper = new ObjectMapper();
    newMapper.configure(SerializationConfig.Feature.SORT_PROPERTIES_ALPHABETICALLY, true);
    newMapper.registerModule(MODULE);
    return newMapper;
  }

  /**
   * We don't want to serialize the Avro schema field (when converting to json).
   */
  public static class AvroNoSchemaFieldMixIn {
    /**
     * Only the annotation is used: Jackson merges it onto the real getSchema() of the record and
     * leaves that property out, so this body is never run for records.
     */
    @JsonIgnore
    public Schema getSchema() {
      return null;
    }
  }

  public static class ReleaseSerializer extends JsonSerializer<Release> {
    /**
     * Writes the release as a JSON string taken from toString(); ReleaseDeserializer accepts only
     * that token type.
     */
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
      // Only a string token is accepted; a number, object or array in a Release position fails
      // with a JsonMappingException instead of being coerced.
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
    // Null and "" short-circuit to an immutable empty list, so callers must not add to the result;
    // any other text, whitespace included, goes to the parser. For example ["a","b"] yields [a,
    // b], while malformed text raises JsonRuntimeException.
    if (strArray == null || strArray.length() == 0) {
      return Collections.emptyList();
    } else {
      return JsonUtil.valueFromString(new TypeReference<List<String>>() {
      }, strArray);
    }
  }

  public static List<Integer> jsonToIntList(String jsonArray) {
    // Same empty handling as jsonStringToList, but elements bind as Integer: [1,2] gives [1, 2],
    // and a non-numeric element raises JsonRuntimeException.
    if (jsonArray == null || jsonArray.length() == 0) {
      return Collections.emptyList();
    } else {
      return JsonUtil.valueFromString(new TypeReference<List<Integer>>() {
      }, jsonArray);
    }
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
   * @throws JsonRuntimeException
   */
  public static <T> T valueFromString(TypeReference<T> typeRef, String str) {
    // The TypeReference keeps the generic arguments that a Class loses, so the elements of a
    // List<String> really are strings.
    try {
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
   * @throws JsonRuntimeException
   */
  public static <T> T valueFromString(Class<T> clazz, String str) {
    try {
      // Delegates to valueFromStringUnsafe and converts its checked exceptions to
      // JsonRuntimeException, keeping the cause.
      return valueFromStringUnsafe(clazz, str);
    } catch (JsonParseException e) {
      throw new JsonRuntimeException(e);
    } catch (JsonMappingException e) {
      throw new JsonRuntimeException(e);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }

  /**
   * valueFromString(Class<T>, String), but throw the underlying exception to
   * provide more detailed error reporting to the user.
   */
  public static <T> T valueFromStringUnsafe(Class<T> clazz, String str) throws JsonParseException, JsonMappingException, IOException {
    // Lets the checked Jackson exceptions, with their location details, reach the caller
    // unchanged.
    return OBJECT_MAPPER.readValue(str, clazz);
  }

  public static String valueAsString(Object data) {
    // Compact output; property order is still alphabetical.
    return valueAsString(data, false);
  }

  public static String valueAsString(Object data, boolean usePrettyFormat) {
    try {
      if (usePrettyFormat) {
        // A pretty-printing writer is created on each call; it shares the mapper's configuration
        // and module, so only the whitespace differs from the compact branch.
        ObjectWriter objectWriter = OBJECT_MAPPER.defaultPrettyPrintingWriter();
        return objectWriter.writeValueAsString(data);
      }
      return OBJECT_MAPPER.writeValueAsString(data);
    } catch (JsonGenerationException e) {
      throw new JsonRuntimeException(e);
    } catch (JsonMappingException e) {
      throw new JsonRuntimeException(e);
    } catch (IOException e) {
      throw new JsonRuntimeException(e);
    }
  }
  
  /**
   * Writes JSON straight to os with the same compact or pretty choice as valueAsString, skipping
   * an intermediate String; failures surface as JsonRuntimeException.
   */
  public static void writeValue(OutputStream os, Object data, boolean usePrettyFormat) {
    try {
      if (usePrettyFormat) {
        ObjectWriter objectWriter = OBJECT_MAPPER.defaultPrettyPrintingWriter();
        objectWriter.writeValue(os, data);
      } else {
        OBJECT_MAPPER.writeValue(os, data);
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
   * Convenience method to do error handling around list -> string
   */
  public static String safeStringFromList(List<String> list) {
    // Returns null for a null list and also when serialization fails. A failure is logged together
    // with the list's contents, and no JsonRuntimeException reaches the caller.
    String labelStr = null;
    try {
      if (list == null) {
        return labelStr;
      }
      labelStr = listToJsonString(list);
    } catch (JsonRuntimeException ex) {
      LOG.error("Unable to convert from a string list to a json string. " + list.toString(), ex);
    }
    return labelStr;
  }

  /**
   * Convenience method to do error handling around map -> string
   */
  public static String safeStringFromMap(Map<String, String> map) {
    // Same contract as safeStringFromList for maps: null in gives null out, and on failure the
    // map's toString() is logged and null is returned.
    String labelStr = null;
    try {
      if (map == null) {
        return labelStr;
      }
      labelStr = valueAsString(map);
    } catch (JsonRuntimeException ex) {
      LOG.error("Unable to convert from a map to a json string. " + map.toString(), ex);
    }
    return labelStr;
  }

  /**
   * Convenience method to do error handling around string -> list
   */
  public static List<String> safeListFromString(String s) {
    // Unlike jsonStringToList, a null input gives null rather than an empty list, while "" still
    // reaches jsonStringToList and gives an empty list; parse failures are logged and give null.
    List<String> list = null;
    try {
      if (s == null) {
        return list;
      }
      list = jsonStringToList(s);
    } catch (JsonRuntimeException ex) {
      LOG.error("Unable to convert from a json string to a string list. " + s, ex);
    }
    return list;
  }

  /**
   * Stringified Map<String,String> to real Map<String,String>.
   * Null or empty strings lead to empty maps.
   */
  public static Map<String, String> jsonStringToMap(String strMap) {
    // Null or "" give an immutable empty map; otherwise the text is parsed, so {"k":"v"} gives
    // {k=v}, and malformed text raises JsonRuntimeException.
    if (strMap == null || strMap.length() == 0) {
      return Collections.emptyMap();
    } else {
      return JsonUtil.valueFromString(new TypeReference<Map<String, String>>() {
      }, strMap);
    }
  }

  public static byte[] valueAsBytes(Object data, boolean usePrettyFormat) {
    // Serializes to a String first, then encodes it as UTF-8, so pretty and compact output differ
    // only in whitespace bytes.
    return valueAsString(data, usePrettyFormat).getBytes(Charsets.UTF_8);
  }

  public static <T> T valueFromBytes(Class<T> clazz, byte[] utf8Data) {
    // Decodes the bytes as UTF-8 and parses through the Class variant, so generic parameters are
    // lost here too and errors arrive as JsonRuntimeException.
    return valueFromString(clazz, new String(utf8Data, Charsets.UTF_8));
  }

  public static <T> T valueFromStream(Class<T> clazz, InputStream is) {
    try {
      // The finally block closes is whether parsing succeeds or fails, so callers must not reuse
      // the stream. Any IOException, parse and mapping errors included, is wrapped in a plain
      // RuntimeException, not JsonRuntimeException.
      return OBJECT_MAPPER.readValue(is, clazz);
    } catch (IOException ioe) {
      throw new RuntimeException(ioe);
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
      throw new RuntimeException(ioe);
    } finally {
      IOUtils.closeQuietly(is);
    }
  }


  //////////////////////////////////////////////////////////////////////////////
  // The following should only be used internally. For usable SerializableRange,
  // see SerializableRange class.
  //////////////////////////////////////////////////////////////////////////////

  private static class RangeMapSerializer<K extends Comparable<K>, V> extends SerializerBase<RangeMap<K, V>> {

    /**
     * Passes the raw RangeMap class because Class<RangeMap<K,V>> cannot be written; this handled
     * type is what SimpleSerializers matches RangeMap implementations against.
     */
    public RangeMapSerializer() {
      super(RangeMap.class, false);
    }

    /**
     * For JSON Schema generation, describes the value as a schema node whose type is "RangeMap".
     */
    @Override
    public JsonNode getSchema(SerializerProvider provider, Type typeHint) throws JsonMappingException {
      return super.createSchemaNode("RangeMap");
    }

    /**
     * Converts the range map to its SerializableRange form, and the provider then picks the
     * serializer for that result. The written shape is therefore whatever the converted value
     * serializes to, and RangeMapDeserializer reads it back as a SerializableMap with
     * SerializableRange keys.
     */
    @Override
    public void serialize(RangeMap<K, V> value, JsonGenerator jgen, SerializerProvider provider)
      throws IOException, JsonGenerationException {
      provider.defaultSerializeValue(SerializableRange.convertFromRangeMap(value), jgen);
    }
  }

  private static class RangeMapDeserializer<K extends Comparable<K>, V> extends JsonDeserializer<RangeMap<K, V>> {

    /**
     * Intermediate target type, such as SerializableMap<SerializableRange<K>, V>, built by
     * CustomDeserializers; property is passed on when its deserializer is looked up.
     */
    private final JavaType type;
    private final BeanProperty property;

    /**
     * Guava checks reject a null type with NullPointerException, and a type that is not a
     * SerializableMap keyed by SerializableRange with IllegalArgumentException. The checks run
     * when the deserializer is created, not during parsing.
     */
    public RangeMapDeserializer(JavaType type, BeanProperty property) {
      Preconditions.checkNotNull(type);
      // First containedType() must be SerializableRange<K>
      Preconditions.checkArgument(SerializableMap.class.isAssignableFrom(type.getRawClass()));
      Preconditions.checkArgument(SerializableRange.class.isAssignableFrom(type.containedType(0).getRawClass()));
      this.type = type;
      this.property = property;
    }

    /**
     * Looks up the intermediate map's deserializer on every call, reads the JSON into that map,
     * then converts the map into a RangeMap.
     */
    @Override
    public RangeMap<K, V> deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException, JsonProcessingException {
      JsonDeserializer deserializer = ctxt.getDeserializerProvider().findValueDeserializer(
        ctxt.getConfig(), type, property);
      SerializableMap<SerializableRange<K>, V> serializableMap =
        (SerializableMap<SerializableRange<K>, V>) deserializer.deserialize(jp, ctxt);
      // Fails with NullPointerException if the intermediate deserializer produced null, before
      // conversion is attempted.
      Preconditions.checkNotNull(serializableMap);
      return SerializableRange.convertToRangeMap(serializableMap);
    }

    /**
     * Used when polymorphic type information is on: the type deserializer reads the type id and
     * the embedded value, which is cast to the intermediate map and converted.
     */
    @Override
    public Object deserializeWithType(JsonParser jp, DeserializationContext ctxt, TypeDeserializer typeDeserializer) throws IOException, JsonProcessingException {
      SerializableMap<SerializableRange<K>, V>  serializableMap =
        (SerializableMap<SerializableRange<K>, V>)typeDeserializer.deserializeTypedFromAny(jp, ctxt);
      return SerializableRange.convertToRangeMap(serializableMap);
    }
  }

  /**
   * Consulted by Jackson whenever it needs a bean deserializer; it intercepts only RangeMap and
   * Release types.
   */
  private static class CustomDeserializers extends Deserializers.None {

    @Override
    public JsonDeserializer<?> findBeanDeserializer(JavaType type, DeserializationConfig config,
                                                    DeserializerProvider provider, BeanDescription beanDesc,
                                                    BeanProperty property) throws JsonMappingException {
      // Any RangeMap subtype is rewritten to the intermediate type with the same key and value
      // types; RangeMap<Integer, String> becomes SerializableMap<SerializableRange<Integer>,
      // String>.
      if (RangeMap.class.isAssignableFrom(type.getRawClass())) {
        TypeFactory typeFactory = config.getTypeFactory();
        JavaType keyType = type.containedType(0);
        JavaType valueType = type.containedType(1);
        return new RangeMapDeserializer(typeFactory.constructParametricType(SerializableMap.class,
          typeFactory.constructParametricType(SerializableRange.class, keyType), valueType), property);
      }
      // Release and its subclasses are read through ReleaseDeserializer, matching the string form
      // that ReleaseSerializer writes.
      if (Release.class.isAssignableFrom(type.getRawClass())) {
        return new ReleaseDeserializer();
      }
      // Deserializers.None supplies nothing, so every other type falls back to Jackson's standard
      // bean handling.
      return super.findBeanDeserializer(type, config, provider, beanDesc, property);
    }
  }
}
