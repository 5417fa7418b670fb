/*
 * Adds a new time series entity to the metadata store under the given ts directory and refuses to
 * replace an existing one. runOperation converts the type string and looks the entity up by type
 * and name. It creates the entity only when that lookup returns null, using attributes parsed by
 * the inherited parseAttributes; otherwise it returns 1.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.TimeSeriesMetadataStore;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;

import java.io.IOException;

/**
 * The implementation of the TsCreateEntity command
 */
public class TsCreateEntityCommand extends AbstractEntityLDBCommand {
  private final LDBStoreTool.TsCreateEntityCommandArgs args;

  public TsCreateEntityCommand(LDBStoreTool.TsCreateEntityCommandArgs args) {
    super(args.tsDirectory);
    this.args = args;
  }

  @Override
  public LDBStoreTool.ErrorCode runOperation(LDBTimeSeriesMetadataStore store) throws IOException {
    TimeSeriesEntityType type = TimeSeriesEntityType.fromString(args.type);
    TimeSeriesMetadataStore.TimeSeriesEntity tsid = store.getTimeSeriesEntityInternal(type, args.name);
    if (tsid != null) {
      // entity already exists
      System.out.println("Entity already exists");
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    store.createInternal(type, args.name, parseAttributes(args.attributes));
    return LDBStoreTool.ErrorCode.SUCCESS;
  }
}
