package com.wellerix.cmf.cdhclient.common.hdfs;

/**
 * A file system permission.
 */
public interface FsPermission {
}
