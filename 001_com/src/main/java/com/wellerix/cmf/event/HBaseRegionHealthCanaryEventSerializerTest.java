/*
 * Checks that HBase region health canary results are turned into JSON and read back from an
 * event's HBASE_CANARY_TABLE_RESULTS attribute. A single fixture of one table with one region is
 * compared against exact JSON text and against variants that drop a field or add unknown ones.
 * Reading back goes through extractHBaseTableHealthResults, which rejects events that are not
 * HBase canary events.
 */
package com.wellerix.cmf.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.enterprise.JsonUtil;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;

public class HBaseRegionHealthCanaryEventSerializerTest {

  private final static String SERVICE_NAME = "hbase1";
  private final static String SINGLE_TABLE_NAME = "A_SINGLE_TABLE";
  private final static String SINGLE_REGION_NAME = "A_SINGLE_REGION";
  private final static String SINGLE_REGION_HOST = "A_SINGLE_HOST";
  /**
   * The empty content separates the two cases tested here: a content field that is present but
   * empty reads back as "", while a missing one reads back as null.
   */
  private final static String SINGLE_REGION_CONTENT = "";

  /**
   * This fixture and SINGLE_RESULT_JSON describe the same data, so the serialize test and the
   * deserialize tests check the same mapping from both sides.
   */
  private static final HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults SINGLE_RESULT =
    new HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults(
      SINGLE_TABLE_NAME,
      ImmutableList.of(
        new HBaseRegionHealthCanaryEventBuilder.HBaseRegionHealthResult(
          SINGLE_REGION_NAME,
          SINGLE_REGION_HOST,
          SINGLE_REGION_CONTENT
        )
      )
    );

  /**
   * The serialize test compares text exactly, so this string fixes the field order and the
   * tableDisabled default of false.
   */
  private static final String SINGLE_RESULT_JSON =
    "[{" +
      "\"tableName\":\"A_SINGLE_TABLE\"," +
      "\"tableDisabled\":false," +
      "\"regionResults\":[{" +
        "\"regionName\":\"A_SINGLE_REGION\"," +
        "\"hostname\":\"A_SINGLE_HOST\"," +
        "\"content\":\"\"" +
      "}]" +
    "}]";

  /* Ensure no issue occurs with missing fields */
  private static final String SINGLE_RESULT_JSON_MISSING_FIELDS =
    "[{" +
      "\"tableName\":\"A_SINGLE_TABLE\"," +
      "\"tableDisabled\":false," +
      "\"regionResults\":[{" +
        "\"regionName\":\"A_SINGLE_REGION\"," +
        "\"hostname\":\"A_SINGLE_HOST\"" +
      "}]" +
    "}]";

  /*
   * Ensure no issue occurs with a missing field and an unexpected one
   * The extra field is 'fishflanker' (instead of 'content') */
  private static final String SINGLE_RESULT_JSON_EXTRA_AND_MISSING_FIELDS =
    "[{" +
      "\"tableName\":\"A_SINGLE_TABLE\"," +
      "\"tableDisabled\":false," +
      "\"regionResults\":[{" +
        "\"regionName\":\"A_SINGLE_REGION\"," +
        "\"hostname\":\"A_SINGLE_HOST\"," +
        "\"fishflanker\":\"\"" +
      "}]" +
    "}]";
  
  // Same as SINGLE_RESULT_JSON with extra m field to ensure OK
  private static final String SINGLE_RESULT_JSON_EXTRA_FIELDS =
    "[{" +
      "\"tableName\":\"A_SINGLE_TABLE\"," +
      "\"tableDisabled\":false," +
      "\"regionResults\":[{" +
        "\"regionName\":\"A_SINGLE_REGION\"," +
        "\"hostname\":\"A_SINGLE_HOST\"," +
        "\"content\":\"\"," +
        "\"m\":\"\"" +
      "}]" +
    "}]";

  /**
   * An event whose category is ACTIVITY_EVENT must be rejected with IllegalArgumentException. The
   * flag records whether it was thrown, and any other exception type fails the test.
   */
  @Test
  public void testDeserializeNonHBaseRegionHealthEvent() {
    Event event = new SimpleEvent("", new Date(), (new EventAttributeMapBuilder())
      .put(EventAttribute.CATEGORY, EventCategory.ACTIVITY_EVENT.name())
      .build());
    boolean expectedException = false;
    try {
      HBaseRegionHealthCanaryEventBuilder.extractHBaseTableHealthResults(event);
    } catch (IllegalArgumentException e) {
      expectedException = true;
    }
    assertTrue(expectedException);
  }

  @Test
  public void testSerializeHBaseRegionHealthResults() throws InsufficientInformationException {
    // The list wraps the single result so that the output is a JSON array, matching the leading [
    // in the expected text.
    assertEquals(SINGLE_RESULT_JSON, JsonUtil.valueAsString(
      Lists.newArrayList(SINGLE_RESULT)));
  }

  /**
   * Builds an HBase canary event around the given JSON. Only the HBASE_CANARY_TABLE_RESULTS value
   * differs between tests; the other attributes stay fixed so that extraction accepts the event.
   */
  private Event makeEvent(String tableResultsJson) {
    return new SimpleEvent("", new Date(), (new EventAttributeMapBuilder())
      .put(EventAttribute.CATEGORY, EventCategory.HBASE.name())
      .put(EventAttribute.EVENT_VERSION, EventCategory.HBASE.name())
      .put(EventAttribute.EVENTCODE, EventCode.EV_HBASE_REGION_HEALTH_CANARY_RESULTS.name())
      .put(EventAttribute.SERVICE, SERVICE_NAME)
      .put(EventAttribute.TABLE, SINGLE_TABLE_NAME)
      .put(EventAttribute.HOSTS, SINGLE_REGION_HOST)
      .put(EventAttribute.REGION, SINGLE_REGION_NAME)
      .put(EventAttribute.HBASE_CANARY_TABLE_RESULTS, tableResultsJson)
      .build());
  }

  @Test
  public void testDeserializeHBaseRegionHealthCanaryEvent() {
    // Round trip of the exact JSON that the serializer produces.
    Event event = makeEvent(SINGLE_RESULT_JSON);
    List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> results = HBaseRegionHealthCanaryEventBuilder.extractHBaseTableHealthResults(
      event);
    assertEquals(1, results.size());

    HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults table = results.get(0);
    // With three arguments, the first is the failure message, so this compares the parsed table
    // name with SINGLE_RESULT's.
    assertEquals(SINGLE_TABLE_NAME, table.getTableName(), SINGLE_RESULT.getTableName());
    assertEquals(1, table.getRegionResults().size());

    HBaseRegionHealthCanaryEventBuilder.HBaseRegionHealthResult region = table.getRegionResults().get(0);
    assertEquals(SINGLE_REGION_NAME, region.getRegionName());
    assertEquals(SINGLE_REGION_HOST, region.getHostname());
    // A present but empty content field reads back as "", not as null.
    assertEquals(SINGLE_REGION_CONTENT, region.getContent());
  }

  @Test
  public void testDeserializeHBaseRegionHealthCanaryEventMissingFields() {
    Event event = makeEvent(SINGLE_RESULT_JSON_MISSING_FIELDS);
    List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> results = HBaseRegionHealthCanaryEventBuilder.extractHBaseTableHealthResults(
      event);
    assertEquals(1, results.size());

    HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults table = results.get(0);
    assertEquals(SINGLE_TABLE_NAME, table.getTableName(), SINGLE_RESULT.getTableName());
    assertEquals(1, table.getRegionResults().size());

    HBaseRegionHealthCanaryEventBuilder.HBaseRegionHealthResult region = table.getRegionResults().get(0);
    assertEquals(SINGLE_REGION_NAME, region.getRegionName());
    assertEquals(SINGLE_REGION_HOST, region.getHostname());
    // With no content field, the getter returns null instead of an empty string.
    assertNull(region.getContent());
  }

  @Test
  public void testDeserializeHBaseRegionHealthCanaryEventExtraFields() {
    Event event = makeEvent(SINGLE_RESULT_JSON_EXTRA_FIELDS);
    // The unknown "m" field is ignored, and parsing still succeeds with every known field intact.
    List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> results = HBaseRegionHealthCanaryEventBuilder.extractHBaseTableHealthResults(event);
    assertEquals(1, results.size());

    HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults table = results.get(0);
    assertEquals(SINGLE_TABLE_NAME, table.getTableName(), SINGLE_RESULT.getTableName());
    assertEquals(1, table.getRegionResults().size());

    HBaseRegionHealthCanaryEventBuilder.HBaseRegionHealthResult region = table.getRegionResults().get(0);
    assertEquals(SINGLE_REGION_NAME, region.getRegionName());
    assertEquals(SINGLE_REGION_HOST, region.getHostname());
    assertEquals(SINGLE_REGION_CONTENT, region.getContent());
  }

  @Test
  public void testDeserializeHBaseRegionHealthCanaryEventMissingAndExtraFields() {
    Event event = makeEvent(SINGLE_RESULT_JSON_EXTRA_AND_MISSING_FIELDS);
    List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> results = HBaseRegionHealthCanaryEventBuilder.extractHBaseTableHealthResults(event);
    assertEquals(1, results.size());

    HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults table = results.get(0);
    assertEquals(SINGLE_TABLE_NAME, table.getTableName(), SINGLE_RESULT.getTableName());
    assertEquals(1, table.getRegionResults().size());

    HBaseRegionHealthCanaryEventBuilder.HBaseRegionHealthResult region = table.getRegionResults().get(0);
    assertEquals(SINGLE_REGION_NAME, region.getRegionName());
    assertEquals(SINGLE_REGION_HOST, region.getHostname());
    // An unknown field is ignored, and the content field that is absent still reads back as null.
    assertNull(region.getContent());
  }

  @Test
  public void testDeserializeHBaseRegionHealthCanaryEventEmpty() {
    // The empty list is serialized with the same JsonUtil used in production, so the test does not
    // depend on the exact JSON text for an empty array.
    Event event = makeEvent(JsonUtil.valueAsString(
      new ArrayList<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults>(0)));
    List<HBaseRegionHealthCanaryEventBuilder.HBaseTableHealthResults> results = HBaseRegionHealthCanaryEventBuilder.extractHBaseTableHealthResults(event);
    // An empty JSON array yields an empty list, not null.
    assertEquals(0, results.size());
  }
}
