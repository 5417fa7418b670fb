/*
 * Replaces the attributes of one time-series entity, found by type and name, in the LevelDB
 * metadata store that the AbstractEntityLDBCommand base passes to runOperation.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;

import java.io.IOException;

public class TsUpdateEntityCommand extends AbstractEntityLDBCommand {

  private final LDBStoreTool.TsUpdateEntityCommandArgs args;

  public TsUpdateEntityCommand(LDBStoreTool.TsUpdateEntityCommandArgs args) {
    super(args.tsDirectory);
    this.args = args;
  }

  @Override
  public LDBStoreTool.ErrorCode runOperation(LDBTimeSeriesMetadataStore store) throws IOException {
    TimeSeriesEntityType type = TimeSeriesEntityType.fromString(this.args.type);
    TimeSeriesMetadataStore.TimeSeriesEntity entity = store.getTimeSeriesEntityInternal(type, this.args.name);

    // If no entity matches the type and name, the command prints a message and returns
    // INVALID_PARAMETER before any write.
    if (entity == null) {
      System.out.println("Entity doesn't exist");
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    // The inherited parseAttributes turns the argument's attributes into the new set, which
    // replaceInternal stores for the found entity.
    store.replaceInternal(entity, parseAttributes(this.args.attributes));

    return LDBStoreTool.ErrorCode.SUCCESS;
  }
}
