package com.wellerix.cmf.cdhclient;

/**
 * The major CDH versions whose client libraries the executors can be built for.
 */
public enum CdhVersion {
  CDH5,
  CDH6,
  CDH7
}
