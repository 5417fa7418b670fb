/*
 * Builds, once at class initialization, a read-only table from event codes to event descriptors,
 * each made of two attribute lists. The static block creates descriptors and adds codes to one
 * shared builder in three ways: direct puts, a loop over the public audit-user code set, and a
 * loop over every command event code, chosen by its command scope. Related codes share a single
 * descriptor object. The table is published only after the last put, and the audit-user set is
 * initialized first because the static block reads it.
 */
package com.wellerix.cmf.event;

import static com.wellerix.cmf.event.EventAttribute.*;
import static com.wellerix.cmf.event.EventCode.*;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.ImmutableSet;

/**
 * Maps each event code to the descriptor of the attributes its events carry.
 */
public class EventSchema {
  /**
   * Set exactly once, by the last statement of the static block. Being an ImmutableMap, its get
   * returns null for any event code never put below, so callers must handle a missing entry.
   * Iteration follows insertion order, which is the order of the puts below.
   */
  public static final ImmutableMap<EventCode, EventDescriptor> SCHEMA;

  /**
   * The set of user-related audit events.
   */
  public static final ImmutableSet<EventCode> AUDIT_USER_EVENT_CODES =
      ImmutableSet.of(EV_ADMIN_USER_CREATED, EV_USER_ROLE_ADDED, EV_USER_ROLE_REMOVED,
          EV_USER_ROLE_LIMITED_ADMIN_ADDED, EV_USER_ROLE_LIMITED_ADMIN_REMOVED,
          EV_USER_ROLE_REGULAR_ADDED, EV_USER_ROLE_REGULAR_REMOVED,
          EV_USER_CREATED, EV_USER_DELETED,
          EV_USER_ROLE_ASSIGNED, EV_USER_ROLE_UNASSIGNED);

  static {
    // One builder collects every entry. ImmutableMap.Builder rejects duplicate keys only when
    // build is called, so adding the same event code twice anywhere below fails class
    // initialization, not the put itself.
    ImmutableMap.Builder<EventCode, EventDescriptor> builder =
        new ImmutableMap.Builder<EventCode, EventDescriptor>();

    // This local is reassigned for several groups further down. Each put stores the object the
    // local refers to at that moment, so a later reassignment never changes entries already added.
    // The first list passed to EventDescriptor differs from the second, and the two are kept apart
    // in every descriptor here.
    EventDescriptor eventDescriptor =
        new EventDescriptor(ImmutableList.of(ACTIVITY_NAME, ACTIVITY_ID, ALERT, ALERT_SUPPRESSED,
            CATEGORY, EVENTCODE, MESSAGE_CODES, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID, SERVICE,
            SERVICE_DISPLAY_NAME, SERVICE_TYPE, SEVERITY), ImmutableList.of(ALERT_SUMMARY,
            ALERT_SUPPRESSION_REASON, USER));
    // Both activity codes map to the same descriptor instance, so they always report identical
    // attribute lists.
    builder.put(EV_MR_ACTIVITY_FAILED, eventDescriptor);
    builder.put(EV_MR_ACTIVITY_RUNNING_SLOWLY, eventDescriptor);

    // Ten role health codes share this descriptor: five check variants and five plain state
    // variants. Cluster attributes sit in the second list here, while the host health descriptor
    // below puts them in the first. Moving an attribute between lists changes it for all ten codes
    // at once.
    eventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, CATEGORY, EVENTCODE,
            HEALTH_TEST_RESULTS, HOSTS, HOST_IDS, ROLE, ROLE_DISPLAY_NAME, ROLE_TYPE, SERVICE,
            SERVICE_DISPLAY_NAME, SERVICE_TYPE, SEVERITY), ImmutableList.of(ALERT_SUMMARY,
            ALERT_SUPPRESSION_REASON, BAD_TEST_RESULTS, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID,
            CONCERNING_TEST_RESULTS, DISABLED_TEST_RESULTS, GOOD_TEST_RESULTS, HEALTH_TEST_NAME,
            MONITOR_STARTUP, UNKNOWN_TEST_RESULTS, PREVIOUS_COMPLETE_HEALTH_TEST_RESULTS,
            PREVIOUS_HEALTH_SUMMARY, CURRENT_COMPLETE_HEALTH_TEST_RESULTS, CURRENT_HEALTH_SUMMARY));
    builder.put(EV_ROLE_HEALTH_CHECK_BAD, eventDescriptor);
    builder.put(EV_ROLE_HEALTH_CHECK_CONCERNING, eventDescriptor);
    builder.put(EV_ROLE_HEALTH_CHECK_DISABLED, eventDescriptor);
    builder.put(EV_ROLE_HEALTH_CHECK_GOOD, eventDescriptor);
    builder.put(EV_ROLE_HEALTH_CHECK_UNKNOWN, eventDescriptor);
    builder.put(EV_ROLE_HEALTH_BAD, eventDescriptor);
    builder.put(EV_ROLE_HEALTH_CONCERNING, eventDescriptor);
    builder.put(EV_ROLE_HEALTH_DISABLED, eventDescriptor);
    builder.put(EV_ROLE_HEALTH_GOOD, eventDescriptor);
    builder.put(EV_ROLE_HEALTH_UNKNOWN, eventDescriptor);

    // The service health descriptor matches the role health one without the role and host
    // attributes, and it adds NAMESERVICE to the second list. It serves the ten service health
    // codes below.
    eventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, CATEGORY, EVENTCODE,
            HEALTH_TEST_RESULTS, SERVICE, SERVICE_DISPLAY_NAME, SERVICE_TYPE, SEVERITY),
            ImmutableList.of(ALERT_SUMMARY, ALERT_SUPPRESSION_REASON, BAD_TEST_RESULTS, CLUSTER,
                CLUSTER_DISPLAY_NAME, CLUSTER_ID, CONCERNING_TEST_RESULTS,
                DISABLED_TEST_RESULTS, GOOD_TEST_RESULTS, HEALTH_TEST_NAME, MONITOR_STARTUP,
                NAMESERVICE, UNKNOWN_TEST_RESULTS, PREVIOUS_COMPLETE_HEALTH_TEST_RESULTS,
                PREVIOUS_HEALTH_SUMMARY, CURRENT_COMPLETE_HEALTH_TEST_RESULTS,
                CURRENT_HEALTH_SUMMARY));
    builder.put(EV_SERVICE_HEALTH_CHECK_BAD, eventDescriptor);
    builder.put(EV_SERVICE_HEALTH_CHECK_CONCERNING, eventDescriptor);
    builder.put(EV_SERVICE_HEALTH_CHECK_DISABLED, eventDescriptor);
    builder.put(EV_SERVICE_HEALTH_CHECK_GOOD, eventDescriptor);
    builder.put(EV_SERVICE_HEALTH_CHECK_UNKNOWN, eventDescriptor);
    builder.put(EV_SERVICE_HEALTH_BAD, eventDescriptor);
    builder.put(EV_SERVICE_HEALTH_CONCERNING, eventDescriptor);
    builder.put(EV_SERVICE_HEALTH_DISABLED, eventDescriptor);
    builder.put(EV_SERVICE_HEALTH_GOOD, eventDescriptor);
    builder.put(EV_SERVICE_HEALTH_UNKNOWN, eventDescriptor);

    // Host health events carry cluster and host attributes in the first list but no service or
    // role attributes. The shared descriptor covers the five check codes and the five state codes.
    eventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, CATEGORY, CLUSTER,
            CLUSTER_DISPLAY_NAME, CLUSTER_ID, EVENTCODE, HEALTH_TEST_RESULTS, HOSTS, HOST_IDS,
            SEVERITY), ImmutableList.of(ALERT_SUMMARY, ALERT_SUPPRESSION_REASON, BAD_TEST_RESULTS,
            CONCERNING_TEST_RESULTS, DISABLED_TEST_RESULTS, GOOD_TEST_RESULTS, HEALTH_TEST_NAME,
            MONITOR_STARTUP, UNKNOWN_TEST_RESULTS, ALERT_SUPPRESSION_REASON,
            PREVIOUS_COMPLETE_HEALTH_TEST_RESULTS, PREVIOUS_HEALTH_SUMMARY,
            CURRENT_COMPLETE_HEALTH_TEST_RESULTS, CURRENT_HEALTH_SUMMARY));
    builder.put(EV_HOST_HEALTH_CHECK_BAD, eventDescriptor);
    builder.put(EV_HOST_HEALTH_CHECK_CONCERNING, eventDescriptor);
    builder.put(EV_HOST_HEALTH_CHECK_DISABLED, eventDescriptor);
    builder.put(EV_HOST_HEALTH_CHECK_GOOD, eventDescriptor);
    builder.put(EV_HOST_HEALTH_CHECK_UNKNOWN, eventDescriptor);
    builder.put(EV_HOST_HEALTH_BAD, eventDescriptor);
    builder.put(EV_HOST_HEALTH_CONCERNING, eventDescriptor);
    builder.put(EV_HOST_HEALTH_DISABLED, eventDescriptor);
    builder.put(EV_HOST_HEALTH_GOOD, eventDescriptor);
    builder.put(EV_HOST_HEALTH_UNKNOWN, eventDescriptor);

    // The log event descriptor adds LOG_LEVEL to the first list and EXCEPTION_TYPES to the second,
    // and it is used by one code only.
    eventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, CATEGORY, EVENTCODE, HOSTS,
            HOST_IDS, LOG_LEVEL, ROLE, ROLE_DISPLAY_NAME, ROLE_TYPE, SERVICE, SERVICE_DISPLAY_NAME,
            SERVICE_TYPE, SEVERITY), ImmutableList.of(ALERT_SUMMARY, ALERT_SUPPRESSION_REASON,
            CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID, EXCEPTION_TYPES));
    builder.put(EV_LOG_EVENT, eventDescriptor);

    // The named audit descriptors from here on are separate locals rather than reuses of
    // eventDescriptor. They stay usable after later groups reassign that local. This one gives
    // role audit events the role, service and host attributes together with USER.
    EventDescriptor auditRoleEventDescriptor = new EventDescriptor(
        ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, SERVICE, SERVICE_DISPLAY_NAME,
            SERVICE_TYPE, EVENTCODE, ROLE, ROLE_DISPLAY_NAME, ROLE_TYPE, CATEGORY, SEVERITY,
            MESSAGE_CODES, HOSTS, HOST_IDS), ImmutableList.of(ALERT_SUPPRESSION_REASON, CLUSTER,
            CLUSTER_DISPLAY_NAME, CLUSTER_ID));
    builder.put(EV_ROLE_CREATED, auditRoleEventDescriptor);
    builder.put(EV_ROLE_DELETED, auditRoleEventDescriptor);
    builder.put(EV_ROLE_MAINTENANCE_MODE_ENTERED, auditRoleEventDescriptor);
    builder.put(EV_ROLE_MAINTENANCE_MODE_EXITED, auditRoleEventDescriptor);
    builder.put(EV_ROLE_START_DECOMMISSION, auditRoleEventDescriptor);
    builder.put(EV_ROLE_FINISH_DECOMMISSION, auditRoleEventDescriptor);
    builder.put(EV_ROLE_RECOMMISSION, auditRoleEventDescriptor);
    builder.put(EV_ROLE_START_OFFLINE, auditRoleEventDescriptor);
    builder.put(EV_ROLE_FINISH_OFFLINE, auditRoleEventDescriptor);

    // The service audit descriptor is the role one without role and host attributes. It is reused
    // for every service lifecycle code below.
    EventDescriptor auditServiceEventDescriptor = new EventDescriptor(
        ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, SERVICE, SERVICE_DISPLAY_NAME,
            SERVICE_TYPE, EVENTCODE, CATEGORY, SEVERITY, MESSAGE_CODES), ImmutableList.of(
            ALERT_SUPPRESSION_REASON, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID));
    builder.put(EV_SERVICE_CREATED, auditServiceEventDescriptor);
    builder.put(EV_SERVICE_DELETED, auditServiceEventDescriptor);
    builder.put(EV_SERVICE_RENAMED, auditServiceEventDescriptor);
    builder.put(EV_SERVICE_MAINTENANCE_MODE_ENTERED, auditServiceEventDescriptor);
    builder.put(EV_SERVICE_MAINTENANCE_MODE_EXITED, auditServiceEventDescriptor);
    builder.put(EV_SERVICE_START_DECOMMISSION, auditServiceEventDescriptor);
    builder.put(EV_SERVICE_FINISH_DECOMMISSION, auditServiceEventDescriptor);
    builder.put(EV_SERVICE_RECOMMISSION, auditServiceEventDescriptor);
    // The two request codes at the end of this group are not lifecycle changes, yet they get the
    // same attribute lists as the service audit codes above.
    builder.put(EV_IMPALA_CANCEL_QUERY_REQUEST, auditServiceEventDescriptor);
    builder.put(EV_YARN_KILL_APPLICATION_REQUEST, auditServiceEventDescriptor);

    // Role config group audit events swap the role-instance attributes for ROLE_CONFIG_GROUP and
    // keep ROLE_TYPE.
    EventDescriptor auditRoleConfigGroupEventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, SERVICE,
            SERVICE_DISPLAY_NAME, SERVICE_TYPE, ROLE_CONFIG_GROUP, ROLE_TYPE, EVENTCODE, CATEGORY,
            SEVERITY, MESSAGE_CODES), ImmutableList.of(ALERT_SUPPRESSION_REASON, CLUSTER,
            CLUSTER_DISPLAY_NAME, CLUSTER_ID));
    builder.put(EV_ROLE_CONFIG_GROUP_DELETED, auditRoleConfigGroupEventDescriptor);
    builder.put(EV_ROLE_CONFIG_GROUP_CREATED, auditRoleConfigGroupEventDescriptor);
    builder.put(EV_ROLE_CONFIG_GROUP_RENAMED, auditRoleConfigGroupEventDescriptor);

    // Host audit events carry host and service attributes but no role attributes. The cluster
    // attributes stay in the second list.
    EventDescriptor auditHostEventDescriptor = new EventDescriptor(
        ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, HOSTS, HOST_IDS, EVENTCODE, CATEGORY, SEVERITY, SERVICE, SERVICE_DISPLAY_NAME, SERVICE_TYPE, MESSAGE_CODES),
        ImmutableList.of(ALERT_SUPPRESSION_REASON, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID));
    builder.put(EV_HOST_CREATED, auditHostEventDescriptor);
    builder.put(EV_HOST_DELETED, auditHostEventDescriptor);
    builder.put(EV_HOST_MAINTENANCE_MODE_ENTERED, auditHostEventDescriptor);
    builder.put(EV_HOST_MAINTENANCE_MODE_EXITED, auditHostEventDescriptor);
    builder.put(EV_HOST_START_DECOMMISSION, auditHostEventDescriptor);
    builder.put(EV_HOST_FINISH_DECOMMISSION, auditHostEventDescriptor);
    builder.put(EV_HOST_RECOMMISSION, auditHostEventDescriptor);

    // Host template audits put cluster attributes in the first list, and the second list holds
    // only ALERT_SUPPRESSION_REASON.
    EventDescriptor auditHostTemplateEventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, HOST_TEMPLATE,
            CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID, EVENTCODE, CATEGORY, SEVERITY, MESSAGE_CODES), ImmutableList.of(ALERT_SUPPRESSION_REASON));
    builder.put(EV_HOST_TEMPLATE_CREATED, auditHostTemplateEventDescriptor);
    builder.put(EV_HOST_TEMPLATE_DELETED, auditHostTemplateEventDescriptor);
    builder.put(EV_HOST_TEMPLATE_MODIFIED, auditHostTemplateEventDescriptor);
    builder.put(EV_HOST_TEMPLATE_APPLIED, auditHostTemplateEventDescriptor);
    
    // External account audits carry no cluster, service or host attributes, only the account name
    // and type along with the common alert, user and code attributes.
    EventDescriptor auditExternalAccountEventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER,
            EXTERNAL_ACCOUNT_NAME, EXTERNAL_ACCOUNT_TYPE, EVENTCODE, CATEGORY,
            SEVERITY, MESSAGE_CODES), ImmutableList
            .of(ALERT_SUPPRESSION_REASON));
    builder.put(EV_EXTERNAL_ACCOUNT_CREATED, auditExternalAccountEventDescriptor);
    builder.put(EV_EXTERNAL_ACCOUNT_DELETED, auditExternalAccountEventDescriptor);
    builder.put(EV_EXTERNAL_ACCOUNT_MODIFIED, auditExternalAccountEventDescriptor);

    // The rack change descriptor is the host audit layout plus RACK_ID, and it is used by one
    // code.
    EventDescriptor auditRackChangeEventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, HOSTS, HOST_IDS, EVENTCODE, SEVERITY, CATEGORY, SERVICE, SERVICE_DISPLAY_NAME, SERVICE_TYPE, RACK_ID, MESSAGE_CODES),
            ImmutableList.of(ALERT_SUPPRESSION_REASON, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID));
    builder.put(EV_HOST_RACK_CHANGED, auditRackChangeEventDescriptor);

    // User audit events add NEW_USER_NAME and USER_ROLE. This descriptor is shared by every code
    // in AUDIT_USER_EVENT_CODES.
    EventDescriptor auditUserEventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, NEW_USER_NAME,
            USER_ROLE, EVENTCODE, CATEGORY, SERVICE, SERVICE_DISPLAY_NAME, SERVICE_TYPE,
            MESSAGE_CODES, SEVERITY), ImmutableList.of(ALERT_SUPPRESSION_REASON, CLUSTER,
            CLUSTER_DISPLAY_NAME, CLUSTER_ID));
    // This loop depends on Java running static initializers in textual order.
    // AUDIT_USER_EVENT_CODES is declared above the static block, so it is already set here. If the
    // block were moved above that declaration, the set would still be null and the loop would
    // throw. Any code in the set that is also put elsewhere makes build fail.
    for (EventCode code : AUDIT_USER_EVENT_CODES) {
      builder.put(code, auditUserEventDescriptor);
    }
    
    // The login success and failure codes share a descriptor with user and service attributes and
    // no cluster attributes.
    EventDescriptor loginEventDescriptor = new EventDescriptor(
        ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, EVENTCODE, CATEGORY, SERVICE, 
            SERVICE_DISPLAY_NAME, SERVICE_TYPE, MESSAGE_CODES, SEVERITY), ImmutableList
            .of(ALERT_SUPPRESSION_REASON));
    builder.put(EV_LOGIN_SUCCESS, loginEventDescriptor);
    builder.put(EV_LOGIN_FAILURE, loginEventDescriptor);

    // Revision events require REVISION. Service, role, config group and host attributes are only
    // in the second list, and SERVICE_DISPLAY_NAME is not in either list.
    eventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, EVENTCODE, CATEGORY,
            SEVERITY, REVISION, MESSAGE_CODES), ImmutableList.of(ALERT_SUMMARY, SERVICE,
            SERVICE_TYPE, ROLE, ROLE_CONFIG_GROUP, HOSTS, ALERT_SUPPRESSION_REASON, CLUSTER,
            CLUSTER_DISPLAY_NAME, CLUSTER_ID));
    builder.put(EV_REVISION_CREATED, eventDescriptor);

    // Client config events list SERVICE_DISPLAY_NAME but not SERVICE_TYPE, and the cluster
    // attributes are in the second list.
    eventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, CATEGORY, EVENTCODE,
            MESSAGE_CODES, SERVICE, SERVICE_DISPLAY_NAME, SEVERITY, USER), ImmutableList.of(
                ALERT_SUPPRESSION_REASON, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID));
    builder.put(EV_CLIENT_CONFIG_CREATED, eventDescriptor);

    // Cluster audits require the cluster attributes and leave only ALERT_SUPPRESSION_REASON in the
    // second list. The descriptor covers the nine cluster codes below.
    EventDescriptor auditClusterEventDescriptor = new EventDescriptor(
        ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID,
            EVENTCODE, CATEGORY, SEVERITY, MESSAGE_CODES), ImmutableList.of(ALERT_SUPPRESSION_REASON));
    builder.put(EV_CLUSTER_CREATED, auditClusterEventDescriptor);
    builder.put(EV_CLUSTER_DELETED, auditClusterEventDescriptor);
    builder.put(EV_CLUSTER_RENAMED, auditClusterEventDescriptor);
    builder.put(EV_CLUSTER_CDH_VERSION_UPDATED, auditClusterEventDescriptor);
    builder.put(EV_CLUSTER_MAINTENANCE_MODE_ENTERED, auditClusterEventDescriptor);
    builder.put(EV_CLUSTER_MAINTENANCE_MODE_EXITED, auditClusterEventDescriptor);
    builder.put(EV_CLUSTER_START_DECOMMISSION, auditClusterEventDescriptor);
    builder.put(EV_CLUSTER_FINISH_DECOMMISSION, auditClusterEventDescriptor);
    builder.put(EV_CLUSTER_RECOMMISSION, auditClusterEventDescriptor);

    // The five command descriptors all require COMMAND, COMMAND_ARGS, COMMAND_ID and
    // COMMAND_STATUS and leave COMMAND_RESULT in the second list. They differ only in scope
    // attributes. The role one adds role and host attributes; the service one has service
    // attributes only; the host one adds host attributes; the cluster one moves cluster attributes
    // into the first list; the global one has no cluster attributes.
    EventDescriptor roleCommandEventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, EVENTCODE, CATEGORY,
            ROLE, ROLE_DISPLAY_NAME, ROLE_TYPE, SEVERITY, SERVICE, SERVICE_DISPLAY_NAME,
            SERVICE_TYPE, MESSAGE_CODES, COMMAND, COMMAND_ARGS, COMMAND_ID, COMMAND_STATUS, HOSTS, HOST_IDS),
            ImmutableList.of(ALERT_SUMMARY, ALERT_SUPPRESSION_REASON, CLUSTER,
                CLUSTER_DISPLAY_NAME, CLUSTER_ID, COMMAND_RESULT));
    EventDescriptor serviceCommandEventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, EVENTCODE, CATEGORY,
            SEVERITY, SERVICE, SERVICE_DISPLAY_NAME, SERVICE_TYPE, MESSAGE_CODES, COMMAND,
            COMMAND_ARGS, COMMAND_ID, COMMAND_STATUS), ImmutableList.of(ALERT_SUMMARY,
            ALERT_SUPPRESSION_REASON, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID,
            COMMAND_RESULT));
    EventDescriptor hostCommandEventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, EVENTCODE, CATEGORY,
            SEVERITY, HOSTS, HOST_IDS, SERVICE, SERVICE_DISPLAY_NAME, SERVICE_TYPE, MESSAGE_CODES, COMMAND, COMMAND_ARGS,
            COMMAND_ID, COMMAND_STATUS), ImmutableList.of(ALERT_SUMMARY, ALERT_SUPPRESSION_REASON, CLUSTER,
            CLUSTER_DISPLAY_NAME, CLUSTER_ID, COMMAND_RESULT));
    EventDescriptor clusterCommandEventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID,
            SERVICE, SERVICE_DISPLAY_NAME, SERVICE_TYPE, EVENTCODE, CATEGORY, SEVERITY, MESSAGE_CODES, COMMAND,
            COMMAND_ARGS, COMMAND_ID, COMMAND_STATUS), ImmutableList.of(ALERT_SUMMARY, ALERT_SUPPRESSION_REASON,
            COMMAND_RESULT));
    EventDescriptor globalCommandEventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, SERVICE,
            SERVICE_DISPLAY_NAME, SERVICE_TYPE, EVENTCODE, CATEGORY, SEVERITY, MESSAGE_CODES,
            COMMAND, COMMAND_ARGS, COMMAND_ID, COMMAND_STATUS), ImmutableList.of(ALERT_SUMMARY,
            ALERT_SUPPRESSION_REASON, COMMAND_RESULT));

    // Command codes are registered by scope instead of by name, so every CommandEventCode constant
    // whose scope is one of the five cases gets an entry without a put being written for it. If
    // two constants return the same event code, the second put makes build fail.
    for (CommandEventCode cec : CommandEventCode.values()) {
      switch (cec.getCommandScope()) {
        case ROLE:
          builder.put(cec.getEventCode(), roleCommandEventDescriptor);
          break;
        case SERVICE:
          builder.put(cec.getEventCode(), serviceCommandEventDescriptor);
          break;
        case HOST:
          builder.put(cec.getEventCode(), hostCommandEventDescriptor);
          break;
        case CLUSTER:
          builder.put(cec.getEventCode(), clusterCommandEventDescriptor);
          break;
        case GLOBAL:
          builder.put(cec.getEventCode(), globalCommandEventDescriptor);
          break;
        // Any other scope leaves that event code out of SCHEMA, so a lookup for it returns null.
        default:
          // no mapping for this command scope, so ignore.
          break;
      }
    }

    // This base list is copied into each HBase region and compaction descriptor through addAll,
    // and each one then appends its own attributes. For example, region started is 16 base
    // attributes plus TABLE and REGION, 18 in all. A change to this list changes every descriptor
    // built from it below.
    ImmutableList<EventAttribute> basicHBaseEventAttributes =
        ImmutableList.of(ALERT, ALERT_SUPPRESSED, CATEGORY, EVENTCODE, SEVERITY, CLUSTER,
            CLUSTER_DISPLAY_NAME, CLUSTER_ID, SERVICE, SERVICE_DISPLAY_NAME, SERVICE_TYPE, ROLE,
            ROLE_DISPLAY_NAME, ROLE_TYPE, HOSTS, HOST_IDS);

    // HBase Compaction monitoring events
    EventDescriptor compactionRegionStartedDescriptor = new EventDescriptor(
        new ImmutableList.Builder<EventAttribute>().addAll(basicHBaseEventAttributes).add(TABLE)
            .add(REGION).build(),
        ImmutableList.of(ALERT_SUPPRESSION_REASON));
    // The finished variant appends DURATION_MS and DURATION after TABLE and REGION, giving 20
    // attributes in the first list.
    EventDescriptor compactionRegionFinishedDescriptor = new EventDescriptor(
        new ImmutableList.Builder<EventAttribute>().addAll(basicHBaseEventAttributes).add(TABLE)
            .add(REGION).add(DURATION_MS).add(DURATION).build(),
        ImmutableList.of(ALERT_SUPPRESSION_REASON));
    builder.put(EV_HBASE_COMPACTION_REGION_STARTED, compactionRegionStartedDescriptor);
    builder.put(EV_HBASE_COMPACTION_REGION_COMPLETED, compactionRegionFinishedDescriptor);

    EventDescriptor compactionColumnFamilyStartedDescriptor = new EventDescriptor(
        new ImmutableList.Builder<EventAttribute>().addAll(basicHBaseEventAttributes).add(TABLE)
            .add(REGION).add(COLUMN_FAMILY).build(),
        ImmutableList.of(ALERT_SUPPRESSION_REASON));
    // The column family finished list grows from the 16 base attributes plus TABLE, REGION and
    // COLUMN_FAMILY by seven file, priority, timing and duration attributes, 26 in all.
    EventDescriptor compactionColumnFamilyFinishedDescriptor = new EventDescriptor(
        new ImmutableList.Builder<EventAttribute>().addAll(basicHBaseEventAttributes).add(TABLE)
            .add(REGION).add(COLUMN_FAMILY).add(FILE_COUNT).add(FILE_SIZE_BYTES).add(FILE_SIZE)
            .add(PRIORITY).add(REQUEST_TIME_NANOS).add(DURATION_MS).add(DURATION).build(),
        ImmutableList.of(ALERT_SUPPRESSION_REASON));
    builder.put(EV_HBASE_COMPACTION_COLUMN_FAMILY_STARTED, compactionColumnFamilyStartedDescriptor);
    builder.put(EV_HBASE_COMPACTION_COLUMN_FAMILY_COMPLETED,
        compactionColumnFamilyFinishedDescriptor);
    // Aborted compactions reuse the finished descriptor, so they report the same file, priority
    // and duration attributes as completed ones.
    builder.put(EV_HBASE_COMPACTION_COLUMN_FAMILY_ABORTED, compactionColumnFamilyFinishedDescriptor);

    // HBase Flush events
    EventDescriptor simpleRegionEventDescriptor = new EventDescriptor(
        new ImmutableList.Builder<EventAttribute>().addAll(basicHBaseEventAttributes).add(TABLE)
            .add(REGION).build(),
        ImmutableList.of(ALERT_SUPPRESSION_REASON));
    // This holds the same attributes as compactionRegionStartedDescriptor but is a separate
    // object. It is shared by the two flush codes here and two split codes below.
    builder.put(EV_HBASE_FLUSH_DUE_TO_HEAP_PRESSURE, simpleRegionEventDescriptor);
    builder.put(EV_HBASE_FLUSH_DELAYED_TOO_MANY_STORE_FILES, simpleRegionEventDescriptor);

    // Flush completion appends DURATION, DURATION_MS, SEQUENCE_ID and COMPACTION_REQUESTED to the
    // base plus TABLE and REGION.
    eventDescriptor = new EventDescriptor(
        new ImmutableList.Builder<EventAttribute>().addAll(basicHBaseEventAttributes).add(TABLE)
            .add(REGION).add(DURATION).add(DURATION_MS).add(SEQUENCE_ID).add(COMPACTION_REQUESTED)
            .build(),
        ImmutableList.of(ALERT_SUPPRESSION_REASON));
    builder.put(EV_HBASE_FLUSH_COMPLETED, eventDescriptor);

    // HBase Region split events
    builder.put(EV_HBASE_SPLIT_STARTED, simpleRegionEventDescriptor);
    // Split start and abort reuse the flush descriptor declared above, so it must stay declared
    // before these puts.
    builder.put(EV_HBASE_SPLIT_ABORTED, simpleRegionEventDescriptor);

    // Split completion builds on the base list with region, daughter region and duration
    // attributes.
    eventDescriptor = new EventDescriptor(new ImmutableList.Builder<EventAttribute>()
        .addAll(basicHBaseEventAttributes).add(TABLE).add(REGION).add(DAUGHTER_REGIONS)
        .add(DURATION).add(DURATION_MS).add(DAUGHTER_REGIONS).build(), ImmutableList.of(
        ALERT_SUPPRESSION_REASON));
    builder.put(EV_HBASE_SPLIT_COMPLETED, eventDescriptor);

    // HBase hbck events
    eventDescriptor =
        new EventDescriptor(ImmutableList.of(ALERT, ALERT_SUPPRESSED, CATEGORY, SEVERITY,
            EVENTCODE, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID, DURATION_MS, SERVICE,
            SERVICE_DISPLAY_NAME, TABLE, REGION, HBASE_HBCK_ERROR_COUNT, HBASE_HBCK_ERROR_CODES,
            HBASE_HBCK_REGION_ERROR_COUNT, HBASE_HBCK_RESULTS), ImmutableList.of(
            ALERT_SUPPRESSION_REASON));
    // The hbck report descriptor is not built from the base list. It has no SERVICE_TYPE, role or
    // host attributes, and it requires the hbck error counts, codes and results.
    builder.put(EV_HBASE_HBCK_REPORT, eventDescriptor);

    // HBASE slow run events for HBCK/RegionsHealthCanary
    EventDescriptor hbaseToolSlowRunEventDescriptor = new EventDescriptor(ImmutableList.of(ALERT,
        ALERT_SUPPRESSED, CATEGORY, EVENTCODE, SEVERITY, CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID,
        SERVICE, SERVICE_DISPLAY_NAME, DURATION_MS),
        ImmutableList.of(ALERT_SUMMARY, ALERT_SUPPRESSION_REASON));
    // Both slow-run codes share one descriptor that requires DURATION_MS and keeps ALERT_SUMMARY
    // in the second list.
    builder.put(EV_HBASE_HBCK_SLOW_RUN, hbaseToolSlowRunEventDescriptor);
    builder.put(EV_HBASE_REGION_HEALTH_CANARY_SLOW_RUN, hbaseToolSlowRunEventDescriptor);

    // The region canary descriptor requires EVENT_VERSION, table, region and canary result
    // attributes, and puts EXCEPTION_TYPES in the second list.
    EventDescriptor hbaseRegionCanaryDescriptor = new EventDescriptor(ImmutableList.of(ALERT,
        ALERT_SUPPRESSED, CATEGORY, EVENTCODE, SEVERITY, EVENT_VERSION, DURATION_MS, CLUSTER,
        CLUSTER_DISPLAY_NAME, CLUSTER_ID, SERVICE, SERVICE_DISPLAY_NAME, TABLE, HOSTS,
        HBASE_CANARY_TOTAL_REGIONS, HBASE_CANARY_UNHEALTHY_REGION_COUNT, REGION,
        HBASE_CANARY_TABLE_RESULTS, HBASE_CANARY_ERRORS), ImmutableList.of(
        ALERT_SUMMARY, ALERT_SUPPRESSION_REASON, EXCEPTION_TYPES));
    builder.put(EV_HBASE_REGION_HEALTH_CANARY_RESULTS, hbaseRegionCanaryDescriptor);
    
    // HBase erasure code canary events
    EventDescriptor hbaseErasureCodeCanaryDescriptor = new EventDescriptor(
      ImmutableList.of(EVENT_VERSION, CATEGORY, EVENTCODE, SEVERITY, SERVICE, DURATION_MS),
        ImmutableList.of(ALERT_SUPPRESSION_REASON));
    // Unlike the other descriptors in this block, this one's first list has neither ALERT nor
    // ALERT_SUPPRESSED. It requires only six attributes.
    builder.put(EV_HBASE_ERASURE_CODE_CANARY_RESULTS, hbaseErasureCodeCanaryDescriptor);

    // Parcel-related audit events
    EventDescriptor auditParcel = new EventDescriptor(
        ImmutableList.of(ALERT, ALERT_SUPPRESSED, USER, PARCEL_PRODUCT, EVENTCODE, CATEGORY,
                SERVICE, SERVICE_DISPLAY_NAME, SEVERITY, MESSAGE_CODES),
        ImmutableList.of(ALERT_SUPPRESSION_REASON, PARCEL_VERSION, 
                CLUSTER, CLUSTER_DISPLAY_NAME, CLUSTER_ID));
    // Parcel audit events require USER and PARCEL_PRODUCT and keep PARCEL_VERSION in the second
    // list. All eight parcel action codes share this descriptor.
    builder.put(EV_PARCEL_DOWNLOAD, auditParcel);
    builder.put(EV_PARCEL_DELETE, auditParcel);
    builder.put(EV_PARCEL_DISTRIBUTE, auditParcel);
    builder.put(EV_PARCEL_UNDISTRIBUTE, auditParcel);
    builder.put(EV_PARCEL_PRUNE, auditParcel);
    builder.put(EV_PARCEL_ACTIVATE, auditParcel);
    builder.put(EV_PARCEL_DEACTIVATE, auditParcel);
    builder.put(EV_PARCEL_CANCEL_ACTION, auditParcel);

    // Parcel-related system events
    EventDescriptor parcel = new EventDescriptor(
        ImmutableList.of(ALERT, ALERT_SUPPRESSED, PARCEL_PRODUCT, PARCEL_VERSION, EVENTCODE,
                CATEGORY, SERVICE, SERVICE_DISPLAY_NAME, SEVERITY, MESSAGE_CODES),
        ImmutableList.of(ALERT_SUPPRESSION_REASON));
    // System parcel discovery events have no USER and require PARCEL_VERSION, which the audit
    // descriptor above leaves in its second list.
    builder.put(EV_PARCEL_DISCOVERED_LOCALLY, parcel);
    builder.put(EV_PARCEL_DISCOVERED_REMOTELY, parcel);

    // Building here, after every put, means SCHEMA is never seen half-filled. A duplicate key
    // makes build throw. Thrown from a static initializer, that surfaces as
    // ExceptionInInitializerError, and later uses of the class then fail with
    // NoClassDefFoundError.
    SCHEMA = builder.build();
  }
}
