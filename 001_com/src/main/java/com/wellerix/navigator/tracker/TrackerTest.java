/*
 * Unit tests for how field values are read from an event, how keys are built from them, and how a
 * tracker decides whether to accept an event based on its key and time. getTestConfig parses a
 * JSON config with a time to live of 5 and two fields, the second of type username. TestObject
 * supplies the field values and event time each test feeds in. testEventTracker calls accept
 * repeatedly on one tracker, so each step depends on the ones before it, and checkTracker runs
 * after the steps.
 */
package com.wellerix.navigator.tracker;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.joda.time.Instant;
import org.junit.Assert;
import org.junit.Test;

public class TrackerTest {

  public static MockTrackerConfig getTestConfig() {
    // The second field is typed username, so testKeyEquality expects two values that differ only
    // in the host part to give equal keys.
    String TRACKER_JSON =
      "{" +
        "  \"timeToLive\" : 5," +
        "  \"fields\" : [" +
        "      { \"type\": \"value\", \"name\" : \"field1\" }," +
        "      { \"type\": \"username\", \"name\" : \"field2\" }" +
        "  ]" +
        "}";

    try {
      ObjectMapper mapper = new ObjectMapper();
      return mapper.readValue(TRACKER_JSON, MockTrackerConfig.class);
    } catch (IOException ioe) {
      // Wrapping the checked IOException lets tests call this without a throws clause.
      throw new RuntimeException(ioe);
    }
  }

  private void checkTracker(EventTracker tracker) {
    // Asserts that the tracker's events and keyOrder collections always have the same size after
    // each step.
    Assert.assertEquals(tracker.events.size(), tracker.keyOrder.size());
  }

  @Test
  public void testEvaluators() {
    FieldEvaluator fe1 = new FieldEvaluator("field1");
    FieldEvaluator fe2 = new FieldEvaluator("field2");
    TestObject to = new TestObject("value1", "value2", 0L);
    Assert.assertEquals("value1", fe1.eval(to));
    Assert.assertEquals("value2", fe2.eval(to));

    UsernameEvaluator ue = new UsernameEvaluator("field1");
    // Each entry maps an input to the expected result: the host part is dropped and the realm
    // kept, so "user/host@realm" gives "user@realm".
    Map<String, String> userMap =
      ImmutableMap.of("user", "user",
          "user/host", "user",
          "user@realm", "user@realm",
          "user/host@realm", "user@realm");
    for (Map.Entry<String, String> entry : userMap.entrySet()) {
      to = new TestObject(entry.getKey(), null, 0L);
      Assert.assertEquals(entry.getValue(), ue.eval(to));
    }
  }

  @Test
  public void testTrackerKey() {
    TestObject to1 = new TestObject("value1", "value2", 0L);
    TestObject to2 = new TestObject("value3", "value4", 0L);
    TestObject to3 = new TestObject("value1", "value2", 0L);
    Assert.assertNotSame(to1, to2);
    Assert.assertNotSame(to1, to3);

    List<FieldEvaluator> evaluators =
        Arrays.asList(new FieldEvaluator("field1"), new FieldEvaluator("field2"));
    TrackerConfig config = new TrackerConfig();
    config.setFields(evaluators);

    TrackerKey key1 = config.createKey(to1);
    TrackerKey key2 = config.createKey(to2);
    TrackerKey key3 = config.createKey(to3);
    Assert.assertEquals(key1, key3);
    Assert.assertEquals(key1.hashCode(), key3.hashCode());
    Assert.assertNotSame(key1, key2);
    Assert.assertNotSame(key1.hashCode(), key2.hashCode());
  }

  @Test
  public void testKeyEquality() {
    MockTrackerConfig config = getTestConfig();
    TestObject to1 = new TestObject("value1", "user1/host1@realm1", 0L);
    TestObject to2 = new TestObject("value1", "user1/host2@realm1", 0L);
    TrackerKey key1 = config.createKey(to1);
    TrackerKey key2 = config.createKey(to2);
    Assert.assertEquals(key1, key2);
    Assert.assertEquals(key1.hashCode(), key2.hashCode());
  }

  @Test
  public void testEventTracker() {
    MockTrackerConfig config = getTestConfig();
    EventTracker tracker = new EventTracker(config, 3);

    TestObject to1 = new TestObject("value1", "user1/host1@realm1", 100L);
    TestObject to2 = new TestObject("value2", "user1/host2@realm1", 100L);
    TestObject to3 = new TestObject("value3", "user1/host1@realm1", 100L);
    Assert.assertTrue(tracker.accept(to1));
    // The same key at the same time, 100, is rejected on each repeat.
    Assert.assertFalse(tracker.accept(to1));
    Assert.assertFalse(tracker.accept(to1));
    Assert.assertTrue(tracker.accept(to2));
    // to3 shares field2 with to1 but has a different field1, so it forms a new key and is
    // accepted.
    Assert.assertTrue(tracker.accept(to3));
    checkTracker(tracker);

    // Shortly after the first event, the same key is rejected.
    to1 = new TestObject("value1", "user1/host1@realm1", 104L);
    // 104 is 4 after the accepted event at 100, below the time to live of 5.
    Assert.assertFalse(tracker.accept(to1));
    checkTracker(tracker);

    // Once the time to live has passed, it is accepted again.
    to1 = new TestObject("value1", "user1/host1@realm1", 105L);
    // 105 is exactly 5 after 100, and the test expects that gap to be accepted.
    Assert.assertTrue(tracker.accept(to1));
    checkTracker(tracker);

    // Not enough time elapsed since last event.
    to1 = new TestObject("value1", "user1/host1@realm1", 108L);
    // 108 is 3 after the event accepted at 105.
    Assert.assertFalse(tracker.accept(to1));
    checkTracker(tracker);

    // Accepted after a longer gap.
    to1 = new TestObject("value1", "user1/host1@realm1", 2000L);
    Assert.assertTrue(tracker.accept(to1));
    checkTracker(tracker);

    // Events with earlier timestamps are rejected.
    to1 = new TestObject("value1", "user1/host1@realm1", 90L);
    // 90, 91 and 99 all fall before the last accepted time of 2000 for this key.
    Assert.assertFalse(tracker.accept(to1));
    checkTracker(tracker);
    to1 = new TestObject("value1", "user1/host1@realm1", 91L);
    Assert.assertFalse(tracker.accept(to1));
    checkTracker(tracker);
    to1 = new TestObject("value1", "user1/host1@realm1", 99L);
    Assert.assertFalse(tracker.accept(to1));
    checkTracker(tracker);

    // Rejected right after the last accepted event, accepted again after a long gap.
    to1 = new TestObject("value1", "user1/host1@realm1", 2001L);
    // 2001 is 1 after 2000; 20001 is far past it and is accepted.
    Assert.assertFalse(tracker.accept(to1));
    checkTracker(tracker);
    to1 = new TestObject("value1", "user1/host1@realm1", 20001L);
    Assert.assertTrue(tracker.accept(to1));
    checkTracker(tracker);
    to1 = new TestObject("value1", "user1/host1@realm1", 101L);
    // After the accept at 20001, an event at 101 is rejected.
    Assert.assertFalse(tracker.accept(to1));
    checkTracker(tracker);

    // Other keys with earlier timestamps are rejected as well.
    to2 = new TestObject("value2", "user1/host2@realm1", 104L);
    to3 = new TestObject("value3", "user1/host1@realm1", 104L);
    // For these keys, 104 is 4 after their accept at 100 and also before the latest accepted time
    // of 20001; the test expects both to be rejected.
    Assert.assertFalse(tracker.accept(to2));
    Assert.assertFalse(tracker.accept(to3));
    checkTracker(tracker);
  }

  /**
   * Holds the two string fields the tests build keys from, plus the event time the tracking test
   * varies.
   */
  public static class TestObject {
    final String field1;
    final String field2;
    final Instant eventTime;

    public TestObject(String field1, String field2, Long eventTime) {
      this.field1 = field1;
      this.field2 = field2;
      // The number is read as milliseconds since the epoch, so the gaps in testEventTracker are
      // millisecond gaps.
      this.eventTime = new Instant(eventTime);
    }

    public String getField1() {
      return field1;
    }

    public String getField2() {
      return field2;
    }

    public Instant getEventTime() {
      return eventTime;
    }
  }

}
