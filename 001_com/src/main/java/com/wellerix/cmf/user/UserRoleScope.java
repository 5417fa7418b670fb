/*
 * Scope strings that UserRole lists as each role's allowed scopes.
 */
package com.wellerix.cmf.user;

public class UserRoleScope {
  public static final String GLOBAL = "GLOBAL";
  public static final String CLUSTER = "CLUSTER";
}
