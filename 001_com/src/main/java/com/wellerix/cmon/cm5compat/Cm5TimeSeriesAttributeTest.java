/*
 * Checks that every time-series attribute in a fixed older list can still be resolved by
 * TimeSeriesAttribute.fromString, both by its enum constant name and by its camel-case string
 * name. The nested enum pairs each constant with that string name. The single test loops over all
 * constants and skips those in the removal set. A failed lookup produces a message that tells the
 * maintainer to record the removal. MonitoringTypes.touch() runs once before the test.
 */
package com.wellerix.cmon.cm5compat;

import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesAttribute;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableSet;

import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * This test ensures that TimeSeriesAttribue names haven't changed compared to cm5.
 */
public class Cm5TimeSeriesAttributeTest {
  @BeforeClass
  public static void beforeClass() {
    MonitoringTypes.touch();
  }

  /**
   * Each constant supplies two lookup keys: its name(), such as "ROLE_TYPE", and its
   * attributeName, such as "roleType". Adding a constant therefore adds both checks.
   */
  private static enum Cm5TimeSeriesAttributes {
    ROLE_TYPE("roleType"),
    SERVICE_TYPE("serviceType"),
    CATEGORY("category"),
    ENTITY_NAME("entityName"),
    CLUSTER_ID("clusterId"),
    CLUSTER_DISPLAY_NAME("clusterDisplayName"),
    SERVICE_NAME("serviceName"),
    SERVICE_DISPLAY_NAME("serviceDisplayName"),
    HOST_ID("hostId"),
    HOSTNAME("hostname"),
    RACK_ID("rackId"),
    VERSION("version"),

    ROLE_NAME("roleName"),

    SCM_AGENT_PROCESS_DIRECTORY("scmAgentProcessDirectory"),
    SCM_AGENT_PARCEL_DIRECTORY("scmAgentParcelDirectory"),
    SCM_AGENT_LOG_DIRECTORY("scmAgentLogDirectory"),

    LAST_UPDATE_TIME("lastUpdateTime"),

    DEVICE("device"),
    PARTITION("partition"),
    LOGICAL_PARTITION("logicalPartition"),
    MOUNTPOINT("mountpoint"),
    MOUNTOPTIONS("mountOptions"),
    NETWORK_INTERFACE("iface"),

    FLUME_COMPONENT("componentName"),
    USER_NAME("userName"),
    QUEUE_NAME("queueName"),
    SCHEDULER_TYPE("schedulerType"),
    ACTIVE("active"),
    SERVICE_STATE("serviceState"),
    ROLE_STATE("roleState"),

    PATH("path"),

    TIME_SERIES_TABLE_NAME("timeSeriesTableName"),
    TIME_SERIES_APPLICATION_NAME("timeSeriesApplicationName"),
    HTABLE_NAME("htableName"),
    HREGION_NAME("hregionName"),
    HREGION_START_TIME_MS("hregionStartTimeMs"),

    SOLR_COLLECTION_NAME("solrCollectionName"),
    SOLR_SHARD_NAME("solrShardName"),
    SOLR_REPLICA_NAME("solrReplicaName"),

    HNAMESPACE_NAME("hnamespaceName"),
    POOL_NAME("poolName"),
    GROUP_NAME("groupName"),
    OWNER_NAME("ownerName"),
    ROLLUP("rollup"),
    NAMESERVICE_NAME("nameserviceName"),
    EXPIRED("expired"),
    AGENT_NAME("agentName"),
    CACHE_ID("cacheId"),
    SYSTEM_TABLE("systemTable"),
    ROLE_CONFIG_GROUP("roleConfigGroup"),
    CLUSTER_NAME("clusterName");

    private final String attributeName;

    private Cm5TimeSeriesAttributes(String name) {
      // A null name would throw while the enum class is being initialized. That breaks the whole
      // test class, not just one lookup.
      Preconditions.checkNotNull(name);
      this.attributeName = name;
    }
  }

  /**
   * Constants listed here are skipped entirely, so neither of their names is looked up. Adding a
   * constant to this set is how a removal is accepted.
   */
  private static final ImmutableSet<Cm5TimeSeriesAttributes> REMOVED_ATTRIUBTES = ImmutableSet.of(
      Cm5TimeSeriesAttributes.SCM_AGENT_LOG_DIRECTORY,
      Cm5TimeSeriesAttributes.SCM_AGENT_PROCESS_DIRECTORY,
      Cm5TimeSeriesAttributes.SCM_AGENT_PARCEL_DIRECTORY);


  @Test
  public void testNoAttributeDeleted() {
    for (Cm5TimeSeriesAttributes attr : Cm5TimeSeriesAttributes.values()) {
      if (!REMOVED_ATTRIUBTES.contains(attr)) {
        try {
          // This first lookup's result is discarded; only an IllegalArgumentException matters. An
          // exception from either lookup in this try block lands in the catch and is reported as
          // "was removed".
          TimeSeriesAttribute.fromString(attr.name());
          // The second lookup uses the string name. A null result is reported as a changed name.
          Assert.assertNotNull(attr.attributeName + " has changed. " +
              "Are you sure you want to change the attribute name? If so add an exception to the test with the docjira for release-noting the removal.",
              TimeSeriesAttribute.fromString(attr.attributeName));
        } catch (IllegalArgumentException ex) {
          Assert.fail(attr + " was removed. " +
              "Are you sure you want to remove the attribute? If so add an exception and the doc jira  for release-noting the removal");
        }
      }
    }

  }
}
