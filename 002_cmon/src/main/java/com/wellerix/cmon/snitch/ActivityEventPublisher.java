/*
 * Turns slow-running and failed activity notifications into events and hands them to the event
 * store publish API. Two fixed attribute maps are built once in the constructor, one per event
 * code. On each notification they are copied and extended with the activity's details before
 * publishing. Publish failures are logged and not rethrown, so observers further up never see
 * them.
 */
package com.wellerix.cmon.snitch;

import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventAttributeMapBuilder;
import com.wellerix.cmf.event.EventCategory;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.SimpleEvent;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.annotations.VisibleForTesting;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Publish activity events to the event store.
 */
public class ActivityEventPublisher implements MonitoredActivitiesObserver {

  static final Logger LOG = LoggerFactory.getLogger(ActivityEventPublisher.class);

  @VisibleForTesting
  static final EventSeverity ACTIVITY_ALERT_SEVERITY = EventSeverity.CRITICAL;

  /**
   * Built once per event code so that every event of that kind shares the same category, service
   * type, code and critical severity.
   */
  private final Map<String, List<String>> slowAttrs;
  private final Map<String, List<String>> failAttrs;
  private final EventStorePublishAPI publishAPI;

  public ActivityEventPublisher(EventStorePublishAPI publishAPI) {
    this.publishAPI = publishAPI;

    this.slowAttrs =
        buildGlobalAttrs(EventCode.EV_MR_ACTIVITY_RUNNING_SLOWLY);
    this.failAttrs =
        buildGlobalAttrs(EventCode.EV_MR_ACTIVITY_FAILED);
  }

  /**
   * Every event is tagged with the service type "MAPREDUCE" and the severity
   * ACTIVITY_ALERT_SEVERITY, whichever activity it came from.
   */
  private Map<String, List<String>> buildGlobalAttrs(EventCode code) {
    return new EventAttributeMapBuilder().
        put(EventAttribute.CATEGORY, EventCategory.ACTIVITY_EVENT.name()).
        put(EventAttribute.SERVICE_TYPE, "MAPREDUCE").
        put(EventAttribute.EVENTCODE, code.name()).
        put(EventAttribute.SEVERITY, ACTIVITY_ALERT_SEVERITY.name()).
        build();
  }

  /**
   * Formats the translated message for code.key with activityString as argument {0}. It then
   * copies globalAttrs into a new builder and adds the activity name, id, message code and
   * service.
   */
  private void sendEvent(String activityString,
      MessageCode code,
      MonitoredActivity activity,
      Map<String, List<String>> globalAttrs) {
    String content = MessageFormat.format(Translator.t(code.key), activityString);

    EventAttributeMapBuilder builder = new EventAttributeMapBuilder(globalAttrs).
        put(EventAttribute.ACTIVITY_NAME, activity.getName()).
        put(EventAttribute.ACTIVITY_ID, activity.getId()).
        put(EventAttribute.MESSAGE_CODES, code.name()).
        put(EventAttribute.SERVICE, activity.getServiceName());

    // USER is added only when the activity has a user, so events from activities without one carry
    // no user attribute.
    if (activity.getUser() != null) {
      builder.put(EventAttribute.USER, activity.getUser());
    }
    Event event = new SimpleEvent(content, new Date(), builder.build());
    // An IOException is logged and dropped, so the event is lost and the caller carries on. Other
    // exceptions are not caught.
    try {
      publishAPI.publishEvent(event);
    } catch (IOException e) {
      LOG.error("EventStore publish API threw an IOException", e);
    }
  }

  /**
   * For example, name "wordcount" and id "job_1" give "wordcount (job_1)".
   */
  private String activityString(MonitoredActivity activity) {
    return activity.getName() + " (" + activity.getId() + ")";
  }

  @Override
  public void activityRunningSlowly(MonitoredActivity activity) {
    sendEvent(activityString(activity), MessageCode.ACTIVITY_RUNNING_SLOWLY,
        activity, slowAttrs);
  }

  @Override
  public void activityFailedUpdate(MonitoredActivity activity) {
    sendEvent(activityString(activity), MessageCode.ACTIVITY_FAILED,
        activity, failAttrs);
  }
}
