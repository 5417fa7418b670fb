/*
 * Runs real shell commands through CommandRunner.run and checks the stdout, stderr, return code
 * and exception fields of the CommandResult it returns. Most tests use the returned result object.
 * testStream instead passes its own CommandResult subclass as the handler, so that run writes into
 * its streams and reports through collect. The commands and the "No such file or directory"
 * message assume a Unix-like system with echo, false, sh and cat on the path.
 */
package com.wellerix.cmf;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

import org.junit.Assert;
import org.junit.Test;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommandRunnerTest {
  private static final Logger LOG = LoggerFactory.getLogger(CommandRunnerTest.class);

  @Test
  public void testEcho() {
    LOG.info("testing echo");
    CommandRunner.CommandResult res = CommandRunner.run(Lists.newArrayList("echo", "hi"));
    Assert.assertNull(res.exception);
    // echo ends its output with a newline, so the captured stdout is "hi\n" and not "hi".
    Assert.assertEquals("hi\n", res.stdout);
    Assert.assertEquals("", res.stderr);
    Assert.assertEquals(0, res.retcode);
  }

  @Test
  public void testFalse() {
    LOG.info("testing false");
    CommandRunner.CommandResult res = CommandRunner.run(Lists.newArrayList("false"));
    Assert.assertNull(res.exception);
    Assert.assertEquals("", res.stdout);
    Assert.assertEquals("", res.stderr);
    // A nonzero exit status is reported only through retcode; exception stays null because the
    // process did start.
    Assert.assertEquals(1, res.retcode);
  }

  @Test
  public void testStderr() {
    LOG.info("testing reading from stderr");
    // The redirect needs a shell, so sh -c runs it; the text then lands in stderr and stdout stays
    // empty.
    CommandRunner.CommandResult res = CommandRunner.run(Lists.newArrayList("sh", "-c", "echo stderr >&2"));
    Assert.assertNull(res.exception);
    Assert.assertEquals("", res.stdout);
    Assert.assertEquals("stderr\n", res.stderr);
    Assert.assertEquals(0, res.retcode);
  }

  @Test
  public void testStdin() {
    LOG.info("testing use of stdin");
    // This overload feeds the given stream to the child's stdin; cat echoes "foobar" back
    // unchanged, with no added newline.
    CommandRunner.CommandResult res = CommandRunner.run(
        Lists.newArrayList("cat", "-"), new ByteArrayInputStream("foobar".getBytes()));
    Assert.assertNull(res.exception);
    Assert.assertEquals("foobar", res.stdout);
    Assert.assertEquals("", res.stderr);
    Assert.assertEquals(0, res.retcode);
  }

  /**
   * With no input stream given, cat must still see end of input; the ten-second timeout fails the
   * test instead of letting it hang.
   */
  @Test(timeout = 10000)
  public void testNoStdin() {
    CommandRunner.CommandResult res = CommandRunner.run(Lists.newArrayList("cat", "-"));
    Assert.assertNull(res.exception);
    Assert.assertEquals("", res.stdout);
    Assert.assertEquals(0, res.retcode);
  }

  @Test
  public void testStream() {
    // Routes STDOUT to the inherited _output field and every other output type to _error; collect
    // then reads those same fields.
    final CommandRunner.CommandResultHandler h = new CommandRunner.CommandResult() {
      public OutputStream makeOutput(CommandRunner.CommandResultHandler.OutputType outputType) {
        if (outputType == CommandRunner.CommandResultHandler.OutputType.STDOUT) {
          return _output;
        }
        return _error;
      }

      public void collect(int retcode, Throwable exc) {
        String result = new String(_output.toByteArray());
        Assert.assertNull(exc);
        Assert.assertEquals("hi\n", result);
        Assert.assertEquals(0, _error.size());
        Assert.assertEquals(0, retcode);
      }
    };
    // Passes null stdin and null environment; the assertions run inside collect, so they are
    // checked only when run invokes the handler.
    CommandRunner.run(Lists.newArrayList("echo", "hi"), null, null, h);
  }

  @Test
  public void testEnv() {
    LOG.info("testing use of environment variable");
    Map<String, String> env = Maps.newHashMap();
    env.put("COMMAND_RUNNER_TEST_ENV", "COMMAND_RUNNER_TEST_ENV_VALUE");
    // The third argument is an environment map, and the shell expands the variable from it.
    CommandRunner.CommandResult res = CommandRunner.run(
        Lists.newArrayList("sh", "-c", "echo ${COMMAND_RUNNER_TEST_ENV}"),
        null, env);
    Assert.assertNull(res.exception);
    Assert.assertEquals("COMMAND_RUNNER_TEST_ENV_VALUE\n", res.stdout);
    Assert.assertEquals("", res.stderr);
    Assert.assertEquals(0, res.retcode);
  }

  @Test
  public void testException() {
    LOG.info("testing exception handling.");
    // A path that cannot be launched gives an IOException in exception, and both stdout and stderr
    // are left null rather than empty strings.
    CommandRunner.CommandResult res = CommandRunner.run(Lists.newArrayList("/bin/does/not/exist"));
    Assert.assertTrue(res.exception instanceof IOException);
    Assert.assertTrue(res.exception.getMessage().contains("No such file or directory"));
    Assert.assertEquals(null, res.stdout);
    Assert.assertEquals(null, res.stderr);
  }
}
