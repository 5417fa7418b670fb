package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.health.HealthTestDescriptor;

import java.util.List;

/**
 * A service descriptor (SDL): the service, its roles, its health tests and its compatibility.
 * Parts of the SDL that the monitoring does not use are skipped when it is read.
 */
public class ServiceDescriptor {
  private String name;
  /**
   * Each field stays null when the SDL leaves it out, since none has a default.
   */
  private List<RoleDescriptor> roles;
  /**
   * The service's own tests; each role carries its tests in its RoleDescriptor.
   */
  private List<HealthTestDescriptor> healthTests;
  private CompatibilityDescriptor compatibility;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<RoleDescriptor> getRoles() {
    return roles;
  }

  public void setRoles(List<RoleDescriptor> roles) {
    this.roles = roles;
  }

  public List<HealthTestDescriptor> getHealthTests() {
    return healthTests;
  }

  public void setHealthTests(List<HealthTestDescriptor> healthTests) {
    this.healthTests = healthTests;
  }

  public CompatibilityDescriptor getCompatibility() {
    return compatibility;
  }

  public void setCompatibility(CompatibilityDescriptor compatibility) {
    this.compatibility = compatibility;
  }
}
