/*
 * Moves health test results between their object form and the JSON strings kept in event
 * attributes, and maps a health summary to an event severity. The extract methods read the list
 * under one attribute name from a health-check event, turning each string into a result and
 * skipping any that fail. generateHealthTestResultsJson does the reverse for the builder. Failures
 * in either direction are logged through a logger wrapped with a 15-minute throttle and do not
 * stop the rest.
 */
package com.wellerix.cmf.event;

import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.enterprise.JsonUtil;
import com.wellerix.enterprise.ThrottlingLogger;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.joda.time.Duration;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HealthEventSerializer
{
  private static final Logger THROTTLED_LOG = new ThrottlingLogger(LoggerFactory.getLogger(HealthEventSerializer.class), Duration.standardMinutes(15L));

  /**
   * Returns the stored changed results, or when none can be read, a single result built from the
   * event's own name, content, first code and severity, marked not suppressed.
   */
  public static List<HealthEvent.HealthEventTestResult> extractHealthEventTestResults(Event event)
  {
    List<HealthEvent.HealthEventTestResult> extractedResults = extractTestResults(event, EventAttribute.HEALTH_TEST_RESULTS.name());

    if (!extractedResults.isEmpty()) {
      return extractedResults;
    }

    // No serialized test results: build a single result from the event itself.
    return Lists.newArrayList(new HealthEvent.HealthEventTestResult[] { new HealthEvent.HealthEventTestResult(EventUtil.getHealthTestName(event), event.getContent(), EventUtil.getFirstCode(event), EventUtil.getSeverity(event), false) });
  }

  private static List<HealthEvent.HealthEventTestResult> extractTestResults(Event event, String testResultCollectionName)
  {
    Preconditions.checkNotNull(event);
    // Non-health events always give an empty list, which also sends extractHealthEventTestResults
    // to its fallback.
    if (!EventUtil.isHealthCheckEvent(event)) {
      return Collections.emptyList();
    }

    Map<String, List<String>> attrs = event.getAttributes();
    List<String> jsonHealthTestResults = attrs.get(testResultCollectionName);
    if (jsonHealthTestResults != null) {
      List<HealthEvent.HealthEventTestResult> testResults = Lists.newArrayListWithCapacity(jsonHealthTestResults.size());
      // A string that fails to parse is logged and dropped, so the returned list can be shorter
      // than the stored one.
      for (String jsonHealthTestResult : jsonHealthTestResults) {
        try {
          HealthEvent.HealthEventTestResult testResult = JsonUtil.valueFromString(HealthEvent.HealthEventTestResult.class, jsonHealthTestResult);

          testResults.add(testResult);
        } catch (JsonUtil.JsonRuntimeException e) {
          THROTTLED_LOG.error("Error deserializing JSON health test result: '{}'", jsonHealthTestResult, e);
        }
      }

      return testResults;
    }
    return Collections.emptyList();
  }

  public static List<HealthEvent.HealthEventTestResult> extractPreviousTestResults(Event event)
  {
    return extractTestResults(event, EventAttribute.PREVIOUS_COMPLETE_HEALTH_TEST_RESULTS.name());
  }

  public static List<HealthEvent.HealthEventTestResult> extractCurrentTestResults(Event event) {
    return extractTestResults(event, EventAttribute.CURRENT_COMPLETE_HEALTH_TEST_RESULTS.name());
  }

  /**
   * Results that cannot be written are logged and left out, so the output may have fewer entries
   * than the input.
   */
  public static List<String> generateHealthTestResultsJson(List<HealthEvent.HealthEventTestResult> healthTestResults)
  {
    List<String> result = Lists.newArrayList();
    for (HealthEvent.HealthEventTestResult testResult : healthTestResults) {
      try {
        result.add(JsonUtil.valueAsString(testResult));
      } catch (JsonUtil.JsonRuntimeException e) {
        THROTTLED_LOG.error("Could not serialize test result: {}", testResult.toString());
      }
    }

    return result;
  }

  /**
   * RED maps to CRITICAL and YELLOW to IMPORTANT; every other summary gives INFORMATIONAL.
   */
  public static EventSeverity healthSummaryToSeverity(HealthTestResult.Summary summary)
  {
    switch (summary) {
    case RED:
      return EventSeverity.CRITICAL;
    case YELLOW:
      return EventSeverity.IMPORTANT;
    }
    return EventSeverity.INFORMATIONAL;
  }
}
