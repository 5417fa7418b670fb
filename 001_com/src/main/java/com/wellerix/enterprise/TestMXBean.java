/*
 * Declares a single operation returning an int, a minimal management interface.
 */
package com.wellerix.enterprise;

public interface TestMXBean {
  int whatever();
}
