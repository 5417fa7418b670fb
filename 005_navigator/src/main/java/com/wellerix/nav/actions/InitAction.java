package com.wellerix.nav.actions;

/**
 * A step run once at server start, before any other work; a failing step stops the start.
 */
public abstract class InitAction {
  protected final InitContext context;

  public InitAction(InitContext context) {
    this.context = context;
  }

  /** Whether the step runs; skipped steps are only logged. */
  public boolean isEnabled() {
    // Enabled unless a subclass decides otherwise.
    return true;
  }

  /**
   * Failure is signalled by throwing.
   */
  public abstract void init();
}
