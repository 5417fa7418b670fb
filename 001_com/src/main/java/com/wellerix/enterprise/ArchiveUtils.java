/*
 * Runs the system tar command through CommandRunner to pack a file or directory into gzipped bytes
 * held in memory, and to unpack such bytes into a directory. Both methods check tar's exit code.
 * On a nonzero code they log it with stderr and throw IllegalStateException, so a caller gets
 * either a result or an exception.
 */
package com.wellerix.enterprise;

import com.wellerix.cmf.CommandRunner;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Lists;

import java.io.ByteArrayInputStream;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ArchiveUtils {
  private static final Logger LOG = LoggerFactory.getLogger(ArchiveUtils.class);

  /**
   * Uses the tar command to create a gzipped archive of the given file or
   * directory.
   */
  public static byte[] runTarCompress(String dir, boolean chdir) {
    // The "-" archive name makes tar write the archive to stdout, where the WriterCommandResult
    // captures it.
    List<String> command = Lists.newArrayList("tar", "czf", "-");
    // With chdir, tar changes into dir and archives ".", so entries are stored relative to dir, as
    // "./a.txt" rather than "/data/x/a.txt". Without it, the path is stored as given.
    if (chdir) {
      command.addAll(ImmutableList.of("-C", dir, "."));
    } else {
      command.add(dir);
    }
    CommandRunner.WriterCommandResult result = CommandRunner.run(command,
        null, null, new CommandRunner.WriterCommandResult());
    if (result.retcode != 0) {
      LOG.error(String.format("Failed to run tar command, return code: %s, " +
          "stderr:\n%s", result.retcode, result._error));
      throw new IllegalStateException("Failed to run tar command, return code: "
          + result.retcode);
    }
    return result._output.toByteArray();
  }

  /**
   * Uses the tar command to extract a gzipped archive into the given directory.
   */
  public static void runTarExtract(byte[] input, String outDir) {
    // Here "-" makes tar read the archive from stdin, which is fed from the byte array. The "p"
    // flag keeps the stored permissions.
    List<String> command = ImmutableList.of("tar", "xzpf", "-",
        "--directory", outDir);
    CommandRunner.WriterCommandResult result = CommandRunner.run(command,
        new ByteArrayInputStream(input), null, new CommandRunner.WriterCommandResult());
    if (result.retcode != 0) {
      LOG.error(String.format("Failed to run tar command, return code: %s, " +
          "stderr:\n%s", result.retcode, result._error));
      throw new IllegalStateException("Failed to run tar command, return code: "
          + result.retcode);
    }
  }


}
