/*
 * Condenses role, process and commission state plus a health summary, or a service state plus
 * health, into one status for display, each carrying a label key and a sort rank. The role path
 * first settles nulls, NA and missing history, then dispatches on process state to a helper that
 * refines by role state; many branches end in the health-only create. Ranks, not declaration
 * order, drive the comparator.
 */
package com.wellerix.cmf.model;

import com.wellerix.cmon.kaiser.HealthTestResult;
import com.google.common.base.Preconditions;

import java.util.Comparator;

/**
 * The DisplayStatus combines a role's state, process state, commission state
 * and health check result into a single status.
 */
public enum DisplayStatus {
  UNKNOWN("label.displayStatus.unkown", 6),
  NONE("label.displayStatus.none", 12),
  STOPPED("label.displayStatus.stopped", 10),
  DOWN("label.displayStatus.down", 1),
  UNKNOWN_HEALTH("label.displayStatus.unknown_health", 5),
  DISABLED_HEALTH("label.displayStatus.disabled_health", 8),
  CONCERNING_HEALTH("label.displayStatus.concerning_health", 3),
  BAD_HEALTH("label.displayStatus.bad_health", 2),
  GOOD_HEALTH("label.displayStatus.good_health", 4),
  STARTING("label.displayStatus.starting", 7),
  STOPPING("label.displayStatus.stopping", 9),
  HISTORY_NOT_AVAILABLE("label.displayStatus.history_not_available", 11);

  /**
   * Sorts ascending by displayOrder, so DOWN (1) comes first, then BAD_HEALTH (2) and
   * CONCERNING_HEALTH (3), and NONE (12) comes last; a null argument throws NullPointerException.
   */
  public static final Comparator<DisplayStatus> WORST_TO_BEST_DISPLAY_STATUS_COMPARATOR = new Comparator<DisplayStatus>() {
    @Override
    public int compare(DisplayStatus o1, DisplayStatus o2) {
      Preconditions.checkNotNull(o1);
      Preconditions.checkNotNull(o2);
      // Ranks lie between 1 and 12, so the subtraction cannot overflow.
      return o1.displayOrder - o2.displayOrder;
    }
  };

  private DisplayStatus(String resourceId, int displayOrder) {
    this.resourceId = resourceId;
    this.displayOrder = displayOrder;
  }

  public final String resourceId;

  /**
   * What order to display this status in.
   *
   * Lower numbers should sort earlier.
   */
  public final int displayOrder;

  /**
   * Maps a health summary alone; null and any summary not listed give UNKNOWN_HEALTH.
   */
  public static DisplayStatus create(HealthTestResult.Summary health) {
    if (health == null) {
      return UNKNOWN_HEALTH;
    }
    switch (health) {
    case HISTORY_NOT_AVAIL:
      return HISTORY_NOT_AVAILABLE;
    case DISABLED:
      return DISABLED_HEALTH;
    case GREEN:
      return GOOD_HEALTH;
    case YELLOW:
      return CONCERNING_HEALTH;
    case RED:
      return BAD_HEALTH;
    default:
      return UNKNOWN_HEALTH;
    }
  }

  /**
   * A RUNNING service shows its health, so RUNNING with RED gives BAD_HEALTH; a null service state
   * gives UNKNOWN.
   */
  public static DisplayStatus create(ServiceState serviceState, HealthTestResult.Summary health) {
    if (serviceState == null) {
      return UNKNOWN;
    }
    switch (serviceState) {
    case HISTORY_NOT_AVAILABLE:
      return HISTORY_NOT_AVAILABLE;
    case STARTING:
      return STARTING;
    case RUNNING:
      return create(health);
    case STOPPING:
      return STOPPING;
    case STOPPED:
      return STOPPED;
    case NA:
      return NONE;
    }
    // Reached for ServiceState.UNKNOWN, which the switch does not list.
    return UNKNOWN;
  }


  /**
   * Create a DisplayStatus instance from the given role/process state and
   * health information. If any information is not known, pass null in for
   * the paramater.
   *
   * @param roleState the RoleState of the role to display
   * @param processState the ProcessState of the role to display
   * @param commissionState the CommissionState of the role to display
   * @param health the HealthTestResult.Summary of the role to display
   *
   * @return a DisplayStatus instance
   */
  public static DisplayStatus create(RoleState roleState, ProcessState processState,
                               CommissionState commissionState, HealthTestResult.Summary health){
    // Role and process state are required; commission state and health may be null.
    if (roleState == null || processState == null) {
      return UNKNOWN;
    }
    // NA is tested before missing history, so an NA role shows NONE even when process history is
    // missing.
    if (roleState == RoleState.NA) {
      return NONE;
    }
    // These exits must come before the switch: every helper asserts with checkState that the role
    // is neither NA nor HISTORY_NOT_AVAILABLE and would throw IllegalStateException otherwise.
    if (roleState == RoleState.HISTORY_NOT_AVAILABLE || processState == ProcessState.HISTORY_NOT_AVAILABLE) {
      return HISTORY_NOT_AVAILABLE;
    }

    // Trace: process EXITED, role RUNNING, commission DECOMMISSIONED goes to
    // createForExitedProcess and gives STOPPED; with COMMISSIONED it gives DOWN.
    switch (processState) {
    case BACKOFF:
    case STARTING:
      return createForStartingProcess(roleState, health);
    case STOPPED:
    case NONE:
      return createForStoppedProcess(roleState, health);
    case EXITED:
      return createForExitedProcess(roleState, commissionState, health);
    case STOPPING:
      return createForStoppingProcess(roleState, health);
    case RUNNING:
      // A running process shows its health whatever the role state is.
      return create(health);
    case FATAL:
      return DOWN;
    case UNKNOWN:
      return UNKNOWN;
    default:
      return UNKNOWN;
    }
  }

  /**
   * Health is ignored here: a role that is stopping, stopped or busy shows STOPPED, while a role
   * still starting or running shows DOWN.
   */
  private static DisplayStatus createForStoppedProcess(RoleState roleState,
                                                 HealthTestResult.Summary health) {
    Preconditions.checkNotNull(roleState);
    Preconditions.checkState(roleState != RoleState.NA);
    Preconditions.checkState(roleState != RoleState.HISTORY_NOT_AVAILABLE);
    switch(roleState) {
    case STOPPING:
    case STOPPED:
    case BUSY:
      return STOPPED;
    case STARTING:
    case RUNNING:
      return DOWN;
    case UNKNOWN:
      return UNKNOWN;
    default:
      return UNKNOWN;
    }
  }

  private static DisplayStatus createForExitedProcess(RoleState roleState,
              CommissionState commissionState, HealthTestResult.Summary health) {
    Preconditions.checkNotNull(roleState);
    Preconditions.checkState(roleState != RoleState.NA);
    Preconditions.checkState(roleState != RoleState.HISTORY_NOT_AVAILABLE);
    switch(roleState) {
    case STOPPING:
    case STOPPED:
    case BUSY:
      return STOPPED;
    case STARTING:
    case RUNNING:
      // An exit during or after decommissioning shows STOPPED rather than DOWN; a null commission
      // state falls through to DOWN.
      if (commissionState == CommissionState.DECOMMISSIONING ||
          commissionState == CommissionState.DECOMMISSIONED) {
        return STOPPED;
      }
      return DOWN;
    case UNKNOWN:
      return UNKNOWN;
    default:
      return UNKNOWN;
    }
  }

  /**
   * Only a STARTING role shows STARTING; other known roles show health, so a BACKOFF process with
   * a RUNNING role and YELLOW health gives CONCERNING_HEALTH.
   */
  private static DisplayStatus createForStartingProcess(RoleState roleState,
                                                  HealthTestResult.Summary health) {
    Preconditions.checkNotNull(roleState);
    Preconditions.checkState(roleState != RoleState.NA);
    Preconditions.checkState(roleState != RoleState.HISTORY_NOT_AVAILABLE);
    switch(roleState) {
    case RUNNING:
    case STOPPING:
    case STOPPED:
    case BUSY:
      return create(health);
    case STARTING:
      return STARTING;
    case UNKNOWN:
      return UNKNOWN;
    default:
      return UNKNOWN;
    }
  }

  /**
   * Only a STOPPING role shows STOPPING; other known roles show health instead.
   */
  private static DisplayStatus createForStoppingProcess(RoleState roleState,
                                                  HealthTestResult.Summary health) {
    Preconditions.checkNotNull(roleState);
    Preconditions.checkState(roleState != RoleState.NA);
    Preconditions.checkState(roleState != RoleState.HISTORY_NOT_AVAILABLE);
    switch(roleState) {
    case RUNNING:
    case STARTING:
    case STOPPED:
    case BUSY:
      return create(health);
    case STOPPING:
      return STOPPING;
    case UNKNOWN:
      return UNKNOWN;
    default:
      return UNKNOWN;
    }

  }
}
