/*
 * Wraps an Avro role-status record, either a plain AvroRoleStatus or a role-type-specific record
 * that subclasses pass through the protected constructor. Getters convert the stored ints into
 * enums, and setters write enum values back into the record returned by getAvroRoleStatus.
 * Directory-monitoring queries read the record's optional violations, which are grouped by
 * directory type. Two package-level helpers are shared across the package:
 * newUnknownAvroRoleStatus builds the placeholder embedded by the NameNode, NodeManager and Oozie
 * placeholders, and valueOr gives the null fallback used by subclasses and HostStatus.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.model.ConfigStalenessStatus;
import com.wellerix.cmf.model.ProcessState;
import com.wellerix.cmf.model.RoleState;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmf.service.ScmHealthReason;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroRoleStatus;
import com.wellerix.cmon.firehose.nozzle.DirectoryViolation;
import com.wellerix.cmon.firehose.nozzle.RoleDirectoryViolations;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

import org.apache.avro.specific.SpecificRecord;

/**
 * The status of a role. Roles of some types carry more in a record that holds the AvroRoleStatus:
 * their statuses extend this class.
 */
public class RoleStatus extends AbstractSubjectWithHealthStatus {

  /**
   * Stands for roles whose directories were not checked.
   */
  public static final RoleDirectoryViolations UNKNOWN_ROLE_DIRECTORY_VIOLATIONS =
      RoleDirectoryViolations.newBuilder()
          .setChecksRun(false)
          .setViolations(Collections.<String, List<DirectoryViolation>>emptyMap())
          .build();

  public RoleStatus(AvroRoleStatus record) {
    super(record);
  }

  /**
   * Lets subclasses wrap their own record type instead of a bare AvroRoleStatus.
   */
  protected RoleStatus(SpecificRecord record) {
    super(record);
  }

  public static byte[] encode(AvroRoleStatus record) {
    return encodeRecord(record);
  }

  /**
   * Decodes bytes such as those from encode, using the AvroRoleStatus schema.
   */
  public static RoleStatus createRoleStatus(byte[] bytes) {
    return new RoleStatus(RoleStatus.<AvroRoleStatus>decodeRecord(bytes, AvroRoleStatus.SCHEMA$));
  }

  public static RoleStatus createUnknownRoleStatus() {
    return new RoleStatus(newUnknownAvroRoleStatus());
  }

  /**
   * Placeholder for a role with no report. Enums are UNKNOWN or NOT_AVAIL, config staleness is
   * FRESH, strings are empty and the start time is 0. Directory violations are null, so
   * containsDirectoryMonitoringResults returns false and getDirectoryMonitoringViolations returns
   * an empty list.
   */
  static AvroRoleStatus newUnknownAvroRoleStatus() {
    return AvroRoleStatus.newBuilder()
        .setCommissionState(CommissionState.UNKNOWN.ordinal())
        .setConfigStalenessStatus(ConfigStalenessStatus.FRESH.ordinal())
        .setHealthResults(newHealthResults())
        .setHostId("")
        .setMaintenanceModeStatus(newMaintenanceModeStatus())
        .setProcessState(ProcessState.UNKNOWN.value)
        .setRoleDirectoryViolations(null)
        .setRoleHealthSummary(HealthTestResult.Summary.NOT_AVAIL.value)
        .setRoleStartTimeMillis(0L)
        .setScmHealth(Enums.ScmHealth.UNKNOWN.value)
        .setScmHealthReason(ScmHealthReason.UNKNOWN.value)
        .setScmRoleState(RoleState.UNKNOWN.value)
        .setServiceName("")
        .build();
  }

  public AvroRoleStatus getAvroRoleStatus() {
    return getAvroRecord(AvroRoleStatus.class);
  }

  @Override
  protected AvroHealthResults getHealthResults() {
    return getAvroRoleStatus().getHealthResults();
  }

  public HealthTestResult.Summary getRoleHealthSummary() {
    return toSummary(getAvroRoleStatus().getRoleHealthSummary());
  }

  /**
   * Stores the summary's int value; a null summary throws NullPointerException.
   */
  public void setRoleHealthSummary(HealthTestResult.Summary summary) {
    getAvroRoleStatus().setRoleHealthSummary(summary.value);
  }

  /**
   * The field goes to safeFromInt directly, with no valueOr fallback; the same holds for
   * getScmHealth and getScmHealthReason below.
   */
  public RoleState getScmRoleState() {
    return RoleState.safeFromInt(getAvroRoleStatus().getScmRoleState());
  }

  /**
   * Writes the state's int value into the record; a null state throws NullPointerException.
   */
  public void setScmRoleState(RoleState state) {
    getAvroRoleStatus().setScmRoleState(state.value);
  }

  public long getRoleStartTimeMillis() {
    return getAvroRoleStatus().getRoleStartTimeMillis();
  }

  public void setRoleStartTimeMillis(long millis) {
    getAvroRoleStatus().setRoleStartTimeMillis(millis);
  }

  public String getHostId() {
    return getAvroRoleStatus().getHostId();
  }

  public String getServiceName() {
    return getAvroRoleStatus().getServiceName();
  }

  public Enums.ScmHealth getScmHealth() {
    return Enums.ScmHealth.safeFromInt(getAvroRoleStatus().getScmHealth());
  }

  public ScmHealthReason getScmHealthReason() {
    return ScmHealthReason.safeFromInt(getAvroRoleStatus().getScmHealthReason());
  }

  /**
   * Whether the role's directories were checked.
   */
  public boolean containsDirectoryMonitoringResults() {
    // Returns false both when there is no violations record and when its checksRun flag is false
    // or null.
    RoleDirectoryViolations violations = getAvroRoleStatus().getRoleDirectoryViolations();
    return violations != null && Boolean.TRUE.equals(violations.getChecksRun());
  }

  /**
   * The violations of the given kind found in the directories of the given directory type.
   */
  public List<DirectoryViolation> getDirectoryMonitoringViolations(String directoryType,
      Class<? extends SpecificRecord> violationType) {
    // Always returns a new mutable list, so callers may change it without touching the record.
    List<DirectoryViolation> ret = Lists.newArrayList();
    RoleDirectoryViolations violations = getAvroRoleStatus().getRoleDirectoryViolations();
    // With no violations record or no violation map, the result is the empty list.
    if (violations == null || violations.getViolations() == null) {
      return ret;
    }
    // Violations are grouped by directory type; a type with no entry gives the empty list.
    List<DirectoryViolation> ofType = violations.getViolations().get(directoryType);
    if (ofType == null) {
      return ret;
    }
    for (DirectoryViolation violation : ofType) {
      // Keeps a violation only when its details are an instance of violationType; null details
      // fail isInstance and are dropped. For example, if three violations are listed and two have
      // details of that class, the result holds those two, in their original order.
      if (violationType.isInstance(violation.getDetails())) {
        ret.add(violation);
      }
    }
    return ret;
  }

  /**
   * Substitutes the given unknown value for a null boxed field: valueOr(null, 0) returns 0 and
   * valueOr(3, 0) returns 3. It is static and package-private, so HostStatus, which does not
   * extend this class, can call it too.
   */
  static int valueOr(Integer value, int unknown) {
    return value == null ? unknown : value;
  }
}
