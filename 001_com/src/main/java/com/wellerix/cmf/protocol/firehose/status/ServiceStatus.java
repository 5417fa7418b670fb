package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.model.ServiceState;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroRoleTypeSummary;
import com.wellerix.cmon.firehose.nozzle.AvroServiceStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.avro.specific.SpecificRecord;

/**
 * The status of a service, with per role type the count of its roles by state and by health.
 * Services of some types carry more in a record that holds the AvroServiceStatus: their statuses
 * extend this class.
 */
public class ServiceStatus extends AbstractSubjectWithHealthStatus {

  public ServiceStatus(AvroServiceStatus record) {
    super(record);
  }

  protected ServiceStatus(SpecificRecord record) {
    super(record);
  }

  public static byte[] encode(AvroServiceStatus record) {
    return encodeRecord(record);
  }

  public static ServiceStatus createUnknownServiceStatus() {
    return new ServiceStatus(newUnknownAvroServiceStatus());
  }

  static AvroServiceStatus newUnknownAvroServiceStatus() {
    // Starts with an empty mutable map of role type summaries, so every count reads 0. Staleness
    // is stored by ordinal, so reordering ConfigStalenessStatus changes stored meaning.
    return AvroServiceStatus.newBuilder()
        .setHealthResults(newHealthResults())
        .setServiceHealthSummary(HealthTestResult.Summary.NOT_AVAIL.value)
        .setConfigStalenessStatus(ConfigStalenessStatus.FRESH.ordinal())
        .setMaintenanceModeStatus(newMaintenanceModeStatus())
        .setScmServiceState(ServiceState.UNKNOWN.value)
        .setRoleTypeSummaries(Maps.<String, AvroRoleTypeSummary>newHashMap())
        .build();
  }

  public AvroServiceStatus getAvroServiceStatus() {
    return getAvroRecord(AvroServiceStatus.class);
  }

  @Override
  protected AvroHealthResults getHealthResults() {
    return getAvroServiceStatus().getHealthResults();
  }

  public ServiceState getScmServiceState() {
    return ServiceState.safeFromInt(getAvroServiceStatus().getScmServiceState());
  }

  public void setScmServiceState(ServiceState state) {
    // state must not be null. Only its value is stored.
    getAvroServiceStatus().setScmServiceState(state.value);
  }

  /**
   * The summary of the roles of the given type, or null when the service has none.
   */
  public AvroRoleTypeSummary getRoleTypeSummary(String roleType) {
    Map<String, AvroRoleTypeSummary> summaries = getAvroServiceStatus().getRoleTypeSummaries();
    // The summaries map may be null. A null map and an unknown role type both give null.
    return summaries == null ? null : summaries.get(roleType);
  }

  public int getAllRolesCount() {
    int count = 0;
    Map<String, AvroRoleTypeSummary> summaries = getAvroServiceStatus().getRoleTypeSummaries();
    if (summaries != null) {
      for (String roleType : summaries.keySet()) {
        // Each type counts through its per-state counts. For example, types with {"1": 2, "2": 1}
        // and {"1": 4} give 7.
        count += getRoleCountByType(roleType);
      }
    }
    return count;
  }

  public int getRoleCountByType(String roleType) {
    AvroRoleTypeSummary summary = getRoleTypeSummary(roleType);
    // The count of a type is the sum of its per-state counts. Per-health counts and role names are
    // not consulted.
    return summary == null ? 0 : sum(summary.getCountByRoleState());
  }

  public int getRoleCountByTypeAndState(String roleType, RoleState state) {
    AvroRoleTypeSummary summary = getRoleTypeSummary(roleType);
    return summary == null ? 0 : count(summary.getCountByRoleState(), state.value);
  }

  public int getRoleCountByTypeAndHealthStatus(String roleType,
      HealthTestResult.Summary health) {
    AvroRoleTypeSummary summary = getRoleTypeSummary(roleType);
    return summary == null ? 0 : count(summary.getCountByHealth(), health.value);
  }

  /**
   * The names of the roles of the given type that the service tracks; empty when it tracks none.
   */
  public List<String> getRoleNamesForRoleType(String roleType) {
    AvroRoleTypeSummary summary = getRoleTypeSummary(roleType);
    if (summary == null || summary.getRoleNames() == null) {
      return Collections.emptyList();
    }
    return summary.getRoleNames();
  }

  /**
   * Whether a role of the given type is in one of the running states.
   */
  public boolean isRunningRoleOfType(String roleType) {
    // True as soon as one running state has a count above zero. A type with no summary gives
    // false.
    for (RoleState state : RoleState.RUNNING_ROLE_STATES) {
      if (getRoleCountByTypeAndState(roleType, state) > 0) {
        return true;
      }
    }
    return false;
  }

  private static int count(Map<String, Integer> counts, int key) {
    if (counts == null) {
      return 0;
    }
    // The maps are keyed by the value as a decimal string, so value 3 is looked up as "3". A
    // missing key counts 0.
    Integer count = counts.get(String.valueOf(key));
    return count == null ? 0 : count;
  }

  private static int sum(Map<String, Integer> counts) {
    int sum = 0;
    if (counts != null) {
      for (Integer count : counts.values()) {
        // Null counts add nothing.
        sum += count == null ? 0 : count;
      }
    }
    return sum;
  }
}
