package com.wellerix.enterprise;

/**
 * A wrapper exception for exceptions generated from the {@link EnterpriseService} lifecycle
 * methods.
 */
public class EnterpriseServiceException extends Exception {

  /**
   * Keeps the lifecycle failure as the cause, so its stack trace survives.
   */
  public EnterpriseServiceException(Exception e) {
    super(e);
  }

  public EnterpriseServiceException(String message, Exception e) {
    super(message, e);
  }
}
