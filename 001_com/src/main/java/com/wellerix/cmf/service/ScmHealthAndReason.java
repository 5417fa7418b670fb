package com.wellerix.cmf.service;

import com.google.common.base.Preconditions;

// This class is used to capture the health and the reason for the health.
// This is effectively a pair of health and reason.
public class ScmHealthAndReason {
  public final Enums.ScmHealth health;
  public final ScmHealthReason reason;

  /**
   * Neither part may be null, so callers without a reason should use unknown().
   */
  public ScmHealthAndReason(Enums.ScmHealth health, ScmHealthReason reason) {
    Preconditions.checkNotNull(health);
    Preconditions.checkNotNull(reason);
    this.health = health;
    this.reason = reason;
  }

  public static ScmHealthAndReason good() {
    return new ScmHealthAndReason(Enums.ScmHealth.GOOD, ScmHealthReason.GOOD);
  }

  public static ScmHealthAndReason unknown() {
    return new ScmHealthAndReason(Enums.ScmHealth.UNKNOWN, ScmHealthReason.UNKNOWN);
  }
}
