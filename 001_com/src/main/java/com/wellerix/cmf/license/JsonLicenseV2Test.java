/*
 * Round-trips a JsonLicense with start, expiration and deactivation dates all set, checking that
 * each is written as a [year, month, day] list under its own key and that reading the JSON back
 * yields an equal license. The two cases differ only in deactivation date: 9999-09-09 for a
 * perpetual license and 1991-03-02 for one that has lapsed.
 */
package com.wellerix.cmf.license;

import com.google.common.collect.ImmutableList;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.codehaus.jackson.JsonGenerationException;
import org.codehaus.jackson.map.JsonMappingException;
import org.codehaus.jackson.map.ObjectMapper;
import org.joda.time.DateTime;
import org.junit.Assert;
import org.junit.Test;

public class JsonLicenseV2Test {
  private static final String nameString = "foobar";
  private static final String uuidString = "12c8052f-d78f-4a8e-bba4-a55a2d141fc8";
  private static final List<Integer> startDateList = ImmutableList.of(1978, 1, 1);
  private static final List<Integer> expiringDateList = ImmutableList.of(1981, 3, 2);
  private static final List<Integer> deactivationDateList = ImmutableList.of(1991, 3, 2);
  /**
   * 9999-09-09 serves as the far-future deactivation date in the perpetual case.
   */
  private static final List<Integer> infiniteDateList = ImmutableList.of(9999, 9, 9);

  @Test
  public void testPerpetualJsonLicense() throws IOException {
    testJsonLicense(expiringDateList, DateTime.parse("1981-3-2").withTimeAtStartOfDay(),
        infiniteDateList, DateTime.parse("9999-9-9").withTimeAtStartOfDay(),
        startDateList, DateTime.parse("1978-1-1").withTimeAtStartOfDay());
  }

  @Test
  public void testExpiredJsonLicense() throws JsonGenerationException,
      JsonMappingException, IOException {
    testJsonLicense(expiringDateList, DateTime.parse("1981-3-2").withTimeAtStartOfDay(),
        deactivationDateList, DateTime.parse("1991-3-2").withTimeAtStartOfDay(),
        startDateList, DateTime.parse("1978-1-1").withTimeAtStartOfDay());
  }

  /**
   * Each DateTime argument is paired with the list form expected in the JSON, for example
   * 1978-01-01 at start of day with [1978, 1, 1]; the lists hold only date parts, so only
   * start-of-day values can match the equality check below.
   */
  private void testJsonLicense(List<Integer> expectedExpirationDate,
      DateTime expirationDate,
      List<Integer> expectedDeactivationDate,
      DateTime deactivationDate,
      List<Integer> expectedStartDate,
      DateTime startDate) throws JsonGenerationException,
      JsonMappingException, IOException {
    JsonLicense license = new JsonLicense();
    license.setName(nameString);
    license.setUUID(UUID.fromString(uuidString));
    license.setExpirationDate(expirationDate);
    license.setDeactivationDate(deactivationDate);
    license.setStartDate(startDate);
    ObjectMapper mapper = new ObjectMapper();
    String json = mapper.writeValueAsString(license);

    Map jsonData = mapper.readValue(json, Map.class);
    // strongly testing all of the data.
    Assert.assertEquals(new Integer(2), jsonData.get("version"));
    Assert.assertEquals(nameString, jsonData.get("name"));
    Assert.assertEquals(uuidString, jsonData.get("uuid"));
    Assert.assertEquals(expectedExpirationDate, jsonData.get("expirationDate"));
    Assert.assertEquals(expectedDeactivationDate, jsonData.get("deactivationDate"));
    Assert.assertEquals(expectedStartDate, jsonData.get("startDate"));

    // Reading into JsonLicense must rebuild all three dates, since equality with the original is
    // asserted next.
    JsonLicense jsonLicense = mapper.readValue(json, JsonLicense.class);
    Assert.assertEquals(license, jsonLicense);

    // verify that inequality works
    JsonLicense other = new JsonLicense();
    other.setName("barfoo");
    other.setUUID(UUID.randomUUID());
    other.setExpirationDate(DateTime.parse("1999-12-31").withTimeAtStartOfDay());
    Assert.assertNotEquals(jsonLicense, other);
  }
}
