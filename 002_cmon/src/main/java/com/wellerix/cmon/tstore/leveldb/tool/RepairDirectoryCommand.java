/*
 * Runs the native LevelDB repair routine on one directory and maps the outcome to an ErrorCode: 1
 * when the path is not a directory, 2 when the native call throws, and 0 otherwise.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.google.common.base.Preconditions;

import java.io.File;
import java.io.IOException;

import org.fusesource.leveldbjni.internal.NativeDB;
import org.fusesource.leveldbjni.internal.NativeOptions;

/**
 * A command that invokes the native LevelDB repair command on the specified directory.
 */
public class RepairDirectoryCommand {
  private final File directory;

  public RepairDirectoryCommand(LDBStoreTool.RepairDirectoryCommandArgs repairDirectoryCommandArgs) {
    Preconditions.checkNotNull(repairDirectoryCommandArgs);
    this.directory = new File(repairDirectoryCommandArgs.directory);
  }

  public LDBStoreTool.ErrorCode run() throws IOException {
    if (!directory.isDirectory()) {
      System.out.println("This command must be run on a directory");
      return LDBStoreTool.ErrorCode.INVALID_PARAMETER;
    }

    try {
      // Repair runs with default NativeOptions; a DBException is reported through the shared
      // helper before returning 2.
      NativeDB.repair(directory, new NativeOptions());
      System.out.println("Success");
    } catch (NativeDB.DBException e) {
      LDBStoreTool.handleDBException(e);
      return LDBStoreTool.ErrorCode.INTERNAL_ERROR;
    }

    return LDBStoreTool.ErrorCode.SUCCESS;
  }
}
