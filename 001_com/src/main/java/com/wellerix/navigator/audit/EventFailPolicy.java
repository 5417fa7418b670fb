/*
 * Names the policies that ClientProperties stores by name, defaulting to DROP.
 */
package com.wellerix.navigator.audit;

public enum EventFailPolicy {
  DROP, SHUTDOWN;
}
