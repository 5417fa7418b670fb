/*
 * Carries one health-check event: its content, timestamp and attribute map, plus three lists of
 * per-test results (changed, previous complete and current complete) and the previous and current
 * overall health summaries. The nested Builder gathers these in any order: raw test results are
 * turned into translated text, a subject-specific event code and a severity, while changed results
 * also raise the event's severity and fill the de-duplicated event-code list. build() checks that
 * content, timestamp and at least one changed result are present. It then writes everything,
 * including JSON forms of the three lists made by HealthEventSerializer, into the attribute map
 * before creating the event.
 */
package com.wellerix.cmf.event;

import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.HealthTestSubject;
import com.wellerix.enterprise.MessageCode;
import com.wellerix.enterprise.Translator;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.annotate.JsonProperty;
import org.codehaus.jackson.annotate.JsonPropertyOrder;

public class HealthEvent extends SimpleEvent {
  /**
   * Each of these three maps gives, for one subject type, the event code for each of the five
   * summaries GREEN, YELLOW, RED, DISABLED and NOT_AVAIL.
   */
  private static final ImmutableMap<Summary, EventCode> ROLE_CHECK_EVENT_CODES = ImmutableMap.of(Summary.GREEN, EventCode.EV_ROLE_HEALTH_CHECK_GOOD, Summary.YELLOW, EventCode.EV_ROLE_HEALTH_CHECK_CONCERNING, Summary.RED, EventCode.EV_ROLE_HEALTH_CHECK_BAD, Summary.DISABLED, EventCode.EV_ROLE_HEALTH_CHECK_DISABLED, Summary.NOT_AVAIL, EventCode.EV_ROLE_HEALTH_CHECK_UNKNOWN);

  private static final ImmutableMap<Summary, EventCode> SERVICE_CHECK_EVENT_CODES = ImmutableMap.of(Summary.GREEN, EventCode.EV_SERVICE_HEALTH_CHECK_GOOD, Summary.YELLOW, EventCode.EV_SERVICE_HEALTH_CHECK_CONCERNING, Summary.RED, EventCode.EV_SERVICE_HEALTH_CHECK_BAD, Summary.DISABLED, EventCode.EV_SERVICE_HEALTH_CHECK_DISABLED, Summary.NOT_AVAIL, EventCode.EV_SERVICE_HEALTH_CHECK_UNKNOWN);

  private static final ImmutableMap<Summary, EventCode> HOST_CHECK_EVENT_CODES = ImmutableMap.of(Summary.GREEN, EventCode.EV_HOST_HEALTH_CHECK_GOOD, Summary.YELLOW, EventCode.EV_HOST_HEALTH_CHECK_CONCERNING, Summary.RED, EventCode.EV_HOST_HEALTH_CHECK_BAD, Summary.DISABLED, EventCode.EV_HOST_HEALTH_CHECK_DISABLED, Summary.NOT_AVAIL, EventCode.EV_HOST_HEALTH_CHECK_UNKNOWN);

  /**
   * Message keys for the headline of each result; the test descriptor is passed to the translation
   * as its argument.
   */
  private static final ImmutableMap<Summary, MessageCode> HEALTH_CHECK_MESSAGE_CODES = ImmutableMap.of(Summary.GREEN, MessageCode.HEALTH_TEST_GOOD, Summary.YELLOW, MessageCode.HEALTH_TEST_CONCERNING, Summary.RED, MessageCode.HEALTH_TEST_BAD, Summary.DISABLED, MessageCode.HEALTH_TEST_DISABLED, Summary.NOT_AVAIL, MessageCode.HEALTH_TEST_UNKNOWN);

  /**
   * Attribute names under which addChangesInfo stores how many changed results fell into each
   * summary.
   */
  static final ImmutableMap<Summary, EventAttribute> TEST_RESULT_COUNT_ATTRIBUTES = ImmutableMap.of(Summary.GREEN, EventAttribute.GOOD_TEST_RESULTS, Summary.YELLOW, EventAttribute.CONCERNING_TEST_RESULTS, Summary.RED, EventAttribute.BAD_TEST_RESULTS, Summary.DISABLED, EventAttribute.DISABLED_TEST_RESULTS, Summary.NOT_AVAIL, EventAttribute.UNKNOWN_TEST_RESULTS);

  /**
   * Checks the subject type as role first, then service, then host, so a type that answered true
   * to more than one would get the role code; a type matching none throws.
   */
  private static EventCode getCheckEventCode(HealthTestSubject subject, Summary newSummary)
  {
    if (subject.getSubjectType().isRoleSubjectType()) {
      return ROLE_CHECK_EVENT_CODES.get(newSummary);
    }
    if (subject.getSubjectType().isServiceSubjectType()) {
      return SERVICE_CHECK_EVENT_CODES.get(newSummary);
    }
    if (subject.getSubjectType().isHostSubjectType()) {
      return HOST_CHECK_EVENT_CODES.get(newSummary);
    }

    throw new IllegalArgumentException("No check event code associated with " + subject.getSubjectType());
  }

  /**
   * Order in which per-summary counts appear in multi-change content, worst first, e.g. reds are
   * listed before yellows.
   */
  private static final ImmutableList<Summary> TEST_CHANGE_SUMMARIES_ORDER = ImmutableList.of(Summary.RED, Summary.YELLOW, Summary.GREEN, Summary.DISABLED, Summary.NOT_AVAIL, Summary.HISTORY_NOT_AVAIL);

  private final List<HealthEventTestResult> currentCompleteResults;
  private final Summary currentHealthSummary;
  private final List<HealthEventTestResult> previousCompleteResults;
  private final Summary previousHealthSummary;
  private final List<HealthEventTestResult> changedResults;

  /**
   * Rejects null for all five result arguments, then keeps the given lists themselves rather than
   * copies.
   */
  public HealthEvent(String content, Date timestamp, Map<String, List<String>> attributes, List<HealthEventTestResult> currentCompleteResults, HealthTestResult.Summary currentHealthSummary, List<HealthEventTestResult> previousCompleteResults, HealthTestResult.Summary previousHealthSummary, List<HealthEventTestResult> changedResults)
  {
    super(content, timestamp, attributes);
    Preconditions.checkNotNull(currentCompleteResults);
    Preconditions.checkNotNull(currentHealthSummary);
    Preconditions.checkNotNull(previousCompleteResults);
    Preconditions.checkNotNull(previousHealthSummary);
    Preconditions.checkNotNull(changedResults);
    this.currentCompleteResults = currentCompleteResults;
    this.currentHealthSummary = currentHealthSummary;
    this.previousCompleteResults = previousCompleteResults;
    this.previousHealthSummary = previousHealthSummary;
    this.changedResults = changedResults;
  }

  public List<HealthEventTestResult> getCurrentCompleteResults()
  {
    return this.currentCompleteResults;
  }

  public HealthTestResult.Summary getCurrentHealthSummary() {
    return this.currentHealthSummary;
  }

  public List<HealthEventTestResult> getPreviousCompleteResults() {
    return this.previousCompleteResults;
  }

  public HealthTestResult.Summary getPreviousHealthSummary() {
    return this.previousHealthSummary;
  }

  public List<HealthEventTestResult> getChangedResults()
  {
    return this.changedResults;
  }

  /**
   * One test's outcome as stored in event attributes as JSON; enum values are held as their names
   * so the JSON stays plain strings, and unknown JSON fields are ignored when reading.
   */
  @JsonPropertyOrder({"content", "testName", "eventCode", "severity", "suppressed"})
  @JsonIgnoreProperties(ignoreUnknown=true)
  public static class HealthEventTestResult {

    @JsonProperty
    private String testName;

    @JsonProperty
    private String content;

    @JsonProperty
    private String eventCode;

    @JsonProperty
    private String severity;

    @JsonProperty
    private boolean suppressed;

    // No-argument form lets the JSON reader create an instance and fill the annotated fields.
    public HealthEventTestResult()
    {
    }

    public HealthEventTestResult(String testName, String content, String eventCode, String severity, boolean suppressed)
    {
      this.testName = testName;
      this.content = content;
      this.eventCode = eventCode;
      this.severity = severity;
      this.suppressed = suppressed;
    }

    // Either enum may be null, in which case the stored name is null as well.
    public HealthEventTestResult(String testName, String content, EventCode eventCode, EventSeverity severity, boolean suppressed)
    {
      this(testName, content, eventCode == null ? null : eventCode.name(), severity == null ? null : severity.name(), suppressed);
    }

    public String getTestName()
    {
      return this.testName;
    }

    public String getContent()
    {
      return this.content;
    }

    public String getEventCode()
    {
      return this.eventCode;
    }

    public String getSeverity()
    {
      return this.severity;
    }

    public boolean isSuppressed() {
      return this.suppressed;
    }

    // Used in the serializer's error log when a result cannot be written as JSON.
    @Override
    public String toString()
    {
      StringBuilder builder = new StringBuilder();
      builder.append("Name: ");
      builder.append(this.testName);
      builder.append(", Content: ");
      builder.append(this.content);
      builder.append(", Event code: ");
      builder.append(this.eventCode);
      builder.append(", Severity: ");
      builder.append(this.severity);
      builder.append(", Suppressed: ");
      builder.append(this.suppressed);
      return builder.toString();
    }
  }

  /**
   * Collects results from several calls; build() hands its own map and lists to the new event, so
   * calls after build() would also change what that event holds.
   */
  public static class Builder
  {
    private Date timestamp;
    private final Map<String, List<String>> attributes = Maps.newHashMap();
    private String content;
    /**
     * Starts at INFORMATIONAL and only rises through setSeverity.
     */
    private EventSeverity healthEventSeverity = EventSeverity.INFORMATIONAL;
    /**
     * Event codes in the order first seen, each kept once; this becomes the EVENTCODE attribute.
     */
    private final List<String> changedHealthResultsEventCodes = Lists.newArrayList();
    private List<HealthEvent.HealthEventTestResult> healthTestChangedResults = Lists.newArrayList();
    private List<HealthEvent.HealthEventTestResult> healthTestPreviousResults = Lists.newArrayList();

    /**
     * Both summaries stay NOT_AVAIL unless a setter or an add call with results supplies one.
     */
    private HealthTestResult.Summary healthTestPreviousSummary = HealthTestResult.Summary.NOT_AVAIL;
    private List<HealthEvent.HealthEventTestResult> healthTestCurrentResults = Lists.newArrayList();

    private HealthTestResult.Summary healthTestCurrentSummary = HealthTestResult.Summary.NOT_AVAIL;

    public HealthEvent.Builder setTimestamp(Date timestamp)
    {
      this.timestamp = timestamp;
      return this;
    }

    /**
     * Takes milliseconds since the epoch.
     */
    public HealthEvent.Builder setTimestamp(long timestamp) {
      this.timestamp = new Date(timestamp);
      return this;
    }

    public HealthEvent.Builder setContent(String content) {
      this.content = content;
      return this;
    }

    public HealthEvent.Builder setPreviousHealthSummary(HealthTestResult.Summary summary) {
      this.healthTestPreviousSummary = summary;
      return this;
    }

    public HealthEvent.Builder setCurrentHealthSummary(HealthTestResult.Summary summary) {
      this.healthTestCurrentSummary = summary;
      return this;
    }

    // Raises the event severity; it never drops back to a lower level.
    private void setSeverity(EventSeverity severity)
    {
      // Only CRITICAL and IMPORTANT change anything; any other severity leaves the level as it is,
      // e.g. IMPORTANT then INFORMATIONAL stays IMPORTANT.
      switch (severity) {
      case CRITICAL:
        this.healthEventSeverity = EventSeverity.CRITICAL;
        break;
      case IMPORTANT:
        if (this.healthEventSeverity != EventSeverity.CRITICAL) {
          this.healthEventSeverity = EventSeverity.IMPORTANT;
        }
        break;
      }
    }

    public HealthEvent.Builder put(EventAttribute attributeKey, String attributeValue)
    {
      // Wraps the value in a one-element fixed-size list and replaces any earlier values under the
      // same key.
      this.attributes.put(attributeKey.name(), java.util.Arrays.asList(new String[] { attributeValue }));

      return this;
    }

    public HealthEvent.Builder put(EventAttribute attributeKey, List<String> attributeValues) {
      // Stores the caller's list itself, replacing any earlier values for the key.
      this.attributes.put(attributeKey.name(), attributeValues);
      return this;
    }

    /**
     * Adds a changed result directly, without translation; eventCode may be null, and then nothing
     * is added to the event-code list.
     */
    @VisibleForTesting
    public HealthEvent.Builder addChangedTestResult(String testName, String content, EventCode eventCode, EventSeverity severity, Summary summary, boolean suppressed)
    {
      Preconditions.checkNotNull(testName);
      Preconditions.checkNotNull(content);
      Preconditions.checkNotNull(severity);
      Preconditions.checkNotNull(summary);
      String eventCodeString = eventCode == null ? null : eventCode.name();
      if ((eventCodeString != null) && (!this.changedHealthResultsEventCodes.contains(eventCodeString))) {
        this.changedHealthResultsEventCodes.add(eventCodeString);
      }
      this.healthTestChangedResults.add(new HealthEvent.HealthEventTestResult(testName, content, eventCodeString, severity.name(), suppressed));

      // Suppressed results are recorded but never raise the event severity.
      if (!suppressed) {
        setSeverity(severity);
      }
      return this;
    }

    /**
     * Appends one previous result directly; it affects neither severity nor the event-code list.
     */
    @VisibleForTesting
    public HealthEvent.Builder addPreviousTestResult(String testName, String content, EventCode eventCode, EventSeverity severity, boolean suppressed)
    {
      Preconditions.checkNotNull(testName);
      Preconditions.checkNotNull(content);
      Preconditions.checkNotNull(severity);
      this.healthTestPreviousResults.add(new HealthEvent.HealthEventTestResult(testName, content, eventCode == null ? null : eventCode.name(), severity.name(), suppressed));

      return this;
    }

    /**
     * Converts each raw result into a stored one and appends it to the target list, so repeated
     * calls add to what is already there.
     */
    private void addTestResults(HealthTestSubject subject, List<HealthTestResult> incomingTestResults, List<HealthEvent.HealthEventTestResult> targetTestResults)
    {
      Preconditions.checkNotNull(subject);
      Preconditions.checkNotNull(incomingTestResults);
      Preconditions.checkNotNull(targetTestResults);
      for (HealthTestResult result : incomingTestResults) {
        HealthTestDescriptor descriptor = result.getTestDescriptor();
        Summary summary = result.getTestSummary();
        String explanation = result.getTestResultExplanation();
        MessageCode messageCode = HealthEvent.HEALTH_CHECK_MESSAGE_CODES.get(summary);

        StringBuilder eventStringBuilder = new StringBuilder();
        // Content reads as translated headline, a space, then the test's explanation, e.g. a RED
        // test gives the HEALTH_TEST_BAD text followed by its explanation.
        eventStringBuilder.append(Translator.t(messageCode.key, new Object[] { descriptor }));
        eventStringBuilder.append(" ");
        eventStringBuilder.append(explanation);
        // A suppressed result gets the translated suppression note appended to its text.
        if (result.isSuppressed()) {
          eventStringBuilder.append(" ");
          eventStringBuilder.append(Translator.t("health.event.test.suppressed", new Object[0]));
        }
        EventCode eventCode = HealthEvent.getCheckEventCode(subject, summary);
        EventSeverity severity = HealthEventSerializer.healthSummaryToSeverity(summary);
        String uniqueTestName = descriptor.getUniqueName();

        // The severity follows the summary through healthSummaryToSeverity, and the test is named
        // by the descriptor's unique name.
        targetTestResults.add(new HealthEvent.HealthEventTestResult(uniqueTestName, eventStringBuilder.toString(), eventCode.name(), severity.name(), result.isSuppressed()));
      }
    }

    /**
     * Unlike the current-results call, a null list or null summary is silently ignored here,
     * leaving earlier previous data untouched.
     */
    public HealthEvent.Builder addPreviousTestResults(HealthTestSubject subject, List<HealthTestResult> incomingTestResults, Summary summary)
    {
      Preconditions.checkNotNull(subject);

      if (incomingTestResults == null) {
        return this;
      }

      if (summary == null) {
        return this;
      }

      // The summary is only updated when results were accepted.
      addTestResults(subject, incomingTestResults, this.healthTestPreviousResults);
      this.healthTestPreviousSummary = summary;
      return this;
    }

    /**
     * All three arguments must be non-null; results are appended and the summary replaces the
     * earlier one.
     */
    public HealthEvent.Builder addCurrentTestResults(HealthTestSubject subject, List<HealthTestResult> incomingTestResults, Summary summary)
    {
      Preconditions.checkNotNull(subject);
      Preconditions.checkNotNull(incomingTestResults);
      Preconditions.checkNotNull(summary);

      addTestResults(subject, incomingTestResults, this.healthTestCurrentResults);

      // Every current result, not only the changed ones, adds its event code to the event-code
      // list, but severity is left alone.
      for (HealthTestResult result : incomingTestResults) {
        Summary testSummary = result.getTestSummary();
        EventCode eventCode = HealthEvent.getCheckEventCode(subject, testSummary);
        if (!this.changedHealthResultsEventCodes.contains(eventCode.name())) {
          this.changedHealthResultsEventCodes.add(eventCode.name());
        }
      }
      this.healthTestCurrentSummary = summary;
      return this;
    }

    /**
     * Appends the changed results, raises severity from the unsuppressed ones, then replaces the
     * content and sets per-summary count attributes.
     */
    public HealthEvent.Builder addChangesInfo(HealthTestSubject subject, List<HealthTestResult> changedResults)
    {
      Preconditions.checkNotNull(subject);
      Preconditions.checkNotNull(changedResults);
      addTestResults(subject, changedResults, this.healthTestChangedResults);
      for (HealthTestResult result : changedResults) {
        Summary summary = result.getTestSummary();
        EventCode eventCode = HealthEvent.getCheckEventCode(subject, summary);
        if (!this.changedHealthResultsEventCodes.contains(eventCode.name())) {
          this.changedHealthResultsEventCodes.add(eventCode.name());
        }

        // Example: one unsuppressed RED and one suppressed YELLOW change give CRITICAL; the YELLOW
        // does not count.
        if (!result.isSuppressed()) {
          setSeverity(HealthEventSerializer.healthSummaryToSeverity(summary));
        }
      }

      // Every summary in the order list starts at zero so the increments below can read a count
      // for them.
      Map<Summary, Integer> testChangeSummaryCounts = Maps.newHashMapWithExpectedSize(HealthEvent.TEST_CHANGE_SUMMARIES_ORDER.size());
      for (Summary summary : HealthEvent.TEST_CHANGE_SUMMARIES_ORDER) {
        testChangeSummaryCounts.put(summary, Integer.valueOf(0));
      }

      // A single change uses its own text as the event content; several changes are summarized by count per summary.
      StringBuilder eventContentBuilder = new StringBuilder();
      for (HealthTestResult result : changedResults) {
        HealthTestDescriptor testDescriptor = result.getTestDescriptor();
        Summary summary = result.getTestSummary();
        String explanation = result.getTestResultExplanation();
        MessageCode messageCode = HealthEvent.HEALTH_CHECK_MESSAGE_CODES.get(summary);

        StringBuilder eventStringBuilder = new StringBuilder();
        eventStringBuilder.append(Translator.t(messageCode.key, new Object[] { testDescriptor }));
        eventStringBuilder.append(" ");
        eventStringBuilder.append(explanation);

        // For a single change the content is that result's text, without the suppression note that
        // the stored result may carry.
        if (changedResults.size() == 1) {
          eventContentBuilder.append(eventStringBuilder.toString());
        }

        testChangeSummaryCounts.put(summary, Integer.valueOf(testChangeSummaryCounts.get(summary).intValue() + 1));
      }

      // With several changes, e.g. two RED and one YELLOW, the content is the "health.changes"
      // text followed by the red text for 2, a comma, then the yellow text for 1; with no changes
      // only the "health.changes" text remains.
      if (changedResults.size() != 1) {
        eventContentBuilder.append(Translator.t("health.changes", new Object[0]));
        List<String> changedResultStrings = Lists.newArrayList();
        for (int i = 0; i < HealthEvent.TEST_CHANGE_SUMMARIES_ORDER.size(); i++) {
          Summary summary = HealthEvent.TEST_CHANGE_SUMMARIES_ORDER.get(i);
          int count = testChangeSummaryCounts.get(summary).intValue();
          if (count > 0) {
            String key = "health.changes." + summary.name().toLowerCase();
            changedResultStrings.add(Translator.t(key, new Object[] { Integer.valueOf(count) }));
          }
        }

        eventContentBuilder.append(Joiner.on(", ").join(changedResultStrings));
      }

      // Overwrites any content set before this call.
      setContent(eventContentBuilder.toString());

      // Only non-zero counts become attributes, each as a decimal string, e.g. BAD_TEST_RESULTS =
      // "2".
      for (Map.Entry<Summary, Integer> cur : testChangeSummaryCounts.entrySet()) {
        if (cur.getValue() > 0) {
          put(HealthEvent.TEST_RESULT_COUNT_ATTRIBUTES.get(cur.getKey()), Integer.toString(cur.getValue()));
        }
      }
      return this;
    }

    /**
     * Checks content, then timestamp, then changed results, and throws on the first one missing.
     */
    public HealthEvent build() throws InsufficientInformationException
    {
      if (this.content == null) {
        throw new InsufficientInformationException("No content provided");
      }
      if (this.timestamp == null) {
        throw new InsufficientInformationException("No timestamp provided");
      }

      // At least one changed result is needed, whether added one by one or through addChangesInfo.
      if (this.healthTestChangedResults.isEmpty()) {
        throw new InsufficientInformationException("No test results provided");
      }

      // These puts replace any values the caller set earlier under the same keys.
      put(EventAttribute.CATEGORY, EventCategory.HEALTH_CHECK.name());
      put(EventAttribute.SEVERITY, this.healthEventSeverity.name());
      put(EventAttribute.EVENTCODE, this.changedHealthResultsEventCodes);
      put(EventAttribute.HEALTH_TEST_RESULTS, HealthEventSerializer.generateHealthTestResultsJson(this.healthTestChangedResults));

      put(EventAttribute.PREVIOUS_COMPLETE_HEALTH_TEST_RESULTS, HealthEventSerializer.generateHealthTestResultsJson(this.healthTestPreviousResults));
      put(EventAttribute.PREVIOUS_HEALTH_SUMMARY, this.healthTestPreviousSummary.name());
      put(EventAttribute.CURRENT_COMPLETE_HEALTH_TEST_RESULTS, HealthEventSerializer.generateHealthTestResultsJson(this.healthTestCurrentResults));

      put(EventAttribute.CURRENT_HEALTH_SUMMARY, this.healthTestCurrentSummary.name());

      // The event gets the same attribute map and result lists the builder filled.
      return new HealthEvent(this.content, this.timestamp, this.attributes, this.healthTestCurrentResults, this.healthTestCurrentSummary, this.healthTestPreviousResults, this.healthTestPreviousSummary, this.healthTestChangedResults);
    }
  }
}
