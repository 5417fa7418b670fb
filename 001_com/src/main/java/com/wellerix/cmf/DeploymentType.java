/*
 * Two deployment choices, ALL and ALTUS_ONLY, with no behavior attached.
 */
package com.wellerix.cmf;

public enum DeploymentType {
  ALL,
  ALTUS_ONLY
}
