/*
 * Runs ActivityEventPublisher against an in-memory EventStorePublishAPI and checks the events it
 * produces for one activity. testBase reports a slow run, marks the activity FAILED, reports the
 * failure, and then waits on the mock's latch before reading what was published. Both tests run
 * the same sequence and differ only in the flag passed to newActivity.
 */
package com.wellerix.cmon.snitch;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmon.domain.ActivityStatus;
import com.google.common.collect.Lists;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Test class for {@link com.wellerix.cmon.snitch.ActivityEventPublisher}
 */
public class TestActivityEventPublisher {

  static final Logger LOG = LoggerFactory.getLogger(TestActivityEventPublisher.class);

  static final String MR_SERVICE_NAME = "mapreduce1";
  static final String USER = "user";

  /**
   * Records each published event in order and counts down a latch, so the test can wait for a set
   * number of events; publishEvent always reports success.
   */
  private class MockEventPublisher implements EventStorePublishAPI {
    private final List<Event> events = Lists.newArrayList();
    private final CountDownLatch latch;

    MockEventPublisher(int expectedEvents) {
      latch = new CountDownLatch(expectedEvents);
    }

    @Override
    public boolean publishEvent(Event event) throws IOException {
      LOG.info("Publishing event: " + event);
      latch.countDown();
      events.add(event);
      return true;
    }

    public void closePublishAPI() throws IOException {
      // do nothing
    }

    private boolean allEventsProcessed() throws InterruptedException {
      // Returns false if fewer than the expected events arrive within 20 seconds.
      return latch.await(20, TimeUnit.SECONDS);
    }

    private List<Event> getEvents() {
      return events;
    }
  }

  private MonitoredActivity newActivity(boolean throwException) {
    // The flag's text, true or false, is passed as the activity name.
    return new MonitoredActivity(new LoggingObserver(), String.valueOf(throwException),
        UUID.randomUUID().toString(), MR_SERVICE_NAME, true, USER);
  }

  private void checkGlobalAttrs(MonitoredActivity activity, Event event) {
    Assert.assertEquals("Incorrect activity name",
        activity.getName(),
        EventUtil.getActivityName(event));
    Assert.assertEquals("Incorrect activity id",
        activity.getId(),
        EventUtil.getActivityId(event));
    Assert.assertEquals("Incorrect category",
        EventCategory.ACTIVITY_EVENT,
        EventUtil.getCategory(event));
    // The activity's service, mapreduce1, is expected to map to service type MAPREDUCE.
    Assert.assertEquals("Incorrect service type",
        "MAPREDUCE",
        EventUtil.getServiceType(event));
    Assert.assertEquals("Incorrect severity",
        ActivityEventPublisher.ACTIVITY_ALERT_SEVERITY,
        EventUtil.getSeverity(event));
  }

  /**
   * Only the first code on the event is checked.
   */
  private void checkCode(EventCode code, Event event) {
    Assert.assertEquals("Correct code",
        code,
        EventUtil.getFirstCode(event));
  }

  private void checkSlowEvent(MonitoredActivity activity, Event event) {
    checkGlobalAttrs(activity, event);
    checkCode(EventCode.EV_MR_ACTIVITY_RUNNING_SLOWLY, event);
  }

  private void checkFailEvent(MonitoredActivity activity, Event event) {
    checkGlobalAttrs(activity, event);
    checkCode(EventCode.EV_MR_ACTIVITY_FAILED, event);
  }

  private void testBase(boolean throwException) throws InterruptedException, IllegalActivityStateException {
    MonitoredActivity activity = newActivity(throwException);
    // Two events are expected: one slow notice and one failure notice.
    MockEventPublisher eventStore = new MockEventPublisher(2);
    ActivityEventPublisher publisher = new ActivityEventPublisher(eventStore);
    publisher.activityRunningSlowly(activity);
    // The activity is moved to FAILED before the failure notice is published.
    activity.processActivityStatus(new MonitoredActivityUpdate(activity, ActivityStatus.FAILED));
    publisher.activityFailedUpdate(activity);
    // Waiting on the latch first means both events are recorded before the list is read.
    Assert.assertTrue("All events processed", eventStore.allEventsProcessed());
    List<Event> publishedEvents = eventStore.getEvents();
    Assert.assertEquals("Event published", 2, publishedEvents.size());
    // Events must arrive in call order, with the slow notice first and the failure second.
    checkSlowEvent(activity, publishedEvents.get(0));
    checkFailEvent(activity, publishedEvents.get(1));
  }

  @Test
  public void sendEventNoException() throws InterruptedException, IllegalActivityStateException {
    testBase(false);
  }

  @Test
  public void sendEventWithIOException() throws InterruptedException, IllegalActivityStateException {
    testBase(true);
  }

}
