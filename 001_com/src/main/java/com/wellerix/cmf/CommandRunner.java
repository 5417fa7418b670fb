/*
 * Runs an external command through ProcessBuilder, optionally feeds it stdin, and captures stdout
 * and stderr into a CommandResultHandler. Each stream is copied by its own Drain thread so that
 * the child can never block on a full pipe. run asks the handler for its two output streams,
 * starts the drains, waits for the process, joins the drains, then calls collect exactly once on
 * every path. A Drain's error field is the only state it shares with run, and run reads it only
 * after the join.
 */
package com.wellerix.cmf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;

public class CommandRunner {

  /**
   * Passed to collect when the process cannot start or the wait is interrupted; CommandResult also
   * sets it itself when decoding fails.
   */
  public static final int COMMAND_EXCEPTION_RET_CODE = -1;

  /**
   * run calls makeOutput once for each stream before any thread writes to it, and calls collect
   * once at the end.
   */
  public static interface CommandResultHandler {
    public static enum OutputType {
      STDOUT, STDERR
    }

    public OutputStream makeOutput(CommandResultHandler.OutputType output);

    public void collect(int retcode, Throwable exception);
  }

  /**
   * Buffers both streams in memory. The stdout and stderr strings are decoded as UTF-8 only when
   * no exception is passed, so they stay null after a failed run.
   */
  public static class CommandResult implements CommandResultHandler {
    public String stdout;
    public String stderr;
    public int retcode;
    public Throwable exception;
    public ByteArrayOutputStream _output = new ByteArrayOutputStream();
    public ByteArrayOutputStream _error = new ByteArrayOutputStream();

    @Override
    public OutputStream makeOutput(CommandResultHandler.OutputType output) {
      if (output == CommandResultHandler.OutputType.STDOUT) {
        return _output;
      } else {
        return _error;
      }
    }

    @Override
    public void collect(int retcode, Throwable exc) {
      this.retcode = retcode;
      this.exception = exc;
      try {
        if (exc == null) {
          this.stderr = _error.toString("UTF-8");
          this.stdout = _output.toString("UTF-8");
        }
      } catch (UnsupportedEncodingException e) {
        // Make the return code be COMMAND_EXCEPTION_RET_CODE 
        this.retcode = COMMAND_EXCEPTION_RET_CODE;
        this.exception = exc;
      }
    }
  }

  public static class WriterCommandResult extends CommandResult {
    public int retcode;
    public Throwable exception;

    @Override
    public void collect(int retcode, Throwable exc) {
      this.retcode = retcode;
      this.exception = exc;
    }
  }

  private static final int EOF = -1;
  /**
   * 1024 << 2 is 4096 bytes per read.
   */
  private static final int DEFAULT_BUFFER_SIZE = 1024 << 2;

  /**
   * Maximum number of bytes to retain from output stream.
   */
  private static final int MAX_OUTPUT_SIZE = Integer.getInteger("com.wellerix.cmf.commandrunner.MAX_OUTPUT_SIZE", 4 * 1024 * 1024);

  /**
   * Utility thread to copy from a source to destination.
   */
  private static class Drain extends Thread {

    private InputStream reader;

    private OutputStream output;

    private Throwable error;

    Drain(String name, InputStream input, OutputStream output) {
      super(name);
      this.reader = input;
      this.output = output;
    }

    @Override
    public void run() {
      try {
        long count = 0;
        int n = 0;
        byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
        // Reading continues to end of stream after the limit so the child never stalls, but bytes
        // past the limit are dropped. A read that pushes the running count over the limit is
        // dropped whole, and so is every later read.
        while (-1 != (n = reader.read(buffer))) {
          count += n;
          if (count <= MAX_OUTPUT_SIZE) {
            output.write(buffer, 0, n);
          }
        }
      } catch (Throwable e) {
        // run reads this field only for the stdout and stderr drains.
        error = e;
      } finally {
        // For the stdin drain, closing output closes the child's stdin, which signals end of
        // input. For capture drains it closes the handler's stream.
        IOUtils.closeQuietly(reader);
        IOUtils.closeQuietly(output);
      }
    }
  }

  public static CommandResult run(List<String> command) {
    return run(command, null);
  }

  public static CommandResult run(List<String> command, InputStream stdin) {
    return run(command, stdin, null, null, new CommandResult());
  }

  public static CommandResult run(List<String> command, InputStream stdin, Map<String, String> env) {
    return run(command, stdin, env, null, new CommandResult());
  }

  public static <T extends CommandResultHandler> T run(List<String> command, InputStream stdin, Map<String, String> env, T result) {
    return run(command, stdin, env, null, result);
  }

  public static <T extends CommandResultHandler> T run(List<String> command, InputStream stdin, Map<String, String> env, String currentDirectory, T result) {
    ProcessBuilder builder = new ProcessBuilder(command);
    if (env != null) {
      // The builder's environment begins as a copy of this process's environment, so these entries
      // add to or override it but never remove anything.
      builder.environment().putAll(env);
    }

    if (currentDirectory != null) {
      builder.directory(new File(currentDirectory));
    }

    Process process;
    try {
      process = builder.start();
    } catch (IOException e) {
      result.collect(CommandRunner.COMMAND_EXCEPTION_RET_CODE, e);
      return result;
    }

    OutputStream output = result.makeOutput(CommandResultHandler.OutputType.STDOUT);
    OutputStream error = result.makeOutput(CommandResultHandler.OutputType.STDERR);
    Drain errorDrain = null;
    Drain outputDrain = null;
    Drain inputDrain = null;

    // Start copying output immediately
    errorDrain = new Drain(command.get(0) + "-stderr", process.getErrorStream(), error);
    outputDrain = new Drain(command.get(0) + "-stdout", process.getInputStream(), output);
    inputDrain = null == stdin ? null : new Drain(command.get(0) + "-stdin", stdin, process.getOutputStream());
    // Closing stdin at once lets a child that reads input see end of file instead of waiting
    // forever.
    if (null == stdin) {
      IOUtils.closeQuietly(process.getOutputStream());
    }

    errorDrain.start();
    outputDrain.start();
    if (null != inputDrain) {
      inputDrain.start();
    }

    int ret;
    try {
      ret = process.waitFor();
    } catch (InterruptedException e) {
      // interrupted while waiting for the command
      result.collect(COMMAND_EXCEPTION_RET_CODE, e);
      return result;
    }

    // Drain the input first, if there was any
    try {
      if (null != inputDrain) {
        // Joining ensures every byte has been written to the handler's streams before collect
        // reads them.
        inputDrain.join();
      }
      errorDrain.join();
      outputDrain.join();
    } catch (InterruptedException e) {
      // An interrupt here is swallowed and the flag cleared, so collect may then run before the
      // drains finish.
      Thread.interrupted();
    }
    process.destroy();

    Throwable exc = null;
    if (errorDrain.error != null) {
      exc = errorDrain.error;
    }
    // If both drains failed, the stdout error wins because it is assigned last.
    if (outputDrain.error != null) {
      exc = outputDrain.error;
    }

    result.collect(ret, exc);
    return result;
  }
}
