/*
 * Maps a license to and from JSON through Jackson: the getters and setters are the properties,
 * unknown fields are ignored, and the three dates use DaySerializer and DayDeserializer, so only
 * the calendar day survives. Fields absent from the JSON keep their defaults, so a document with
 * no version reads as CURRENT_VERSION and one with no start date starts at DEFAULT_START_DATE.
 * getDeactivationDate derives a value for older versions, and equals compares through the getters,
 * so that derived value takes part.
 */
package com.wellerix.cmf.license;

import com.wellerix.cmf.ProductState;
import com.google.common.base.Objects;

import java.io.IOException;
import java.util.Set;
import java.util.UUID;

import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.map.DeserializationContext;
import org.codehaus.jackson.map.JsonDeserializer;
import org.codehaus.jackson.map.JsonSerializer;
import org.codehaus.jackson.map.SerializerProvider;
import org.codehaus.jackson.map.annotate.JsonDeserialize;
import org.codehaus.jackson.map.annotate.JsonSerialize;
import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.format.ISODateTimeFormat;

/**
 * A license in its JSON form. Dates are days, written as [year, month, day]; an ISO date-time is
 * read as its own calendar day. Version 1 JSON has no start or deactivation date: it reads as
 * starting at DEFAULT_START_DATE and deactivated on its expiration date.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class JsonLicense implements License {
  public static final int CURRENT_VERSION = 2;
  public static final DateTime DEFAULT_START_DATE = new LocalDate(2000, 1, 1).toDateTimeAtStartOfDay();

  private int version = CURRENT_VERSION;
  private String name;
  private UUID uuid;
  private DateTime startDate = DEFAULT_START_DATE;
  private DateTime expirationDate;
  private DateTime deactivationDate;
  private Set<String> features;

  @Override
  public int getVersion() {
    return version;
  }

  public void setVersion(int version) {
    this.version = version;
  }

  @Override
  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  @Override
  @JsonProperty("uuid")
  public UUID getUUID() {
    return uuid;
  }

  @JsonProperty("uuid")
  public void setUUID(UUID uuid) {
    this.uuid = uuid;
  }

  @Override
  @JsonSerialize(using = DaySerializer.class)
  public DateTime getStartDate() {
    return startDate;
  }

  @JsonDeserialize(using = DayDeserializer.class)
  public void setStartDate(DateTime startDate) {
    this.startDate = startDate;
  }

  @Override
  @JsonSerialize(using = DaySerializer.class)
  public DateTime getExpirationDate() {
    return expirationDate;
  }

  @JsonDeserialize(using = DayDeserializer.class)
  public void setExpirationDate(DateTime expirationDate) {
    this.expirationDate = expirationDate;
  }

  /** For a version 1 license, the expiration date with no days of grace. */
  @Override
  @JsonSerialize(using = DaySerializer.class)
  public DateTime getDeactivationDate() {
    // Derived only when none was stored, the version is below 2 and an expiration date exists; a
    // version 2 license without a stored deactivation date returns null.
    if (deactivationDate == null && version < CURRENT_VERSION && expirationDate != null) {
      return expirationDate.plusDays(0);
    }
    return deactivationDate;
  }

  @JsonDeserialize(using = DayDeserializer.class)
  public void setDeactivationDate(DateTime deactivationDate) {
    this.deactivationDate = deactivationDate;
  }

  @Override
  public Set<String> getFeatures() {
    return features;
  }

  public void setFeatures(Set<String> features) {
    this.features = features;
  }

  @Override
  public boolean hasFeature(ProductState.Feature f) {
    // False when no features were read; a feature matches by its exact constant name.
    return features != null && features.contains(f.name());
  }

  @Override
  public boolean equals(Object obj) {
    if (!(obj instanceof JsonLicense)) {
      return false;
    }
    JsonLicense that = (JsonLicense) obj;
    // Dates are compared as DateTime values, so the same instant in different zones or
    // chronologies is not equal.
    return version == that.version
        && Objects.equal(name, that.name)
        && Objects.equal(uuid, that.uuid)
        && Objects.equal(getStartDate(), that.getStartDate())
        && Objects.equal(getExpirationDate(), that.getExpirationDate())
        && Objects.equal(getDeactivationDate(), that.getDeactivationDate())
        && Objects.equal(features, that.features);
  }

  @Override
  public int hashCode() {
    // Uses only fields that equals also compares, so equal licenses get equal hashes.
    return Objects.hashCode(version, name, uuid, getExpirationDate());
  }

  /** Writes a date as [year, month, day]. */
  public static class DaySerializer extends JsonSerializer<DateTime> {
    @Override
    public void serialize(DateTime value, JsonGenerator jgen, SerializerProvider provider)
        throws IOException {
      jgen.writeStartArray();
      // Writes the fields in the value's own zone; the month is 1-based, as Joda numbers it.
      jgen.writeNumber(value.getYear());
      jgen.writeNumber(value.getMonthOfYear());
      jgen.writeNumber(value.getDayOfMonth());
      jgen.writeEndArray();
    }
  }

  /** Reads [year, month, day] or an ISO date-time as the start of that day. */
  public static class DayDeserializer extends JsonDeserializer<DateTime> {
    @Override
    public DateTime deserialize(JsonParser jp, DeserializationContext ctxt) throws IOException {
      if (jp.getCurrentToken() == JsonToken.START_ARRAY) {
        int[] ymd = new int[3];
        int i = 0;
        // Counts every element but keeps only the first three, so a two- or four-element array
        // ends with i at 2 or 4 and is refused below.
        while (jp.nextToken() != JsonToken.END_ARRAY) {
          if (i < 3) {
            // A non-numeric element makes getIntValue throw.
            ymd[i] = jp.getIntValue();
          }
          i++;
        }
        if (i != 3) {
          throw ctxt.mappingException("a date must be [year, month, day]");
        }
        // The start of that day in the default time zone; an impossible day such as month 13 makes
        // LocalDate throw.
        return new LocalDate(ymd[0], ymd[1], ymd[2]).toDateTimeAtStartOfDay();
      }
      if (jp.getCurrentToken() == JsonToken.VALUE_STRING) {
        // Keeps the offset written in the string, so the day taken is the one written there rather
        // than that day shifted into the local zone; the time of day is then dropped.
        return ISODateTimeFormat.dateTimeParser().withOffsetParsed().parseDateTime(jp.getText())
            .toLocalDate().toDateTimeAtStartOfDay();
      }
      // Numbers and any other token types are refused.
      throw ctxt.mappingException(DateTime.class);
    }
  }
}
