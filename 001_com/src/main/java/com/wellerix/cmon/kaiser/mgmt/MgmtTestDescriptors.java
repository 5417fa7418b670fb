/*
 * Holds the health test descriptors for the management subject types and their monitoring roles as
 * static constants, and gathers them into immutable lists when the class initializes. Fixed
 * descriptors are made either with a three-argument constructor or with a builder that takes a
 * subject scope, a unique name, a version scope and optional description keys. Telemetry Publisher
 * descriptors are generated in the static block: two for each stream whose deployment type is ALL.
 * That block fills three lists (all descriptors, export only and ingest only), and the getters
 * simply return them. Static initializers run in textual order, so every constant field is set
 * before the lists are built.
 */
package com.wellerix.cmon.kaiser.mgmt;

import com.wellerix.cmf.Constants;
import com.wellerix.cmf.DeploymentType;
import com.wellerix.cmf.TelemetryPublisherStreams;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.kaiser.HealthTestDescriptor;
import com.wellerix.enterprise.HumanizeBase;
import com.google.common.collect.ImmutableList;

import org.apache.commons.lang.StringUtils;

/**
 * Health test descriptors for mgmt application-specific health tests.
 */
public class MgmtTestDescriptors {

  /**
   * Message keys for long and short descriptions. Each pair is shared by every descriptor that
   * sets it; for example, the fetch-descriptor pair is used by five descriptors with different
   * subject scopes.
   */
  private static final String HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION =
    "health.test.fetch_descriptor.description";
  private static final String HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION_SHORT =
    "health.test.fetch_descriptor.description.short";
  private static final String HEALTH_TEST_METRIC_SCHEMA_DESCRIPTION =
    "health.test.fetch_metric_schema.description";
  private static final String HEALTH_TEST_METRIC_SCHEMA_DESCRIPTION_SHORT =
    "health.test.fetch_metric_schema.description.short";
  private static final String HEALTH_TEST_AGGREGATION_RUN_DURATION_DESCRIPTION =
    "health.test.aggregation_run_duration.description";
  private static final String HEALTH_TEST_AGGREGATION_RUN_DURATION_DESCRIPTION_SHORT =
    "health.test.aggregation_run_duration.description.short";

  /**
   * These keys are used only in the static block, for the generated per-stream export descriptors,
   * where the short key is wrapped together with the formatted stream name.
   */
  private static final String HEALTH_TEST_DATA_EXPORT_FAILURE_DESCRIPTION =
    "health.test.data_export_failure.description";
  private static final String HEALTH_TEST_DATA_EXPORT_FAILURE_DESCRIPTION_SHORT =
    "health.test.data_export_failure.description.short";

  /**
   * These are the ingest counterparts of the export keys above, used the same way for the second
   * descriptor generated per stream.
   */
  private static final String HEALTH_TEST_DATA_INGEST_FAILURE_DESCRIPTION =
    "health.test.data_ingest_failure.description";
  private static final String HEALTH_TEST_DATA_INGEST_FAILURE_DESCRIPTION_SHORT =
    "health.test.data_ingest_failure.description.short";

  /**
   * Unlike the keys above, these two have no ".description" suffix and are passed directly as the
   * long and short description keys of the two navigator metaserver descriptors.
   */
  private static final String NMS_SOLR_ELEMENT_COUNT =
    "health.test.nms_solr_element_count";
  private static final String NMS_SOLR_ELEMENT_COUNT_SHORT =
    "health.test.nms_solr_element_count.short";
  private static final String NMS_SOLR_RELATION_COUNT =
    "health.test.nms_solr_relation_count";
  private static final String NMS_SOLR_RELATION_COUNT_SHORT =
    "health.test.nms_solr_relation_count.short";

  /**
   * Returns the list built in the static block. Its order is the management tests first, then the
   * pipeline, fetch, aggregation and navigator tests, then the generated tests in enum order of
   * the streams, with export before ingest for each stream.
   */
  public static ImmutableList<HealthTestDescriptor> getAllDescriptors() {
    return all;
  }
  /**
   * Returns only the generated ingest descriptors. These are the same objects that appear in the
   * full list, not copies.
   */
  public static ImmutableList<HealthTestDescriptor> getAllTelemetryPublisherIngestDescriptors() {
    return all_telemetryPublisher_ingest_descriptors;
  }

  /**
   * Returns only the generated export descriptors, which are also the same objects held in the
   * full list.
   */
  public static ImmutableList<HealthTestDescriptor> getAllTelemetryPublisherExportDescriptors() {
    return all_telemetryPublisher_export_descriptors;
  }

  // the health tests for the pipelines (per subject type)
  public static final HealthTestDescriptor ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE =
    new HealthTestDescriptor(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE,
      "ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE", HealthTestDescriptor.ENTERPRISE);
  public static final HealthTestDescriptor ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE =
    new HealthTestDescriptor(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE,
      "ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE", HealthTestDescriptor.ENTERPRISE);
  public static final HealthTestDescriptor SERVICE_MONITOR_ROLE_PIPELINE =
    new HealthTestDescriptor(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE,
      "SERVICE_MONITOR_ROLE_PIPELINE", HealthTestDescriptor.ENTERPRISE);
  public static final HealthTestDescriptor HOST_MONITOR_HOST_PIPELINE =
    new HealthTestDescriptor(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE,
      "HOST_MONITOR_HOST_PIPELINE",  HealthTestDescriptor.ENTERPRISE);
  public static final HealthTestDescriptor EVENT_SERVER_EVENT_STORE_SIZE =
    new HealthTestDescriptor(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE,
      "EVENT_SERVER_EVENT_STORE_SIZE",  HealthTestDescriptor.ENTERPRISE);
  public static final HealthTestDescriptor EVENT_SERVER_WRITE_PIPELINE =
    new HealthTestDescriptor(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE,
      "EVENT_SERVER_WRITE_PIPELINE",  HealthTestDescriptor.ENTERPRISE);

  /**
   * Management-scope tests are built without description keys, unlike the fetch and aggregation
   * descriptors further down.
   */
  public static final HealthTestDescriptor MGMT_EMBEDDED_DB_FREE_SPACE =
    new HealthTestDescriptor.Builder().setSubjectScope(MonitoringTypes.MGMT_SUBJECT_TYPE).
      setUniqueName("MGMT_EMBEDDED_DB_FREE_SPACE").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).build();
  public static final HealthTestDescriptor MGMT_CLOCK_OFFSET_WITH_SMON =
    new HealthTestDescriptor.Builder().setSubjectScope(MonitoringTypes.MGMT_SUBJECT_TYPE).
      setUniqueName("MGMT_CLOCK_OFFSET_WITH_SMON").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).build();
  public static final HealthTestDescriptor MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE =
    new HealthTestDescriptor.Builder().setSubjectScope(MonitoringTypes.MGMT_SUBJECT_TYPE).
      setUniqueName("MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).build();
  /**
   * The five fetch-descriptor tests below differ only in subject scope and unique name; all of
   * them share the same pair of description keys.
   */
  public static final HealthTestDescriptor REPORTS_MANAGER_SCM_DESCRIPTOR_FETCH =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.REPORTSMANAGER_SUBJECT_TYPE).
      setUniqueName("REPORTS_MANAGER_SCM_DESCRIPTOR_FETCH").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION).
      setShortDescriptionKey(HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION_SHORT).
      build();
  public static final HealthTestDescriptor SERVICE_MONITOR_SCM_DESCRIPTOR_FETCH =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE).
      setUniqueName("SERVICE_MONITOR_SCM_DESCRIPTOR_FETCH").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION).
      setShortDescriptionKey(HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION_SHORT).
      build();
  public static final HealthTestDescriptor HOST_MONITOR_SCM_DESCRIPTOR_FETCH =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE).
      setUniqueName("HOST_MONITOR_SCM_DESCRIPTOR_FETCH").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION).
      setShortDescriptionKey(HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION_SHORT).
      build();
  public static final HealthTestDescriptor ACTIVITY_MONITOR_SCM_DESCRIPTOR_FETCH =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.ACTIVITYMONITOR_SUBJECT_TYPE).
      setUniqueName("ACTIVITY_MONITOR_SCM_DESCRIPTOR_FETCH").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION).
      setShortDescriptionKey(HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION_SHORT).
      build();
  public static final HealthTestDescriptor EVENT_SERVER_SCM_DESCRIPTOR_FETCH =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.EVENTSERVER_SUBJECT_TYPE).
      setUniqueName("EVENT_SERVER_SCM_DESCRIPTOR_FETCH").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION).
      setShortDescriptionKey(HEALTH_TEST_SCM_DESCRIPTOR_DESCRIPTION_SHORT).
      build();
  /**
   * The metric-schema fetch is defined only for the service and host monitor scopes.
   */
  public static final HealthTestDescriptor SERVICE_MONITOR_METRIC_SCHEMA_FETCH =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE).
      setUniqueName("SERVICE_MONITOR_METRIC_SCHEMA_FETCH").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(HEALTH_TEST_METRIC_SCHEMA_DESCRIPTION).
      setShortDescriptionKey(HEALTH_TEST_METRIC_SCHEMA_DESCRIPTION_SHORT).
      build();
  public static final HealthTestDescriptor HOST_MONITOR_METRIC_SCHEMA_FETCH =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE).
      setUniqueName("HOST_MONITOR_METRIC_SCHEMA_FETCH").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(HEALTH_TEST_METRIC_SCHEMA_DESCRIPTION).
      setShortDescriptionKey(HEALTH_TEST_METRIC_SCHEMA_DESCRIPTION_SHORT).
      build();
  public static final HealthTestDescriptor SERVICE_MONITOR_AGGREGATION_RUN_DURATION =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.SERVICEMONITOR_SUBJECT_TYPE).
      setUniqueName("SERVICE_MONITOR_AGGREGATION_RUN_DURATION").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(HEALTH_TEST_AGGREGATION_RUN_DURATION_DESCRIPTION).
      setShortDescriptionKey(HEALTH_TEST_AGGREGATION_RUN_DURATION_DESCRIPTION_SHORT).
      build();
  public static final HealthTestDescriptor HOST_MONITOR_AGGREGATION_RUN_DURATION =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.HOSTMONITOR_SUBJECT_TYPE).
      setUniqueName("HOST_MONITOR_AGGREGATION_RUN_DURATION").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(HEALTH_TEST_AGGREGATION_RUN_DURATION_DESCRIPTION).
      setShortDescriptionKey(HEALTH_TEST_AGGREGATION_RUN_DURATION_DESCRIPTION_SHORT).
      build();
  /**
   * The unique name here is "NMS_SOLR_ELEMENT_COUNT", not the field name, so any lookup by unique
   * name must use that string.
   */
  public static final HealthTestDescriptor NAVIGATOR_METASERVER_SOLR_ELEMENT_COUNT_EXCEEDED =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.NAVIGATORMETASERVER_SUBJECT_TYPE).
      setUniqueName("NMS_SOLR_ELEMENT_COUNT").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(NMS_SOLR_ELEMENT_COUNT).
      setShortDescriptionKey(NMS_SOLR_ELEMENT_COUNT_SHORT).
      build();
  /**
   * As above, the unique name is "NMS_SOLR_RELATION_COUNT" rather than the field name.
   */
  public static final HealthTestDescriptor NAVIGATOR_METASERVER_SOLR_RELATION_COUNT_EXCEEDED =
    new HealthTestDescriptor.Builder().
      setSubjectScope(MonitoringTypes.NAVIGATORMETASERVER_SUBJECT_TYPE).
      setUniqueName("NMS_SOLR_RELATION_COUNT").
      setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
      setDescriptionKey(NMS_SOLR_RELATION_COUNT).
      setShortDescriptionKey(NMS_SOLR_RELATION_COUNT_SHORT).
      build();
  /**
   * The certificate-expiry and directory-availability tests share the management subject scope and
   * carry no description keys.
   */
  public static final HealthTestDescriptor MGMT_CERTIFICATES_EXPIRY =
    new HealthTestDescriptor.Builder()
      .setSubjectScope(MonitoringTypes.MGMT_SUBJECT_TYPE)
      .setUniqueName("MGMT_CERTIFICATES_EXPIRY")
      .setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE)
      .build();
  public static final HealthTestDescriptor KDC_AVAILABILITY =
    new HealthTestDescriptor.Builder()
      .setSubjectScope(MonitoringTypes.MGMT_SUBJECT_TYPE)
      .setUniqueName("KDC_AVAILABILITY")
      .setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE)
      .build();
  public static final HealthTestDescriptor LDAP_AVAILABILITY =
    new HealthTestDescriptor.Builder()
      .setSubjectScope(MonitoringTypes.MGMT_SUBJECT_TYPE)
      .setUniqueName("LDAP_AVAILABILITY")
      .setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE)
      .build();

  /**
   * Each of these three lists is assigned exactly once, in the static block below. They are
   * package-private, so code in the same package can read them without going through the getters.
   */
  static final ImmutableList<HealthTestDescriptor> all;
  static final ImmutableList<HealthTestDescriptor> all_telemetryPublisher_ingest_descriptors;
  static final ImmutableList<HealthTestDescriptor> all_telemetryPublisher_export_descriptors;
  static {
    // b collects every descriptor, while be and bi further down collect only the generated export
    // and ingest descriptors.
    final ImmutableList.Builder<HealthTestDescriptor> b =
      ImmutableList.builder();

    // The order of the add calls fixes the order of the resulting list. Management tests come
    // first.
    b.add(MGMT_EMBEDDED_DB_FREE_SPACE);
    b.add(MGMT_COMMAND_STORAGE_DIRECTORY_FREE_SPACE);
    b.add(MGMT_CLOCK_OFFSET_WITH_SMON);
    b.add(MGMT_CERTIFICATES_EXPIRY);
    b.add(KDC_AVAILABILITY);
    b.add(LDAP_AVAILABILITY);

    // Next come the pipeline and event store tests, followed by the fetch, aggregation and
    // navigator tests.
    b.add(ACTIVITY_MONITOR_ACTIVITY_TREE_PIPELINE);
    b.add(ACTIVITY_MONITOR_ACTIVITY_MONITOR_PIPELINE);
    b.add(SERVICE_MONITOR_ROLE_PIPELINE);
    b.add(HOST_MONITOR_HOST_PIPELINE);
    b.add(EVENT_SERVER_EVENT_STORE_SIZE);
    b.add(EVENT_SERVER_WRITE_PIPELINE);
    b.add(REPORTS_MANAGER_SCM_DESCRIPTOR_FETCH);
    b.add(SERVICE_MONITOR_SCM_DESCRIPTOR_FETCH);
    b.add(HOST_MONITOR_SCM_DESCRIPTOR_FETCH);
    b.add(ACTIVITY_MONITOR_SCM_DESCRIPTOR_FETCH);
    b.add(EVENT_SERVER_SCM_DESCRIPTOR_FETCH);
    b.add(SERVICE_MONITOR_METRIC_SCHEMA_FETCH);
    b.add(HOST_MONITOR_METRIC_SCHEMA_FETCH);
    b.add(SERVICE_MONITOR_AGGREGATION_RUN_DURATION);
    b.add(HOST_MONITOR_AGGREGATION_RUN_DURATION);
    b.add(NAVIGATOR_METASERVER_SOLR_ELEMENT_COUNT_EXCEEDED);
    b.add(NAVIGATOR_METASERVER_SOLR_RELATION_COUNT_EXCEEDED);
    //Adding Telemetry Publisher health tests.
    ImmutableList.Builder<HealthTestDescriptor> be = ImmutableList.builder();
    // Export and ingest descriptors are kept in separate builders so that each getter can return
    // just one kind.
    ImmutableList.Builder<HealthTestDescriptor> bi = ImmutableList.builder();
    //loop through the stream types deployed everywhere and add 2 health tests each
    for (final TelemetryPublisherStreams stream : TelemetryPublisherStreams.values()) {
      // Only streams deployed everywhere get tests; a stream with any other deployment type adds
      // nothing to any of the lists.
      if (stream.getDeploymentType().equals(DeploymentType.ALL)) {
        // The unique-name prefix keeps case and spaces but turns each hyphen into a double
        // underscore. For example, a stream named "ab-cd" yields "ab__cd_DATA_EXPORT_FAILURE" and
        // "ab__cd_DATA_INGEST_FAILURE".
        String streamName = stream.getStreamName().replace("-", "__");
        // This is the display form of the stream name passed with the short key. For example,
        // "ab-cd ef" becomes "Ab-Cd-Ef".
        String formattedStreamName = convertStreamNametoValidFormat(stream.getStreamName());
        // The short description is a PreTranslatedResult that pairs the short key with the
        // formatted stream name, so each generated test can carry its own stream name; the long
        // description stays a plain key shared by all streams.
        HealthTestDescriptor d = new HealthTestDescriptor.Builder().setSubjectScope(MonitoringTypes.TELEMETRY_PUBLISHER_SUBJECT_TYPE).
                setUniqueName(streamName + "_DATA_EXPORT_FAILURE").
                setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
                setDescriptionKey(HEALTH_TEST_DATA_EXPORT_FAILURE_DESCRIPTION).
                setShortDescriptionKey(
                        new HumanizeBase.PreTranslatedResult(HEALTH_TEST_DATA_EXPORT_FAILURE_DESCRIPTION_SHORT,
                                formattedStreamName)).build();
        // The same descriptor object goes into both the full list and the export list.
        b.add(d);
        be.add(d);
        // The variable d is reused for the ingest descriptor. The export descriptor is already
        // held by both builders, so overwriting d loses nothing.
        d = new HealthTestDescriptor.Builder().setSubjectScope(MonitoringTypes.TELEMETRY_PUBLISHER_SUBJECT_TYPE).
                setUniqueName(streamName + "_DATA_INGEST_FAILURE").
                setVersionScope(Constants.RELEASE_RANGE_ENTERPRISE).
                setDescriptionKey(HEALTH_TEST_DATA_INGEST_FAILURE_DESCRIPTION).
                setShortDescriptionKey(
                new HumanizeBase.PreTranslatedResult(HEALTH_TEST_DATA_INGEST_FAILURE_DESCRIPTION_SHORT,
                        formattedStreamName)).build();
        // The ingest descriptor is added to the full list right after the export descriptor of the
        // same stream, and also to the ingest-only list.
        b.add(d);
        bi.add(d);

      }
    }
    // The subset builders are independent of b, so building them before or after the full list
    // gives the same contents.
    all_telemetryPublisher_export_descriptors = be.build();
    all_telemetryPublisher_ingest_descriptors = bi.build();

    // The full list is built last, after the loop has added every generated descriptor.
    all = b.build();
  }

  /**
   * Lowercases the name, splits it on spaces and hyphens, capitalizes the first letter of each
   * part and joins the parts with hyphens. For example, "DATA-stream x" becomes "data-stream x",
   * then ["data","stream","x"], then "Data-Stream-X". A null name throws at toLowerCase.
   */
  private static String convertStreamNametoValidFormat(String streamName) {
    streamName = streamName.toLowerCase();
    //split across space or -, capitalize the first letter of each part and join them with -.
    final String[] shortNameParts = StringUtils.split(streamName, " -");
    // The parameter is reused as the accumulator. If the input holds only separators or nothing,
    // no parts are produced and "" is returned.
    streamName = "";
    int i = 0;
    for (final String namePart : shortNameParts) {
      streamName += namePart.substring(0, 1).toUpperCase() + namePart.substring(1);
      // The post-increment compares the index before advancing, so a hyphen follows every part
      // except the last. For three parts, hyphens are added after indices 0 and 1 only.
      if (i++ != shortNameParts.length - 1) {
        streamName += "-";
      }
    }
    return streamName;
  }
}
