package com.wellerix.cmf.cdhclient.common.hbase;

/**
 * What hbck knows about one table; reporters keep it to tell the tables with errors.
 */
public interface TableInfo {
}
