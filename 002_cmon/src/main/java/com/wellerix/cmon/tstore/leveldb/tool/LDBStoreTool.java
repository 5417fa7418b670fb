/*
 * Parses a command line with JCommander into one of eleven subcommands, runs the matching command
 * object and exits the process with an ErrorCode value. Each nested args class is a holder that
 * JCommander fills from the flags registered under its COMMAND_NAME. main creates one instance of
 * each holder, registers them all and parses. It then compares the parsed command name against
 * each COMMAND_NAME to pick the command to build. Before dispatching, main assigns the static
 * LDBPartitionManager.resourceManager. handleDBException is a shared helper for reporting native
 * LevelDB failures; RepairDirectoryCommand calls it.
 */
package com.wellerix.cmon.tstore.leveldb.tool;

import com.beust.jcommander.JCommander;
import com.beust.jcommander.Parameter;
import com.beust.jcommander.Parameters;
import com.wellerix.cmon.MonitoringTypes;
import com.wellerix.cmon.TimeSeriesEntityType;
import com.wellerix.cmon.tstore.leveldb.LDBPartitionManager;
import com.wellerix.cmon.tstore.leveldb.LDBResourceManager;
import com.google.common.base.Preconditions;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.List;

import org.fusesource.leveldbjni.internal.NativeDB;

/**
 * Command line tool for inspecting and maintaining the LDB time series and partition stores.
 */
public class LDBStoreTool {
  // Descriptions shared by the command arguments below.
  private static final String nameDescription = "The name of the entity";
  private static final String typeDescription = "The time series type";
  private static final String attributesDescription = "The time series attributes. These are encoded in the " +
          "following" + " form: 'key,value;key2,value'. Commas and semicolons can be escaped with a backslash.";
  private static final String tsDirectoryDescription = "The time series storage directory. E.g. " +
          "/var/lib/cloudera-service-monitor/ts";

  public static class ToolMainArgs {
    /**
     * help = true makes JCommander skip required-parameter checks when --help is given, so --help
     * can reach the usage branch in main instead of failing the parse.
     */
    @Parameter(names = "--help", help = true)
    public boolean help;
  }
  @Parameters(commandDescription = "List time series entities")
  public static class TsListEntitiesCommandArgs {
    /**
     * COMMAND_NAME is both the word JCommander matches on the command line and the key main
     * compares against getParsedCommand(), so each command's registration and its dispatch branch
     * use the same constant.
     */
    static final String COMMAND_NAME = "list-entities";
    @Parameter(names = {"--ts-directory", "-d"}, required = true, description = tsDirectoryDescription)
    public String tsDirectory;
  }

  @Parameters(commandDescription = "Remove the time series entity with the specified name and type")
  public static class TsRemoveEntityCommandArgs {
    static final String COMMAND_NAME = "remove-entity";
    @Parameter(names = {"--ts-directory", "-d"}, required = true, description = tsDirectoryDescription)
    public String tsDirectory;
    /**
     * Only the long --name form is accepted for remove-entity; create-entity and update-entity
     * also accept -n.
     */
    @Parameter(names = "--name", required = true, description = nameDescription)
    public String name;
    @Parameter(names = {"--type", "-t"}, required = true, description = typeDescription)
    public String type;
  }

  @Parameters(commandDescription = "Create a time series entity with the specified name, type, and attributes")
  public static class TsCreateEntityCommandArgs {
    static final String COMMAND_NAME = "create-entity";
    @Parameter(names = {"--ts-directory", "-d"}, required = true, description = tsDirectoryDescription)
    public String tsDirectory;
    @Parameter(names = {"--name", "-n"}, required = true, description = nameDescription)
    public String name;
    /**
     * The type arrives as a raw string; TsCreateEntityCommand converts it with
     * TimeSeriesEntityType.fromString before looking the entity up.
     */
    @Parameter(names = {"--type", "-t"}, required = true, description = typeDescription)
    public String type;
    /**
     * The attributes string is passed through unparsed and is split later by the command's
     * parseAttributes.
     */
    @Parameter(names = {"--attributes", "-a"}, required = true, description = attributesDescription)
    public String attributes;
  }

  /**
   * update-entity takes the same four required flags as create-entity, including the full
   * attributes string.
   */
  @Parameters(commandDescription = "Update the attributes of the time series entity with the specified name and " +
          "type")
  public static class TsUpdateEntityCommandArgs {
    static final String COMMAND_NAME = "update-entity";
    @Parameter(names = {"--ts-directory", "-d"}, required = true, description = tsDirectoryDescription)
    public String tsDirectory;
    @Parameter(names = {"--name", "-n"}, required = true, description = nameDescription)
    public String name;
    @Parameter(names = {"--type", "-t"}, required = true, description = typeDescription)
    public String type;
    @Parameter(names = {"--attributes", "-a"}, required = true, description = attributesDescription)
    public String attributes;
  }

  @Parameters(commandDescription = "Read raw LDB time series data")
  public static class TsRawStreamReadCommandArgs {
    static final String COMMAND_NAME = "read";

    @Parameter(names = {"--ts-directory", "-d"}, required = true, description = tsDirectoryDescription)
    public String tsDirectory;

    /**
     * required = true makes the parse fail when --start or --end is missing, and main turns that
     * failure into exit code 1; both values are in milliseconds.
     */
    @Parameter(names = "--start", description = "Query start time (ms)", required = true)
    public Long startTime;

    @Parameter(names = "--end", description = "Query end time (ms)", required = true)
    public Long endTime;

    @Parameter(names = "--entity", required = true, description = "Entity ID to read")
    public Long entityId;

    /**
     * variableArity lets --metrics take several following tokens, e.g. --metrics 3 7 12 fills
     * metricIds with [3, 7, 12]; a token that doesn't convert to an Integer fails the parse and
     * gives exit code 1.
     */
    @Parameter(names = "--metrics", variableArity = true, required = true, description = "Metric IDs (comma or " +
            "space separated) to read")
    public List<Integer> metricIds;

    @Parameter(names = "--schema", required = true, description = "The path to the monitoring schema file. This can be " +
            " obtained from the <SCM Server>/cmf/descriptor/metricSchema URL")
    public String schemaPath;
  }

  @Parameters(commandDescription = "Read partition metadata contents")
  public static class ReadPartitionsCommandArgs {
    static final String COMMAND_NAME = "read-partitions";
    @Parameter(names = {"--partitions-dir", "-p"},
            required = true, description = "The partition storage directory, " + "e.g. " +
            "/var/lib/cloudera-service-monitor/yarn/work_details")
    public String partitionsDir;
  }

  @Parameters(commandDescription = "Create a new partition at the specified time")
  public static class CreatePartitionCommandArgs {
    static final String COMMAND_NAME = "create-partition";
    @Parameter(names = {"--partitions-dir", "-p"},
            required = true, description = "The partition storage directory, e.g. /var/lib/cloudera-service-monitor/yarn/work_details")
    public String partitionsDir;

    @Parameter(names = {"--start-time", "-s"}, required = true, description = "The start time to use for the new " +
            "partition. The end time is inferred from the other partitions. If this will be the last partition then " +
            "the partition's end time will be null. Otherwise it will be the startTime of the next partition")
    public Long startTime;

    @Parameter(names = {"--table-type", "-t"}, required = true, description = "The type of the table. Valid options " +
            "are RAW_TS, ROLLUP_TS, SUBJECT_STORE, WORK_SUMMARY, WORK_DETAILS,  and WORK_INDEX")
    public String tableType;
  }

  @Parameters(commandDescription = "Removes the specified partition. This removes both the partition metadata and " +
          "the partition directory." +
          "Note that this will permanently remove data so use it with great care.")
  public static class RemovePartitionCommandArgs {
    static final String COMMAND_NAME = "remove-partition";

    /**
     * RemovePartitionCommand looks for the directory to delete under a 'partitions' subfolder of
     * this path, so this value is the store root and not the partitions folder itself.
     */
    @Parameter(names = {"--partitions-dir", "-p"},
            required = true, description = "The partition storage directory, e.g. /var/lib/cloudera-service-monitor/yarn/work_details")
    public String partitionsDirectory;

    /**
     * RemovePartitionCommand matches this value against each partition record's name, ignoring
     * case.
     */
    @Parameter(names = {"--partition-name", "-n"}, required = true, description = "The name of the partition to " +
            "delete. The name is the name of the partition subdirectory, e.g. stream_2013-10-18T19:36:31.708Z")
    public String partitionName;
  }

  @Parameters(commandDescription = "Repair a corrupt directory. This runs the LevelDB repair command against the " +
          "directory. It fixes problems like missing data files by rebuilding the directory metadata.")
  public static class RepairDirectoryCommandArgs {
    static final String COMMAND_NAME = "repair";

    /**
     * This must be a single directory; RepairDirectoryCommand returns INVALID_PARAMETER for a path
     * that is not a directory.
     */
    @Parameter(names = {"--directory", "-d"}, required = true, description = "The directory to repair, e.g. /var/lib/cloudera-service-monitor/ts/stream/partitions/stream_2013-10-18T19:36:31.708Z")
    public String directory;

  }

  @Parameters(commandDescription = "Compare two partitions. This opens the source partition and verifies that all " +
          "keys and values appear the same" +
          "in the target partition.")
  public static class ComparePartitionsCommandArgs {
    static final String COMMAND_NAME = "compare-partitions";

    @Parameter(names = {"--source_partition_directory", "-s"}, required = true, description = "The source partition" +
            " directory to use, e.g. /var/lib/cloudera-service-monitor/ts/stream/partitions/stream_2013-10-18T19:36:31.708Z")
    public String sourcePartitionDir;

    @Parameter(names = {"--target_partition_directory", "-t"}, required = true, description = "The target partition" +
            " directory to use, e.g. /var/lib/cloudera-service-monitor/ts/stream/partitions/stream_2013-10-18T19:36:31.708Z_bak")
    public String targetPartitionDir;
  }

  @Parameters(commandDescription = "Verifies that the partition is valid. This opens the partition and verifies that " +
          "we can iterate over all keys in the partition.")
  public static class VerifyPartitionCommandArgs {
    static final String COMMAND_NAME = "verify-partition";

    @Parameter(names = {"--partition_directory", "-d"}, required = true, description = "The partition" +
            " directory to verify, e.g. /var/lib/cloudera-service-monitor/ts/stream/partitions/stream_2013-10-18T19:36:31.708Z")
    public String partitionDir;
  }

  /**
   * Enum list of errors codes returned by the command line tool.
   */
  public enum ErrorCode {
    /**
     * main passes these ints to System.exit, so scripts can tell success (0), bad arguments (1)
     * and failures (2) apart by the exit status.
     */
    SUCCESS(0),
    INVALID_PARAMETER(1),
    INTERNAL_ERROR(2);

    private final int code;

    ErrorCode(int code) {
      this.code = code;
    }

    public int getCode() {
      return code;
    }
  }

  /**
   * Parses the command line, runs the selected command and exits with its error code.
   */
  public static void main(String[] args) throws IOException, NoSuchAlgorithmException {
    // The initialization flag is cleared before MonitoringTypes.touch() and set again after it.
    // All three calls run before the command line is parsed, and they keep this order.
    TimeSeriesEntityType.setInitialized(false);
    MonitoringTypes.touch();
    TimeSeriesEntityType.setInitialized(true);
    try {
      // setup all the commands
      TsListEntitiesCommandArgs entityReadCommandArgs = new TsListEntitiesCommandArgs();
      TsRemoveEntityCommandArgs removeEntityCommandArgs = new TsRemoveEntityCommandArgs();
      TsCreateEntityCommandArgs createEntityCommandArgs = new TsCreateEntityCommandArgs();
      TsUpdateEntityCommandArgs updateEntityCommandArgs = new TsUpdateEntityCommandArgs();
      TsRawStreamReadCommandArgs tsRawStreamReadCommandArgs = new TsRawStreamReadCommandArgs();
      ReadPartitionsCommandArgs readPartitionCommandArgs =
              new ReadPartitionsCommandArgs();
      CreatePartitionCommandArgs createPartitionCommandArgs =
              new CreatePartitionCommandArgs();
      RemovePartitionCommandArgs removePartitionCommandArgs =
              new RemovePartitionCommandArgs();
      RepairDirectoryCommandArgs repairDirectoryCommandArgs = new RepairDirectoryCommandArgs();
      ComparePartitionsCommandArgs comparePartitionsCommandArgs = new ComparePartitionsCommandArgs();
      VerifyPartitionCommandArgs verifyPartitionCommandArgs = new VerifyPartitionCommandArgs();

      // parse the command line args and run the command
      ToolMainArgs mainArgs = new ToolMainArgs();
      // The main args object holds only --help. Every other flag belongs to a subcommand, so those
      // flags come after the command word.
      JCommander jc = new JCommander(mainArgs);
      jc.addCommand(TsListEntitiesCommandArgs.COMMAND_NAME, entityReadCommandArgs);
      jc.addCommand(TsRemoveEntityCommandArgs.COMMAND_NAME, removeEntityCommandArgs);
      jc.addCommand(TsCreateEntityCommandArgs.COMMAND_NAME, createEntityCommandArgs);
      jc.addCommand(TsUpdateEntityCommandArgs.COMMAND_NAME, updateEntityCommandArgs);
      jc.addCommand(TsRawStreamReadCommandArgs.COMMAND_NAME, tsRawStreamReadCommandArgs);
      jc.addCommand(ReadPartitionsCommandArgs.COMMAND_NAME, readPartitionCommandArgs);
      jc.addCommand(CreatePartitionCommandArgs.COMMAND_NAME, createPartitionCommandArgs);
      jc.addCommand(RemovePartitionCommandArgs.COMMAND_NAME, removePartitionCommandArgs);
      jc.addCommand(RepairDirectoryCommandArgs.COMMAND_NAME, repairDirectoryCommandArgs);
      jc.addCommand(ComparePartitionsCommandArgs.COMMAND_NAME, comparePartitionsCommandArgs);
      jc.addCommand(VerifyPartitionCommandArgs.COMMAND_NAME, verifyPartitionCommandArgs);
      // Any parse failure, such as a missing required flag or a value that doesn't convert, prints
      // the message and usage and exits with 1 before a command is chosen.
      try {
        jc.parse(args);
      } catch (Exception e) {
        System.err.println("Error parsing args: " + e.getMessage());
        jc.usage();
        System.exit(ErrorCode.INVALID_PARAMETER.getCode());
      }
      // getParsedCommand returns null when no command word was given, which the next check treats
      // like --help.
      String commandName = jc.getParsedCommand();

      // --help, or a missing command word, prints usage and exits with 0 rather than an error
      // code.
      if (mainArgs.help || commandName == null) {
        jc.usage();
        System.exit(ErrorCode.SUCCESS.getCode());
      }

      // The static resource manager is assigned only after argument checks pass and before any
      // command object is built, so the usage and parse-error paths exit without creating it.
      LDBPartitionManager.resourceManager = new LDBResourceManager();

      System.out.println("Running " + commandName + " command");
      ErrorCode code;
      // Each branch builds only the chosen command from its filled args object and runs it.
      // Constructor checks therefore run only for that command, and a failure there is caught
      // below as exit code 2.
      if (TsListEntitiesCommandArgs.COMMAND_NAME.equals(commandName)) {
        code = new TsListEntitiesCommand(entityReadCommandArgs).run();
      } else if (TsRemoveEntityCommandArgs.COMMAND_NAME.equals(commandName)) {
        code = new TsRemoveEntityCommand(removeEntityCommandArgs).run();
      } else if (TsCreateEntityCommandArgs.COMMAND_NAME.equals(commandName)) {
        code = new TsCreateEntityCommand(createEntityCommandArgs).run();
      } else if (TsUpdateEntityCommandArgs.COMMAND_NAME.equals(commandName)) {
        code = new TsUpdateEntityCommand(updateEntityCommandArgs).run();
      } else if (TsRawStreamReadCommandArgs.COMMAND_NAME.equals(commandName)) {
          code = new TsRawStreamReadCommand(tsRawStreamReadCommandArgs).run();
      } else if (ReadPartitionsCommandArgs.COMMAND_NAME.equals(commandName)) {
        code = new ReadPartitionsCommand(readPartitionCommandArgs).run();
      } else if (CreatePartitionCommandArgs.COMMAND_NAME.equals(commandName)) {
        code = new CreatePartitionCommand(createPartitionCommandArgs).run();
      } else if (RemovePartitionCommandArgs.COMMAND_NAME.equals(commandName)) {
        code = new RemovePartitionCommand(removePartitionCommandArgs).run();
      } else if (RepairDirectoryCommandArgs.COMMAND_NAME.equals(commandName)) {
        code = new RepairDirectoryCommand(repairDirectoryCommandArgs).run();
      } else if (ComparePartitionsCommandArgs.COMMAND_NAME.equals(commandName)) {
        code = new ComparePartitionsCommand(comparePartitionsCommandArgs).run();
      } else if (VerifyPartitionCommandArgs.COMMAND_NAME.equals(commandName)) {
        code = new VerifyPartitionCommand(verifyPartitionCommandArgs).run();
      } else {
        // This branch runs only if a command is registered with addCommand but has no branch
        // above. Adding a command therefore needs both an addCommand call and a branch here.
        System.out.println("Internal error");
        code = ErrorCode.INTERNAL_ERROR;
      }
      System.exit(code.getCode());
    } catch (Exception e) {
      // Any exception thrown by a command's constructor or run ends here: its stack trace goes to
      // standard output, not standard error, and the exit code is 2.
      e.printStackTrace(System.out);
      System.exit(ErrorCode.INTERNAL_ERROR.getCode());
    }
  }

  /**
   * Reports a native LevelDB failure but leaves the exit code to the caller;
   * RepairDirectoryCommand returns INTERNAL_ERROR after calling it. A null message can't be
   * inspected, so only the stack trace is printed.
   */
  static void handleDBException(NativeDB.DBException e) {
    Preconditions.checkNotNull(e);
    if (e.getMessage() == null) {
      // no message to inspect, so just print the stack trace
      e.printStackTrace(System.out);
      return;
    }
    // A message containing 'Resource temporarily unavailable' gets a short hint that the directory
    // is in use elsewhere instead of a trace; any other message falls back to the stack trace.
    if (e.getMessage().contains("Resource temporarily unavailable")) {
      System.out.println("Cannot access the database. Make sure that the monitoring daemon is not currently using" +
              " this directory.");
    } else {
      e.printStackTrace(System.out);
    }
  }
}
