package com.wellerix.cmf.model;

import com.wellerix.cmon.kaiser.HealthTestResult.Summary;

import org.junit.Assert;
import org.junit.Test;

public class TestDisplayStatus {

  /**
   * Tests {@link DisplayStatus#create(Summary)}
   */
  @Test
  public void testHealthToDisplayStatus() {
    Assert.assertEquals(DisplayStatus.GOOD_HEALTH,
            DisplayStatus.create(Summary.GREEN));
    Assert.assertEquals(DisplayStatus.CONCERNING_HEALTH,
            DisplayStatus.create(Summary.YELLOW));
    Assert.assertEquals(DisplayStatus.BAD_HEALTH,
            DisplayStatus.create(Summary.RED));
    Assert.assertEquals(DisplayStatus.DISABLED_HEALTH,
            DisplayStatus.create(Summary.DISABLED));
    Assert.assertEquals(DisplayStatus.UNKNOWN_HEALTH,
            DisplayStatus.create(Summary.NOT_AVAIL));
    // HISTORY_NOT_AVAIL gets its own status rather than falling into UNKNOWN_HEALTH.
    Assert.assertEquals(DisplayStatus.HISTORY_NOT_AVAILABLE,
            DisplayStatus.create(Summary.HISTORY_NOT_AVAIL));
    // A null summary maps to UNKNOWN_HEALTH, the same result as NOT_AVAIL.
    Assert.assertEquals(DisplayStatus.UNKNOWN_HEALTH,
            DisplayStatus.create((Summary)null));
  }

  /**
   * Tests {@link DisplayStatus#create(ServiceState, Summary)}
   */
  @Test
  public void testHealthAndServiceStateToDisplayStatus() {
    // Roll up health summary if the service state isn't running
    for (Summary summary : Summary.values()) {
      // For every non-running service state, the health summary is ignored and the state alone
      // decides the display status.
      Assert.assertEquals(DisplayStatus.HISTORY_NOT_AVAILABLE,
              DisplayStatus.create(ServiceState.HISTORY_NOT_AVAILABLE, summary));
      Assert.assertEquals(DisplayStatus.STARTING,
              DisplayStatus.create(ServiceState.STARTING, summary));
      Assert.assertEquals(DisplayStatus.STOPPING,
              DisplayStatus.create(ServiceState.STOPPING, summary));
      Assert.assertEquals(DisplayStatus.STOPPED,
              DisplayStatus.create(ServiceState.STOPPED, summary));
      Assert.assertEquals(DisplayStatus.NONE,
              DisplayStatus.create(ServiceState.NA, summary));
      Assert.assertEquals(DisplayStatus.UNKNOWN,
              DisplayStatus.create(ServiceState.UNKNOWN, summary));
      // A null service state is UNKNOWN even when a health summary is present.
      Assert.assertEquals(DisplayStatus.UNKNOWN,
              DisplayStatus.create(null, summary));
    }

    // Roll up health summary if no such summary is specified.
    Assert.assertEquals(DisplayStatus.HISTORY_NOT_AVAILABLE,
            DisplayStatus.create(ServiceState.HISTORY_NOT_AVAILABLE, null));
    Assert.assertEquals(DisplayStatus.STARTING,
            DisplayStatus.create(ServiceState.STARTING, null));
    Assert.assertEquals(DisplayStatus.STOPPING,
            DisplayStatus.create(ServiceState.STOPPING, null));
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(ServiceState.STOPPED, null));
    Assert.assertEquals(DisplayStatus.NONE,
            DisplayStatus.create(ServiceState.NA, null));
    Assert.assertEquals(DisplayStatus.UNKNOWN,
            DisplayStatus.create(ServiceState.UNKNOWN, null));
    Assert.assertEquals(DisplayStatus.UNKNOWN,
            DisplayStatus.create(null, null));

    // A running service without an overall health summary, is one with an
    // UNKNOWN health status.
    Assert.assertEquals(DisplayStatus.UNKNOWN_HEALTH,
            DisplayStatus.create(ServiceState.RUNNING, null));

    // The following tests are for a summary of the service's HealthSummary
    Assert.assertEquals(DisplayStatus.DISABLED_HEALTH,
            DisplayStatus.create(ServiceState.RUNNING, Summary.DISABLED));
    // Only RUNNING lets the health summary through, and each summary value maps exactly as in the
    // single-argument create.
    Assert.assertEquals(DisplayStatus.GOOD_HEALTH,
            DisplayStatus.create(ServiceState.RUNNING, Summary.GREEN));
    Assert.assertEquals(DisplayStatus.CONCERNING_HEALTH,
            DisplayStatus.create(ServiceState.RUNNING, Summary.YELLOW));
    Assert.assertEquals(DisplayStatus.BAD_HEALTH,
            DisplayStatus.create(ServiceState.RUNNING, Summary.RED));
    Assert.assertEquals(DisplayStatus.HISTORY_NOT_AVAILABLE,
            DisplayStatus.create(ServiceState.RUNNING, Summary.HISTORY_NOT_AVAIL));
    Assert.assertEquals(DisplayStatus.UNKNOWN_HEALTH,
            DisplayStatus.create(ServiceState.RUNNING, Summary.NOT_AVAIL));
  }

  /**
   * Tests {@link DisplayStatus#create(RoleState, ProcessState,
   * CommissionState, Summary)}
   */
  @Test
  public void testHealthAndRoleStatesToDisplayStatus() {
    // Any null role state is UNKNOWN, regardless of the process state, health, and commission state.
    // Likewise NA maps to NONE and HISTORY_NOT_AVAILABLE to HISTORY_NOT_AVAILABLE.
    for (ProcessState ps : ProcessState.values()) {
      for (CommissionState cs : CommissionState.values()) {
        for (Summary health : Summary.values()) {
          // A null role state, NA and HISTORY_NOT_AVAILABLE decide the result for every non-null
          // combination of process state, commission state and health.
          Assert.assertEquals(DisplayStatus.UNKNOWN,
                  DisplayStatus.create(null, ps, cs, health));
          Assert.assertEquals(DisplayStatus.NONE,
                  DisplayStatus.create(RoleState.NA, ps, cs, health));
          Assert.assertEquals(DisplayStatus.HISTORY_NOT_AVAILABLE,
                  DisplayStatus.create(RoleState.HISTORY_NOT_AVAILABLE, ps, cs, health));
        }
      }
    }

    // If the process is in the FATAL state, we're down for Transient and Persistent Roles.
    for (RoleState rs : RoleState.values()) {
      for (CommissionState cs : CommissionState.values()) {
        for (Summary health : Summary.values()) {
          // A null process state gives UNKNOWN for every role state, including NA and
          // HISTORY_NOT_AVAILABLE. This check runs before the skip below, so a null process state
          // takes precedence over the role-state mappings.
          Assert.assertEquals(DisplayStatus.UNKNOWN,
                  DisplayStatus.create(rs , null, cs, health));
          // These two role states already map to NONE and HISTORY_NOT_AVAILABLE for any non-null
          // process state, which the loop above checks.
          if (rs == RoleState.NA || rs == RoleState.HISTORY_NOT_AVAILABLE) {
            // Skip testing these 2 cases
            continue;
          }
          // FATAL gives DOWN whatever the commission state or health.
          Assert.assertEquals(DisplayStatus.DOWN,
                  DisplayStatus.create(rs, ProcessState.FATAL, cs, health));
          // An UNKNOWN process state gives UNKNOWN whatever the commission state or health.
          Assert.assertEquals(DisplayStatus.UNKNOWN,
                  DisplayStatus.create(rs, ProcessState.UNKNOWN, cs, health));
        }
      }
    }

    // If the role state says we're running, but the that the process has stopped, then consider it down.
    Assert.assertEquals(DisplayStatus.DOWN,
            DisplayStatus.create(RoleState.RUNNING, ProcessState.STOPPED, CommissionState.COMMISSIONED, Summary.RED));

    // Role and process are running, so the health summary is reported.
    Assert.assertEquals(DisplayStatus.CONCERNING_HEALTH,
            DisplayStatus.create(RoleState.RUNNING, ProcessState.RUNNING, CommissionState.COMMISSIONED, Summary.YELLOW));

    // Role state stopping, and a health state that considers it bad. But, the  role is  stopping, report it stopping.
    Assert.assertEquals(DisplayStatus.STOPPING,
            DisplayStatus.create(RoleState.STOPPING, ProcessState.STOPPING, CommissionState.COMMISSIONED, Summary.RED));

    // The process has stopped, the role is stopped, and health state is green. Then report it as stopped.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.STOPPED, ProcessState.STOPPED, CommissionState.COMMISSIONED, Summary.GREEN));

    // Role state stop pending with a reported state of stopped. Display status should actually be stopped.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.STOPPING, ProcessState.STOPPED, CommissionState.COMMISSIONED, Summary.GREEN));

    // Role state busy pending with a reported state of stopped. Display status should actually be stopped.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.BUSY, ProcessState.STOPPED, CommissionState.COMMISSIONED, Summary.GREEN));

    // Role state starting pending with a reported state of stopped. Display status should be down.
    Assert.assertEquals(DisplayStatus.DOWN,
            DisplayStatus.create(RoleState.STARTING, ProcessState.STOPPED, CommissionState.COMMISSIONED, Summary.GREEN));

    // Role state started pending with a reported state of stopped. Display status should be down.
    Assert.assertEquals(DisplayStatus.DOWN,
            DisplayStatus.create(RoleState.RUNNING, ProcessState.STOPPED, CommissionState.COMMISSIONED, Summary.GREEN));

    // The reported state of UNKNOWN, overrides the stopped process state. Display status should be unknown.
      Assert.assertEquals(DisplayStatus.UNKNOWN,
            DisplayStatus.create(RoleState.UNKNOWN, ProcessState.STOPPED, CommissionState.COMMISSIONED, Summary.GREEN));

    // When the role state is STOPPED and the process state is EXITED, the
    // display status is mapped the same way as when the role state is STOPPED
    // and the process state is STOPPED.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.STOPPED, ProcessState.EXITED, CommissionState.COMMISSIONED, Summary.GREEN));

    // Role state stopping pending with a reported state of exited. Display status should actually be stopped.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.STOPPING, ProcessState.EXITED, CommissionState.COMMISSIONED, Summary.GREEN));

    // BUSY with an exited process is displayed as STOPPED, the same as STOPPING.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.BUSY, ProcessState.EXITED, CommissionState.COMMISSIONED, Summary.GREEN));

    // A role that is starting but whose process has exited is DOWN only while COMMISSIONED.
    Assert.assertEquals(DisplayStatus.DOWN,
            DisplayStatus.create(RoleState.STARTING, ProcessState.EXITED, CommissionState.COMMISSIONED, Summary.GREEN));

    // Under DECOMMISSIONED, the same role and process states display as STOPPED rather than DOWN.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.STARTING, ProcessState.EXITED, CommissionState.DECOMMISSIONED, Summary.GREEN));

    // DECOMMISSIONING also turns the exited-while-starting case into STOPPED.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.STARTING, ProcessState.EXITED, CommissionState.DECOMMISSIONING, Summary.GREEN));

    // A running role with an exited process is DOWN when commissioned. The next two cases show it
    // as STOPPED under either decommission state.
    Assert.assertEquals(DisplayStatus.DOWN,
            DisplayStatus.create(RoleState.RUNNING, ProcessState.EXITED, CommissionState.COMMISSIONED, Summary.GREEN));

    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.RUNNING, ProcessState.EXITED, CommissionState.DECOMMISSIONING, Summary.GREEN));

    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.RUNNING, ProcessState.EXITED, CommissionState.DECOMMISSIONED, Summary.GREEN));

    // An UNKNOWN role state overrides an exited process, just as it overrides a stopped one.
    Assert.assertEquals(DisplayStatus.UNKNOWN,
            DisplayStatus.create(RoleState.UNKNOWN, ProcessState.EXITED, CommissionState.COMMISSIONED, Summary.GREEN));

    // A role state of STOPPED with a process state of NONE is displayed as
    // STOPPED.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.STOPPED, ProcessState.NONE, CommissionState.COMMISSIONED, Summary.GREEN));

    // Role state stopping pending with a reported state of none. Display status should actually be stopped.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.STOPPING, ProcessState.NONE, CommissionState.COMMISSIONED, Summary.GREEN));

    // A process state of NONE behaves like STOPPED and EXITED: BUSY displays as STOPPED.
    Assert.assertEquals(DisplayStatus.STOPPED,
            DisplayStatus.create(RoleState.BUSY, ProcessState.NONE, CommissionState.COMMISSIONED, Summary.GREEN));

    // Starting with no process is DOWN in the commissioned case.
    Assert.assertEquals(DisplayStatus.DOWN,
            DisplayStatus.create(RoleState.STARTING, ProcessState.NONE, CommissionState.COMMISSIONED, Summary.GREEN));

    // Running with no process is DOWN in the commissioned case.
    Assert.assertEquals(DisplayStatus.DOWN,
            DisplayStatus.create(RoleState.RUNNING, ProcessState.NONE, CommissionState.COMMISSIONED, Summary.GREEN));

    // An UNKNOWN role state overrides a process state of NONE as well.
    Assert.assertEquals(DisplayStatus.UNKNOWN,
            DisplayStatus.create(RoleState.UNKNOWN, ProcessState.NONE, CommissionState.COMMISSIONED, Summary.GREEN));
  }
}
