package com.wellerix.cmon.tstore.leveldb.tool;

import com.wellerix.cmon.tstore.db.TimeSeriesEntityCache;
import com.wellerix.cmon.tstore.leveldb.LDBTimeSeriesMetadataStore;
import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.fusesource.leveldbjni.internal.NativeDB;

/**
 * Base class for entity operations for CLI
 */
public abstract class AbstractEntityLDBCommand {
  /**
   * Root directory given on the command line; the entity metadata lives in its
   * "ts_entity_metadata" subdirectory.
   */
  private final String tsDirectory;

  /**
   * The store is opened with no entity cache, so the tool reads and writes the metadata directly.
   */
  private static final TimeSeriesEntityCache NULL_CACHE = null;

  public AbstractEntityLDBCommand(String tsDirectory) {
    Preconditions.checkNotNull(tsDirectory);

    this.tsDirectory = tsDirectory;
  }

  /**
   * Runs a subclass operation against the entity metadata in the directory
   * specified by the Entity Metadata directory.
   * @return SUCCESS on success, else an error code
   */
  public LDBStoreTool.ErrorCode run() throws IOException {
    File tsDir = new File(tsDirectory);
    if (!tsDir.isDirectory()) {
      System.out.println("Specified path must be a directory: " + tsDirectory);
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    // check for entity metadata directory
    File metadataDir = new File(tsDir, "ts_entity_metadata");
    if (!metadataDir.exists() || !metadataDir.isDirectory()) {
      System.out.println("Specified path must be an entity metadata directory: "
          + tsDirectory);
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    // Kept null until the store opens, so the finally block closes only a store that was actually
    // opened.
    LDBTimeSeriesMetadataStore metadataStore = null;
    try {
      metadataStore = new LDBTimeSeriesMetadataStore(tsDirectory, NULL_CACHE);
      return runOperation(metadataStore);
    } catch (NativeDB.DBException e) {
      LDBStoreTool.handleDBException(e);
      return LDBStoreTool.ErrorCode.INTERNAL_ERROR;
    } finally {
      if (metadataStore != null) {
        metadataStore.close();
      }
    }
  }

  /**
   * Implementation of subclass operation to run
   * @param metadataStore The metadata store to run against
   * @return SUCCESS on success, else an error code
   */
  public abstract LDBStoreTool.ErrorCode runOperation(LDBTimeSeriesMetadataStore metadataStore)
      throws IOException;

  /**
   * Parses "k1,v1;k2,v2" into a map. A backslash before "," or ";" makes it literal, for example
   * "a\,b,c" gives key "a,b" and value "c". A repeated key keeps its last value.
   */
  protected Map<String,String> parseAttributes(String attributes) {
    Preconditions.checkNotNull(attributes);

    Map<String,String> ret = Maps.newHashMap();

    // Split pairs on unescaped semicolons, then key and value on unescaped commas
    String[] keyValuePairs = attributes.split("(?<!\\\\);");
    for (String keyValuePair : keyValuePairs) {
      String[] keyValue = keyValuePair.split("(?<!\\\\),");
      // Only a message is printed here; a pair with no unescaped comma is then skipped, and a pair
      // with extra commas keeps only its first two fields.
      if (keyValue.length != 2) {
        System.out.println("Invalid key / value format: " + keyValuePair);
        if (keyValue.length < 2) {
          continue;
        }
      }

      // Now transform the escaped characters
      keyValue[0] = keyValue[0].replace("\\,",",");
      keyValue[0] = keyValue[0].replace("\\;",";");
      keyValue[1] = keyValue[1].replace("\\,",",");
      keyValue[1] = keyValue[1].replace("\\;",";");

      ret.put(keyValue[0], keyValue[1]);
    }

    return ret;
  }
}
