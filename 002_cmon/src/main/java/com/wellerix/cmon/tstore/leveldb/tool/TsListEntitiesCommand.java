/*
 * Prints each time series entity read from the metadata store, one per line, to outStream, which
 * tests can replace.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.io.PrintStream;

/**
 * The implementation of the TsListEntities command.
 */
public class TsListEntitiesCommand extends AbstractEntityLDBCommand {

  public TsListEntitiesCommand(LDBStoreTool.TsListEntitiesCommandArgs entityReadCommandArgs) {
    super(entityReadCommandArgs.tsDirectory);
  }

  @VisibleForTesting
  static PrintStream outStream = System.out;

  @Override
  public LDBStoreTool.ErrorCode runOperation(LDBTimeSeriesMetadataStore metadataStore) throws IOException {
    Preconditions.checkNotNull(metadataStore);
    try {
      for (TimeSeriesMetadataStore.TimeSeriesEntity entity : metadataStore.getAllTimeSeriesEntitiesFromDB()) {
        outStream.println(entity);
      }
    } finally {
      // The store is closed here even when reading or printing throws, so such an exception still
      // propagates, but only after close has been called.
      metadataStore.close();
    }
    return LDBStoreTool.ErrorCode.SUCCESS;
  }
}
