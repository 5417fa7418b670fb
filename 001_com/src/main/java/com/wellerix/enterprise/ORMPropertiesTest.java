/*
 * JUnit tests for ORMProperties, which is built from a key prefix and a properties stream and then
 * read through typed getters. Each test builds the input as a string, wraps it in a fresh stream
 * and constructs the object. The tests cover accepted syntax, per-role prefixes, defaults and
 * rejected input. They also cover password_script, where a command's output becomes the password
 * and any failure in running it must surface as an IOException.
 */
package com.wellerix.enterprise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.javatuples.Quartet;
import org.junit.Test;

public class ORMPropertiesTest {

  @Test
  public void testValid() throws IOException {
    // The three separator styles '=', ':' and plain whitespace all parse to the same key/value
    // split, and a value may keep inner spaces ("moon unit").
    String input =
      "com.wellerix.cmf.db.type=mem\n" +
      "com.wellerix.cmf.db.host = foobar\n" +
      "com.wellerix.cmf.db.name: bob\n" +
      "com.wellerix.cmf.db.user  fred\n" +
      "com.wellerix.cmf.db.password = moon unit\n" +
      "com.wellerix.cmf.db.persist=true\n" +
      "com.wellerix.cmf.db.foo1=bar1\n" +
      "com.wellerix.cmf.orm.foo=bar\n";

    InputStream stream = IOUtils.toInputStream(input);
    ORMProperties props = new ORMProperties("com.wellerix.cmf", stream);
    assertEquals("mem", props.getType().getDbPropertiesValue());
    assertEquals("foobar", props.getHost());
    assertEquals("bob", props.getName());
    assertEquals("fred", props.getUser());
    assertEquals("moon unit", props.getPassword());
    // An unrecognised db key stays reachable through getDbProperty by its suffix alone ("foo1"),
    // without the prefix or "db.".
    assertEquals("bar1", props.getDbProperty("foo1"));
    assertEquals(true, props.getPersist());
    // No tracing key is present, so this checks the default.
    assertFalse("Tracing off by default.", props.getTracing());
    // Keys under the orm segment come back with the prefix and "orm." stripped, so
    // "com.wellerix.cmf.orm.foo" appears as "foo".
    assertEquals(ImmutableMap.<String, String>of("foo", "bar"),
        props.getPassthroughProperties());
  }

  @Test
  public void testMgmtValid() throws IOException {
    // All four roles share one text; the last line has no trailing newline, so the final entry
    // must still parse.
    String input =
      "com.wellerix.cmf.SERVICEMONITOR.db.type=postgresql\n" +
      "com.wellerix.cmf.SERVICEMONITOR.db.host=localhost:7432\n" +
      "com.wellerix.cmf.SERVICEMONITOR.db.name=smondb\n" +
      "com.wellerix.cmf.SERVICEMONITOR.db.user=smon\n" +
      "com.wellerix.cmf.SERVICEMONITOR.db.password=smonp\n" +
      "com.wellerix.cmf.ACTIVITYMONITOR.db.type=postgresql\n" +
      "com.wellerix.cmf.ACTIVITYMONITOR.db.host=localhost:7432\n" +
      "com.wellerix.cmf.ACTIVITYMONITOR.db.name=amondb\n" +
      "com.wellerix.cmf.ACTIVITYMONITOR.db.user=amon\n" +
      "com.wellerix.cmf.ACTIVITYMONITOR.db.password=amonp\n" +
      "com.wellerix.cmf.HOSTMONITOR.db.type=postgresql\n" +
      "com.wellerix.cmf.HOSTMONITOR.db.host=localhost:7432\n" +
      "com.wellerix.cmf.HOSTMONITOR.db.name=hmondb\n" +
      "com.wellerix.cmf.HOSTMONITOR.db.user=hmon\n" +
      "com.wellerix.cmf.HOSTMONITOR.db.password=hmonp\n" +
      "com.wellerix.cmf.REPORTSMANAGER.db.type=postgresql\n" +
      "com.wellerix.cmf.REPORTSMANAGER.db.host=localhost:7432\n" +
      "com.wellerix.cmf.REPORTSMANAGER.db.name=rmandb\n" +
      "com.wellerix.cmf.REPORTSMANAGER.db.user=rman\n" +
      "com.wellerix.cmf.REPORTSMANAGER.db.password=rmanp";

    // Each tuple holds a role suffix and the name, user and password expected for it.
    List<Quartet<String, String, String, String>> mgmtRoles = ImmutableList.of(
        Quartet.with("ACTIVITYMONITOR", "amondb", "amon", "amonp"),
        Quartet.with("SERVICEMONITOR", "smondb", "smon", "smonp"),
        Quartet.with("HOSTMONITOR", "hmondb", "hmon", "hmonp"),
        Quartet.with("REPORTSMANAGER", "rmandb", "rman", "rmanp")
        );

    for (Quartet<String, String, String, String> roleName : mgmtRoles) {
      // A new stream is made on each pass because the constructor reads the stream it is given.
      InputStream stream = IOUtils.toInputStream(input);
      // Appending the role to the prefix must select only that role's keys, even though the other
      // roles' keys share the same start.
      ORMProperties props = new ORMProperties(
          "com.wellerix.cmf." + roleName.getValue0(), stream);
      assertEquals("postgresql", props.getType().getDbPropertiesValue());
      assertEquals("localhost:7432", props.getHost());
      assertEquals(roleName.getValue1(), props.getName());
      assertEquals(roleName.getValue2(), props.getUser());
      assertEquals(roleName.getValue3(), props.getPassword());
    }
  }

  @Test
  public void testMissingPersistIsFalse() throws IOException {
    // With no persist key at all, getPersist must report false, not fail.
    String input = "com.wellerix.cmf.db.type=postgresql";
    InputStream stream = IOUtils.toInputStream(input);
    ORMProperties props = new ORMProperties("com.wellerix.cmf", stream);
    assertFalse(props.getPersist());
  }

  @Test(expected=IllegalArgumentException.class)
  public void testInvalid() throws IOException {
    // In properties syntax a leading '!' makes a line a comment, so no type key is read; "#host"
    // is not at line start and stays part of a key; "maybe" is not a boolean.
    String input =
      "!com.wellerix.cmf.db.type = mem\n" +
          "com.wellerix.cmf.db.#host = foobar\n" +
          "com.wellerix.cmf.db.persist = maybe";
      // The expected exception may be raised at any step below, but each assertion reached before
      // it must still pass.
      InputStream stream = IOUtils.toInputStream(input);
      ORMProperties props = new ORMProperties("com.wellerix.cmf", stream);
      assertNull(props.getHost());
      assertEquals(false, props.getPersist());
      props.getType();
  }

  @Test(expected=FileNotFoundException.class)
  public void testNonexisting() throws FileNotFoundException, IOException {
    // The exception arises while opening the stream, before any ORMProperties is constructed.
    File missing = new File("");
    new ORMProperties("com.wellerix.cmf", new FileInputStream(missing));
  }

  @Test
  public void testPasswordScriptGood() throws IOException {
    String input =
      "com.wellerix.cmf.db.type=mem\n" +
      "com.wellerix.cmf.db.host = foobar\n" +
      "com.wellerix.cmf.db.name: bob\n" +
      "com.wellerix.cmf.db.user  fred\n" +
      "com.wellerix.cmf.db.password_script = echo \"Hello, world\"\n";
    InputStream stream = IOUtils.toInputStream(input);
    ORMProperties props = new ORMProperties("com.wellerix.cmf", stream);
    assertEquals("Hello, world", props.getPassword());
  }

  @Test
  public void testPasswordScriptDNE() throws IOException {
    String input =
      "com.wellerix.cmf.db.type=mem\n" +
      "com.wellerix.cmf.db.host = foobar\n" +
      "com.wellerix.cmf.db.name: bob\n" +
      "com.wellerix.cmf.db.user  fred\n" +
      "com.wellerix.cmf.db.password_script = asdfasdf\n";
    InputStream stream = IOUtils.toInputStream(input);
    try {
      new ORMProperties("com.wellerix.cmf", stream);
      fail("Should have excepted");
    } catch (IOException e) {
      // When the command cannot be found, the message must name it and say "not found".
      assertTrue(e.getMessage().contains("asdfasdf"));
      assertTrue(e.getMessage().contains("not found"));
    }
  }

  @Test
  public void testPasswordScriptBad() throws IOException {
    String input =
      "com.wellerix.cmf.db.type=mem\n" +
      "com.wellerix.cmf.db.host = foobar\n" +
      "com.wellerix.cmf.db.name: bob\n" +
      "com.wellerix.cmf.db.user  fred\n" +
      "com.wellerix.cmf.db.password_script = echo bad >&2 && false\n";
    InputStream stream = IOUtils.toInputStream(input);
    try {
      new ORMProperties("com.wellerix.cmf", stream);
      fail("Should have excepted");
    } catch (IOException e) {
      // The script writes "bad" to stderr and exits with status 1; the message must carry both.
      assertTrue(e.getMessage().contains("bad"));
      assertTrue(e.getMessage().contains("1"));
    }
  }

  @Test
  public void testPasswordScriptSegv() throws IOException {
    // The shell kills itself with signal 11, so the exit status a shell reports is 139 (128 plus
    // the signal number).
    String script = "com.wellerix.cmf.db.password_script = bash -c 'kill -11 $$'\n";
    String input =
      "com.wellerix.cmf.db.type=mem\n" +
      "com.wellerix.cmf.db.host = foobar\n" +
      "com.wellerix.cmf.db.name: bob\n" +
      "com.wellerix.cmf.db.user  fred\n" +
      script;

    InputStream stream = IOUtils.toInputStream(input);

    try {
      new ORMProperties("com.wellerix.cmf", stream);
      fail("Should have excepted");
    } catch (IOException e) {
      assertTrue(e.getMessage().contains("139"));
    }
  }

}
