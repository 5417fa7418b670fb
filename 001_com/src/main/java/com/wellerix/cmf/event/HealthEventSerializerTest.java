/*
 * Exercises HealthEventSerializer in both directions: one result is written to JSON and compared
 * character for character, and health-check events are parsed back into HealthEventTestResult
 * lists. Events are built two ways: makeEvent stores a JSON object string under
 * HEALTH_TEST_RESULTS, while makeOldEvent spreads name, code and severity over separate attributes
 * and leaves that key out. Every parse test expects exactly one result and runs commonChecks on
 * it, then checks event code and content according to which keys the input held. The fixed JSON
 * strings vary their key sets to show which fields survive missing, extra or misspelled keys.
 */
package com.wellerix.cmf.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wellerix.cmf.event.HealthEvent.HealthEventTestResult;
import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import org.junit.Test;

public class HealthEventSerializerTest {

  private static final String SINGLE_TEST_NAME = "A_SINGLE_TEST";

  /**
   * Reference result every test compares against; its content is the empty string, which the
   * old-event tests also use as the event body and expect back unchanged.
   */
  private static final HealthEventTestResult SINGLE_RESULT =
      new HealthEventTestResult(SINGLE_TEST_NAME, "",
          EventCode.EV_ROLE_HEALTH_CHECK_GOOD, EventSeverity.INFORMATIONAL, false);

  /**
   * Expected serializer output for SINGLE_RESULT; the comparison is exact string equality, so the
   * key order (content, testName, eventCode, severity, suppressed) and the absence of whitespace
   * are part of what is checked.
   */
  private static final String SINGLE_RESULT_JSON = "{\"content\":\"\","
      + "\"testName\":\"A_SINGLE_TEST\",\""
      + "eventCode\":\"EV_ROLE_HEALTH_CHECK_GOOD\",\"severity\":\"INFORMA"
      + "TIONAL\",\"suppressed\":false}";

  /**
   * Has no content or suppressed key but adds messageCodes, so a parse is expected to keep name,
   * code and severity and leave content null.
   */
  private static final String SINGLE_RESULT_JSON_MISSING_FIELDS =
      "{\"eventCode\":\"EV_ROLE_HEALTH_CHEC"
          + "K_GOOD\",\"messageCodes\":[\"HEALTH_TEST_ACTIVE_MASTER_ROLE_GREEN_RESULT\","
          + "\"HEALTH_TEST_ROLE_HEALTH_GOOD_RUNNING_RESULT" + "\"],\"severity\":\"INFORMATIONAL\",\"testName\":\"A_SINGLE_"
          + "TEST\"}";

  /**
   * Misspells the content, eventCode and messageCodes keys; only severity and testName match, so
   * the parse test expects a null event code and null content while the unknown keys must not stop
   * parsing.
   */
  private static final String SINGLE_RESULT_JSON_EXTRA_AND_MISSING_FIELDS =
      "{\"toncent\":\"\",\"ventiCode\":\"EV_ROLE_HEALTH_CHEC"
          + "K_GOOD\",\"messageCodez\":[\"HEALTH_TEST_ACTIVE_MASTER_ROLE_GREEN_RESULT\""
          + ",\"HEALTH_TEST_ROLE_HEALTH_GOOD_RUNNING_RESULT" + "\"],\"severity\":\"INFORMATIONAL\",\"testName\":\"A_SINGLE_"
          + "TEST\"}";

  /**
   * Carries every result key plus messageCodes and an unrelated fooBarBAZ key, with a space before
   * it, to show unknown keys are ignored rather than rejected.
   */
  private static final String SINGLE_RESULT_JSON_EXTRA_FIELDS =
      "{\"content\":\"\",\"eventCode\":\"EV_ROLE_HEALTH_CHEC"
          + "K_GOOD\",\"messageCodes\":[\"HEALTH_TEST_ACTIVE_MASTER_ROLE_GREEN_RESULT\""
          + ",\"HEALTH_TEST_ROLE_HEALTH_GOOD_RUNNING_RESULT" + "\"],\"severity\":\"INFORMATIONAL\",\"testName\":\""
          + "A_SINGLE_" + "TEST\", \"fooBarBAZ\":\"quux\"}";

  @Test
  public void testSerializeHealthTestResults() {
    // mostly this is a small consistency checking sanity check
    List<String> jsons = HealthEventSerializer.generateHealthTestResultsJson(
        Lists.newArrayList(SINGLE_RESULT));
    // A one-element input list must yield exactly one JSON string.
    assertEquals(1, jsons.size());
    assertEquals(jsons.get(0), SINGLE_RESULT_JSON);
  }

  @Test
  public void testDeserializeNonHealthEvent() {
    // An ACTIVITY_EVENT has no health-test attributes; the only expectation is a non-null return,
    // not any particular size.
    Event testEvent = new SimpleEvent(
        "",
        new Date(), new EventAttributeMapBuilder().put(
            EventAttribute.CATEGORY, EventCategory.ACTIVITY_EVENT.name())
            .build());
    // Here we are basically just testing that we don't blow up deserializing
    // non
    // HEALTH_CHECK Events. Not much to do except ensure we get something back.
    assertTrue(null != HealthEventSerializer
        .extractHealthEventTestResults(testEvent));
  }

  /**
   * Make an HE_HEALTH_CHECK like event. This has no messageCode field.
   */
  private Event makeEvent(String resultsJson) {
    // Only CATEGORY and HEALTH_TEST_RESULTS are set and the content is empty, so the event code
    // and content the tests expect can only come from resultsJson.
    return new SimpleEvent("", new Date(),
        new EventAttributeMapBuilder()
            .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name())
            .put(EventAttribute.HEALTH_TEST_RESULTS, resultsJson).build());
  }

  /**
   * Severity and test name sit under correctly spelled keys in every fixture and in every old
   * event, so they are checked in all parse tests; event code and content vary and are checked
   * separately by each test.
   */
  private void commonChecks(HealthEventTestResult parsed) {
    assertEquals(parsed.getSeverity(), SINGLE_RESULT.getSeverity());
    assertEquals(parsed.getTestName(), SINGLE_RESULT.getTestName());
  }

  @Test
  public void testDeserializeNewHealthEvent() {
    Event e = makeEvent(SINGLE_RESULT_JSON);
    List<HealthEventTestResult> parsedResults =
        HealthEventSerializer.extractHealthEventTestResults(e);
    // One JSON object in the attribute should give exactly one result.
    assertTrue(parsedResults.size() == 1);
    HealthEventTestResult parsed = parsedResults.get(0);

    commonChecks(parsed);
    assertEquals(parsed.getEventCode(), SINGLE_RESULT.getEventCode());
    // Both sides are the empty string here, since SINGLE_RESULT_JSON carries content "".
    assertEquals(parsed.getContent(), SINGLE_RESULT.getContent());
  }

  @Test
  public void testDeserializeNewHealthEventMissingFields() {
    Event e = makeEvent(SINGLE_RESULT_JSON_MISSING_FIELDS);
    List<HealthEventTestResult> parsedResults =
        HealthEventSerializer.extractHealthEventTestResults(e);
    assertTrue(parsedResults.size() == 1);
    HealthEventTestResult parsed = parsedResults.get(0);

    commonChecks(parsed);
    assertEquals(parsed.getEventCode(), SINGLE_RESULT.getEventCode());
    // No content key was present, so the field is expected to stay null rather than become the
    // empty string.
    assertNull(parsed.getContent());
  }

  @Test
  public void testDeserializeNewHealthEventMissingHealthSummaryFields() {
    // Uses the fixture without content and suppressed keys; messageCodes, which is not a field of
    // the result, is expected not to change the outcome.
    Event e = makeEvent(SINGLE_RESULT_JSON_MISSING_FIELDS);
    List<HealthEventTestResult> parsedResults =
        HealthEventSerializer.extractHealthEventTestResults(e);
    assertTrue(parsedResults.size() == 1);
    HealthEventTestResult parsed = parsedResults.get(0);

    commonChecks(parsed);
    assertEquals(parsed.getEventCode(), SINGLE_RESULT.getEventCode());
    assertNull(parsed.getContent());
  }

  @Test
  public void testDeserializeNewHealthEventExtraFields() {
    Event e = makeEvent(SINGLE_RESULT_JSON_EXTRA_FIELDS);
    List<HealthEventTestResult> parsedResults = HealthEventSerializer
        .extractHealthEventTestResults(e);
    assertTrue(parsedResults.size() == 1);
    HealthEventTestResult parsed = parsedResults.get(0);

    commonChecks(parsed);
    assertEquals(parsed.getEventCode(), SINGLE_RESULT.getEventCode());
    // fooBarBAZ and messageCodes must not disturb the matching keys, so content comes back as the
    // empty string.
    assertEquals(parsed.getContent(), SINGLE_RESULT.getContent());
  }

  @Test
  public void testDeserializeNewHealthEventExtraAndMissingFields() {
    Event e = makeEvent(SINGLE_RESULT_JSON_EXTRA_AND_MISSING_FIELDS);
    List<HealthEventTestResult> parsedResults = HealthEventSerializer
        .extractHealthEventTestResults(e);
    assertTrue(parsedResults.size() == 1);
    HealthEventTestResult parsed = parsedResults.get(0);

    commonChecks(parsed);
    // ventiCode does not match eventCode, so no code is recovered even though its value is a valid
    // event code name.
    assertNull(parsed.getEventCode());
    assertNull(parsed.getContent());
  }

  /**
   * Builds an event with the result spread across separate attributes and no HEALTH_TEST_RESULTS
   * key; missingMessageCodes drops the MESSAGE_CODES list and addSomeExtra adds an attribute under
   * an unrecognised key. The event content is SINGLE_RESULT's empty content, which the old-event
   * tests expect back as the result content.
   */
  private Event makeOldEvent(boolean missingMessageCodes, boolean addSomeExtra) {
    EventAttributeMapBuilder eamb =
        new EventAttributeMapBuilder()
            .put(EventAttribute.HEALTH_TEST_NAME, SINGLE_RESULT.getTestName())
            .put(EventAttribute.EVENTCODE, SINGLE_RESULT.getEventCode())
            .put(EventAttribute.SEVERITY, SINGLE_RESULT.getSeverity())
            .put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name());
    // note this is an old event so there is no HEALTH_TEST_RESULTS
    List<String> messageCodes =
        Lists.newArrayList("HEALTH_TEST_ACTIVE_MASTER_ROLE_GREEN_RESULT",
            "HEALTH_TEST_ROLE_HEALTH_GOOD_RUNNING_RESULT");
    if (!missingMessageCodes) {
      eamb.put(EventAttribute.MESSAGE_CODES, messageCodes);
    }
    if (addSomeExtra) {
      // A plain-string key outside the EventAttribute constants, which the parse is expected to
      // tolerate.
      eamb.put("RANDOM_OTHER_THING", "SOME_RANDOM_VALUE");
    }

    return new SimpleEvent(SINGLE_RESULT.getContent(), new Date(),
        eamb.build());
  }

  @Test
  public void testDeserializeOldHealthEvent() {
    // Flags (false, false) give the baseline old event: message codes present, no extra attribute.
    Event e = makeOldEvent(false, false);
    List<HealthEventTestResult> parsedResults =
        HealthEventSerializer.extractHealthEventTestResults(e);
    assertTrue(parsedResults.size() == 1);
    HealthEventTestResult parsed = parsedResults.get(0);

    commonChecks(parsed);
    assertEquals(parsed.getContent(), SINGLE_RESULT.getContent());
    assertEquals(parsed.getEventCode(), SINGLE_RESULT.getEventCode());
  }

  @Test
  public void testDeserializeOldHealthEventMissingFields() {
    // Without MESSAGE_CODES the result is still expected to carry the same content and event code,
    // so neither field depends on that list.
    Event e = makeOldEvent(true, false);
    List<HealthEventTestResult> parsedResults =
        HealthEventSerializer.extractHealthEventTestResults(e);
    assertTrue(parsedResults.size() == 1);
    HealthEventTestResult parsed = parsedResults.get(0);

    commonChecks(parsed);
    assertEquals(parsed.getContent(), SINGLE_RESULT.getContent());
    assertEquals(parsed.getEventCode(), SINGLE_RESULT.getEventCode());
  }

  @Test
  public void testDeserializeOldHealthEventExtraFields() {
    Event e = makeOldEvent(false, true);
    List<HealthEventTestResult> parsedResults =
        HealthEventSerializer.extractHealthEventTestResults(e);
    assertTrue(parsedResults.size() == 1);
    HealthEventTestResult parsed = parsedResults.get(0);

    commonChecks(parsed);
    assertEquals(parsed.getContent(), SINGLE_RESULT.getContent());
    assertEquals(parsed.getEventCode(), SINGLE_RESULT.getEventCode());
  }

  @Test
  public void testDeserializeOldHealthEventExtraAndMissingFields() {
    // Both variations together; the expectations are identical to the baseline.
    Event e = makeOldEvent(true, true);
    List<HealthEventTestResult> parsedResults =
        HealthEventSerializer.extractHealthEventTestResults(e);
    assertTrue(parsedResults.size() == 1);
    HealthEventTestResult parsed = parsedResults.get(0);

    commonChecks(parsed);
    assertEquals(parsed.getContent(), SINGLE_RESULT.getContent());
    assertEquals(parsed.getEventCode(), SINGLE_RESULT.getEventCode());
  }
}
