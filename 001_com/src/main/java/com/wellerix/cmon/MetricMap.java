/*
 * Records which MetricEnum values are collected for each kind of subject. It holds one set each
 * for hosts, network interfaces, filesystems, disks, host directories and role directories. It
 * also holds string-keyed maps for services and roles, and a set marked by its comment as
 * internal-only. Each setter stores the reference it is given and each getter returns that same
 * reference, with no copying or checking. Every field stays null until its setter is called, so
 * readers must allow for null.
 */
package com.wellerix.cmon;

import java.util.Map;
import java.util.Set;

/**
 * Mappings of {@link MetricEnum}s to categories of services/roles for which they are collected.
 */
public class MetricMap {

  // these are metrics for internal use only - not to be shown in charts etc
  private Set<MetricEnum> internalMetrics;

  private Set<MetricEnum> hostMetrics;
  private Set<MetricEnum> nicMetrics;
  private Set<MetricEnum> fsMetrics;
  private Set<MetricEnum> diskMetrics;
  private Set<MetricEnum> hostDirectoryMetrics;
  private Set<MetricEnum> roleDirectoryMetrics;

  /**
   * The keys are whatever strings the caller of setServiceMetrics supplies, and nothing here
   * checks them. A key that is absent makes get return null.
   */
  private Map<String, Set<MetricEnum>> serviceMetrics;
  /**
   * This has the same shape as serviceMetrics but is keyed per role.
   */
  private Map<String, Set<MetricEnum>> roleMetrics;

  public Map<String, Set<MetricEnum>> getRoleMetrics() {
    return roleMetrics;
  }

  public Map<String, Set<MetricEnum>> getServiceMetrics() {
    return serviceMetrics;
  }

  public Set<MetricEnum> getInternalMetrics() {
    return internalMetrics;
  }

  public Set<MetricEnum> getHostMetrics() {
    return hostMetrics;
  }

  public Set<MetricEnum> getNicMetrics() {
    return nicMetrics;
  }

  public Set<MetricEnum> getDiskMetrics() {
    return diskMetrics;
  }

  public Set<MetricEnum> getFsMetrics() {
    return fsMetrics;
  }

  public Set<MetricEnum> getHostDirectoryMetrics() {
    return hostDirectoryMetrics;
  }

  public Set<MetricEnum> getRoleDirectoryMetrics() {
    return roleDirectoryMetrics;
  }

  public void setRoleMetrics(Map<String, Set<MetricEnum>> roleMetrics) {
    this.roleMetrics = roleMetrics;
  }

  public void setServiceMetrics(Map<String, Set<MetricEnum>> serviceMetrics) {
    this.serviceMetrics = serviceMetrics;
  }

  public void setInternalMetrics(Set<MetricEnum> internalMetrics) {
    this.internalMetrics = internalMetrics;
  }

  public void setHostMetrics(Set<MetricEnum> hostMetrics) {
    this.hostMetrics = hostMetrics;
  }

  public void setNicMetrics(Set<MetricEnum> nicMetrics) {
    this.nicMetrics = nicMetrics;
  }

  public void setFsMetrics(Set<MetricEnum> fsMetrics) {
    this.fsMetrics = fsMetrics;
  }

  public void setDiskMetrics(Set<MetricEnum> diskMetrics) {
    this.diskMetrics = diskMetrics;
  }

  public void setHostDirectoryMetrics(Set<MetricEnum> hostDirectoryMetrics) {
    this.hostDirectoryMetrics = hostDirectoryMetrics;
  }

  public void setRoleDirectoryMetrics(Set<MetricEnum> roleDirectoryMetrics) {
    this.roleDirectoryMetrics = roleDirectoryMetrics;
  }

}
