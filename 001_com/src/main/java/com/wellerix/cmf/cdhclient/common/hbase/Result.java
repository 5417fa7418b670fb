package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * One row returned by a scanner.
 */
public interface Result {
}
