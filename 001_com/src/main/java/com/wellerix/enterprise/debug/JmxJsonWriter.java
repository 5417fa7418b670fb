/*
 * Serializes every MBean registered with the platform MBean server into one JSON document through
 * a Jackson generator. getAll walks the beans in sorted name order and reads each readable
 * attribute; writeValue turns each value into JSON, recursing through open-type composites and
 * tables, arrays and maps.
 */
package com.wellerix.enterprise.debug;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;

import java.io.IOException;
import java.io.Writer;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

/**
 * Writes the MBeans of the platform MBean server, with their readable attributes, as JSON:
 * {@code {"beans": [{"name": ..., "<attribute>": value, ...}, ...]}}. Attributes that cannot be
 * read are left out.
 */
public class JmxJsonWriter {
  private final boolean prettyPrint;
  private final MBeanServer server = ManagementFactory.getPlatformMBeanServer();

  public JmxJsonWriter(boolean prettyPrint) {
    this.prettyPrint = prettyPrint;
  }

  public void getAll(Writer writer) throws IOException {
    // The generator is flushed at the end but not closed, leaving the writer for the caller to
    // close.
    JsonGenerator gen = new JsonFactory().createGenerator(writer);
    if (prettyPrint) {
      gen.useDefaultPrettyPrinter();
    }
    gen.writeStartObject();
    gen.writeArrayFieldStart("beans");
    // Copying into a TreeSet sorts by ObjectName's ordering, so the output order is the same
    // between calls.
    Set<ObjectName> names = new TreeSet<ObjectName>(server.queryNames(null, null));
    for (ObjectName name : names) {
      MBeanAttributeInfo[] attributes;
      try {
        // A bean whose info cannot be read is skipped as a whole, before anything of it is
        // written.
        attributes = server.getMBeanInfo(name).getAttributes();
      } catch (Exception e) {
        continue;
      }
      gen.writeStartObject();
      gen.writeStringField("name", name.toString());
      for (MBeanAttributeInfo attr : attributes) {
        if (!attr.isReadable()) {
          continue;
        }
        Object value;
        try {
          value = server.getAttribute(name, attr.getName());
        } catch (Exception | Error e) {
          continue;
        }
        // The field name is written only after the value was read; writing it first and then
        // skipping would leave a name without a value and break the JSON.
        gen.writeFieldName(attr.getName());
        writeValue(gen, value);
      }
      gen.writeEndObject();
    }
    gen.writeEndArray();
    gen.writeEndObject();
    gen.flush();
  }

  private void writeValue(JsonGenerator gen, Object value) throws IOException {
    if (value == null) {
      gen.writeNull();
    } else if (value instanceof Number) {
      // Writing the number's own text keeps the exact digits of BigDecimal or long values instead
      // of going through double.
      gen.writeNumber(value.toString());
    } else if (value instanceof Boolean) {
      gen.writeBoolean((Boolean) value);
    } else if (value instanceof CompositeData) {
      CompositeData data = (CompositeData) value;
      gen.writeStartObject();
      for (String key : data.getCompositeType().keySet()) {
        gen.writeFieldName(key);
        writeValue(gen, data.get(key));
      }
      gen.writeEndObject();
    } else if (value instanceof TabularData) {
      gen.writeStartArray();
      // values() yields the table's rows as CompositeData, so each row becomes an object in the
      // array.
      for (Object row : ((TabularData) value).values()) {
        writeValue(gen, row);
      }
      gen.writeEndArray();
    } else if (value.getClass().isArray()) {
      gen.writeStartArray();
      // Reflection also handles primitive arrays such as long[], which cannot be cast to Object[].
      for (int i = 0; i < Array.getLength(value); i++) {
        writeValue(gen, Array.get(value, i));
      }
      gen.writeEndArray();
    } else if (value instanceof Map) {
      gen.writeStartObject();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        // Keys become field names through String.valueOf, so a null key is written as "null".
        gen.writeFieldName(String.valueOf(e.getKey()));
        writeValue(gen, e.getValue());
      }
      gen.writeEndObject();
    } else {
      gen.writeString(value.toString());
    }
  }
}
