/*
 * Keeps from a full service descriptor only the CSD name, service name, compatibility,
 * service-level health tests and a reduced copy of each role. The full-descriptor constructor
 * fills everything at once; the empty constructor leaves the fields null and the lists empty for
 * JSON mappers to fill.
 */
package com.wellerix.cmon.csd;

import com.wellerix.csd.descriptors.CompatibilityDescriptor;
import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.ServiceDescriptor;
import com.wellerix.csd.descriptors.health.HealthTestDescriptor;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Reduced service descriptor holding the CSD name, service name, compatibility, roles and
 * health tests.
 */
public class MiniServiceDescriptor {
  private String csdName;
  private String name;
  private CompatibilityDescriptor compatibility;
  private List<MiniRoleDescriptor> roles = Lists.newArrayList();
  private List<HealthTestDescriptor> healthTests = Lists.newArrayList();

  // Constructor for use by JSON ser/de frameworks
  public MiniServiceDescriptor() {

  }

  public MiniServiceDescriptor(String csdName, ServiceDescriptor desc) {
    Preconditions.checkNotNull(desc);
    this.csdName = Preconditions.checkNotNull(csdName);
    this.name = desc.getName();
    this.compatibility = desc.getCompatibility();

    // Null health-test or role collections on the descriptor leave the matching list empty instead
    // of failing.
    if (desc.getHealthTests() != null) {
      healthTests.addAll(desc.getHealthTests());
    }

    if (desc.getRoles() != null) {
      // Each role becomes a MiniRoleDescriptor in the descriptor's iteration order, keeping only
      // its name and health tests.
      for (RoleDescriptor roleDesc : desc.getRoles()) {
        roles.add(new MiniRoleDescriptor(roleDesc));
      }
    }
  }

  public String getCsdName() {
    return csdName;
  }

  public String getName() {
    return name;
  }

  public CompatibilityDescriptor getCompatibility() {
    return compatibility;
  }

  public List<MiniRoleDescriptor> getRoles() {
    return roles;
  }

  public List<HealthTestDescriptor> getHealthTests() {
    return healthTests;
  }

}
