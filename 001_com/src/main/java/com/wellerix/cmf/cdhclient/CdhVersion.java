package com.wellerix.cmf.cdhclient;

/**
 * The CDH major versions a client library exists for.
 */
public enum CdhVersion {
  CDH3(3),
  CDH4(4),
  CDH5(5),
  CDH6(6),
  CDH7(7);

  /**
   * The major version number, e.g. 5 for CDH5.
   */
  private final long major;

  CdhVersion(long major) {
    this.major = major;
  }

  public long major() {
    return major;
  }
}
