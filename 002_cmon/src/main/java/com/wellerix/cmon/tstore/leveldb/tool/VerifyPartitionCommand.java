/*
 * Checks one LevelDB partition directory for unreadable data by opening it with paranoid checks
 * and checksum verification, then reading every entry in key order. The command succeeds only if
 * the whole iteration completes. A read failure prints the last key that was read and is then
 * rethrown.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;

public class VerifyPartitionCommand {

  private final File partitionDir;

  public VerifyPartitionCommand(LDBStoreTool.VerifyPartitionCommandArgs verifyPartitionCommandArgs) {
    Preconditions.checkNotNull(verifyPartitionCommandArgs);

    this.partitionDir = new File(verifyPartitionCommandArgs.partitionDir);
  }

  public LDBStoreTool.ErrorCode run() throws IOException {
    if (!this.partitionDir.isDirectory()) {
      System.out.println("Partition directory is not a directory");
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }
    // An empty directory is rejected here, so the command opens and verifies only a directory that
    // already holds files.
    if (this.partitionDir.list().length == 0) {
      System.out.println("Partition directory is empty");
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }
    Options options = new Options();
    // With these options, reads fail on corrupt data instead of passing over it.
    options.paranoidChecks(true);
    options.verifyChecksums(true);

    DB source = JniDBFactory.factory.open(this.partitionDir, options);

    DBIterator sourceIter = source.iterator();
    sourceIter.seekToFirst();

    // Holds the last entry read without error, so that a failure can be placed just after that
    // key.
    Map.Entry<byte[], byte[]> lastSuccessfullEntry = null;
    while (sourceIter.hasNext()) {
      try {
        lastSuccessfullEntry = sourceIter.next();
      } catch (Exception ex) {
        // If the very first entry fails there is no earlier key, and only the rethrown exception
        // shows the failure.
        if (null != lastSuccessfullEntry) {
          // The key is decoded as UTF-8 only so it can be printed.
          String key =  new String(lastSuccessfullEntry.getKey(), "UTF-8");
          System.out.println("Cannot read key after '" + key + ". Error:" + ex.getMessage());
        }

        // Throwables.propagate rethrows unchecked exceptions unchanged and wraps checked ones in a
        // RuntimeException, which ends the command.
        throw Throwables.propagate(ex);
      }
    }

    return LDBStoreTool.ErrorCode.SUCCESS;
  }

}
