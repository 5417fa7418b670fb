/*
 * Compares two LevelDB partition directories key by key, reading every source entry in key order
 * and looking it up in the target with a second iterator. Each source key absent from the target,
 * and each key whose value bytes differ, is printed with keys and values decoded as UTF-8. The
 * check runs one way only, so keys found only in the target are never reported.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;

import org.fusesource.leveldbjni.JniDBFactory;
import org.iq80.leveldb.DB;
import org.iq80.leveldb.DBIterator;
import org.iq80.leveldb.Options;

public class ComparePartitionsCommand {
  private final File sourcePartitionDirectory;
  private final File targetPartitionDirectory;

  public ComparePartitionsCommand(
      LDBStoreTool.ComparePartitionsCommandArgs comparePartitionsCommandArgs) {
    Preconditions.checkNotNull(comparePartitionsCommandArgs);

    this.sourcePartitionDirectory = new File(comparePartitionsCommandArgs.sourcePartitionDir);
    this.targetPartitionDirectory = new File(comparePartitionsCommandArgs.targetPartitionDir);
  }

  public LDBStoreTool.ErrorCode run() throws IOException {
    if (!sourcePartitionDirectory.isDirectory()) {
      System.out.println("Source partition directory is not a directory");
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    if (!targetPartitionDirectory.isDirectory()) {
      System.out.println("Target partition directory is not a directory");
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    // Both databases are opened with default Options after both directory checks have passed.
    DB source = JniDBFactory.factory.open(sourcePartitionDirectory, new Options());
    DB target = JniDBFactory.factory.open(targetPartitionDirectory, new Options());

    DBIterator sourceIter = source.iterator();
    DBIterator targetIter = target.iterator();

    sourceIter.seekToFirst();
    targetIter.seekToFirst();

    // Only source keys drive the loop; the target iterator is repositioned by seek for each one
    // rather than advanced in step.
    while (sourceIter.hasNext()) {
      Map.Entry<byte[],byte[]> entry = sourceIter.next();

      String key = new String(entry.getKey(), "UTF-8");

      // seek lands on the next greater key when the key itself is absent
      targetIter.seek(entry.getKey());
      // The key is missing when seek ran past the last entry, or stopped on a larger key; for
      // example, seeking "b" in a target holding "a" and "c" lands on "c".
      if (!targetIter.hasNext()
          || !Arrays.equals(targetIter.peekNext().getKey(), entry.getKey())) {
        System.out.println("Key '" + key + "' missing in target.");
        continue;
      }

      // The matched entry is consumed here and its value is compared as raw bytes, not as decoded
      // text.
      byte[] targetValue = targetIter.next().getValue();
      if (!Arrays.equals(entry.getValue(), targetValue)) {
        String msg = String.format("Key %s has different values in source and target partitions. " +
            "In source: '%s' and in target '%s'", key, new String(entry.getValue(), "UTF-8"),
            new String(targetValue, "UTF-8"));
        System.out.println(msg);
      }
    }

    // Differences are only printed, so this returns SUCCESS whenever both directories exist.
    return LDBStoreTool.ErrorCode.SUCCESS;
  }
}
