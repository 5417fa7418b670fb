package com.wellerix.cmon.csd;

import com.wellerix.csd.descriptors.RoleDescriptor;
import com.wellerix.csd.descriptors.health.HealthTestDescriptor;
import com.google.common.collect.Lists;

import java.util.List;

/**
 * Reduced role descriptor holding only the role name and its health tests.
 */
public class MiniRoleDescriptor {

  private String name;
  private List<HealthTestDescriptor> healthTests = Lists.newArrayList();

  // Constructor for use by JSON ser/de frameworks
  public MiniRoleDescriptor() {

  }

  /**
   * A null health test list from the descriptor leaves this role with an empty list, never null.
   */
  public MiniRoleDescriptor(RoleDescriptor desc) {
    this.name = desc.getName();

    if (desc.getHealthTests() != null) {
      healthTests.addAll(desc.getHealthTests());
    }
  }

  public String getName() {
    return name;
  }

  public List<HealthTestDescriptor> getHealthTests() {
    // Returns the live list, so callers' changes alter this descriptor.
    return healthTests;
  }

}
