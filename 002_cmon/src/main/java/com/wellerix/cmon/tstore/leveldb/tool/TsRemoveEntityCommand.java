/*
 * Deletes one time-series entity, found by its type and name, from the LevelDB metadata store. The
 * AbstractEntityLDBCommand base, built from the arguments' ts directory, passes that store to
 * runOperation.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;

import java.io.IOException;

public class TsRemoveEntityCommand extends AbstractEntityLDBCommand {

  private final LDBStoreTool.TsRemoveEntityCommandArgs args;

  public TsRemoveEntityCommand(LDBStoreTool.TsRemoveEntityCommandArgs args) {
    super(args.tsDirectory);
    this.args = args;
  }

  @Override
  public LDBStoreTool.ErrorCode runOperation(LDBTimeSeriesMetadataStore store) throws IOException {
    TimeSeriesEntityType type = TimeSeriesEntityType.fromString(this.args.type);
    TimeSeriesMetadataStore.TimeSeriesEntity entity = store.getTimeSeriesEntityInternal(type, this.args.name);

    // An unknown type and name pair is reported and returns INVALID_PARAMETER without changing the
    // store.
    if (entity == null) {
      System.out.println("Entity doesn't exist");
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    store.deleteInternal(entity);
    return LDBStoreTool.ErrorCode.SUCCESS;
  }
}
