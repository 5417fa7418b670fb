package com.wellerix.cmon.tstore.leveldb.tool;

import com.wellerix.cmon.ldb.LDBPartitionMetadataStoreRecord;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionMetadataStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.primitives.Longs;

import java.io.IOException;
import java.io.PrintStream;
import java.util.Map;

/**
 * The implementation of the ReadPartitions command
 */
public class ReadPartitionsCommand extends AbstractPartitionCommand {
  @VisibleForTesting
  static PrintStream outStream = System.out;

  public ReadPartitionsCommand(LDBStoreTool.ReadPartitionsCommandArgs partitionMdDumpArgs) {
    super(partitionMdDumpArgs.partitionsDir);
    Preconditions.checkNotNull(partitionMdDumpArgs);
  }

  @Override
  public LDBStoreTool.ErrorCode runCommand(LDBPartitionMetadataStore mdStore) throws IOException {
    for (LDBPartitionMetadataStoreRecord record : mdStore.getAllPartitions()) {
      outStream.println(record);
    }

    // Property values may hold strings or encoded longs, so every value is printed as a string and
    // 8-byte values are additionally printed as a long.
    for (Map.Entry<byte[], byte[]> entry : mdStore.getAllTableProperties().entrySet()) {
      String key = new String(entry.getKey(), "UTF-8");
      String value = new String(entry.getValue(), "UTF-8");
      outStream.println(key + "_string:" + value);

      if (entry.getValue().length == 8) {
        outStream.println(key + "_long:" + Longs.fromByteArray(entry.getValue()));
      }
    }

    return LDBStoreTool.ErrorCode.SUCCESS;
  }
}
