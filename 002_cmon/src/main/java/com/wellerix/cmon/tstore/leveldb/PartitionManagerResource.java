/*
 * JUnit rule that gives each test a partition manager over a fresh temporary directory. before
 * installs a new static LDBResourceManager and only then creates the manager; after deletes the
 * directory, closes the manager and clears the static field.
 */
package com.wellerix.cmon.tstore.leveldb;

import com.google.common.io.Files;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.junit.rules.ExternalResource;

/**
 * JUnit external resource for partition managers.
 */
public class PartitionManagerResource<T extends LDBPartition>
  extends ExternalResource {
  File baseLdbDirectory;
  LDBPartitionManager<T> manager;

  @Override
  protected void before() throws Throwable {
    LDBPartitionManager.resourceManager = new LDBResourceManager();
    baseLdbDirectory = Files.createTempDir();
    this.manager =
        (LDBPartitionManager)TestLDBPartitionManager
            .createPartitionManager(baseLdbDirectory);
  }

  @Override
  protected void after() {
    if (baseLdbDirectory != null) {
      FileUtils.deleteQuietly(baseLdbDirectory);
    }
    if (manager != null) {
      try {
        manager.close();
      } catch (IOException e) {
        // after() cannot throw checked exceptions, so a failed close is rethrown unchecked.
        throw new RuntimeException(e);
      }
    }
    LDBPartitionManager.resourceManager = null;
  }
}
