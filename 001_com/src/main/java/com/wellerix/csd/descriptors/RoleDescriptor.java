/*
 * A mutable bean for one role, filled through its setters when the mapper reads the SDL; it holds
 * the role's name and the health tests declared for it.
 */
package com.wellerix.csd.descriptors;

import com.wellerix.csd.descriptors.health.HealthTestDescriptor;

import java.util.List;

/**
 * A role of a service descriptor.
 */
public class RoleDescriptor {
  private String name;
  private List<HealthTestDescriptor> healthTests;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public List<HealthTestDescriptor> getHealthTests() {
    return healthTests;
  }

  /**
   * Stores the list it is given; a role without health tests in the JSON keeps null here.
   */
  public void setHealthTests(List<HealthTestDescriptor> healthTests) {
    this.healthTests = healthTests;
  }
}
