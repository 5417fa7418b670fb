/*
 * Wraps a host's Avro status record and turns its stored ints into typed enums: agent
 * communication, NTP and SCM health, and the host health summary. Agent directories, agent and
 * host monitor versions, and network-interface counts come back as plain values. An instance comes
 * from an existing record, from bytes decoded against the record's schema, or from
 * createUnknownHostStatus, which fills every field with an unknown, empty, null or zero value.
 * Health results reach the base class through the getHealthResults override. The host health
 * summary is the one field this class can change.
 */
package com.wellerix.cmf.protocol.firehose.status;

import com.wellerix.cmf.model.CommissionState;
import com.wellerix.cmf.service.Enums;
import com.wellerix.cmon.firehose.nozzle.AvroHealthResults;
import com.wellerix.cmon.firehose.nozzle.AvroHostNetworkInterfaceInfo;
import com.wellerix.cmon.firehose.nozzle.AvroHostStatus;
import com.wellerix.cmon.kaiser.HealthTestResult;
import com.wellerix.cmon.kaiser.HostAgentCommunicationStatus;
import com.wellerix.cmon.kaiser.HostNTPStatus;
import com.wellerix.cmon.kaiser.HostOvercommitMemoryMode;
import com.google.common.collect.Lists;

import java.util.Collections;
import java.util.List;

/**
 * The status of a host: its agent, clock and network interfaces besides its health.
 */
public class HostStatus extends AbstractSubjectWithHealthStatus {

  public HostStatus(AvroHostStatus record) {
    super(record);
  }

  public static byte[] encode(AvroHostStatus record) {
    return encodeRecord(record);
  }

  /**
   * Decodes bytes such as those produced by encode, reading them with the AvroHostStatus schema.
   */
  public static HostStatus createHostStatus(byte[] bytes) {
    return new HostStatus(HostStatus.<AvroHostStatus>decodeRecord(bytes, AvroHostStatus.SCHEMA$));
  }

  /**
   * Placeholder for a host with no report. Enums are set to their UNKNOWN or NOT_AVAIL values,
   * directories and the monitor version are empty, and the agent version is null. The NIC info is
   * present but counts zero interfaces and has an empty slow list, so isNicsInformationAvailable
   * returns true for it while getTotalNics returns 0.
   */
  public static HostStatus createUnknownHostStatus() {
    return new HostStatus(AvroHostStatus.newBuilder()
        .setAgentCommunicationStatus(HostAgentCommunicationStatus.UNKNOWN.value)
        .setAgentLogDirectory("")
        .setAgentParcelDirectory("")
        .setAgentProcessDirectory("")
        .setAgentVersion(null)
        .setNicsInfo(AvroHostNetworkInterfaceInfo.newBuilder()
            .setNicsWithUnknownSpeed(0)
            .setSlowNics(Lists.<String>newArrayList())
            .setTotalNics(0)
            .build())
        .setNtpStatus(HostNTPStatus.UNKNOWN.value)
        .setOvercommitMemory(HostOvercommitMemoryMode.UNKNOWN.value)
        .setCommissionState(CommissionState.UNKNOWN.ordinal())
        .setHealthResults(newHealthResults())
        .setHostHealthSummary(HealthTestResult.Summary.NOT_AVAIL.value)
        .setMaintenanceModeStatus(newMaintenanceModeStatus())
        .setScmHealth(Enums.ScmHealth.UNKNOWN.value)
        .setHostMonitorVersion("")
        .build());
  }

  private AvroHostStatus getAvroHostStatus() {
    return getAvroRecord(AvroHostStatus.class);
  }

  @Override
  protected AvroHealthResults getHealthResults() {
    return getAvroHostStatus().getHealthResults();
  }

  public HealthTestResult.Summary getHostHealthSummary() {
    return toSummary(getAvroHostStatus().getHostHealthSummary());
  }

  /**
   * Stores the summary's int value in the record returned by getAvroHostStatus; a null summary
   * throws NullPointerException.
   */
  public void setHostHealthSummary(HealthTestResult.Summary summary) {
    getAvroHostStatus().setHostHealthSummary(summary.value);
  }

  public Enums.ScmHealth getScmHealth() {
    // Unlike the agent and NTP getters below, the field goes to safeFromInt without a valueOr
    // fallback.
    return Enums.ScmHealth.safeFromInt(getAvroHostStatus().getScmHealth());
  }

  /**
   * A null field is replaced by UNKNOWN's int before conversion. RoleStatus.valueOr is called by
   * class name because this class is not a RoleStatus.
   */
  public HostAgentCommunicationStatus getAgentCommunicationStatus() {
    return HostAgentCommunicationStatus.safeFromInt(RoleStatus.valueOr(
        getAvroHostStatus().getAgentCommunicationStatus(),
        HostAgentCommunicationStatus.UNKNOWN.value));
  }

  public HostNTPStatus getNTPStatus() {
    return HostNTPStatus.safeFromInt(
        RoleStatus.valueOr(getAvroHostStatus().getNtpStatus(), HostNTPStatus.UNKNOWN.value));
  }

  public String getAgentVersion() {
    return getAvroHostStatus().getAgentVersion();
  }

  public String getHostMonitorVersion() {
    return getAvroHostStatus().getHostMonitorVersion();
  }

  public String getAgentLogDirectory() {
    return getAvroHostStatus().getAgentLogDirectory();
  }

  public String getAgentParcelDirectory() {
    return getAvroHostStatus().getAgentParcelDirectory();
  }

  public String getAgentProcessDirectory() {
    return getAvroHostStatus().getAgentProcessDirectory();
  }

  /**
   * True whenever a NIC info is present, even one counting zero interfaces. The three getters
   * below return 0 or an empty list when it is absent.
   */
  public boolean isNicsInformationAvailable() {
    return getAvroHostStatus().getNicsInfo() != null;
  }

  public int getTotalNics() {
    AvroHostNetworkInterfaceInfo nics = getAvroHostStatus().getNicsInfo();
    return nics == null ? 0 : nics.getTotalNics();
  }

  public int getNicsWithUnknownSpeed() {
    AvroHostNetworkInterfaceInfo nics = getAvroHostStatus().getNicsInfo();
    return nics == null ? 0 : nics.getNicsWithUnknownSpeed();
  }

  /**
   * Returns the list the record holds when there is one. When the NIC info or its list is null, it
   * returns an immutable empty list instead.
   */
  public List<String> getSlowNics() {
    AvroHostNetworkInterfaceInfo nics = getAvroHostStatus().getNicsInfo();
    return nics == null || nics.getSlowNics() == null
        ? Collections.<String>emptyList() : nics.getSlowNics();
  }
}
