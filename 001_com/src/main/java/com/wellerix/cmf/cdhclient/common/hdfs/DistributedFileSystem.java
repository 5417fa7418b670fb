package com.wellerix.cmf.cdhclient.common.hdfs;

import com.wellerix.cmf.cdhclient.common.HdfsCacheDirectiveInfo;

import java.io.IOException;
import java.util.List;

/**
 * The HDFS specific calls of a file system client.
 */
public interface DistributedFileSystem extends FileSystem {
  /**
   * Reached through FileSystem.safeGetDistributedFileSystem, which gives null on other file
   * systems.
   */
  List<HdfsCacheDirectiveInfo> listCacheDirectives() throws IOException;

  List<HdfsCachePoolInfo> listCachePools() throws IOException;
}
