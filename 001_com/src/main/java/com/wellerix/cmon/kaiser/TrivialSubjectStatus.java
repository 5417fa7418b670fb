package com.wellerix.cmon.kaiser;

import com.wellerix.cmf.model.CommissionState;

import java.util.Collections;
import java.util.List;

/**
 * A subjectstatus used to return minimal information as a fallback (for things like
 * parse errors, etc).
 *
 */
public class TrivialSubjectStatus implements SubjectStatus {

  /**
   * Shared fallback instance returned by the factory for unknown subject types.
   */
  public static final SubjectStatus NO_STATUS =
    new TrivialSubjectStatus(false, false, false, CommissionState.UNKNOWN);

  public final boolean configStale;
  public final boolean inActualMaintenanceMode;
  public final boolean inEffectiveMaintenanceMode;
  public final CommissionState commissionState;

  /**
   * We always create this subjectstatus by holding onto criteria like configStale, maintenance mode,
   * commission state only, and returning not-avail health summaries for everything.
   */
  public TrivialSubjectStatus(boolean configStale, boolean inActualMaintenanceMode,
      boolean inEffectiveMaintenanceMode, CommissionState commissionState) {
    this.configStale = configStale;
    this.inActualMaintenanceMode = inActualMaintenanceMode;
    this.inEffectiveMaintenanceMode = inEffectiveMaintenanceMode;
    this.commissionState = commissionState;
  }

  /*
   * always returns not-avail.
   */
  @Override
  public HealthTestSummary getHealthCheckSummary(HealthTestDescriptor healthTest) {
    // Builds a new summary on each call, echoing back the descriptor that was passed in.
    return new HealthTestSummaryImpl(healthTest, HealthTestResult.Summary.NOT_AVAIL, false);
  }

  /*
   * always returns empty list.
   */
  @Override
  public List<HealthTestSummary> getHealthCheckSummaries() {
    // Immutable empty list; callers cannot add to it.
    return Collections.<HealthTestSummary>emptyList();
  }

  @Override
  public boolean isConfigStale() {
    return configStale;
  }

  @Override
  public boolean inActualMaintenanceMode() {
    return inActualMaintenanceMode;
  }

  @Override
  public boolean inEffectiveMaintenanceMode() {
    return inEffectiveMaintenanceMode;
  }

  @Override
  public CommissionState getCommissionState() {
    return commissionState;
  }

}
