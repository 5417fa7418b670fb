/*
 * Round-trips JsonLicense through a Jackson ObjectMapper and also parses fixed version-1 JSON.
 * testJsonLicense serialises a license, reads the text back as a plain Map to check each key and
 * the version number 2, then reads it as JsonLicense and requires equality with the original and
 * inequality with a different license. The parsing tests show how fields absent from older JSON
 * are filled in: startDate falls back to DEFAULT_START_DATE and deactivationDate equals the
 * expiration date.
 */
package com.wellerix.cmf.license;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Test;

public class JsonLicenseTest {
  private static final String nameString = "foobar";
  private static final String uuidString = "12c8052f-d78f-4a8e-bba4-a55a2d141fc8";
  /**
   * Dates are written as [year, month, day] integer lists; this is 1981-03-02, matching the
   * DateTime passed in the expiring test.
   */
  private static final List<Integer> expiringDateList = ImmutableList.of(1981, 3, 2);
  /**
   * DEFAULT_START_DATE in that same list form, expected under startDate when no start date is set.
   */
  private static final List<Integer> defaultStartDate =  Arrays.<Integer>asList(JsonLicense.DEFAULT_START_DATE.getYear(),
      JsonLicense.DEFAULT_START_DATE.getMonthOfYear(), JsonLicense.DEFAULT_START_DATE.getDayOfMonth());

  @Test
  public void testExpiringJsonLicense() throws JsonGenerationException,
      JsonMappingException, IOException {
    testJsonLicense(expiringDateList, DateTime.parse("1981-3-2")
        .withTimeAtStartOfDay());
  }

  @Test
  public void testNonExpiringJsonLicense() throws JsonGenerationException,
      JsonMappingException, IOException {
    // A null expiration date is expected to serialise as a null expirationDate value.
    testJsonLicense(null, null);
  }

  @Test
  public void testParsingOldExpiringLicense() throws IOException {
    // Version 1 JSON has no startDate or deactivationDate keys, so both must be supplied on
    // parsing.
    String oldExpiringJson = "{\"version\":1,\"name\":\"foobar\",\"uuid\":\"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\"expirationDate\":[1981,3,2],\"features\":null}";
    ObjectMapper mapper = new ObjectMapper();
    License jsonLicense = mapper.readValue(oldExpiringJson, JsonLicense.class);
    Assert.assertEquals(nameString, jsonLicense.getName());
    Assert.assertEquals(UUID.fromString(uuidString), jsonLicense.getUUID());
    Assert.assertEquals(DateTime.parse("1981-3-2").withTimeAtStartOfDay(), jsonLicense.getExpirationDate());
    Assert.assertEquals(JsonLicense.DEFAULT_START_DATE, jsonLicense.getStartDate());
    // With no deactivationDate in the input, the parsed deactivation date equals the expiration
    // date; plusDays(0) adds nothing.
    Assert.assertEquals(jsonLicense.getExpirationDate().plusDays(0),
        jsonLicense.getDeactivationDate());
  }

  @Test
  public void testParsingLicenseWithIsoDate() throws IOException {
    // The expiration date is an ISO string with a -08:00 offset instead of a date list.
    String oldExpiringJson = "{\"version\":1,\"name\":\"foobar\",\"uuid\":\"12c8052f-d78f-4a8e-bba4-a55a2d141fc8\",\"expirationDate\":\"1969-12-31T00:00:00.000-08:00\",\"features\":null}";
    DateTime comparisionDate = DateTime.parse("1969-12-31").withTimeAtStartOfDay();
    ObjectMapper mapper = new ObjectMapper();
    License jsonLicense = mapper.readValue(oldExpiringJson, JsonLicense.class);
    Assert.assertEquals(nameString, jsonLicense.getName());
    Assert.assertEquals(UUID.fromString(uuidString), jsonLicense.getUUID());
    // Joda DateTime equality also compares chronology, including time zone, so the failure message
    // prints both values with their chronologies to show which part differed.
    Assert.assertEquals(String.format("expected: %s %s but was: %s %s\n", comparisionDate, comparisionDate.getChronology(), jsonLicense.getExpirationDate(), jsonLicense.getExpirationDate().getChronology()),
        comparisionDate,
        jsonLicense.getExpirationDate());
    Assert.assertEquals(JsonLicense.DEFAULT_START_DATE, jsonLicense.getStartDate());

    Assert.assertEquals(jsonLicense.getExpirationDate().plusDays(0),
        jsonLicense.getDeactivationDate());
  }

  private void testJsonLicense(List<Integer> expectedDate,
      DateTime expirationDate) throws JsonGenerationException,
      JsonMappingException, IOException {
    JsonLicense license = new JsonLicense();
    license.setName(nameString);
    license.setUUID(UUID.fromString(uuidString));
    license.setExpirationDate(expirationDate);
    ObjectMapper mapper = new ObjectMapper();
    String json = mapper.writeValueAsString(license);

    // Reading as a raw Map exposes the JSON shape itself: small numbers come back as Integer and
    // arrays as Lists, which is why the Integer and List<Integer> expectations can compare equal.
    Map jsonData = mapper.readValue(json, Map.class);
    // strongly testing all of the data.
    Assert.assertEquals(new Integer(2), jsonData.get("version"));
    Assert.assertEquals(nameString, jsonData.get("name"));
    Assert.assertEquals(uuidString, jsonData.get("uuid"));
    Assert.assertEquals(expectedDate, jsonData.get("expirationDate"));
    // The deactivation date was never set, so it is expected to be written as null.
    Assert.assertNull(jsonData.get("deactivationDate"));
    Assert.assertEquals(defaultStartDate, jsonData.get("startDate"));

    JsonLicense jsonLicense = mapper.readValue(json, JsonLicense.class);
    // Requires JsonLicense equality to hold after a full write and read.
    Assert.assertEquals(license, jsonLicense);

    // verify that inequality works
    JsonLicense other = new JsonLicense();
    other.setName("barfoo");
    other.setUUID(UUID.randomUUID());
    other.setExpirationDate(DateTime.parse("1999-12-31").withTimeAtStartOfDay());
    Assert.assertFalse(jsonLicense.equals(other));
  }

}
