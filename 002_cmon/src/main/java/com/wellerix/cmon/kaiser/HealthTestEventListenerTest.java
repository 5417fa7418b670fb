/*
 * Checks that HealthTestEventListener turns one health test update into exactly one published
 * event. Each event test builds a subject and mock results, and uses Mockito descriptors that
 * resolve the role name to a service, host and role type. It passes a HealthTestResultsUpdate to
 * testsChanged and reads the event back from an in-memory publish API. The assertions cover
 * severity, identity attributes, event codes, content words and the serialized per-test results,
 * including the suppressed flag. Two static checks confirm that the listener's summary order list
 * and its summary-to-attribute map cover the Summary values.
 */
package com.wellerix.cmon.kaiser;

import static com.wellerix.cmon.MonitoringTypes.DATANODE_SUBJECT_TYPE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.when;

import com.wellerix.cmf.descriptors.ReadOnlyRoleDescriptor;
import com.wellerix.cmf.descriptors.ReadOnlyScmDescriptorPlus;
import com.wellerix.cmf.descriptors.ReadOnlyServiceDescriptor;
import com.wellerix.cmf.event.Event;
import com.wellerix.cmf.event.EventAttribute;
import com.wellerix.cmf.event.EventCode;
import com.wellerix.cmf.event.EventSeverity;
import com.wellerix.cmf.event.EventUtil;
import com.wellerix.cmf.event.HealthEvent.HealthEventTestResult;
import com.wellerix.cmf.event.HealthEventSerializer;
import com.wellerix.cmf.event.publish.EventStorePublishAPI;
import com.wellerix.cmf.version.CdhReleases;
import com.wellerix.cmon.kaiser.HealthTestResult.Summary;
import com.wellerix.cmon.kaiser.hdfs.HdfsTestDescriptors;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.util.List;
import java.util.SortedMap;

import org.joda.time.Instant;
import org.junit.Test;
import org.mockito.Mockito;

public class HealthTestEventListenerTest {

  /**
   * Records every published event in arrival order so assertions can read them after testsChanged
   * returns. publishEvent always reports success, and closing does nothing.
   */
  class TestPublishAPI implements EventStorePublishAPI {
    List<Event> events = Lists.newArrayList();

    @Override
    public boolean publishEvent(Event event) throws IOException {
      events.add(event);
      return true;
    }
    public void closePublishAPI() throws IOException {}
  }

  /**
   * All mock results share this one descriptor, so every serialized test result is expected to
   * carry its unique name.
   */
  private static final HealthTestDescriptor descriptor
     = HdfsTestDescriptors.DATA_NODE_FREE_SPACE_REMAINING;

  private static final String EXPLANATION = "explanation";


  private static final String ROLE_NAME = "my datanode";
  private static final String ROLE_TYPE = "DATANODE";
  private static final String SERVICE_NAME = "HDFS 1";
  private static final String SERVICE_TYPE = "HDFS";
  private static final String HOST_NAME = "hostname";
  private static final String HOST_IDENTIFIER = "host0001";

  @Test
  public void testTestStateChange() throws IOException {
    // Setup.
    TestPublishAPI api = new TestPublishAPI();
    // The listener is given the recording API, so whatever it publishes lands in api.events.
    HealthTestEventListener listener = new HealthTestEventListener(api);

    HealthTestSubject subject = new HealthTestSubject(DATANODE_SUBJECT_TYPE, ROLE_NAME,
        CdhReleases.CDH3_0_0);

    MockHealthTestResult result = new MockHealthTestResult(descriptor, EXPLANATION,
        HealthTestResult.Summary.RED);
    MockHealthTestResult result1 = new MockHealthTestResult(descriptor, EXPLANATION,
        HealthTestResult.Summary.GREEN);
    MockHealthTestResult result2 = new MockHealthTestResult(descriptor, EXPLANATION,
        HealthTestResult.Summary.NOT_AVAIL);
    ReadOnlyScmDescriptorPlus scmDescriptor = Mockito.mock(ReadOnlyScmDescriptorPlus.class);
    ReadOnlyServiceDescriptor wrappedDescriptor = Mockito.mock(ReadOnlyServiceDescriptor.class);
    ReadOnlyRoleDescriptor wrappedRoleDescriptor = Mockito.mock(ReadOnlyRoleDescriptor.class);

    // These stubs chain the lookups: ROLE_NAME finds the service mock, the service's roles map
    // yields the role mock, and the role mock gives host id and role type. The service, host and
    // role values asserted below come only from these stubs.
    when(scmDescriptor.findServiceForRoleName(ROLE_NAME)).thenReturn(wrappedDescriptor);
    when(wrappedDescriptor.getName()).thenReturn(SERVICE_NAME);
    when(wrappedDescriptor.getServiceType()).thenReturn(SERVICE_TYPE);
    // The roles map is keyed by role name, so lookups with ROLE_NAME find the role mock.
    SortedMap<String,ReadOnlyRoleDescriptor> roles = Maps.newTreeMap();
    roles.put(ROLE_NAME, wrappedRoleDescriptor);
    when(wrappedDescriptor.getRoles()).thenReturn(roles);
    when(scmDescriptor.getHostname(wrappedRoleDescriptor)).thenReturn(HOST_NAME);
    when(wrappedRoleDescriptor.getHostId()).thenReturn(HOST_IDENTIFIER);
    when(wrappedRoleDescriptor.getRoleType()).thenReturn(ROLE_TYPE);

    List<HealthTestResult> currentResults = Lists.newArrayList();
    currentResults.add(result);
    currentResults.add(result1);
    currentResults.add(result2);

    List<HealthTestResult> previousResults = Lists.newArrayList();
    // The overall summary is RED, with an empty previous list whose summary is NOT_AVAIL. The
    // current list is passed in two argument positions.
    HealthTestResultsUpdate update = new HealthTestResultsUpdate(subject, new Instant(),
        scmDescriptor, currentResults, HealthTestResult.Summary.RED,
        previousResults, HealthTestResult.Summary.NOT_AVAIL, currentResults, false);

    // Act.
    listener.testsChanged(update);

    // Assert.
    assertEquals(1, api.events.size());
    // Three results of different summaries still produce a single event, and the RED overall
    // summary is expected to give CRITICAL severity.
    Event event = api.events.get(0);
    assertEquals(EventSeverity.CRITICAL, EventUtil.getSeverity(event));
    assertEquals(SERVICE_NAME, EventUtil.getService(event));
    assertEquals(ROLE_NAME, EventUtil.getRole(event));
    assertEquals(ROLE_TYPE, EventUtil.getRoleType(event));
    assertEquals(HOST_NAME, EventUtil.getFirstHost(event));
    assertEquals(HOST_IDENTIFIER, EventUtil.getFirstHostId(event));
    List<String> eventCodes = 
        event.getAttributes().get(EventAttribute.EVENTCODE.name());
    // Each result summary is expected to add its own code: RED gives BAD, GREEN gives GOOD and
    // NOT_AVAIL gives UNKNOWN. The content checks below expect the matching words.
    assertTrue(eventCodes.contains(EventCode.EV_ROLE_HEALTH_CHECK_BAD.name()));
    assertTrue(eventCodes.contains(EventCode.EV_ROLE_HEALTH_CHECK_GOOD.name()));
    assertTrue(eventCodes.contains(EventCode.EV_ROLE_HEALTH_CHECK_UNKNOWN.name()));
    assertTrue(event.getContent().contains("Good"));
    assertTrue(event.getContent().contains("Bad"));
    assertTrue(event.getContent().contains("Unknown"));

    List<HealthEventTestResult> testResults =
        HealthEventSerializer.extractHealthEventTestResults(event);

    // If extraction returns an empty list, this loop asserts nothing, so it only checks names and
    // not the count.
    for (HealthEventTestResult result3 : testResults) {
      assertEquals(descriptor.getUniqueName(), result3.getTestName());
    }
  }

  @Test
  public void testSuppressedHealthEvent() throws IOException {
    // Setup.
    TestPublishAPI api = new TestPublishAPI();
    HealthTestEventListener listener = new HealthTestEventListener(api);

    HealthTestSubject subject = new HealthTestSubject(DATANODE_SUBJECT_TYPE, ROLE_NAME,
        CdhReleases.CDH4_0_0);

    // The extra true argument builds this RED result as suppressed, which the final loop checks
    // through isSuppressed.
    MockHealthTestResult result = new MockHealthTestResult(descriptor, EXPLANATION,
        HealthTestResult.Summary.RED, true);
    MockHealthTestResult result1 = new MockHealthTestResult(descriptor, EXPLANATION,
        HealthTestResult.Summary.GREEN);
    ReadOnlyScmDescriptorPlus scmDescriptor = Mockito.mock(ReadOnlyScmDescriptorPlus.class);
    ReadOnlyServiceDescriptor wrappedDescriptor = Mockito.mock(ReadOnlyServiceDescriptor.class);
    ReadOnlyRoleDescriptor wrappedRoleDescriptor = Mockito.mock(ReadOnlyRoleDescriptor.class);

    when(scmDescriptor.findServiceForRoleName(ROLE_NAME)).thenReturn(wrappedDescriptor);
    when(wrappedDescriptor.getName()).thenReturn(SERVICE_NAME);
    when(wrappedDescriptor.getServiceType()).thenReturn(SERVICE_TYPE);
    SortedMap<String,ReadOnlyRoleDescriptor> roles = Maps.newTreeMap();
    roles.put(ROLE_NAME, wrappedRoleDescriptor);
    when(wrappedDescriptor.getRoles()).thenReturn(roles);
    when(scmDescriptor.getHostname(wrappedRoleDescriptor)).thenReturn(HOST_NAME);
    when(wrappedRoleDescriptor.getHostId()).thenReturn(HOST_IDENTIFIER);
    when(wrappedRoleDescriptor.getRoleType()).thenReturn(ROLE_TYPE);

    List<HealthTestResult> currentResults = Lists.newArrayList();
    currentResults.add(result);
    currentResults.add(result1);

    List<HealthTestResult> previousResults = Lists.newArrayList();
    // The overall summary here is GREEN even though one current result is RED, because that RED
    // result is suppressed.
    HealthTestResultsUpdate update = new HealthTestResultsUpdate(subject, new Instant(),
        scmDescriptor, currentResults, HealthTestResult.Summary.GREEN,
        previousResults, HealthTestResult.Summary.NOT_AVAIL, currentResults, false);

    // Act.
    listener.testsChanged(update);

    // Assert.
    assertEquals(1, api.events.size());
    Event event = api.events.get(0);
    // The expected severity is INFORMATIONAL rather than CRITICAL, in line with the GREEN overall
    // summary, while the suppressed RED result is still present.
    assertEquals(EventSeverity.INFORMATIONAL, EventUtil.getSeverity(event));
    assertEquals(SERVICE_NAME, EventUtil.getService(event));
    assertEquals(ROLE_NAME, EventUtil.getRole(event));
    assertEquals(ROLE_TYPE, EventUtil.getRoleType(event));
    assertEquals(HOST_NAME, EventUtil.getFirstHost(event));
    assertEquals(HOST_IDENTIFIER, EventUtil.getFirstHostId(event));
    List<String> eventCodes = 
        event.getAttributes().get(EventAttribute.EVENTCODE.name());
    // The suppressed RED result is still expected to contribute the BAD code and the word "Bad" to
    // the event.
    assertTrue(eventCodes.contains(EventCode.EV_ROLE_HEALTH_CHECK_BAD.name()));
    assertTrue(eventCodes.contains(EventCode.EV_ROLE_HEALTH_CHECK_GOOD.name()));
    assertTrue(event.getContent().contains("Good"));
    assertTrue(event.getContent().contains("Bad"));

    List<HealthEventTestResult> testResults =
        HealthEventSerializer.extractHealthEventTestResults(event);

    // Make sure that suppressed alerts are included in the HealthEventTestResults.
    for (HealthEventTestResult result2 : testResults) {
      assertEquals(descriptor.getUniqueName(), result2.getTestName());
      // Severity is compared by its name string. Only CRITICAL entries, which come from the
      // suppressed RED result, must be flagged suppressed, and the GREEN entry is skipped.
      if (result2.getSeverity().equals(EventSeverity.CRITICAL.name())) {
        assertTrue(result2.isSuppressed());
      }
    }
  }

  @Test
  public void testAllSummariesInOrderedList() {
    // Every Summary constant must appear in the listener's order list, so adding a new constant
    // fails this test until the list includes it.
    for (Summary summary : Summary.values()) {
      assertTrue(HealthTestEventListener.TEST_CHANGE_SUMMARIES_ORDER.contains(summary));
    }
  }

  @Test
  public void testSummaryToEventAttributeMap() {
    // Make sure that the map between health result types and readable schema attributes contains
    // all the values, with the exception of HISTORY_NOT_AVAIL.
    for (Summary summary : Summary.values()) {
      // HISTORY_NOT_AVAIL is the only summary exempt from needing an event attribute. Every other
      // value must be a key in the map.
      if (summary == Summary.HISTORY_NOT_AVAIL) continue;

      assertTrue(HealthTestEventListener.TEST_RESULT_EVENT_ATTRIBUTES.containsKey(summary));
    }
  }

}
