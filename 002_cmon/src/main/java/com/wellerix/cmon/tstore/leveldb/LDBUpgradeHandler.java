package com.wellerix.cmon.tstore.leveldb;

import java.io.IOException;

import org.iq80.leveldb.DB;

/**
 * Interface representing the act of upgrading a DB to the next version.
 */
public interface LDBUpgradeHandler {
  /**
   * Perform the upgrade on the passed in database.
   *
   * @param db to be upgraded
   */
  void upgrade(DB db) throws IOException;
}
